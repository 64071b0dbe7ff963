/*
 * Hosts the tabbed main screen, in one of two modes chosen by the isP2p extra. P2P mode stores the
 * target address and password in static fields and adds three local tabs; the other mode passes
 * the HouseInfo extra to two tabs. The refresh button, the refresh text and selecting tab 0 all
 * call refresh on the current tab's activity, which therefore must implement Refresh. Tab
 * activities call the public methods, which post to mHandler so that the progress dialog, refresh
 * spinner and toasts change on the UI thread.
 */
package com.welvaza.gmlocal;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.entity.HouseInfo;
import com.valvotia.ifi.R;
import com.brirolor.u9.widget.RotateImageView;
import com.welvaza.gmlocal.videotalk.UDPSocket;

import java.lang.reflect.Field;

public class UHome extends TabActivity{

	/**
	 * These codes, together with the literals 256 and 257, are the message types that mHandler
	 * switches on.
	 */
	public static final int MSG_HIDE_PROMPT = 0x0104;
	public static final int MSG_SHOW_PROMPT = 0x0103;
	public static final int MSG_OTHER = 0x0900;
    private ImageButton btnBackLogin;
    private ProgressDialog mPd;
    /**
     * Static, so it holds whichever UHome instance set it last; finishRefresh and startRefresh
     * check it for null before posting.
     */
    public static RotateImageView btnRefresh;
    /**
     * These three are filled only in P2P mode; the port falls back to UDPSocket.PORT when the
     * extra is absent.
     */
    public static String connectionPwd;
    public static String targetIp;
    public static int targetPort;
    private boolean isP2p;
    private HouseInfo houseInfo;
    private TabHost mTabHost;
    /**
     * Used inside anonymous listeners, where this refers to the listener rather than the activity.
     */
    private UHome ME=this;
    /**
     * Indexed by tab number in createIndicator, so index i must be below 3; onTabChanged also uses
     * the title "Home" to pick icons.
     */
    private String [] titleNames = new String[]{"Home","Scene","Video"};
    private int [] tabImgs =  new int[]{R.drawable.ic_home_gray,R.drawable.ic_scene_gray,R.drawable.ic_movie};
    public static TextView txtLogout,txtRefresh;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.uhome);
		Intent intent=getIntent();
		isP2p=intent.getBooleanExtra("isP2p", false);
		if(isP2p){
			targetIp=intent.getStringExtra("ip");
			connectionPwd= intent.getStringExtra("pwd");
			targetPort=intent.getIntExtra("port", UDPSocket.PORT);
		}
		else{
			houseInfo = (HouseInfo) getIntent().getSerializableExtra("houseInfo");
		}
		prepareBtnListener();
        init();
	}
    
    private void init() {
 	   mTabHost = getTabHost();         
	        mTabHost.setBackgroundColor(getResources().getColor(R.color.light_gray));
	       try {  
	               // The private mCurrentTab field is set to -2 while tabs are added and reset to
	               // -1 afterwards. If the field cannot be found, the exception is only printed
	               // and the tabs are added anyway.
	               Field field = mTabHost.getClass().getDeclaredField("mCurrentTab");
	               field.setAccessible(true);  
	               field.setInt(mTabHost, -2);  
	           } catch (Exception e) {  
	               e.printStackTrace();  
	           } 
   		
   		if (isP2p) {
   			createIndicator(0, new Intent(this,LocalDeviceControl.class));
   			createIndicator(1, new Intent(this,LocalSceneControl.class));
   			createIndicator(2, new Intent(this,LocalVideoList.class));
   		} else {
   			// In this mode only tabs 0 and 1 exist, labelled with the first two titles but showing
   			// VideoList and ConditionModel.
   			createIndicator(0, new Intent(this,VideoList.class).putExtra("houseInfo", houseInfo));
   			createIndicator(1, new Intent(this,ConditionModel.class).putExtra("houseInfo", houseInfo));
   		}
   		try {  
               Field field = mTabHost.getClass().getDeclaredField("mCurrentTab");  
               field.setAccessible(true);  
               field.setInt(mTabHost, -1);  
           } catch (Exception e) {  
               e.printStackTrace();  
       } 
   		
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// Tab tags are the tab number as a string. Tab 0 refreshes its activity, and the
				// cast throws if that activity does not implement Refresh.
				if (Integer.parseInt(tabId) == 0) {
					((Refresh) getCurrentActivity()).refresh();
				}
				TabWidget tabWidget = getTabWidget();
				int count = tabWidget.getChildCount();
				// In P2P mode tab 2 shows the add icon on the shared button; clicks still go to
				// refresh on the current activity.
				if(isP2p&&getTabHost().getCurrentTab() == 2){
					btnRefresh.setImageResource(R.drawable.btn_add_dev);
				}
				else{
					btnRefresh.setImageResource(R.drawable.ic_refresh);
				}

				// The child whose view id matches the tag is highlighted: selecting tag "1" turns
				// child 1 red and leaves the others gray. A "Home" title gets home icons and any
				// other title gets scene icons.
				for (int i = 0; i < count; i++) {
					View v = tabWidget.getChildAt(i);
					// The ids i + 1 and i + 2 come from getTabIndicator; lookup stays inside v, so
					// equal ids in different tabs do not clash.
					ImageView mImg = (ImageView) v.findViewById(i + 1);
					TextView mText = (TextView) v.findViewById(i + 2);
					if (tabId.equals("" + v.getId())) {
						mText.setTextColor(getResources()
								.getColor(R.color.red));
						if(mText.getText().toString().equalsIgnoreCase("Home")){
							mImg.setImageResource(R.drawable.ic_home_red);
						}else{
							mImg.setImageResource(R.drawable.ic_scene_red);
						}
					} else {
						mText.setTextColor(getResources().getColor(
								R.color.darkgray));
						if(mText.getText().toString().equalsIgnoreCase("Home")){
							mImg.setImageResource(R.drawable.ic_home_gray);
						}else{
							mImg.setImageResource(R.drawable.ic_scene_gray);
						}
					}
				}
			}
		});
	}

	/**
	 * The tag, the title and the indicator ids all derive from i, which onTabChanged relies on
	 * when it matches a tag against a view id.
	 */
	private void createIndicator(int i, Intent intent) {
		TabHost.TabSpec tabSpec = mTabHost.newTabSpec(""+i).setIndicator(
				getTabIndicator(this, titleNames[i], tabImgs[i], i)).setContent(intent);
		mTabHost.addTab(tabSpec);
	}

	/**
	 * Resets the inflated ids so the indicator gets id, the image id + 1 and the text id + 2.
	 */
	private View getTabIndicator(Context context, String title, int imgid, int id) {
		View view = LayoutInflater.from(context).inflate(R.layout.tab_layout,
				null);
		view.setBackgroundColor(getResources().getColor(R.color.light_gray));
		ImageView imgView = (ImageView) view.findViewById(R.id.imageView);
		imgView.setImageResource(imgid);
		imgView.setId(id + 1);
		TextView textView = (TextView) view.findViewById(R.id.textView);
		textView.setText(title);
		textView.setId(id + 2);
		view.setId(id);
		return view;
	}
	
	public void prepareBtnListener(){
		btnRefresh=(RotateImageView)findViewById(R.id.btnRefresh);
		//返回
		btnBackLogin=(ImageButton)findViewById(R.id.btnBackLogin);
		btnRefresh.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				((Refresh) getCurrentActivity()).refresh();
			}
		});
		btnBackLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Confirming returns to Login and finishes this screen; the negative button passes
				// no listener and only dismisses.
				new AlertDialog.Builder(ME)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.ti_shi)
				.setMessage(R.string.que_ding_zhu_xiao_zhang_hao)
				.setNegativeButton(R.string.qu_xiao,null)
				.setPositiveButton(R.string.que_ding,new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent i=new Intent(ME,Login.class);
						startActivity(i);
						finish();
					}
				}).show();
			}
		});
		txtLogout=(TextView)findViewById(R.id.txt_logout);
		txtRefresh=(TextView)findViewById(R.id.txt_refresh);
		txtLogout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exitConfirm();
			}
		});
		txtRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Refresh) getCurrentActivity()).refresh();
			}
		});
	}
	
    @Override  
    public void onBackPressed() {  
    	exitConfirm();
	}
	/**
	 * Shared by back, the logout text and menu item 3; confirming finishes only this activity.
	 */
	private void exitConfirm(){
		   new AlertDialog.Builder(ME)
		   .setIcon(android.R.drawable.ic_dialog_info)
		   .setTitle(R.string.ti_shi)
		   .setMessage(getString(R.string.que_ding_tui_chu_cheng_xu))
		   .setNegativeButton(R.string.qu_xiao,null)
		   .setPositiveButton(R.string.que_ding,new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();	   
			}
		}).show();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 2 and 3 are the ones matched in onOptionsItemSelected.
		menu.add(0, 2, 1, R.string.guan_yu_u_jia)
		.setIcon(android.R.drawable.ic_menu_help);
		menu.add(0, 3, 2, R.string.tui_chu_u_jia)
		.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()){
		case 2:
			startActivity(new Intent(ME,AboutActivity.class));
			break;
		case 3:  
			exitConfirm();
			break;
		}
		// Returns false even when an item was handled.
		return false;
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Passes configuration changes on to the activity in the current tab.
		getCurrentActivity().onConfigurationChanged(newConfig);
	}

	/**
	 * Every paths that refreshes casts the current tab activity to this type.
	 */
	public interface Refresh {
		public void refresh();
	}
	/**
	 * arg1 must be a string resource id, because MSG_OTHER passes it to Toast.makeText.
	 */
	public void sendHandlerMsg(int arg1) {
		Message msg = mHandler.obtainMessage();
		msg.arg1 = arg1;
		msg.what = MSG_OTHER;
		mHandler.sendMessage(msg);

	}
	private Handler mHandler = new Handler() {
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case MSG_HIDE_PROMPT:
				if(mPd!=null&&mPd.isShowing()){
					mPd.dismiss();
				}
				break;
			case MSG_SHOW_PROMPT:
				// The dialog is built once and then reused, and it cannot be cancelled by the
				// user.
				if (mPd == null) {
					mPd = new ProgressDialog(ME);
					mPd.setIndeterminate(true);
					mPd.setTitle(R.string.ti_shi);
					mPd.setMessage(getString(R.string.jia_zai_zhong));
					mPd.setCancelable(false);
					mPd.show();
				}else if (!mPd.isShowing()) {
					mPd.show();
				}
				break;
			case 256:
				btnRefresh.stopRotate();
				break;
			case 257:
				btnRefresh.startRotate();
				break;
			case MSG_OTHER:
				Toast.makeText(getApplicationContext(),msg.arg1,Toast.LENGTH_SHORT).show();
				break;
			}
		};
	};
	public void showPrompt() {
		mHandler.sendEmptyMessage(MSG_SHOW_PROMPT);
	}
	public void hidePrompt() {
		// The 200 ms delay makes a hide issued right after a show land after the show message.
		mHandler.sendEmptyMessageDelayed(MSG_HIDE_PROMPT, 200);
	}
	
	/**
	 * 256 stops and 257 starts the refresh button's rotation, on the UI thread.
	 */
	public void finishRefresh(){
		if(btnRefresh!=null){
			mHandler.sendEmptyMessage(256);
		}
	}
	public void startRefresh(){
		if(btnRefresh!=null){
			mHandler.sendEmptyMessage(257);
		}
	}
}
