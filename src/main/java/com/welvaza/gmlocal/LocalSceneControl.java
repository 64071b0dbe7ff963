/*
 * Lists and runs scenes over UDP on the local network. onCreate registers a SceneCallBack with
 * UDPSocket and sends a list request; onDestroy unregisters it. Each outgoing request gets a tag
 * from getTag, which also starts a TimeOutHandle thread keyed by that tag; a reply with the same
 * tag interrupts it, otherwise the parent UHome shows a timeout message after five seconds. A
 * scene list reply may come in several packets; onReceive parses each one and appends its scenes
 * through mHandler on the main thread. Confirming a scene sends an open-scene command, and its
 * result comes back as another reply.
 */
package com.welvaza.gmlocal;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.entity.ConditionInfo;
import com.valvotia.ifi.R;
import com.brirolor.enums.Elec;
import com.brirolor.enums.PackType;
import com.welvaza.gmlocal.udp.CallBack;
import com.welvaza.gmlocal.util.ByteConvert;
import com.welvaza.gmlocal.videotalk.UDPProtocol;
import com.welvaza.gmlocal.videotalk.UDPSocket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalSceneControl extends ListActivity implements UHome.Refresh {
	private final LocalSceneControl ME = this;
	private final String TAG = LocalSceneControl.class.getSimpleName();
	private UHome mUhome;
	private List<ConditionInfo> scenes;
	private Dialog confirmDialog;

	/**
	 * The connection settings are copied from UHome's static fields when the activity is
	 * constructed, so later changes there are not seen.
	 */
	private String targetIp = UHome.targetIp;
	private String connectionPwd = UHome.connectionPwd;
	private int targetPort = UHome.targetPort;

	private UDPProtocol udpProtocol = new UDPProtocol();
	/**
	 * Static, so tag numbers keep rising across instances of this activity.
	 */
	private static int lastTag;
	/**
	 * Maps each pending tag to its timeout thread; it is a concurrent map because onReceive
	 * removes entries while getTag adds them.
	 */
	private Map<Integer, Thread> tags;
	private final int RESPONSE_TIME = 5000;
	private CallBack mCallback;
	/**
	 * One flag per packet of the current list reply, indexed by packet number minus one; each new
	 * list request resets it to null so the next reply sizes it.
	 */
	private boolean[] receivePacket;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mUhome = (UHome) getParent();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lst_common);
		TextView txtPromptInfo = (TextView) findViewById(android.R.id.empty);
		txtPromptInfo.setText(R.string.qing_jing_mo_shi_wei_kong);
		setListAdapter(new ListAdapter());

		mCallback = new SceneCallBack();
		// 监听UDP报文
		UDPSocket.addCallBack(mCallback);
		// 获取情景模式列表
		getSceneList();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The position indexes scenes directly, matching the adapter's order.
		showConfirmDialog(scenes.get(position).getSceneName(), scenes.get(position).getSceneId());
	}

	/**
	 * 显示确认对话框
	 * 
	 * @param sceneName
	 *            情景模式名称
	 * @param sceneId
	 *            情景模式ID
	 */
	public void showConfirmDialog(String sceneName, final int sceneId) {
		// 创建确认对话框
		confirmDialog = new AlertDialog.Builder(ME).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.ti_shi)
				.setMessage(getString(R.string.qi_dong_qing_jing_mo_shi) + sceneName)
				.setPositiveButton(R.string.que_ding, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 创建UDP控制指令
						byte[] udpMsg = LocalSceneControl.this.udpProtocol.openScene(
								LocalSceneControl.this.connectionPwd, sceneId, getTag());
						// 发送指令
						UDPSocket.sendUdpData(LocalSceneControl.this.targetIp,
								LocalSceneControl.this.targetPort, udpMsg);
						LocalSceneControl.this.mUhome.showPrompt();
					}
				}).setNegativeButton(R.string.qu_xiao, null).create();
		confirmDialog.show();
	}

	/**
	 * 延时判断是否有响应数据
	 */
	private class TimeOutHandle extends Thread {

		@Override
		public void run() {
			try {
				// If a matching reply interrupts the thread during this sleep, the catch skips the
				// timeout message.
				Thread.sleep(ME.RESPONSE_TIME);
				if (!TimeOutHandle.this.isInterrupted()) {
					mUhome.sendHandlerMsg(R.string.xiang_ying_chao_shi);
				}
			} catch (InterruptedException e) {}
			// Runs on both paths, so the prompt is hidden after a reply or after the timeout.
			LocalSceneControl.this.mUhome.hidePrompt();
		}
	}

	/**
	 * 获取情景模式列表
	 */
	private void getSceneList() {
		if (scenes == null) {
			scenes = new ArrayList<ConditionInfo>();
		} else {
			scenes.clear();
		}
		// A new request restarts packet tracking; the list was emptied above, so replies fill it
		// again.
		this.receivePacket = null;
		// 创建不带编号的情景模式列表查询指令
		byte[] udpMsg = udpProtocol.getSceneList(connectionPwd, 0, getTag());
		mUhome.showPrompt();
		// 发出UDP数据包
		UDPSocket.sendUdpData(targetIp, targetPort, udpMsg);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 停止监听UDP报文
		UDPSocket.removeCallBack(mCallback);
	}

	private class ListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return scenes == null ? 0 : scenes.size();
		}

		@Override
		public Object getItem(int position) {
			return scenes == null ? null : scenes.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Once data exists, each row's id is its scene id.
			return scenes == null ? position : scenes.get(position).getSceneId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows reuse convertView, and only the name text is rewritten.
			ConditionInfo sceneInfo = scenes.get(position);
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.scene_item, null);
			}
			TextView txtSceneName = (TextView) convertView.findViewById(R.id.txtV2Name);
			txtSceneName.setText(sceneInfo.getSceneName());
			return convertView;
		}
	}


	/**
	 * 场景接收
	 * 
	 */
	private class SceneCallBack implements CallBack {
		@Override
		public synchronized void onReceive(byte[] response) {
			// The header fields read below reach byte 19, so shorter packets are ignored.
			if (response == null || response.length < 20) {
				return;
			}
			byte[] packType = new byte[4];
			byte[] elecActType = new byte[4];
			// 获取报文包类型
			System.arraycopy(response, 8, packType, 0, 4);
			// 获取报文动作类型
			System.arraycopy(response, 16, elecActType, 0, 4);
			int packTypeId = ByteConvert.getInt(packType);
			int elecActTypeId = ByteConvert.getInt(elecActType);
			int tag = ByteConvert.getInt(response, 15);
			if (packTypeId == PackType.TP_ELECTRIC.getValue()) {
				// Any electric packet with a pending tag cancels that request's timeout, whatever
				// action it carries.
				if (tags.containsKey(tag)) {
					Thread t = tags.remove(tag);
					if (t != null) {
						t.interrupt();
					}
				}
				// 判断报文是否是情景模式列表的响应
				if (Elec.ElEC_RETSCENCE.getValue() == elecActTypeId) {
					// A list reply needs its 28-byte header: the packet count and packet number at
					// bytes 20 to 23 and the scene total at 24 to 27.
					if (response.length < 28) {
						return;
					}
					// 取得总包数与当前包序号
					short packetCnt = ByteConvert.getShort(response[21], response[20]);
					short packetIdx = ByteConvert.getShort(response[23], response[22]);

					// 场景数量
					byte[] scenesTotalBt = new byte[4];
					System.arraycopy(response, 24, scenesTotalBt, 0, 4);
					int sceneTotal = ByteConvert.getInt(scenesTotalBt);
					Log.v(TAG, "packetCnt=" + packetCnt + " packetIdx=" + packetIdx + " sceneCnt=" + sceneTotal);
					if (sceneTotal > 0 && packetCnt > 0) {
						if (receivePacket == null) {
							// The array is sized by the first packet that arrives after a request;
							// counts in later packets do not resize it.
							receivePacket = new boolean[packetCnt];
						}
						// Packet numbers run from 1 to the count; out-of-range numbers and repeats
						// are dropped, so no packet's scenes are added twice.
						if (packetIdx < 1 || packetIdx > receivePacket.length) {
							return;
						}
						if (receivePacket[packetIdx - 1]) {
							return;
						}
						receivePacket[packetIdx - 1] = true;
						// Each scene record is 20 bytes after the header: a 4-byte id and a
						// 16-byte GBK name with its padding trimmed. For an 88-byte packet with a
						// total of 5, (88 - 28) / 20 = 3 records are read.
						int sceneCount = Math.min(sceneTotal, (response.length - 28) / 20);
						List<ConditionInfo> received = new ArrayList<ConditionInfo>();
						for (int i = 0; i < sceneCount; i++) {
							try {
								ConditionInfo sceneInfo = new ConditionInfo();
								byte[] sceneIDBt = new byte[4];
								byte[] sceneNameBt = new byte[16];
								int startIndex = 28 + i * 20;
								System.arraycopy(response, startIndex, sceneIDBt, 0, 4);
								System.arraycopy(response, startIndex + 4, sceneNameBt, 0, 16);
								sceneInfo.setSceneId(ByteConvert.getInt(sceneIDBt));
								sceneInfo.setSceneName(new String(sceneNameBt, "GBK").trim());
								received.add(sceneInfo);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// The scenes are added and the adapter notified through mHandler. It was
						// created while the activity was being constructed, so it runs on the main
						// thread.
						mHandler.obtainMessage(2, received).sendToTarget();
					} else {
						// A scene total or packet count of zero or less is reported as a load
						// failure.
						mUhome.sendHandlerMsg(R.string.jia_zai_shi_bai);
					}
				} else if (Elec.ELEC_RETACTISCENE.getValue() == elecActTypeId) {
					// The open-scene result is read with ByteConvert.getInt at index 23; only 0
					// means success.
					int state = ByteConvert.getInt(response, 23);
					System.out.println("state=" + state);
					if (state == 0) {
						mUhome.sendHandlerMsg(R.string.cao_zuo_cheng_gong);
					} else {
						mUhome.sendHandlerMsg(R.string.cao_zuo_shi_bai);
					}
				}
			} else {
				return;
			}
		}

		@Override
		public boolean equals(Object o) {
			// Every SceneCallBack instance compares equal to any other.
			return o instanceof SceneCallBack;
		}
	}

	private Handler mHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			// Appends instead of replacing, so rows from several packets of one reply build up
			// until getSceneList clears the list.
			if (msg.what == 2) {
				scenes.addAll((List<ConditionInfo>) msg.obj);
				ListAdapter listAdapter = (ListAdapter) getListAdapter();
				listAdapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	public void refresh() {
		getSceneList();
	}

	/**
	 * 获取用于识别UDP报文的tag值
	 * 
	 * @return tag值
	 */
	private int getTag() {
		// The map is created by the first request.
		if (tags == null) {
			tags = new ConcurrentHashMap<Integer, Thread>();
		}
		// Each tag starts its own 5-second timeout thread, which only a reply carrying the same
		// tag can cancel.
		int tag = ++lastTag;
		Thread t = new TimeOutHandle();
		tags.put(tag, t);
		t.start();
		// Wraps before overflow: once lastTag reaches Integer.MAX_VALUE - 10 it is reset to 0, so
		// the next tag is 1.
		if (lastTag >= Integer.MAX_VALUE - 10) {
			lastTag = 0;
		}
		return tag;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Releasing Back is reported as unhandled and not passed to super, so this activity's own
		// key-up back handling does not run; other events go through super.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			return false;
		}
		return super.dispatchKeyEvent(event);
	}
}
