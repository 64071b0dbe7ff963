/*
 * Loads the scene list for one house from a SOAP web service and lets the user run a scene after
 * confirming it. onCreate builds the service URL from the saved server address, reads the house
 * from the intent, binds the scenes list to a SimpleAdapter and starts HttpThread; refresh starts
 * another one. HttpThread fetches the rows and converts them on a worker thread, then hands them
 * to mHandler, which puts them into the list on the main thread. A list click opens a confirm
 * dialog whose OK button starts CtlThread, which reports success or failure through the parent
 * UHome. Both threads show the parent's progress prompt when they are set up and hide it in
 * finally.
 */
package com.welvaza.gmlocal;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.entity.ConditionInfo;
import com.entity.HouseInfo;
import com.valvotia.ifi.R;
import com.belsatra.TurntoObject;
import com.welvaza.gmlocal.util.WSHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ksoap2.serialization.SoapObject;

/**
 * @details:获取并显示场景模式
 */
public class ConditionModel extends ListActivity implements UHome.Refresh {
	private UHome mUhome;
	private SimpleAdapter mAdapter;
	/**
	 * Backing list of the adapter; each row map holds "sceneId" and "sceneName", and after
	 * onCreate only mHandler changes it.
	 */
	List<Map<String, Object>> scenes;
	private TextView txtPromptInfo;
	private String url;
	private String serverAddress;
	private HouseInfo houseInfo;
	final String nameSpace = "http://www.brirolor.net/";

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// HttpThread sends 0x0500 with the loaded rows. This handler runs on the main thread, so
			// the list and the adapter are changed there and not on the worker thread.
			if (msg.what == 0x0500) {
				// A null obj keeps the current rows, but the adapter is still notified and the
				// empty prompt updated.
				if (msg.obj != null) {
					scenes.clear();
					scenes.addAll((List<Map<String, Object>>) msg.obj);
				}
				// 通知数据源更新，它们会进行相应的刷新UI
				mAdapter.notifyDataSetChanged();
				// The prompt view is the list's empty view and is shown only when no scene rows
				// remain.
				txtPromptInfo.setVisibility(scenes.isEmpty() ? View.VISIBLE : View.GONE);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The parent is cast to UHome; both threads later use it for the prompt and for result
		// messages.
		mUhome = (UHome) getParent();
		setContentView(R.layout.lst_common);

		txtPromptInfo = (TextView) findViewById(android.R.id.empty);
		txtPromptInfo.setText(R.string.qing_jing_mo_shi_wei_kong);

		SharedPreferences shared = getSharedPreferences("login", Context.MODE_PRIVATE);
		// 获取服务器地址
		serverAddress = shared.getString("serverAddress", "");
		// The service URL is built once from the address saved in the "login" preferences, and
		// refresh reuses it.
		url = "http://" + serverAddress + "/TC-U9Sit/WebService/SysOpen_v2.asmx";
		// 获取房屋信息
		Intent intent = getIntent();
		// Both the list request and the scene command read this house's ID.
		houseInfo = (HouseInfo) intent.getSerializableExtra("houseInfo");

		scenes = new ArrayList<Map<String, Object>>();
		mAdapter = new SimpleAdapter(this, scenes, R.layout.scene_item,
				new String[] { "sceneName" }, new int[] { R.id.txtV2Name });
		setListAdapter(mAdapter);

		// 客户端加载数据
		new HttpThread().start();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		if (scenes != null) {
			// The id is read back from the clicked row map and parsed from its text, so that value
			// must hold an integer.
			int sceneId = Integer.parseInt(((HashMap<String, Object>) l
					.getItemAtPosition(position)).get("sceneId").toString());
			String sceneName = scenes.get(position).get("sceneName")
					.toString();

			Bundle bundle = new Bundle();
			bundle.putInt("sceneId", sceneId);
			bundle.putString("sceneName", sceneName);
			// Managed dialogs are cached by id, so removing it first makes onCreateDialog run
			// again with this row's bundle instead of reusing the dialog of an earlier scene.
			this.removeDialog(0x01);
			this.showDialog(0x01, bundle);
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id, Bundle bundle) {
		final int sceneId = bundle.getInt("sceneId");
		final String sceneName = bundle.getString("sceneName");

		// 创建确认对话框
		Dialog dialog = new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.ti_shi)
				.setMessage(
						this.getResources().getString(R.string.qi_dong_qing_jing_mo_shi)
								+ sceneName)
				.setPositiveButton(R.string.que_ding,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// 执行场景
								HashMap<String, Object> map = new HashMap<String, Object>();
								map.put("houseID", houseInfo.getHouseID()); // 房屋编号
								map.put("sceneID", sceneId); // 场景模式编号
								// The command runs off the main thread; doStart shows the prompt
								// before the thread begins.
								new CtlThread().doStart(map);
							}
						})
				.setNegativeButton(R.string.qu_xiao, null).create();
		// 显示对话框
		return dialog;
	}

	/**
	 * 刷新
	 */
	@Override
	public void refresh() {
		// 客户端加载数据
		new HttpThread().start();
	}

	// 自定义网络线程
	// 建立内部类，HttpThread.获取情景模式列表。
	public class HttpThread extends Thread {

		/**
		 * Runs on the thread that creates the object, so the prompt shows before the request
		 * starts; run hides it again in finally.
		 */
		public HttpThread() {
			mUhome.showPrompt();
		}

		@Override
		public void run() {
			super.run();
			try {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("houseID", houseInfo.getHouseID()); // 房屋编号

				// 得到网络上读取的结果
				SoapObject result = (SoapObject) WSHelper.CallWebService(
						nameSpace, "ShowAllSceneMode", url, map);
				// A failure here or in the call, such as a null result, is caught below, so no
				// message is sent and the list keeps its rows.
				List<ConditionInfo> sceneList = getScene(result);
				List<Map<String, Object>> rows = null;
				if (sceneList != null) {
					rows = new ArrayList<Map<String, Object>>();
					for (ConditionInfo ci : sceneList) {
						HashMap<String, Object> one = new HashMap<String, Object>();
						one.put("sceneId", ci.getSceneId());
						one.put("sceneName", ci.getSceneName());
						rows.add(one);
					}
				}
				// Rows are built here and handed over whole, so the shared list is touched only on
				// the main thread.
				mHandler.obtainMessage(0x0500, rows).sendToTarget();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				mUhome.hidePrompt();
			}
		}

		/**
		 * Converts each child property of the response, in order, into one ConditionInfo; a
		 * response with no properties gives an empty list.
		 */
		public List<ConditionInfo> getScene(SoapObject soap) {
			List<ConditionInfo> sceneList = new ArrayList<ConditionInfo>();
			int soapCount = soap.getPropertyCount();
			for (int i = 0; i < soapCount; i++) {
				ConditionInfo scene = TurntoObject
						.getconditionInfo((SoapObject) soap.getProperty(i));
				sceneList.add(scene);
			}
			return sceneList;
		}
	}

	// 自定义网络线程
	// 建立内部类，CtlThread.执行情景模式。
	public class CtlThread extends Thread {
		/**
		 * 自定义线程需要的参数。
		 */
		HashMap<String, Object> params = null;

		/**
		 * 传入参数并启动线程。
		 * 
		 * @param params
		 */
		public void doStart(HashMap<String, Object> params) {
			// Parameters are stored before start so that run sees them.
			this.params = params;
			mUhome.showPrompt();
			this.start();
		}

		@Override
		public void run() {
			try {
				final String nameSpace = "http://www.brirolor.net/";
				// 网络调用
				Object obj = WSHelper.CallWebService(nameSpace,
						"ControlScene", url, params);
				// 显示结果
				int state = -1;
				if (obj != null) { // 这里必须要判断，如果obj为null,执行toString()方法就会出错.
					// A non-numeric reply throws here and is reported as a failure by the catch.
					state = Integer.parseInt(obj.toString());
				}
				// Only a reply of 1 counts as success; a null reply, where state stays -1, and
				// every other number report failure.
				if (1 == state) { // 正常响应函数运行
					mUhome.sendHandlerMsg(R.string.cao_zuo_cheng_gong);
				} else {
					mUhome.sendHandlerMsg(R.string.cao_zuo_shi_bai);
				}
			} catch (Exception e) {
				e.printStackTrace();
				mUhome.sendHandlerMsg(R.string.cao_zuo_shi_bai);
			} finally {
				mUhome.hidePrompt();
			}
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Releasing Back is reported as unhandled and not passed to super, so this activity's own
		// key-up back handling does not run; the key press and every other key go through super.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_UP) {
			return false;
		}
		return super.dispatchKeyEvent(event);
	}
}
