/*
 * Logs in locally to a Gateway that holds two rooms and eight devices, opens UHome's device tab
 * and drives each kind of control panel. open must run first in every test; its maxPacket goes to
 * the gateway, 100 in the listing test and 1024 elsewhere. Clicks go out to the gateway and the
 * replies come back on other threads, so waitForStatus first checks the gateway's record of a
 * device and then the list's DevInfo, polling each through Host.waitFor. Devices are looked up by
 * name each time because adapter positions are not fixed.
 */
package com.welvaza.gmlocal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.entity.DevInfo;
import com.entity.RoomInfo;
import com.valvotia.ifi.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.Gateway;

/** Rooms, devices and their control panels in local mode, against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LocalDeviceControlTest {
	private Gateway gateway;
	private LocalDeviceControl devices;

	private void open(int maxPacket) throws Exception {
		// The gateway is built with port 0, and its port() is what the login then uses.
		gateway = new Gateway(0, "1234").room(1, "客厅").room(2, "卧室")
				.device(1, 1, 6, "吊灯", 1, 0).device(2, 2, 7, "调光灯", 1, 0).device(3, 1, 10, "窗帘", 2, 0)
				.device(4, 1, 8, "空调", 2, 0).device(5, 1, 18, "电视", 1, 0).device(6, 1, 26, "风扇", 2, 0)
				.device(7, 1, 29, "门铃", 1, 0).device(8, 2, 23, "中央空调", 2, 0);
		gateway.setMaxPacket(maxPacket);
		devices = Host.tab(Host.loginLocally(gateway.port(), "1234"), "0", LocalDeviceControl.class);
		ExpandableListAdapter list = devices.getExpandableListAdapter();
		// Waits for both rooms and all eight devices, however the devices are split between the
		// rooms.
		Host.waitFor("the rooms and devices", () -> list.getGroupCount() == 2
				&& list.getChildrenCount(0) + list.getChildrenCount(1) == 8);
	}

	@After
	public void close() {
		gateway.close();
	}

	/** Group and child position of the device called name. */
	private int[] find(String name) {
		ExpandableListAdapter list = devices.getExpandableListAdapter();
		for (int g = 0; g < list.getGroupCount(); g++) {
			for (int c = 0; c < list.getChildrenCount(g); c++) {
				if (((DevInfo) list.getChild(g, c)).getDevName().equals(name)) {
					return new int[] { g, c };
				}
			}
		}
		// An unknown name fails the test with that name as the message.
		throw new AssertionError(name);
	}

	private DevInfo dev(String name) {
		int[] at = find(name);
		return (DevInfo) devices.getExpandableListAdapter().getChild(at[0], at[1]);
	}

	private View row(String name) {
		int[] at = find(name);
		// Builds a new row view with no view to reuse, so it shows the device's current state;
		// this is why rows are fetched again after a change.
		return devices.getExpandableListAdapter().getChildView(at[0], at[1], false, null, devices.getExpandableListView());
	}

	private void openPanel(String name) {
		int[] at = find(name);
		// The clicked view and its id are not given; the idle lets the panel come up before its
		// views are looked up.
		devices.onChildClick(devices.getExpandableListView(), null, at[0], at[1], 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(int id) {
		return ((TextView) devices.findViewById(id)).getText().toString();
	}

	private void waitForStatus(int id, int status) {
		// The gateway's record changing shows that the command arrived; the list changing
		// afterwards shows that the reply reached the screen.
		Host.waitFor("device " + id + " at " + status, () -> gateway.device(id).status == status);
		String name = gateway.device(id).name;
		Host.waitFor("the list showing " + status, () -> dev(name).getStatus() == status);
	}

	@Test
	public void listsTheRoomsWithTheirDevicesOverSeveralPackets() throws Exception {
		open(100);
		ExpandableListAdapter list = devices.getExpandableListAdapter();
		for (int g = 0; g < 2; g++) {
			RoomInfo room = (RoomInfo) list.getGroup(g);
			for (DevInfo d : room.getDevs()) {
				assertEquals(gateway.device(d.getDevId()).room, room.getRoomId());
				assertEquals(gateway.device(d.getDevId()).name, d.getDevName());
				assertEquals(gateway.device(d.getDevId()).code, d.getDevCode());
			}
		}
		// The names are compared as sets, so the rooms may be listed in either order.
		assertEquals(new java.util.HashSet<String>(java.util.Arrays.asList("客厅", "卧室")), new java.util.HashSet<String>(
				java.util.Arrays.asList(((RoomInfo) list.getGroup(0)).getRoomName(), ((RoomInfo) list.getGroup(1)).getRoomName())));
	}

	@Test
	public void rowButtonSwitchesTheDeviceOnAndShowsIt() throws Exception {
		open(1024);
		row("吊灯").findViewById(R.id.btnControl).performClick();
		waitForStatus(1, 255);
		View button = row("吊灯").findViewById(R.id.btnControl);
		// The button's background must now be created from the on drawable.
		assertEquals(R.drawable.on, shadowOf(button.getBackground()).getCreatedFromResId());
	}

	@Test
	public void dimmerAndCurtainApplyTheSliderStepAndCloseWithBack() throws Exception {
		open(1024);
		for (String name : new String[] { "调光灯", "窗帘" }) {
			openPanel(name);
			SeekBar slider = (SeekBar) devices.findViewById(R.id.simpleSeekBar);
			// Step 7 is sent and shown as 70, so the gateway's status and the panel both read 70
			// and "70%".
			slider.setProgress(7);
			// setProgress does not end a touch, so the stop-tracking callback is called by hand,
			// as a lifted finger would call it.
			shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
			devices.findViewById(R.id.btn_apply).performClick();
			int id = dev(name).getDevId();
			waitForStatus(id, 70);
			Host.waitFor("the panel at 70%", () -> text(R.id.txt_progress).equals("70%"));

			// The back button is found by its fan_hui text, and 2 s of looper time let the panel
			// close before the test checks that it is gone.
			Host.withText(devices.findViewById(R.id.txtPanelDevName).getRootView(), devices.getString(R.string.fan_hui)).performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			assertNull(devices.findViewById(R.id.txtPanelDevName));
		}
	}

	@Test
	public void airConditionersSendAndShowTheChosenTemperature() throws Exception {
		open(1024);
		for (String name : new String[] { "空调", "中央空调" }) { // codes 8 and 23 share the panel
			openPanel(name);
			Spinner temperature = (Spinner) devices.findViewById(R.id.sprPanelValue);
			temperature.getOnItemSelectedListener().onItemSelected(temperature, temperature, 0, 0); // the panel's own first selection
			// Position 9 is sent as status 24 and then shown as "24℃".
			temperature.getOnItemSelectedListener().onItemSelected(temperature, temperature, 9, 9);
			waitForStatus(dev(name).getDevId(), 24);
			Host.waitFor("the panel showing it on", () -> text(R.id.txtPanelDevState).equals("Status : Equipment has been opened"));
			Host.waitFor("the panel showing 24℃", () -> "24℃".equals(temperature.getSelectedItem()));

			Host.withText(devices.findViewById(R.id.txtPanelDevName).getRootView(), devices.getString(R.string.fan_hui)).performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		}
	}

	@Test
	public void tvSendsVolumeChannelAndMute() throws Exception {
		open(1024);
		openPanel("电视");
		// Each pair is a key and the status the gateway must then hold; each press waits for its
		// status before the next press.
		int[][] keys = { { R.id.btnPanelDevVAdd, 29 }, { R.id.btnPanelDevVMinus, 30 }, { R.id.btnPanelChannelUp, 27 },
				{ R.id.btnPanelChannelDown, 28 }, { R.id.btnTvMute, 16 } };
		for (int[] key : keys) {
			devices.findViewById(key[0]).performClick();
			waitForStatus(5, key[1]);
		}
		String on = devices.getString(R.string.zhuan_tai) + devices.getString(R.string.kai_qi);
		Host.waitFor("the panel showing it on", () -> text(R.id.txtPanelDevState).equals(on));
	}

	@Test
	public void fanSendsTheSpeedOnceThePressesStop() throws Exception {
		open(1024);
		openPanel("风扇");
		// Two presses give speed 2, the value that both the gateway and the panel must end on.
		devices.findViewById(R.id.btnPanelDevFAdd).performClick();
		devices.findViewById(R.id.btnPanelDevFAdd).performClick();
		waitForStatus(6, 2);
		Host.waitFor("the panel showing 2", () -> text(R.id.txPanelDevFNum).equals("2"));
	}

	@Test
	public void doorbellSendsCleanDoNotDisturbAndWait() throws Exception {
		open(1024);
		openPanel("门铃");
		// Each triple is a key, the status it sends and the drawable the key shows once lit.
		int[][] keys = { { R.id.btnClean, 1, R.drawable.btn_panel_v_clean_pre }, { R.id.btnInterference, 2, R.drawable.btn_panel_v_unfree_pre },
				{ R.id.btnWait, 3, R.drawable.btn_panel_v_wait_pre } };
		for (int[] key : keys) {
			devices.findViewById(key[0]).performClick();
			waitForStatus(7, key[1]);
			Host.waitFor("the key lit", () -> shadowOf(devices.findViewById(key[0]).getBackground()).getCreatedFromResId() == key[2]);
		}
	}

	@Test
	public void unknownDeviceAndWrongPasswordAreReported() throws Exception {
		open(1024);
		// The device stays in the app's list but is gone from the gateway, and the app must report
		// this with she_bei_bu_cun_zai.
		gateway.removeDevice(1);
		row("吊灯").findViewById(R.id.btnControl).performClick();
		String missing = devices.getString(R.string.she_bei_bu_cun_zai);
		Host.waitFor("she_bei_bu_cun_zai", () -> missing.equals(ShadowToast.getTextOfLatestToast()));

		// The app still holds the password 1234, so the gateway's new password makes the command
		// fail verification.
		gateway.setPassword("5678");
		row("电视").findViewById(R.id.btnControl).performClick();
		String refused = devices.getString(R.string.yan_zheng_shi_bai);
		Host.waitFor("yan_zheng_shi_bai", () -> refused.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void noAnswerTimesOut() throws Exception {
		open(1024);
		gateway.close();
		row("吊灯").findViewById(R.id.btnControl).performClick();
		// Sleeps 12.5 s so that the app's own wait runs out before the poll for the toast, which
		// lasts at most 8 s.
		Thread.sleep(12500);
		String timeout = devices.getString(R.string.xiang_ying_chao_shi);
		Host.waitFor("xiang_ying_chao_shi", () -> timeout.equals(ShadowToast.getTextOfLatestToast()));
	}
}
