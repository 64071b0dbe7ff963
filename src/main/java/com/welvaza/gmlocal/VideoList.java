/*
 * Fetches a house's devices from a SOAP web service, shows them grouped under section headers, and
 * opens a video screen that matches the tapped device's type. init reads the server address from
 * the "login" preferences, builds the service URL and starts GetEquipmentListThread. That thread
 * converts each result with TurntoObject, regroups the devices through classify, and always
 * signals equipmentListHandler when it ends, so the adapter is set on the UI thread. The parent
 * UHome's prompt is shown when a thread is created and hidden when it finishes; refresh repeats
 * the whole fetch.
 */
package com.welvaza.gmlocal;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.entity.EquipmentInfo;
import com.entity.HouseInfo;
import com.valvotia.ifi.R;
import com.belsatra.TurntoObject;
import com.welvaza.gmlocal.util.Tools;
import com.welvaza.gmlocal.util.WSHelper;
import com.welvaza.gmlocal.video.easyn.ShowEasynFCamera;
import com.welvaza.gmlocal.video.easyn.ShowEasynHCamera;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ksoap2.serialization.SoapObject;

public class VideoList extends ListActivity implements UHome.Refresh {

	private UHome mUhome;
	private String serverAddress;
	private String url;
	/**
	 * Used as the Context for the dip-to-pixel conversions in the adapter.
	 */
	private final VideoList ME = this;
	/**
	 * Written by classify on the worker thread and read by the handler; it stays null until a
	 * fetch returns at least one device.
	 */
	private List<EquipmentInfo> equs;
	private String nameSpace = "http://www.vendor.example/";
	private TextView txtPromptInfo;

	private HouseInfo houseInfo;

	private EquipmentInfo videoInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assumes the activity is hosted inside a UHome, whose prompt covers each fetch.
		mUhome = (UHome) getParent();
		setContentView(R.layout.lst_common);
		txtPromptInfo = (TextView) findViewById(android.R.id.empty);
		init();
	}

	private void init() {
		SharedPreferences preferences = this.getSharedPreferences("login",
				Context.MODE_PRIVATE);
		serverAddress = preferences.getString("serverAddress", "");
		url = "http://" + serverAddress + "/WebService/SysOpen_V2.asmx";
		houseInfo = (HouseInfo) getIntent().getSerializableExtra("houseInfo");
		new GetEquipmentListThread().start();
	}

	private class GetEquipmentListThread extends Thread {
		public GetEquipmentListThread() {
			// Runs on the thread that creates the object, so the prompt appears before run starts.
			mUhome.showPrompt();
		}

		@Override
		public void run() {
			try {
				Map<String, Object> properties = new HashMap<String, Object>();
				properties.put("houseID", houseInfo.getHouseID());
				SoapObject result = (SoapObject) WSHelper.CallWebService(nameSpace,
						"EquipmentDatas", url, properties);
				int count = result.getPropertyCount();
				// An empty reply leaves equs as it was, so a refresh that returns nothing keeps
				// the previous list on screen.
				if (count != 0) {
					List<EquipmentInfo> temp = new ArrayList<EquipmentInfo>();
					for (int i = 0; i < count; i++) {
						SoapObject obj = (SoapObject) result.getProperty(i);
						EquipmentInfo equ = TurntoObject.getEquipmentInfo(obj);
						temp.add(equ);
					}
					classify(temp);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				equipmentListHandler.sendEmptyMessage(0);
				mUhome.hidePrompt();
			}
		}
	}

	/**
	 * Regroups devices in place into UDP/TCP, then TC_F/TC_H3, then everything else, each group
	 * headed by a synthetic "label" entry. For example, [TC_F a, UDP b, X c] becomes [label, b,
	 * label, a, label, c]. The regex matches the whole type without regard to case, so "udp" joins
	 * the first group but "UDP2" goes to the third. A group with no devices gets no header.
	 */
	private void classify(List<EquipmentInfo> equs1) {
		List<EquipmentInfo> temp1 = null;
		List<EquipmentInfo> temp2 = null;
		List<EquipmentInfo> temp3 = null;

		for (EquipmentInfo e : equs1) {
			if (e.getType().matches("(?i)UDP|(?i)TCP")) {
				if (temp1 == null) {
					temp1 = new ArrayList<EquipmentInfo>();
					EquipmentInfo e1 = new EquipmentInfo();
					e1.setType("label");
					e1.setUserName(getResources().getString(
							R.string.u9_zhong_kong_ji));
					temp1.add(e1);
				}
				temp1.add(e);
			} else if (e.getType().matches("(?i)TC_F|(?i)TC_H3")) {
				if (temp2 == null) {
					temp2 = new ArrayList<EquipmentInfo>();
					EquipmentInfo e1 = new EquipmentInfo();
					e1.setType("label");
					e1.setUserName(getResources().getString(R.string.she_xiang_tou));
					temp2.add(e1);
				}
				temp2.add(e);
			} else {
				if (temp3 == null) {
					temp3 = new ArrayList<EquipmentInfo>();
					EquipmentInfo e1 = new EquipmentInfo();
					e1.setType("label");
					e1.setUserName(getResources().getString(R.string.qi_ta));
					temp3.add(e1);
				}
				temp3.add(e);
			}
		}
		// The caller's list is cleared and refilled, and that same instance becomes equs.
		equs1.clear();
		if (temp1 != null)
			equs1.addAll(temp1);
		if (temp2 != null)
			equs1.addAll(temp2);
		if (temp3 != null)
			equs1.addAll(temp3);

		equs = equs1;
	}

	private Handler equipmentListHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (equs != null) {
				VideoAdapter adapter = new VideoAdapter(VideoList.this,
						R.layout.video_info_list, equs);
				setListAdapter(adapter);
			}
			// The empty prompt shows when no fetch has produced devices or the list is empty.
			txtPromptInfo.setVisibility(equs == null || equs.isEmpty() ? View.VISIBLE : View.GONE);
		}
	};

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		videoInfo = (EquipmentInfo) l.getItemAtPosition(position);
		Intent intent = new Intent();
		intent.putExtra("houseInfo", houseInfo);
		intent.putExtra("equipInfo", videoInfo);
		Toast toast = null;
		// On SDK 8 or lower, TC_F and TC_H3 devices show a toast instead of opening a camera
		// screen.
		boolean ver8 = true;
		if (Build.VERSION.SDK_INT <= 8) {
			toast = Toast.makeText(this, R.string.ban_ben_guo_di,
					Toast.LENGTH_LONG);
			ver8 = false;
		}

		/**********************
		 * 增加不同视频切换
		 *************************************/
		if (videoInfo.getType().equalsIgnoreCase("UDP")) {
			intent.setClass(this, ShowUdpVideo.class);
			startActivity(intent);
		} else if (videoInfo.getType().equalsIgnoreCase("TCP")) {

			intent.setClass(this, LocalShowVideo.class);
			intent.putExtra("videoType", LocalShowVideo.VIDEO_TYPE_REMOTE);
			startActivity(intent);
		} else if (videoInfo.getType().equalsIgnoreCase("TC_F")) {
			if (ver8) {
				intent.setClass(this, ShowEasynFCamera.class);
				startActivity(intent);
			} else {
				toast.show();
			}
		}

		else if (videoInfo.getType().equalsIgnoreCase("TC_H3")) {
			if (ver8) {
				intent.setClass(this, ShowEasynHCamera.class);
				startActivity(intent);
			} else {
				toast.show();
			}
		}
	}

	@Override
	public void refresh() {
		new GetEquipmentListThread().start();
	}

	private class VideoAdapter extends ArrayAdapter<EquipmentInfo> {
		private int mResource;

		public VideoAdapter(Context context, int textViewResourceId,
				List<EquipmentInfo> objects) {
			super(context, textViewResourceId, objects);
			this.mResource = textViewResourceId;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			EquipmentInfo item = getItem(position);
			// Header rows cannot be selected or clicked.
			if (item.getType().matches("label"))
				return false;
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView;
			EquipmentInfo item = getItem(position);
			// A header is built as a new TextView on every call; device rows are inflated from
			// mResource, and convertView is never reused.
			if (item.getType().equals("label")) {
				TextView txtLabel = new TextView(VideoList.this);
				rowView = txtLabel;
				txtLabel.setText(item.getUserName());
				txtLabel.setBackgroundColor(Color.rgb(83, 85, 82));
				int padding = Tools.convertDIP2PX(ME, 5);
				txtLabel.setPadding(padding, padding, padding, padding);
				txtLabel.setTextSize(Tools.convertDIP2PX(ME, 14));
			} else {
				rowView = LayoutInflater.from(getContext()).inflate(
						mResource, null);
				((TextView) rowView.findViewById(R.id.txtVideoListName))
						.setText(item.getVideoName());
				((TextView) rowView.findViewById(R.id.txtVideoListType))
						.setText(item.getType());

			}
			return rowView;
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Releasing Back skips the activity's own handling, but the press still reaches super.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_UP) {
			return false;
		}
		return super.dispatchKeyEvent(event);
	}
}
