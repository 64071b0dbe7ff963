/*
 * Drives the local-mode scene and camera tabs of UHome against a Gateway on a free port. home()
 * builds the Gateway with three scenes and a packet limit, logs in through Host, and returns the
 * home screen. Each test then picks its tab by tag and works the list, dialogs and toasts. The
 * Gateway is kept in a field so close() can shut it after every test, which means every test must
 * call home() first.
 */
package com.welvaza.gmlocal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Spinner;

import com.entity.ConditionInfo;
import com.entity.EquipmentInfo;
import com.valvotia.ifi.R;
import com.welvaza.gmlocal.video.easyn.ShowEasynFCamera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.Gateway;

/** Scenes and cameras in local mode. */
@RunWith(RobolectricTestRunner.class)
public class LocalScenesAndCamerasTest {
	/**
	 * Set only by home(); close() dereferences it without a check.
	 */
	private Gateway gateway;

	@After
	public void close() {
		gateway.close();
	}

	private UHome home() throws Exception {
		gateway = new Gateway(0, "1234").scene(3, "回家").scene(4, "离家").scene(5, "睡眠");
		// Three scenes at two a packet arrive as a packet of two and a packet of one, so the list
		// must gather scenes across packets.
		gateway.setMaxPacket(80); // two scenes a packet
		return Host.loginLocally(gateway.port(), "1234");
	}

	@Test
	public void scenesAreListedAndOpenedOnTheGateway() throws Exception {
		LocalSceneControl scenes = Host.tab(home(), "1", LocalSceneControl.class);
		ListAdapter list = scenes.getListAdapter();
		// Scenes arrive after the tab opens, so the count is awaited rather than read once.
		Host.waitFor("three scenes", () -> list.getCount() == 3);
		// A TreeSet compares the names without their order, which depends on which packet comes
		// first.
		java.util.Set<String> names = new java.util.TreeSet<String>();
		for (int i = 0; i < 3; i++) {
			names.add(((ConditionInfo) list.getItem(i)).getSceneName());
		}
		assertEquals(new java.util.TreeSet<String>(java.util.Arrays.asList("回家", "离家", "睡眠")), names);

		shadowOf(scenes.getListView()).performItemClick(1); // the packets' order is free, so any of them
		// Confirming sends the chosen scene to the Gateway, and success must show the
		// cao_zuo_cheng_gong toast.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.waitForToast(R.string.cao_zuo_cheng_gong);

		// Scene id 99 is none of 3, 4 or 5, so confirming it must end in the cao_zuo_shi_bai
		// toast.
		scenes.showConfirmDialog("?", 99);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.waitForToast(R.string.cao_zuo_shi_bai);
	}

	/**
	 * Fills every field of the camera dialog; the port and user are arguments so a test can leave
	 * the port empty and reach the incomplete-form toast.
	 */
	private void fill(Dialog dialog, int type, String name, String port, String user) {
		((Spinner) dialog.findViewById(R.id.sprType)).setSelection(type);
		((EditText) dialog.findViewById(R.id.edtName)).setText(name);
		((EditText) dialog.findViewById(R.id.edtIpAddress)).setText("127.0.0.1");
		((EditText) dialog.findViewById(R.id.edtPort)).setText(port);
		((EditText) dialog.findViewById(R.id.edtUserName)).setText(user);
		((EditText) dialog.findViewById(R.id.edtPwd)).setText("pw");
	}

	@Test
	public void camerasAreAddedEditedDeletedAndOpened() throws Exception {
		LocalVideoList cameras = Host.tab(home(), "2", LocalVideoList.class);
		ListAdapter list = cameras.getListAdapter();
		// Before anything is added, the list holds only the central unit's own row, named by
		// u9_zhong_kong_ji.
		assertEquals(1, list.getCount());
		assertEquals(cameras.getString(R.string.u9_zhong_kong_ji), ((EquipmentInfo) list.getItem(0)).getVideoName());

		cameras.refresh(); // UHome's add button on this tab
		Dialog add = ShadowDialog.getLatestDialog();
		// The empty port makes the form incomplete, so confirming shows the toast and leaves the
		// same dialog open for the next fill.
		fill(add, 1, "门口", "", "admin");
		add.findViewById(R.id.btnConfirm).performClick();
		Host.waitForToast(R.string.qing_jiang_xin_xi_tian_xie_wan_zheng);
		// Spinner position 1 is the type saved as TC_F, as the asserts below check.
		fill(add, 1, "门口", "81", "admin");
		add.findViewById(R.id.btnConfirm).performClick();
		assertEquals(2, list.getCount());
		EquipmentInfo added = (EquipmentInfo) list.getItem(1);
		assertEquals("TC_F", added.getType());
		assertEquals(81, added.getPort());

		// getView builds the row afresh, so its edit button can be clicked without a laid-out
		// list.
		list.getView(1, null, cameras.getListView()).findViewById(R.id.btnEditVideo).performClick();
		Dialog edit = ShadowDialog.getLatestDialog();
		assertEquals("门口", ((EditText) edit.findViewById(R.id.edtName)).getText().toString());
		((EditText) edit.findViewById(R.id.edtName)).setText("后院");
		edit.findViewById(R.id.btnConfirm).performClick();
		assertEquals(2, list.getCount());
		assertEquals("后院", ((EquipmentInfo) list.getItem(1)).getVideoName());

		// Row 1 is the TC_F camera and must start ShowEasynFCamera; row 0 is the central unit and
		// must start LocalShowVideo.
		shadowOf(cameras.getListView()).performItemClick(1);
		Intent open = shadowOf(cameras).getNextStartedActivity();
		assertEquals(ShowEasynFCamera.class.getName(), open.getComponent().getClassName());
		shadowOf(cameras.getListView()).performItemClick(0);
		assertEquals(LocalShowVideo.class.getName(), shadowOf(cameras).getNextStartedActivity().getComponent().getClassName());

		list.getView(1, null, cameras.getListView()).findViewById(R.id.btnRmVideo).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The removal completes on the main looper, so the looper is idled before the count is
		// checked.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(1, list.getCount());
	}
}
