/*
 * Shows a list of cameras from the CameraInfo table of the "dev.db" database, always headed by a
 * built-in TCP entry with id -2 that takes its address, port and password from UHome. Tapping a
 * row opens a viewer activity chosen by the entry's type, and each row has edit and remove
 * buttons. One edit dialog serves both adding and editing; on confirm it writes the entry with a
 * SQL replace, then reloads the shared list and notifies the adapter. refresh(), called through
 * UHome.Refresh, opens the dialog in add mode.
 */
package com.welvaza.gmlocal;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.entity.EquipmentInfo;
import com.valvotia.ifi.R;
import com.welvaza.gmlocal.util.DatabaseHelper;
import com.welvaza.gmlocal.video.easyn.ShowEasynFCamera;
import com.welvaza.gmlocal.video.easyn.ShowEasynHCamera;

import java.util.ArrayList;
import java.util.List;

/**
 * 显示视频列表
 */
public class LocalVideoList extends ListActivity implements UHome.Refresh{

	/**
	 * 当前类实例
	 */
	private final LocalVideoList ME =this;
	/**
	 * Wraps the same list object as equs, so refilling equs in place and calling
	 * notifyDataSetChanged is enough to redraw the rows.
	 */
	private VideoAdapter mAdapter;
	private DatabaseHelper dbHelper;
	private static final String DATABASE_NAME = "dev.db";
	private List<EquipmentInfo> equs;
	
	/**
	 * 中控机视频 id
	 */
	private static final int DEFAULT_VIDEO_ID = -2;
	/**
	 * 中控机视频
	 */
	private EquipmentInfo u9Equ;
	
	/**
	 * u9Equ must be built before loadDevInfo, which puts it first in the list and may replace its
	 * default video port of 8800 with a stored value.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lst_common);
		
		dbHelper = new DatabaseHelper(this, DATABASE_NAME);
		
		u9Equ = new EquipmentInfo();
		u9Equ.setVideoName(getString(R.string.u9_zhong_kong_ji));
		u9Equ.setId(DEFAULT_VIDEO_ID);
		u9Equ.setType("TCP");
		u9Equ.setIp(UHome.targetIp);
		u9Equ.setVideoPort(8800);
		u9Equ.setPwd(UHome.connectionPwd);
		u9Equ.setPort(UHome.targetPort);
		
		loadDevInfo();
			
		mAdapter = new VideoAdapter(ME,R.layout.video_list_item,equs);
		setListAdapter(mAdapter);
		
	}
	
	
	/**
	 * 将数据库中设备信息加入到设备列表中
	 */
	private void loadDevInfo(){
		// The list is cleared rather than replaced, because the adapter keeps a reference to this
		// exact instance.
		if( equs ==null)
			equs = new ArrayList<EquipmentInfo>();
		else
			equs.clear();
		
		if( u9Equ!=null)
			equs.add(u9Equ);
	
		//从数据库加载
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Columns are looked up by name, so their order in the table does not matter when reading.
		Cursor c = db.rawQuery("select * from CameraInfo", null);
		int id,port,videoPort;
		String name,ip,user,password,type;
		while(c.moveToNext()){
			id = c.getInt(c.getColumnIndex("_id"));
			name = c.getString(c.getColumnIndex("name"));
			ip = c.getString(c.getColumnIndex("ip"));
			port = c.getInt(c.getColumnIndex("port"));
			user = c.getString(c.getColumnIndex("user"));
			password = c.getString(c.getColumnIndex("password"));
			type = c.getString(c.getColumnIndex("type"));
			videoPort=c.getInt(c.getColumnIndex("video_port"));
			
			EquipmentInfo e = new EquipmentInfo();
			e.setId(id);
			e.setVideoName(name);
			e.setIp(ip);
			e.setPort(port);
			e.setUserName(user);
			e.setPwd(password);
			e.setType(type);
			e.setVideoPort(videoPort);
			// A stored row with id -2 only carries the built-in entry's video port. It is copied
			// onto u9Equ and skipped, so that entry never shows twice.
			if(DEFAULT_VIDEO_ID == e.getId()){
				this.u9Equ.setVideoPort(e.getVideoPort());
				continue;
			}
			
			equs.add(e);
		}
		c.close();
		db.close();	
	}
	
	/**
	 * 从数据库中清除视频设备信息
	 */
	private void removeVideo(EquipmentInfo e){
		// Only called from the remove button, which is hidden for the id -2 entry, so the built-in
		// row is never deleted here.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL("delete from CameraInfo where _id=?",
				new Object[]{e.getId()});
		db.close();
	}
	
	/**
	 * 将设备信息写入数据库
	 */
	private void replaceVideo(EquipmentInfo e) throws Exception{
		// The values are positional and must follow the table's column order: _id, name, ip, port,
		// video_port, user, password, type, then an empty string for the last column.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		// Id 0 marks a new entry, so NULL is sent as _id instead of 0. Any other id replaces the
		// row with that key, which lets editing the -2 entry store its video port for loadDevInfo
		// to read back.
		if( e.getId()==0)
			db.execSQL("replace INTO CameraInfo values( NULL , ? , ? , ? , ? , ? , ? , ? , '' )", new Object[]{ e.getVideoName(),e.getIp(),e.getPort(),e.getVideoPort(),e.getUserName(),e.getPwd(),e.getType()});
		else
			db.execSQL("replace INTO CameraInfo values( ? , ? , ? , ? , ? , ? , ? , ?  , ''  )", new Object[]{ e.getId(),e.getVideoName(),e.getIp(),e.getPort(),e.getVideoPort(),e.getUserName(),e.getPwd(),e.getType()});
		
		db.close();
		loadDevInfo();
		mAdapter.notifyDataSetChanged();
	
	}
	
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Label rows are disabled by the adapter, so a click here always lands on a camera entry.
		// A type other than the three checked opens nothing.
		EquipmentInfo e = mAdapter.getItem(position);
		Intent i = new Intent();
		i.putExtra("equipInfo", e);
		if( e.getType().equalsIgnoreCase("TCP")){
			
			i.setClass(ME, LocalShowVideo.class);
			startActivity(i);
			
		}else if( e.getType().equalsIgnoreCase("TC_F")){
			i.setClass(ME, ShowEasynFCamera.class);
			startActivity(i);
		}else if( e.getType().equalsIgnoreCase("TC_H3")){
			i.setClass(ME, ShowEasynHCamera.class);
			startActivity(i);
		}
		
		
	}
	
	/**
	 * 视频列表适配器
	 */
	private class VideoAdapter extends ArrayAdapter<EquipmentInfo>{

		private int mResource;
		
		public VideoAdapter(Context context, int resource,List<EquipmentInfo> objects) {
			super(context, resource, objects);
			mResource = resource;
		}

		/**
		 * Returning false makes the list ask isEnabled for each row, which is what keeps label
		 * rows from being clickable.
		 */
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			EquipmentInfo e = getItem(position);
			// The pattern has no regex metacharacters, so this matches only the exact type
			// "label".
			return !e.getType().matches("label");
		}

		/**
		 * convertView is ignored, so a new row view is built on every call.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final EquipmentInfo equInfo = getItem(position);

			View o;
			
			if( equInfo.getType().equals("label")){
				TextView txtTypeName = new TextView(ME);
				o = txtTypeName;
				// Label rows show the user name field as their heading text, not the video name.
				txtTypeName.setText(equInfo.getUserName());
				txtTypeName.setBackgroundColor(Color.rgb(83, 85, 82));
				txtTypeName.setPadding(5, 5, 0, 5);
			} else {
				LayoutInflater mInflater = getLayoutInflater();
				o = mInflater.inflate(mResource, null);

				TextView txtVideoListName =(TextView) o.findViewById(R.id.txtVideoListName);
				Button btnEditVideo = (Button) o.findViewById(R.id.btnEditVideo);
				Button btnRmVideo = (Button) o.findViewById(R.id.btnRmVideo);

				txtVideoListName.setText(equInfo.getVideoName());

				// The built-in entry keeps its edit button but cannot be removed.
				if (DEFAULT_VIDEO_ID == equInfo.getId()) {
					btnRmVideo.setVisibility(View.GONE);
				}else{
					btnRmVideo.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							new AlertDialog.Builder(ME)
									.setIcon(android.R.drawable.ic_dialog_info)
									.setTitle(R.string.ti_shi)
									.setMessage(
											getString(R.string.que_ding_shang_chu))
									.setNegativeButton(R.string.qu_xiao, null)
									.setPositiveButton(
											R.string.que_ding,	new DialogInterface.OnClickListener() {
																public void onClick(DialogInterface dialog, int which) {
																	// After the delete, the list is reloaded from the
																	// database, so the row disappears from the screen
																	// only after the database change.
																	removeVideo(equInfo);
																	loadDevInfo();
																	if (mAdapter != null) {
																		mAdapter.notifyDataSetChanged();
																	}
																	Toast.makeText(ME,R.string.cao_zuo_cheng_gong,
																					Toast.LENGTH_SHORT).show();
																}
															}).show();

						}

					});
				}

				btnEditVideo.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showEditDialog(EditType.EDIT, equInfo);
					}

				});

			}
			return o;
		}
		
		
	}
	
	private enum EditType{
		ADD,EDIT
	}
	
	/**
	 * These fields are reassigned on every showEditDialog call, so they always point at the views
	 * of the most recent dialog.
	 */
	private Dialog editDialog;
	private Spinner spType;
	private EditText edtName;
	private EditText edtIp;
	private EditText edtPort;
	private EditText edtVideoPort;
	private EditText edtUserName;
	private EditText edtPassword;
	private TextView txtVideoPort;
	private TextView txtUserName;
	private TextView txtDialogTitle;
	private Button btnOk;
	private Button btnCancel;
	
	public void showEditDialog( final EditType type,final EquipmentInfo e) {

		editDialog = new Dialog(ME, R.style.videoEditDialogStyle);
		editDialog.setContentView(R.layout.dialog_video_edit);

		spType = (Spinner) editDialog.findViewById(R.id.sprType);
		edtName = (EditText) editDialog.findViewById(R.id.edtName);
		edtIp = (EditText) editDialog.findViewById(R.id.edtIpAddress);
		edtPort = (EditText) editDialog.findViewById(R.id.edtPort);
		edtVideoPort = (EditText) editDialog.findViewById(R.id.edtVideoPort);
		edtUserName = (EditText) editDialog.findViewById(R.id.edtUserName);
		edtPassword = (EditText) editDialog.findViewById(R.id.edtPwd);
		txtVideoPort = (TextView) editDialog.findViewById(R.id.txtVideoPort);
		txtUserName = (TextView) editDialog.findViewById(R.id.txtUserName);
		txtDialogTitle = (TextView) editDialog.findViewById(R.id.txtDialogTitle);
		btnOk = (Button) editDialog.findViewById(R.id.btnConfirm);
		btnCancel = (Button) editDialog.findViewById(R.id.btnCancel);

		
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				editDialog.dismiss();
				editDialog = null;
			}

		});

		// The spinner positions are used as indexes below: 0 and 1 need a user name, 2 ("TCP")
		// needs a video port.
		final String[] spTypeKey=new String[]{"TC_H3","TC_F","TCP"};
		ArrayAdapter<String> spTypeAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, spTypeKey);   
		spTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spType.setAdapter(spTypeAdapter);

		spType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
				if(position==0||position==1){
					txtVideoPort.setVisibility(View.GONE);
					edtVideoPort.setVisibility(View.GONE);
					edtUserName.setVisibility(View.VISIBLE);
					txtUserName.setVisibility(View.VISIBLE);
					// Clearing the video port here is what the OK handler relies on. An empty
					// video port makes it store the user name instead. For example, switching an
					// entry from TCP to TC_F empties this field, so the user name branch runs.
					edtVideoPort.setText("");
				}else if(position==2){
					edtUserName.setText("");
					txtVideoPort.setVisibility(View.VISIBLE);
					edtVideoPort.setVisibility(View.VISIBLE);
					edtUserName.setVisibility(View.GONE);
					txtUserName.setVisibility(View.GONE);
					// For the built-in entry only the video port stays editable; every other field
					// and the type are locked.
					if(e!=null&&e.getId() == DEFAULT_VIDEO_ID){
						spType.setEnabled(false);
						edtName.setEnabled(false);
						edtIp.setEnabled(false);
						edtPassword.setEnabled(false);
						edtPort.setEnabled(false);
						edtVideoPort.requestFocus();
						edtVideoPort.setImeOptions(EditorInfo.IME_ACTION_DONE);
					}
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}

		});
		
		switch (type) {
		case ADD:
			break;
		// Fields are filled only when the stored type matches one of the three spinner keys,
		// ignoring case. Otherwise the dialog opens empty but still edits e.
		case EDIT:
			{
			txtDialogTitle.setText(R.string.xiu_gai_she_xiang_tou);
			String storedType=e.getType();
			for (int i = 0; i < spTypeKey.length; i++) {
				if(spTypeKey[i].equalsIgnoreCase(storedType)){
					spType.setSelection(i);
					edtName.setText(e.getVideoName());
					edtIp.setText(e.getIp());
					edtPort.setText(e.getPort()+"");
					edtVideoPort.setText(e.getVideoPort()+"");
					edtUserName.setText(e.getUserName());
					edtPassword.setText(e.getPwd());
					break;
				}
			}
			}
			break;
		default:
			break;
		}
	
		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				boolean typeFieldFilled;
				
				// Only the field that is visible for the selected type is required.
				if(spType.getSelectedItemPosition()==2) 
					typeFieldFilled=Validate(edtVideoPort);
				else 
					typeFieldFilled=Validate(edtUserName);
				
				if (!( Validate(edtName)&&Validate(edtIp)&&Validate(edtPassword)&&Validate(edtPort)&&typeFieldFilled)) {
					Toast.makeText(ME, R.string.qing_jiang_xin_xi_tian_xie_wan_zheng, Toast.LENGTH_SHORT).show();
				}else{
					EquipmentInfo ei;
					if (e != null) {
						// Editing changes the list's own object in place before it is saved. A new
						// entry is inserted by replaceVideo when its id is 0.
						ei = e;
					} else {
						ei = new EquipmentInfo();
					}
					
					ei.setVideoName(edtName.getText().toString().trim());
					ei.setPort(Integer.parseInt(edtPort.getText().toString().trim()));
					String evPort=edtVideoPort.getText().toString().trim();
					if(evPort.length()>0)
						ei.setVideoPort(Integer.parseInt(evPort));
					else 
						ei.setUserName(edtUserName.getText().toString().trim());
					ei.setIp(edtIp.getText().toString().trim());
					ei.setPwd(edtPassword.getText().toString().trim());
					// The type is stored in the spinner's spelling, whatever case the entry had
					// before.
					ei.setType(spType.getSelectedItem().toString());
					try {
						replaceVideo(ei);
						Toast.makeText(ME, R.string.cao_zuo_cheng_gong,Toast.LENGTH_SHORT).show();
						editDialog.dismiss();
						editDialog = null;
					} catch (Exception e) {
						Toast.makeText(ME, R.string.cao_zuo_shi_bai,Toast.LENGTH_SHORT).show();
					}

				}
			}

		});

		editDialog.show();

	}
	
	/**
	 * 判空
	 */
	public boolean Validate(EditText edt){
		// Returns false for a missing view or for text that is empty or only whitespace.
		if(edt==null)
			return false;
		String text = edt.getText().toString().trim();
		if( text.equals(""))
			return false;
		
		return true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses a dialog still on screen so it does not outlive the activity's window.
		if( editDialog!=null && editDialog.isShowing()){
			editDialog.dismiss();
		}
	}
	
	@Override
	public void refresh() {
		// Passing null for the entry makes the OK handler create a new one.
		showEditDialog(EditType.ADD,null);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The key-up event of the back key is never passed to super, so default back handling that
		// runs on release does not happen here. The key-down event still goes through.
		if( event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction()==KeyEvent.ACTION_UP ){
			return false;
		}
		
		return super.dispatchKeyEvent(event);
	}
	
}
