/*
 * Shows the rooms and devices reported by a remote host over UDP in an expandable list, and sends
 * control commands to single devices. onCreate registers a DeviceCallBack and asks for the device
 * list. Room and device replies arrive as numbered packets that are tracked per index. Once both
 * sets are complete, allocationDev files the devices under their rooms and mHandler hands a
 * snapshot to the adapter. Each request gets a tag from getTag, which starts a TimeOutHandle; the
 * matching reply or the timeout ends it, and lock guards the maps keyed by tag. Tapping a device
 * opens a ControlPanel built by setPanelState, and its buttons call ctlDevice, which the isUser
 * flag can skip once.
 */
package com.welvaza.gmlocal;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ExpandableListActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.entity.DevInfo;
import com.entity.RoomInfo;
import com.valvotia.ifi.R;
import com.brirolor.enums.Device;
import com.brirolor.enums.Elec;
import com.brirolor.enums.PackType;
import com.brirolor.u9.widget.ControlPanel;
import com.brirolor.u9.widget.ControlPanel.OnDetachedFromWindowListener;
import com.welvaza.gmlocal.udp.CallBack;
import com.welvaza.gmlocal.util.ByteConvert;
import com.welvaza.gmlocal.videotalk.UDPProtocol;
import com.welvaza.gmlocal.videotalk.UDPSocket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

@SuppressLint("HandlerLeak")
public class LocalDeviceControl extends ExpandableListActivity implements
		UHome.Refresh {
	/**
	 * Log tag; it resolves to the runtime class's simple name.
	 */
	private final String TAG = this.getClass().getSimpleName();
	/** 列表适配器 */
	private DeviceListAdapter mDeviceListAdapter;
	/** other Activity */
	private UHome mUhome;
	/** 内容视图 */
	private RelativeLayout mContentView;
	/** 控制面板 */
	private ControlPanel ctlPanel;
	/**
	 * Used as the Toast context inside the anonymous Handler, where "this" would be the Handler.
	 */
	private final LocalDeviceControl ME = this;
	/**
	 * These three values are copied from UHome's static fields once, when this instance is
	 * constructed, and are reused for every packet sent from here.
	 */
	private String targetIp = UHome.targetIp;
	private String connectionPwd = UHome.connectionPwd;
	private int targetPort = UHome.targetPort;
	/** 回调接口实例 */
	private CallBack mCallBack;
	/** 应答超时时间 */
	private final int RESPONSE_TIME = 12000;
	/** 消息更新成功 */
	private final int MSG_OP_SUCCESS = -998;
	/** 消息更新失败 */
	private final int MSG_OP_FAILD = -997;
	/** 协议对象 */
	private UDPProtocol udpProtocol = new UDPProtocol();
	/** 打包的所有包是否已收完 */
	private boolean finishRecRoom;
	/**
	 * Set when every device packet index has been seen. Devices are filed into rooms only when
	 * this and finishRecRoom are both true.
	 */
	private boolean finishRecDev;
	/** 房间列表 */
	private List<RoomInfo> updateRoom;
	/** 房间列表 */
	private List<RoomInfo> mRooms;
	/**
	 * Devices parsed from the device packets. allocationDev moves the matching entries out into
	 * their rooms, so whatever remains has a room id that matched no room.
	 */
	private List<DevInfo> allDev;
	/**
	 * Zero-length array used only as a monitor. It guards timeOutThread, lastStates and the
	 * timeout reporting in TimeOutHandle.
	 */
	private byte[] lock = new byte[0];
	/** 接收到的打包房间列表的包索引 */
	private boolean[] receiveRomPacket;
	/**
	 * One flag per device packet index, 1 to packetCnt, sized from the first accepted packet. Null
	 * means no device transfer is in progress.
	 */
	private boolean[] receiveDevPacket;
	/**
	 * Timers of the requests still waiting for a reply, keyed by tag. An entry is removed by the
	 * reply handler, by allocationDev, or by the timer itself when it expires.
	 */
	private Map<Integer, TimeOutHandle> timeOutThread;
	/**
	 * The DevInfo to refresh when the control reply, or the timeout, for a tag arrives. Only
	 * control requests add entries.
	 */
	private Map<Integer, DevInfo> lastStates;

	/**
	 * A single listener shared by the temperature spinners of the KT and ZY panels. It finds its
	 * device through the spinner's tag.
	 */
	private ItemSelectedListener itemSelectedListener = new ItemSelectedListener();
	/**
	 * Time of the last fan speed press, read by the fan worker thread to detect 500 ms without a
	 * press.
	 */
	private Long sendTime = 0L;
	/**
	 * True while a fan worker thread is running, so further presses do not start a second thread.
	 */
	private boolean fanSending = false;
	/**
	 * For each device id, the pending 5-second reset thread started by the ML toggle button.
	 * refresh empties the map.
	 */
	private Map<Integer, Thread> mapThread = new HashMap<Integer, Thread>();
	/**
	 * 是否结束当前页面
	 */
	private boolean isEnd;
	/**
	 * Labels indexed by the seek bar step count. Both the TG and the CL panels use them.
	 */
	private String[] curtainParams;
	/**
	 * Spinner items for the KT and ZY panels. Position p is sent as status p + 15, and position 0
	 * is sent as 0.
	 */
	private String[] acParams;
	/**
	 * The "login" preferences, which here hold the last confirmed SWML mode under "mlStatus".
	 */
	private SharedPreferences sp;

	// 按钮的点击事件
	public void onClick(View v) {
		// Handles the list toggle buttons and the panel buttons. Each one carries its DevInfo in
		// its view tag, set by getChildView or setPanelState, and views without a tag are ignored.
		if (v == null)
			return;
		// Clicks always come from the user, so the next ctlDevice call must send its command.
		isUser = true;
		Object o = v.getTag();
		if (o == null)
			return;

		final DevInfo dev = (DevInfo) o;

		switch (v.getId()) {
		// Each panel button sends one fixed status code with type 0. For example Off sends 0, On
		// sends 255 and Mute sends 16.
		case R.id.btnPanelDevOff:
			ctlDevice(dev, 0, 0);
			break;
		case R.id.btnPanelDevOn:
			ctlDevice(dev, 255, 0);
			break;
		case R.id.btnPanelDevVMinus:
			ctlDevice(dev, 30, 0);
			break;
		case R.id.btnPanelDevVAdd:
			ctlDevice(dev, 29, 0);
			break;
		case R.id.btnTvMute:
			ctlDevice(dev, 16, 0);
			break;
		case R.id.btnPanelChannelUp:
			ctlDevice(dev, 27, 0);
			break;
		case R.id.btnPanelChannelDown:
			ctlDevice(dev, 28, 0);
			break;
		case R.id.btnControl:
			// An ML device is always sent 255. About 5 seconds later a reset thread sets its local
			// status back to 0 and posts message 4 to repaint the list.
			if (dev.getDevCode() == Device.DEVICE_TYPE_ML.getValue()) {

				ctlDevice(dev, 255, 0);
				Thread lastReset = null;
				// Both branches start the same reset thread. This one also interrupts an earlier
				// reset thread for the same device id, so only the latest press resets the status.
				// Example: presses at 0 s and 3 s cancel the first reset, and the status drops to
				// 0 at 8 s.
				if (mapThread != null && mapThread.size() > 0) {
					for (Integer key : mapThread.keySet()) {
						if (key == dev.getDevId()) {
							lastReset = mapThread.get(key);
						}
					}
					if (lastReset != null) {
						lastReset.interrupt();
					}
					Thread reset = new Thread() {
						public void run() {
							try {
								sleep(5 * 1000);
								dev.setStatus(0);
								mHandler.obtainMessage(4, dev).sendToTarget();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

						}
					};
					reset.start();
					mapThread.put(dev.getDevId(), reset);
				} else {
					Thread reset = new Thread() {
						public void run() {
							try {
								sleep(5 * 1000);
								dev.setStatus(0);
								mHandler.obtainMessage(4, dev).sendToTarget();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

						}
					};
					reset.start();
					mapThread.put(dev.getDevId(), reset);
				}
				
			} else if (dev.getDevCode() == Device.DEVICE_TYPE_SWML.getValue()) {
				if (dev.getStatus() > 0) {
					ctlDevice(dev, dev.getStatus(), 0);
				} else {
					ctlDevice(dev, sp.getInt("mlStatus", 1), 1);
				}
			} else {
				// Any other device toggles between 0 and 255, based on whether its current status
				// is positive.
				if (dev.getStatus() > 0) {
					ctlDevice(dev, 0, 0);
				} else {
					ctlDevice(dev, 255, 0);
				}
			}

			break;
		case R.id.btnClean:
			// Pressing the mode that is already active (status 1) stores it as mlStatus and sends
			// it again with type 0. Pressing another mode selects mode 1 with type 1. The next two
			// buttons do the same for modes 2 and 3.
			if (dev.getStatus() > 0 && dev.getStatus() == 1) {
				Editor ed = sp.edit();
				ed.putInt("mlStatus", dev.getStatus());
				ed.commit();
				ctlDevice(dev, dev.getStatus(), 0);
			} else {
				ctlDevice(dev, 1, 1);
			}
			break;
		case R.id.btnInterference:
			if (dev.getStatus() > 0 && dev.getStatus() == 2) {
				Editor ed = sp.edit();
				ed.putInt("mlStatus", dev.getStatus());
				ed.commit();
				ctlDevice(dev, dev.getStatus(), 0);
			} else {
				ctlDevice(dev, 2, 1);
			}
			break;
		case R.id.btnWait:
			if (dev.getStatus() > 0 && dev.getStatus() == 3) {
				Editor ed = sp.edit();
				ed.putInt("mlStatus", dev.getStatus());
				ed.commit();
				ctlDevice(dev, dev.getStatus(), 0);
			} else {
				ctlDevice(dev, 3, 1);
			}
			break;
		default:
			break;
		}

	}

	/**
	 * count is the TG and CL seek bar step, and the status sent is count * 10. num holds the fan
	 * value last read from the display.
	 */
	int count = 1;
	private int num;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getParent is cast to UHome, so this activity must run inside a UHome, which supplies the
		// prompt and message helpers.
		mUhome = (UHome) getParent();

		curtainParams = getResources().getStringArray(R.array.curtain);
		acParams = getResources().getStringArray(R.array.temperature);

		sp = getSharedPreferences("login", Context.MODE_PRIVATE);
		// 初始化ListAdapter
		mDeviceListAdapter = new DeviceListAdapter();
		// 设置Adapter
		setListAdapter(mDeviceListAdapter);

		// 加载Layout资源
		mContentView = (RelativeLayout) getLayoutInflater().inflate(
				R.layout.controlelectric, null);
		// ExpandableListActivity expects this layout to hold an ExpandableListView with the id
		// android:id/list. The callback is registered before the first request so that its reply
		// is received.
		setContentView(mContentView);

		// 初始化数据回调
		mCallBack = new DeviceCallBack();
		// 添加回调接口
		UDPSocket.addCallBack(mCallBack);
		// 获取数据
		getRoomList();

	}

	/**
	 * 获取房间列表
	 */
	private void getRoomList() {
		// Empties the buffers and packet flags so a new transfer starts clean. Vector is used
		// because the socket callbacks add to these lists.
		if (updateRoom == null) {
			updateRoom = new Vector<RoomInfo>();
		} else {
			updateRoom.clear();
		}
		if (allDev == null) {
			allDev = new Vector<DevInfo>();
		} else {
			allDev.clear();
		}
		finishRecRoom = false;
		receiveRomPacket = null;
		finishRecDev = false;
		receiveDevPacket = null;
		// The prompt is hidden later by allocationDev, a timeout, or a matching control reply.
		mUhome.showPrompt();

		// The list request is tagged with getTag(null). A timeout for it only shows a message,
		// because no device is stored for the tag.
		UDPSocket
				.sendUdpData(targetIp, targetPort,
						udpProtocol.getDeviceList(connectionPwd, 0, 0L,
								getTag(null)));
	}

	/**
	 * 生成包标识并启动对应的超时线程
	 * 
	 * @param dev
	 *            被控制的设备，可为null
	 */
	private int getTag(DevInfo dev) {
		// Takes a new packet id from UDPProtocol and registers a started timer for it. The caller
		// sends the packet after this returns, so a fast reply already finds the timer.
		int tag = UDPProtocol.getId();

		synchronized (lock) {
			if (timeOutThread == null) {
				timeOutThread = new HashMap<Integer, LocalDeviceControl.TimeOutHandle>();
			}
			TimeOutHandle tmp = new TimeOutHandle(tag);
			timeOutThread.put(tag, tmp);
			// run sleeps before it takes the lock, so starting the thread while holding the lock
			// does not block it.
			tmp.start();
			if (dev != null) {
				if (lastStates == null) {
					lastStates = new HashMap<Integer, DevInfo>();
				}
				lastStates.put(tag, dev);
			}
		}
		return tag;
	}

	/**
	 * 处理控制结果
	 * 
	 * @param data
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
	private void dealCtlResult(byte[] data, int tag) {
		// The int at offset 31 is the status the device reports. -1 and -3 are shown as the
		// she_bei_bu_cun_zai and yan_zheng_shi_bai messages, and any other value is passed on.
		int result = ByteConvert.getInt(data, 31);
		synchronized (lock) {
			if (timeOutThread == null) {
				return;
			}
			// Removing the timer makes a second reply with the same tag return here without
			// effect.
			TimeOutHandle tmp = timeOutThread.remove(tag);
			if (tmp == null) {
				return;
			}

			// If the timer has already ended or timed out, the timeout path has reported, so this
			// only hides the prompt.
			if (tmp.getState() == Thread.State.TERMINATED || tmp.isTimeout()) {
				mUhome.hidePrompt();
				return;
			}
			// Interrupting the sleeping timer makes its run exit through the catch without
			// reporting.
			tmp.interrupt();
			if (result == -1) {
				mUhome.sendHandlerMsg(R.string.she_bei_bu_cun_zai);
			} else if (result == -3) {
				mUhome.sendHandlerMsg(R.string.yan_zheng_shi_bai);
			}
			DevInfo lastDev = null;
			if (lastStates != null) {
				lastDev = lastStates.remove(tag);
				// The stored device takes the reply's status, negative codes included, and message
				// 4 repaints the list and, for the same device, the open panel.
				lastDev.setStatus(result);
			}
			mHandler.obtainMessage(4, lastDev).sendToTarget();
		}
		mUhome.hidePrompt();
	}

	/**
	 * 处理房间数据
	 * 
	 * @param data
	 */
	private synchronized void dealRoomData(byte[] data, int tag) {
		if (data == null || data.length < 31) {
			return;
		}
		// The packet count is read from bytes 20–21 and the 1-based packet index from bytes 22–23.
		// A packet whose index is not between 1 and the count is dropped.
		short packetCnt = ByteConvert.getShort(data[21], data[20]);
		short packetIdx = ByteConvert.getShort(data[23], data[22]);
		Log.d(TAG, "room data packetCnt " + packetCnt + " packetIdx "
				+ packetIdx);
		if (!(packetCnt >= packetIdx && packetIdx >= 1)) {
			return;
		}
		int packets = 0;
		if (receiveRomPacket == null) {
			// The first accepted packet sizes the flag array from its count. A later packet with a
			// larger index, or an index already received, is dropped.
			receiveRomPacket = new boolean[packetCnt];
		} else if (packetIdx > receiveRomPacket.length
				|| receiveRomPacket[packetIdx - 1]) {
			return;
		}

		// The record count is at offset 27. -1 means the host failed to load the list, and the
		// jia_zai_shi_bai message is shown.
		packets = ByteConvert.getInt(data, 27);

		if (packets != -1) {
			// Room records are 20 bytes each, starting at offset 31: the id is read at the record
			// start and a 16-byte GBK name at start + 1. Example: record 2 reads its id at 71 and
			// its name from 72 to 87. The loop also stops once a record would start past the data.
			for (int i = 0; i < packets && 31 + i * 20 < data.length; i++) {
				try {
					RoomInfo tmp = new RoomInfo();
					tmp.setRoomId(ByteConvert.getInt(data, 31 + i * 20));
					tmp.setRoomName(new String(data, 32 + i * 20, 16, "GBK")
							.trim());
					// 添加
					if (!updateRoom.contains(tmp)) {
						updateRoom.add(tmp);
					}
				} catch (Exception e) {
					// A record that cannot be read, such as a name running past the end of the
					// data, is skipped and the others are kept.
					e.printStackTrace();
				}
			}

			if (packetIdx > receiveRomPacket.length) {
				return;
			}
			receiveRomPacket[packetIdx - 1] = true;
			// 检查是否所有的都已收完
			finishRecRoom = true;
			// The room set is complete only when every flag is true.
			for (boolean b : receiveRomPacket) {
				if (!b) {
					finishRecRoom = false;
					break;
				}
			}

			// If the devices are already complete, they are filed into rooms now. Otherwise
			// message 1 shows the rooms while the devices are still loading.
			if (finishRecRoom && finishRecDev) {
				allocationDev(tag);
			} else if (finishRecRoom) {
				mHandler.sendEmptyMessage(1);
			}
		} else {
			mUhome.sendHandlerMsg(R.string.jia_zai_shi_bai);
		}
	}

	/**
	 * 处理设备数据
	 * 
	 * @param data
	 */
	private synchronized void dealDevData(byte[] data, int tag) {
		if (data == null || data.length < 31) {
			return;
		}
		short packetCnt = ByteConvert.getShort(data[21], data[20]);
		short packetIdx = ByteConvert.getShort(data[23], data[22]);
		Log.d(TAG, "device data [ packetCnt " + packetCnt + " packetIdx "
				+ packetIdx);
		if (!(packetCnt >= packetIdx && packetIdx >= 1)) {
			return;
		}
		int packets = 0;
		if (receiveDevPacket == null) {
			receiveDevPacket = new boolean[packetCnt];
		} else if (packetIdx > receiveDevPacket.length
				|| receiveDevPacket[packetIdx - 1]) {
			return;
		}

		packets = ByteConvert.getInt(data, 27);
		if (packets != -1) {
			// Device records are 32 bytes each, starting at offset 31: id at +0, unit at +4, code
			// at +8, 16-byte GBK name at +9, room id in bytes +25–26 and status in bytes +27–28.
			// Example: record 1 reads its id at 63 and its status from bytes 90–91.
			for (int i = 0; i < packets && 31 + i * 32 < data.length; i++) {
				try {
					DevInfo tmp = new DevInfo();
					int offset = i * 32;
					tmp.setDevId(ByteConvert.getInt(data, offset + 31));
					tmp.setDevUnit(ByteConvert.getInt(data, offset + 35));
					tmp.setDevCode(ByteConvert.getInt(data, offset + 39));
					tmp.setDevName(new String(data, offset + 40, 16, "GBK")
							.trim());
					tmp.setRoomId(ByteConvert.getShort(data[offset + 57],
							data[offset + 56]));
					tmp.setStatus(ByteConvert.getShort(data[offset + 59],
							data[offset + 58]));

					// 添加
					if (!allDev.contains(tmp)) {
						allDev.add(tmp);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (packetIdx > receiveDevPacket.length) {
				return;
			}
			receiveDevPacket[packetIdx - 1] = true;
			// 检查是否所有的都已收完
			finishRecDev = true;
			for (boolean b : receiveDevPacket) {
				if (!b) {
					finishRecDev = false;
					break;
				}
			}
			// 通知数据变化

			if (finishRecRoom && finishRecDev) {
				allocationDev(tag);
			}
		}
	}

	/**
	 * 设备分配到所属的房间
	 */
	private void allocationDev(int tag) {
		// 清零
		finishRecRoom = false;
		// The completion state is cleared first, so the packets of the next request start a new
		// transfer.
		receiveRomPacket = null;
		finishRecDev = false;
		receiveDevPacket = null;
		synchronized (lock) {
			if (timeOutThread != null) {
				TimeOutHandle tmp = timeOutThread.remove(tag);
				// Devices are filed only while the timer for this tag is still pending and not
				// timed out. Interrupting it stops the timeout report.
				if (tmp != null && tmp.getState() != Thread.State.TERMINATED
						&& !tmp.isTimeout()) {
					tmp.interrupt();

					// 分配
					for (RoomInfo room : updateRoom) {
						List<DevInfo> devs = new ArrayList<DevInfo>();
						room.setDevs(devs);
						for (int i = 0; i < allDev.size(); i++) {
							DevInfo dev = allDev.get(i);
							if (room.getRoomId() == dev.getRoomId()) {
								devs.add(allDev.remove(i));
								i--;
							}
						}
					}
					Log.v(TAG, "Rec All Device info:" + updateRoom);
					// Message 1 publishes the rooms on the handler's thread.
					mHandler.sendEmptyMessage(1);
				}
			}
		}
		// The prompt is hidden even when no filing took place.
		mUhome.hidePrompt();
	}

	/**
	 * 更新消息处理
	 */
	private Handler mHandler = new Handler() {
		// Overrides dispatchMessage, so every message goes through this switch. Background threads
		// post here instead of touching views.
		public void dispatchMessage(Message msg) {

			switch (msg.what) {
			case MSG_OP_SUCCESS:
				Toast.makeText(ME, R.string.cao_zuo_cheng_gong,
						Toast.LENGTH_SHORT).show();
				break;
			case MSG_OP_FAILD:
				Toast.makeText(ME, R.string.cao_zuo_shi_bai, Toast.LENGTH_SHORT)
						.show();
				break;
			case 1:
				if (updateRoom != null && !updateRoom.isEmpty()) {
					// The adapter reads a copy of the rooms, so changes to updateRoom during the
					// next transfer do not show until the next message 1. An empty result gives
					// the list no groups.
					mRooms = new ArrayList<RoomInfo>(updateRoom);
				} else {
					mRooms = null;
				}
				((DeviceListAdapter) getExpandableListAdapter())
						.notifyDataSetChanged();
				break;
			// 单个设备信息更新
			case 4:
				// msg.obj is the device whose status changed. The whole list is repainted, and the
				// open panel is refreshed only if its tagged device has the same id.
				DevInfo dev = (DevInfo) msg.obj;

				mDeviceListAdapter.notifyDataSetChanged();

				if (ctlPanel != null && dev != null) {
					Object o = ctlPanel.getTag();
					if (o != null && ((DevInfo) o).getDevId() == dev.getDevId()) {
						// 更新控制面板
						setPanelState(dev);
					}
				}

				break;
			default:
				break;
			}
		}
	};

	/**
	 * 设置控制面板状态
	 * 
	 * @param devInfo
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setPanelState(final DevInfo devInfo) {
		// Inflates the panel layout for the device code only when no panel is open. Otherwise it
		// reuses the one shown. The findViewById calls below then find the views of that panel
		// inside the content view.
		String zt = "";

		int v = devInfo.getStatus();
		// 设置按钮事件
		isUser = false;
		if (devInfo.getDevCode() == Device.DEVICE_TYPE_TG.getValue()) {
			if (ctlPanel == null) {
				ctlPanel = (ControlPanel) getLayoutInflater().inflate(
						R.layout.dev_adjustable_light, null);
				mContentView.addView(ctlPanel, new LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			}
			Button btnPanelDevOn = (Button) findViewById(R.id.btnPanelDevOn);
			Button btnPanelDevOff = (Button) findViewById(R.id.btnPanelDevOff);
			btnPanelDevOn.setTag(devInfo);
			btnPanelDevOff.setTag(devInfo);
			View txtPanelDevState = findViewById(R.id.txtPanelDevState);
			TextView devState = null;
			if (txtPanelDevState != null) {
				// 设备状态
				devState = (TextView) txtPanelDevState;
				if (v < 0) {
					zt = getString(R.string.tuo_ji);
				} else if (v == 0) {
					zt = getString(R.string.guan_bi);
				} else {
					zt = getString(R.string.kai_qi);
				}
			}

			SeekBar simpleSeekBar = (SeekBar) findViewById(R.id.simpleSeekBar);
			final TextView txt_progress = (TextView) findViewById(R.id.txt_progress);
			TextView btn_apply = (TextView) findViewById(R.id.btn_apply);
			// A positive status maps to step status / 10, e.g. 57 gives step 5 and label
			// curtainParams[5]. A status of 0 or below resets the step to 0.
			if (v > 0) {
				count = v / 10;
			}
			if (v > 0) {
				devState.setText("Status : Equipment has been opened");
				simpleSeekBar.setProgress(count);
			} else {
				devState.setText("Status : The equipment has been turned off");
				simpleSeekBar.setProgress(0);
				count = 0;
			}
			txt_progress.setText(curtainParams[count]);
			simpleSeekBar
					.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
						// SeekBar进度改变事件
						int progressChangedValue = 0;

						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							progressChangedValue = progress;
						}

						// SeekBar开始拖动事件
						public void onStartTrackingTouch(SeekBar seekBar) {

						}

						// SeekBar结束拖动事件
						public void onStopTrackingTouch(SeekBar seekBar) {
							// The step is stored when dragging stops and is sent only when the
							// apply button is pressed.
							count = seekBar.getProgress();
							txt_progress.setText(curtainParams[count]);
						}
					});
			btn_apply.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					isUser = true;
					// Step 0 sends 0, and any other step sends step * 10, e.g. step 7 sends 70.
					if (count == 0) {
						ctlDevice(devInfo, 0, 0);
						return;
					}
					if (devInfo.getDevCode() == Device.DEVICE_TYPE_TG.getValue()) {
						ctlDevice(devInfo, count * 10, 0);
						return;
					}

				}
			});
		} else if (devInfo.getDevCode() == Device.DEVICE_TYPE_CL.getValue()) {
			// The CL panel works like the TG panel but uses the dev_curtain layout. It also labels
			// steps with curtainParams.
			if (ctlPanel == null) {
				ctlPanel = (ControlPanel) getLayoutInflater().inflate(
						R.layout.dev_curtain, null);
				mContentView.addView(ctlPanel, new LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			}
			Button btnPanelDevOn = (Button) findViewById(R.id.btnPanelDevOn);
			Button btnPanelDevOff = (Button) findViewById(R.id.btnPanelDevOff);
			btnPanelDevOn.setTag(devInfo);
			btnPanelDevOff.setTag(devInfo);
			View txtPanelDevState = findViewById(R.id.txtPanelDevState);
			TextView devState = null;
			if (txtPanelDevState != null) {
				// 设备状态
				devState = (TextView) txtPanelDevState;
				if (v < 0) {
					zt = getString(R.string.tuo_ji);
				} else if (v == 0) {
					zt = getString(R.string.guan_bi);
				} else {
					zt = getString(R.string.kai_qi);
				}
			}

			SeekBar simpleSeekBar = (SeekBar) findViewById(R.id.simpleSeekBar);
			final TextView txt_progress = (TextView) findViewById(R.id.txt_progress);
			TextView btn_apply = (TextView) findViewById(R.id.btn_apply);
			if (v > 0) {
				count = v / 10;
			}
			if (v > 0) {
				devState.setText("Status : Equipment has been opened");
				simpleSeekBar.setProgress(count);
			} else {
				devState.setText("Status : The equipment has been turned off");
				simpleSeekBar.setProgress(0);
				count = 0;
			}
			txt_progress.setText(curtainParams[count]);
			simpleSeekBar
					.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
						// SeekBar进度改变事件
						int progressChangedValue = 0;

						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							progressChangedValue = progress;
						}

						// SeekBar开始拖动事件
						public void onStartTrackingTouch(SeekBar seekBar) {

						}

						// SeekBar结束拖动事件
						public void onStopTrackingTouch(SeekBar seekBar) {
							count = seekBar.getProgress();
							txt_progress.setText(curtainParams[count]);
						}
					});
			btn_apply.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					isUser = true;
					if (count == 0) {
						ctlDevice(devInfo, 0, 0);
						return;
					}
					if (devInfo.getDevCode() == Device.DEVICE_TYPE_CL.getValue()) {
						ctlDevice(devInfo, count * 10, 0);
						return;
					}

				}
			});
		} else if (devInfo.getDevCode() == Device.DEVICE_TYPE_KT.getValue()
				|| devInfo.getDevCode() == Device.DEVICE_TYPE_ZY.getValue()) {
			if (ctlPanel == null) {
				ctlPanel = (ControlPanel) getLayoutInflater().inflate(
						R.layout.dev_ari_condition, null);
				mContentView.addView(ctlPanel, new LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			}
			// 温度控制
			Spinner sprPanelValue = (Spinner) findViewById(R.id.sprPanelValue);
			// The spinner is filled and given the shared listener before its selection is set, so
			// that selection can reach ctlDevice while isUser is still false.
			ArrayAdapter adapter = new ArrayAdapter(this,
					android.R.layout.simple_spinner_item, acParams);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sprPanelValue.setAdapter(adapter);
			sprPanelValue.setOnItemSelectedListener(itemSelectedListener);
			Button btnPanelDevOn = (Button) findViewById(R.id.btnPanelDevOn);
			Button btnPanelDevOff = (Button) findViewById(R.id.btnPanelDevOff);
			btnPanelDevOn.setTag(devInfo);
			btnPanelDevOff.setTag(devInfo);
			sprPanelValue.setTag(devInfo);

			// Status 16 or above selects position status - 15, e.g. 22 selects 7. Lower values
			// select position 0.
			if (v > 15) {
				sprPanelValue.setSelection(v - 15);
			} else {
				sprPanelValue.setSelection(0);
			}

			// 空调 执行状态
			View txtPanelDevState = findViewById(R.id.txtPanelDevState);
			if (txtPanelDevState != null) {
				// 设备状态
				TextView devState = (TextView) txtPanelDevState;
				if (v < 0) {
					zt = getString(R.string.tuo_ji);
				} else if (v == 0) {
					zt = getString(R.string.guan_bi);
				} else {
					zt = getString(R.string.kai_qi);
				}
				if (v > 30) {
					zt = "  " + getString(R.string.zhi_re) + (v - 15) + "\ufffd\ufffd";
				} else if (v > 15) {
					zt = "  " + getString(R.string.zhi_leng) + v + "\ufffd\ufffd";
				}
				if (v > 0) {
					devState.setText("Status : Equipment has been opened");
				} else {
					devState.setText("Status : The equipment has been turned off");
				}
			}
		} else if (devInfo.getDevCode() == Device.DEVICE_TYPE_DS.getValue()) {
			// 电视
			if (ctlPanel == null) {
				// The DS panel tags its power, volume, mute and channel buttons with the device.
				// All of them are handled by onClick.
				ctlPanel = (ControlPanel) getLayoutInflater().inflate(
						R.layout.dev_tv, null);
				mContentView.addView(ctlPanel, new LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			}
			Button btnPanelDevOn = (Button) findViewById(R.id.btnPanelDevOn);
			Button btnPanelDevOff = (Button) findViewById(R.id.btnPanelDevOff);
			btnPanelDevOn.setTag(devInfo);
			btnPanelDevOff.setTag(devInfo);

			Button btnTvMute = (Button) findViewById(R.id.btnTvMute);
			Button btnPanelDevVAdd = (Button) findViewById(R.id.btnPanelDevVAdd);
			Button btnPanelDevVMinus = (Button) findViewById(R.id.btnPanelDevVMinus);
			Button btnPanelChannelUp = (Button) findViewById(R.id.btnPanelChannelUp);
			Button btnPanelChannelDown = (Button) findViewById(R.id.btnPanelChannelDown);
			btnTvMute.setTag(devInfo);
			btnPanelDevVAdd.setTag(devInfo);
			btnPanelDevVMinus.setTag(devInfo);
			btnPanelChannelUp.setTag(devInfo);
			btnPanelChannelDown.setTag(devInfo);

			View txtPanelDevState = findViewById(R.id.txtPanelDevState);
			if (txtPanelDevState != null) {
				// 设备状态
				TextView devState = (TextView) txtPanelDevState;
				if (v < 0) {
					zt = getString(R.string.tuo_ji);
				} else if (v == 0) {
					zt = getString(R.string.guan_bi);
				} else {
					zt = getString(R.string.kai_qi);
				}
				devState.setText(getText(R.string.zhuan_tai) + zt);
			}

		} else if (devInfo.getDevCode() == Device.DEVICE_TYPE_FS.getValue()) {
			if (ctlPanel == null) {
				ctlPanel = (ControlPanel) getLayoutInflater().inflate(
						R.layout.dev_fan, null);
				mContentView.addView(ctlPanel, new LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			}
			// The fan display starts at the current status when the device is on, and at 0
			// otherwise.
			Button btnPanelDevOn = (Button) findViewById(R.id.btnPanelDevOn);
			Button btnPanelDevOff = (Button) findViewById(R.id.btnPanelDevOff);
			btnPanelDevOn.setTag(devInfo);
			btnPanelDevOff.setTag(devInfo);

			Button btnPanelDevFMinus = (Button) findViewById(R.id.btnPanelDevFMinus);
			Button btnPanelDevFAdd = (Button) findViewById(R.id.btnPanelDevFAdd);
			final TextView txPanelDevFNum = (TextView) findViewById(R.id.txPanelDevFNum);
			btnPanelDevFMinus.setTag(devInfo);
			btnPanelDevFAdd.setTag(devInfo);
			txPanelDevFNum.setTag(devInfo);

			// 运行状态
			View txtPanelDevState = findViewById(R.id.txtPanelDevState);
			TextView devState = null;
			if (txtPanelDevState != null) {
				// 设备状态
				devState = (TextView) txtPanelDevState;
				if (v < 0) {
					zt = getString(R.string.tuo_ji);
				} else if (v == 0) {
					zt = getString(R.string.guan_bi);
				} else {
					zt = getString(R.string.kai_qi);
				}
				if (v > 0) {
					devState.setText("Status : Equipment has been opened");
					txPanelDevFNum.setText(v + "");
				} else {
					devState.setText("Status : The equipment has been turned off");
					txPanelDevFNum.setText(0 + "");
				}
			}
			// Fan speed stays between 0 and 5. Presses only change the displayed value. One worker
			// thread, guarded by fanSending, wakes every 500 ms. It sends the displayed value once
			// 500 ms pass with no press, then ends. Example: presses at 0 and 300 ms are sent
			// together at the 1000 ms check.
			btnPanelDevFMinus.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Minus lowers the displayed speed only while it is at least 1, so it never
					// shows less than 0.
					num = Integer.valueOf(txPanelDevFNum.getText().toString());
					if (num >= 1) {
						txPanelDevFNum.setText(num - 1 + "");

					}
					sendTime = System.currentTimeMillis();
					if (!fanSending) {
						fanSending = true;
						new Thread() {
							public void run() {
								while (!Thread.currentThread().isInterrupted()) {
									try {
										sleep(500);
										if (System.currentTimeMillis()
												- sendTime > 500) {
											// The worker thread calls ctlDevice itself, so it
											// raises isUser first to make sure the command is
											// sent.
											isUser = true;
											ctlDevice(
													devInfo,
													Integer.valueOf(txPanelDevFNum
															.getText()
															.toString()), 0);

											// Clearing fanSending lets a later press start a new
											// worker, and the self-interrupt ends this loop.
											fanSending = false;
											Thread.currentThread()
													.interrupt();
										}
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									System.out.println("--- : "
											+ Thread.currentThread().getId());

								}
							}
						}.start();
					}
				}
			});
			btnPanelDevFAdd.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					num = Integer.valueOf(txPanelDevFNum.getText().toString());
					// Add raises the displayed speed only while it is at most 4, so it never shows
					// more than 5. The sending thread below works the same way as for Minus.
					if (num <= 4) {
						// 数值不超过5
						txPanelDevFNum.setText(num + 1 + "");

					}
					sendTime = System.currentTimeMillis();
					if (!fanSending) {
						fanSending = true;
						new Thread() {
							public void run() {
								while (!Thread.currentThread().isInterrupted()) {
									try {
										sleep(500);
										if (System.currentTimeMillis()
												- sendTime > 500) {
											isUser = true;

											ctlDevice(
													devInfo,
													Integer.valueOf(txPanelDevFNum
															.getText()
															.toString()), 0);

											fanSending = false;
											Thread.currentThread()
													.interrupt();
										}
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									System.out.println("--- : "
											+ Thread.currentThread().getId());

								}
							}
						}.start();
					}
				}
			});
		}

		// SWML is checked in a separate if rather than the else-if chain above. Mode buttons 1, 2
		// and 3 show the highlighted background of the active mode, status 0 highlights none, and
		// other values leave the backgrounds as they were.
		if (devInfo.getDevCode() == Device.DEVICE_TYPE_SWML.getValue()) {

			if (ctlPanel == null) {
				ctlPanel = (ControlPanel) getLayoutInflater().inflate(
						R.layout.dev_doorbell, null);
				mContentView.addView(ctlPanel, new LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			}
			Button btnClean = (Button) findViewById(R.id.btnClean);
			Button btnInterference = (Button) findViewById(R.id.btnInterference);
			Button btnWait = (Button) findViewById(R.id.btnWait);
			int mlStatus = devInfo.getStatus();
			switch (mlStatus) {
			case 0:
				btnClean.setBackgroundResource(R.drawable.btn_panel_v_clean);
				btnInterference
						.setBackgroundResource(R.drawable.btn_panel_v_unfree);
				btnWait.setBackgroundResource(R.drawable.btn_panel_v_wait);
				break;
			case 1:
				btnClean.setBackgroundResource(R.drawable.btn_panel_v_clean_pre);
				btnInterference
						.setBackgroundResource(R.drawable.btn_panel_v_unfree);
				btnWait.setBackgroundResource(R.drawable.btn_panel_v_wait);
				break;
			case 2:
				btnClean.setBackgroundResource(R.drawable.btn_panel_v_clean);
				btnInterference
						.setBackgroundResource(R.drawable.btn_panel_v_unfree_pre);
				btnWait.setBackgroundResource(R.drawable.btn_panel_v_wait);
				break;
			case 3:
				btnClean.setBackgroundResource(R.drawable.btn_panel_v_clean);
				btnInterference
						.setBackgroundResource(R.drawable.btn_panel_v_unfree);
				btnWait.setBackgroundResource(R.drawable.btn_panel_v_wait_pre);
				break;
			default:
				break;
			}

			btnClean.setTag(devInfo);
			btnInterference.setTag(devInfo);
			btnWait.setTag(devInfo);

			View txtPanelDevState = findViewById(R.id.txtPanelDevState);
			if (txtPanelDevState != null) {
				// 设备状态
				TextView devState = (TextView) txtPanelDevState;
				if (v < 0) {
					zt = getString(R.string.tuo_ji);
				} else if (v == 0) {
					zt = getString(R.string.guan_bi);
				} else {
					zt = getString(R.string.kai_qi);
				}
				devState.setText(getText(R.string.zhuan_tai) + zt);
			}

		}

		// Every panel type shows the device name in the same way.
		TextView txtPanelDevName = (TextView) findViewById(R.id.txtPanelDevName);
		if (txtPanelDevName != null) {
			txtPanelDevName.setText(devInfo.getDevName());
		}

	}

	/**
	 * 设备列表项点击处理
	 */

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		// getChild returns null for positions with no device, and the click is then ignored.
		Object o = mDeviceListAdapter.getChild(groupPosition, childPosition);
		if (o == null)
			return false;
		DevInfo devInfo = (DevInfo) o;

		// A panel opens only when none is showing. If the device code matches no layout,
		// setPanelState leaves ctlPanel null and nothing opens.
		if (ctlPanel == null) {
			setPanelState(devInfo);
			if (ctlPanel != null) {
				// 保存当前控制的设备
				ctlPanel.setTag(o);
				// 当控制面板从处面移除时
				ctlPanel.setDetacheFromWindowListener(new OnDetachedFromWindowListener() {

					@Override
					public void onDetachedFromWindow() {
						// Clearing the field lets the next child click build a new panel.
						ctlPanel = null;
					}
				});
			}
		}
		return false;
	}

	/**
	 * A one-shot skip: while false, the next ctlDevice call sends nothing and sets it back to
	 * true.
	 */
	private boolean isUser;

	/**
	 * 控制设备
	 * 
	 * @param devInfo
	 * @param status
	 * @param type
	 */
	private void ctlDevice(DevInfo devInfo, int status, int type) {
		// A sent command gets a tag through getTag(devInfo), which starts its timer and stores the
		// device to refresh on the reply. The type argument is 1 for SWML mode selection and 0
		// everywhere else here.
		if (isUser) {
			UDPSocket
					.sendUdpData(
							targetIp,
							targetPort,
							udpProtocol.ctlDevice(connectionPwd,
									devInfo.getDevId(),
									devInfo.getDevUnit(), status, getTag(devInfo),
									type));
			mUhome.showPrompt();
		} else {
			isUser = true;
		}
	}

	/**
	 * 线程检查应答超时
	 * 
	 */
	private class TimeOutHandle extends Thread {

		/**
		 * Set only after this timer has reported a timeout. dealCtlResult and allocationDev read
		 * it to skip replies that came too late.
		 */
		private boolean isTimeout;
		private int tag;

		public TimeOutHandle(int tag) {
			super();
			this.tag = tag;
		}

		/**
		 * @return the isTimeout
		 */
		public boolean isTimeout() {
			return isTimeout;
		}

		@Override
		public void run() {
			try {
				// Sleeps 12 seconds. An interrupt from a reply handler lands in the empty catch,
				// so a timer cancelled while sleeping reports nothing.
				Thread.sleep(RESPONSE_TIME);
				synchronized (lock) {
					// Reports only while it is not interrupted and the activity is not finished.
					// It drops its tag, repaints the stored device with its status unchanged, and
					// shows xiang_ying_chao_shi.
					if (!isInterrupted() && !isEnd) {
						if (timeOutThread != null) {
							timeOutThread.remove(tag);
						}
						DevInfo lastDev = null;
						if (lastStates != null) {
							lastDev = lastStates.remove(tag);
						}
						if (lastDev != null) {
							mHandler.obtainMessage(4, lastDev).sendToTarget();
						}
						mUhome.sendHandlerMsg(R.string.xiang_ying_chao_shi);
						isTimeout = true;
					}
					// The prompt is hidden whether or not a timeout was reported.
					mUhome.hidePrompt();
				}
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * 设置回调信息
	 * 
	 */
	private class DeviceCallBack implements CallBack {
		@Override
		public void onReceive(byte[] data) {
			// Header fields: the major type is an int at offset 11, the tag at 15 and the minor
			// type at 19. The tag is the one given to the request by getTag.
			int PT_MajorType = ByteConvert.getInt(data, 11);
			int PT_MinorType = ByteConvert.getInt(data, 19);
			int tag = ByteConvert.getInt(data, 15);
			// After onDestroy, late packets are ignored.
			if (isEnd) {
				return;
			}
			if (PT_MajorType != PackType.TP_ELECTRIC.getValue()) {
				return;
			}
			// The room and device handlers are synchronized on the activity, so packets delivered
			// by the socket thread are handled one at a time.
			if (Elec.ELEC_RETDEVICE.getValue() == PT_MinorType) {
				// 核查设备列表的刷新情况
				dealDevData(data, tag);
			} else if (Elec.ELEC_RETROOM.getValue() == PT_MinorType) {
				// 核查房间列表的刷新情况
				dealRoomData(data, tag);
			} else if (Elec.ELEC_RETSTATUS.getValue() == PT_MinorType) {
				// 处理控制结果
				dealCtlResult(data, tag);
			}

		}
	}

	private class ItemSelectedListener implements OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			// view is null when the selection changes with no item view. The device comes from the
			// spinner's tag, set by setPanelState.
			if (view == null)
				return;
			Object o = parent.getTag();
			if (o == null)
				return;

			DevInfo devInfo = (DevInfo) o;
			// 位置0为关闭
			if (position == 0) {
				ctlDevice(devInfo, 0, 0);
			} else if (devInfo.getDevCode() == Device.DEVICE_TYPE_TG
					.getValue()
					|| devInfo.getDevCode() == Device.DEVICE_TYPE_CL.getValue()) {
				// 0-100
				ctlDevice(devInfo, position * 10, 0);
			} else if (devInfo.getDevCode() == Device.DEVICE_TYPE_KT.getValue()
					|| devInfo.getDevCode() == Device.DEVICE_TYPE_ZY.getValue()) {
				// 值+15后直接发送
				ctlDevice(devInfo, position + 15, 0);
			}

		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	/**
	 * 设备列表适配器
	 * 
	 * 
	 */
	private class DeviceListAdapter extends BaseExpandableListAdapter {

		@Override
		public int getGroupCount() {
			// Groups come only from mRooms, which changes only when message 1 is handled.
			return mRooms == null ? 0 : mRooms.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Gives 0 when there are no rooms or the room has no device list yet.
			if (mRooms == null || getGroupCount() <= (groupPosition - 1)) {
				return 0;
			}
			List<DevInfo> lst = mRooms.get(groupPosition).getDevs();
			if (lst == null || lst.isEmpty()) {
				return 0;
			}
			return lst.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return mRooms == null ? null : mRooms.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			if (mRooms == null || getGroupCount() <= (groupPosition - 1)) {
				return null;
			}
			List<DevInfo> lst = mRooms.get(groupPosition).getDevs();
			if (lst == null || getChildrenCount(groupPosition) <= childPosition) {
				return null;
			}
			return lst.get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			Object o = getChild(groupPosition, childPosition);
			// The device id is used as the child id, falling back to the position when there is no
			// child. hasStableIds below reports these ids as stable.
			return o != null ? ((DevInfo) o).getDevId() : childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			convertView = (convertView == null ? getLayoutInflater().inflate(
					R.layout.lst_room_itm, null) : convertView);
			TextView txtRoomName = (TextView) convertView
					.findViewById(R.id.txtRoomName);
			txtRoomName.setText(mRooms.get(groupPosition).getRoomName());
			ImageView imgBrower = (ImageView) convertView
					.findViewById(R.id.imgBrower);
			// 当前分组是否展开
			if (isExpanded) {
				// 是否有子项
				if (getChildrenCount(groupPosition) > 0) {
					imgBrower.setBackgroundResource(R.drawable.ic_list_up);
				}
			} else {
				imgBrower.setBackgroundResource(R.drawable.ic_list_down);
			}
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {

			// Recycled rows are reused. When getChild gives null, the view is returned unchanged.
			convertView = (convertView == null ? getLayoutInflater().inflate(
					R.layout.lst_device_itm, null) : convertView);

			Object o = getChild(groupPosition, childPosition);
			if (o != null) {
				DevInfo dev = (DevInfo) o;
				// 设备名
				TextView txtDevName = (TextView) convertView
						.findViewById(R.id.txtDevName);
				// 设备状态
				ImageView imgDevState = (ImageView) convertView
						.findViewById(R.id.imgDevState);
				Button btnControl = (Button) convertView
						.findViewById(R.id.btnControl);
				if (dev.getStatus() > 0) {
					btnControl.setBackgroundResource(R.drawable.on);
				} else {
					btnControl.setBackgroundResource(R.drawable.off);
				}
				// Because && binds tighter than ||, this reads code < 11, or (code > 20 and not
				// SWML), or DS. Example: code 5 shows the toggle, while code 15 hides it unless DS
				// has that value.
				if (dev.getDevCode() < 11 || dev.getDevCode() > 20
						&& dev.getDevCode() != Device.DEVICE_TYPE_SWML.getValue()
						|| dev.getDevCode() == Device.DEVICE_TYPE_DS.getValue()) {
					btnControl.setTag(o);
					btnControl.setVisibility(View.VISIBLE);
				} else {
					btnControl.setVisibility(View.INVISIBLE);
				}
				txtDevName.setText(dev.getDevName());
				// The status is clamped to between -2 and 100. Only a positive value shows the on
				// icon; 0 and offline negatives show off.
				int v = Math.max(-2, Math.min(100, dev.getStatus()));
				imgDevState
						.setImageResource(v == 0 ? R.drawable.ic_state_off
								: v > 0 ? R.drawable.ic_state_on
										: R.drawable.ic_state_off);
				// 设备控制情况
				ImageView imgControlFlag = (ImageView) convertView
						.findViewById(R.id.imgControlFlag);
				// The flag marks the device codes for which setPanelState builds a panel.
				// isChildSelectable uses the same set.
				if (dev.getDevCode() == Device.DEVICE_TYPE_TG.getValue()
						|| dev.getDevCode() == Device.DEVICE_TYPE_CL.getValue()
						|| dev.getDevCode() == Device.DEVICE_TYPE_KT.getValue()
						|| dev.getDevCode() == Device.DEVICE_TYPE_DS.getValue()
						|| dev.getDevCode() == Device.DEVICE_TYPE_ZY.getValue()
						|| dev.getDevCode() == Device.DEVICE_TYPE_FS.getValue()
						|| dev.getDevCode() == Device.DEVICE_TYPE_SWML
								.getValue()) {
					imgControlFlag.setVisibility(View.VISIBLE);
				} else {
					imgControlFlag.setVisibility(View.INVISIBLE);
				}
			}
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			Object o = getChild(groupPosition, childPosition);
			if (o != null) {
				DevInfo dev = (DevInfo) o;
				if (dev.getDevCode() == Device.DEVICE_TYPE_TG.getValue()
						|| dev.getDevCode() == Device.DEVICE_TYPE_CL.getValue()
						|| dev.getDevCode() == Device.DEVICE_TYPE_KT.getValue()
						|| dev.getDevCode() == Device.DEVICE_TYPE_DS.getValue()
						|| dev.getDevCode() == Device.DEVICE_TYPE_ZY.getValue()
						|| dev.getDevCode() == Device.DEVICE_TYPE_FS.getValue()
						|| dev.getDevCode() == Device.DEVICE_TYPE_SWML
								.getValue()) {
					return true;
				}
			}
			return false;
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		// Unregistering and setting isEnd stop later packets and pending timers from reporting to
		// this screen.
		UDPSocket.removeCallBack(mCallBack);
		isEnd = true;
	};

	@Override
	public void refresh() {
		// Reloads on request from UHome. The saved reset threads are forgotten without being
		// interrupted. Then the room list is fetched again and any open panel is closed.
		if (mapThread != null) {
			mapThread.clear();
		} else {
			mapThread = new HashMap<Integer, Thread>();
		}
		getRoomList();
		onBack(null);
	}

	public boolean onBack(View vw) {
		return closeControlPanel();
	}

	/**
	 * 关闭控制面板
	 * 
	 * @return
	 */
	public boolean closeControlPanel() {
		// Returns true only when a panel was open and has been removed.
		if (ctlPanel != null) {
			ctlPanel.removeFromParent();
			return true;
		}
		return false;
	}

	public boolean dispatchKeyEvent(KeyEvent event) {
		// The back key, when released, never reaches super.dispatchKeyEvent. The result only says
		// whether a panel was closed.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_UP) {
			return onBack(null);
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The panel is closed when the screen configuration changes.
		super.onConfigurationChanged(newConfig);
		// 横竖屏转换时装控制面板从父容器移除
		closeControlPanel();
	}
}
