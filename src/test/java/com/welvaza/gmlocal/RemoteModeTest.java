/*
 * Exercises remote mode against a Portal: the domain dialog of Login and its saved history, remote
 * login and the errors it reports, and the equipment and scene tabs UHome shows for a remote
 * house. portal() sets up one account whose house has five pieces of equipment and two scenes.
 * home() logs in through Host and builds UHome from the intent Login starts. The tests read the
 * "login" SharedPreferences, where Login keeps the history, the server address and the account.
 * ShadowManagedDialogActivity is configured so that ConditionModel's showDialog(id, args) builds
 * its dialog from the args.
 */
package com.welvaza.gmlocal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.brirolor.u9.widget.ComboBox;
import com.entity.EquipmentInfo;
import com.entity.HouseInfo;
import com.valvotia.ifi.R;
import com.welvaza.gmlocal.video.easyn.ShowEasynFCamera;
import com.welvaza.gmlocal.video.easyn.ShowEasynHCamera;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Portal;

/** Remote mode against the portal stand-in: domain setting, login, equipment and scenes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogActivity.class)
public class RemoteModeTest {
	/**
	 * Null until portal() runs, which the domain test only does midway, so close() checks it.
	 */
	private Portal portal;

	@After
	public void close() {
		if (portal != null) {
			portal.close();
		}
	}

	/**
	 * Every call creates a new Portal and stores it in the field.
	 */
	private Portal portal() throws Exception {
		portal = new Portal().account("zhang", "pw", "H1");
		portal.house("H1", "张家", "127.0.0.1", 7800, "ddns").equipment(1, "TC_F", "门口", "admin", "a", "127.0.0.1", 81, 0)
				.equipment(2, "UDP", "中控视频", "u", "b", "127.0.0.1", 7800, 8800).equipment(3, "Alarm", "报警器", "u", "c", "127.0.0.1", 1, 0)
				.equipment(4, "TCP", "中控", "u", "d", "127.0.0.1", 7800, 8801).equipment(5, "TC_H3", "后院", "admin", "e", "127.0.0.1", 82, 0)
				.scene(7, "回家").scene(8, "离家");
		return portal;
	}

	private UHome home() throws Exception {
		Login login = Host.typeRemoteLogin(portal().address(), "zhang", "pw");
		return Robolectric.buildActivity(UHome.class, Host.nextStarted(login)).setup().get();
	}

	@Test
	public void domainSettingListsTheHistoryKeepsTheDefaultAndSavesTheAddress() throws Exception {
		SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("login", Context.MODE_PRIVATE);
		// Three saved addresses, the first of them being the one the box shows.
		sp.edit().putString("historyAddress", "www.portal.example,m.www.portal.example,portal2.example").commit();
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		// Menu item 2 opens the domain dialog.
		shadowOf(login).clickMenuItem(2);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ComboBox server = (ComboBox) dialog.findViewById(R.id.edtUserServer);
		assertEquals("www.portal.example", server.getText());

		ListView history = historyList(server);
		ListAdapter rows = history.getAdapter();
		assertEquals(3, rows.getCount());
		// Removing row 1 is refused with the bu_neng_yi_chu_mo_ren_yu_ming toast; only row 2 goes,
		// as the count of 2 and the saved string below show.
		rows.getView(1, null, history).findViewById(R.id.imgRevmoeCboItm).performClick();
		assertEquals(login.getString(R.string.bu_neng_yi_chu_mo_ren_yu_ming), ShadowToast.getTextOfLatestToast());
		rows.getView(2, null, history).findViewById(R.id.imgRevmoeCboItm).performClick();
		assertEquals(2, rows.getCount());
		assertEquals("www.portal.example,m.www.portal.example", sp.getString("historyAddress", null));

		((EditText) server.findViewById(R.id.comboEditText)).setText("portal3.example");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The save completes on the main looper, so the looper is idled before serverAddress is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("portal3.example", sp.getString("serverAddress", null));

		String longer = portal().address() + "1"; // a saved address that the next one is part of
		sp.edit().putString("historyAddress", "www.portal.example," + longer).commit();
		Host.nextStarted(Host.typeRemoteLogin(portal.address(), "zhang", "pw"));
		// The new address is appended even though the saved longer one starts with it, so whole
		// entries are compared, giving three entries.
		assertEquals("www.portal.example," + longer + "," + portal.address(), sp.getString("historyAddress", null));
		login = Robolectric.buildActivity(Login.class).setup().get();
		shadowOf(login).clickMenuItem(2);
		rows = historyList((ComboBox) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.edtUserServer)).getAdapter();
		assertEquals(3, rows.getCount());
		// The appended address is the last row when the dialog is opened again.
		assertEquals(portal.address(), rows.getItem(2));
	}

	/** The domain dialog's history list, opened from its button. */
	private static ListView historyList(ComboBox server) {
		// The combo button opens a popup, and the list is found in the application's latest popup
		// window.
		server.findViewById(R.id.comboButton).performClick();
		return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.id_listview);
	}

	@Test
	public void knownAccountOpensRemoteHomeWithTheHouseAndSavesTheAccount() throws Exception {
		Login login = Host.typeRemoteLogin(portal().address(), "zhang", "pw");
		Intent next = Host.nextStarted(login);
		// A default of true makes a missing extra fail, so false here means the route really is
		// not P2P.
		assertEquals(false, next.getBooleanExtra("isP2p", true));
		HouseInfo house = (HouseInfo) next.getSerializableExtra("houseInfo");
		assertEquals("H1", house.getHouseID());
		assertEquals(7800, house.getHousePort());
		SharedPreferences sp = login.getSharedPreferences("login", Context.MODE_PRIVATE);
		assertEquals("zhang", sp.getString("loginName", null));
		assertTrue(sp.getString("historyAddress", "").contains(portal.address()));

		UHome uhome = Robolectric.buildActivity(UHome.class, next).setup().get();
		Host.tab(uhome, "0", VideoList.class);
		Host.tab(uhome, "1", ConditionModel.class);
		// Remote home has only tabs 0 and 1; tab 2, the local camera list, must not exist.
		assertNull(shadowOf(uhome.getTabHost()).getSpecByTag("2"));
	}

	@Test
	public void wrongPasswordDeadAddressAndEmptyAccountAreReported() throws Exception {
		Host.typeRemoteLogin(portal().address(), "zhang", "bad");
		Host.waitForToast(R.string.yong_hu_ming_huo_mi_ma_cuo_wu);

		// A port bound to 0 and then released has nothing listening, so login there must give
		// fu_wu_qi_di_zhi_bu_ke_yong.
		int dead;
		try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
			dead = s.getLocalPort();
		}
		Host.typeRemoteLogin("127.0.0.1:" + dead, "zhang", "pw");
		Host.waitForToast(R.string.fu_wu_qi_di_zhi_bu_ke_yong);

		// An empty account name must give qing_shu_ru_zhang_hao.
		Host.typeRemoteLogin(portal.address(), "", "pw");
		Host.waitForToast(R.string.qing_shu_ru_zhang_hao);
	}

	@Test
	public void equipmentIsGroupedUnderLabelsAndOpensItsScreen() throws Exception {
		VideoList videos = Host.tab(home(), "0", VideoList.class);
		// Five pieces of equipment plus three label rows make eight rows; the adapter is null
		// until loaded, hence the check.
		Host.waitFor("the equipment", () -> videos.getListAdapter() != null && videos.getListAdapter().getCount() == 8);
		assertEquals(View.GONE, videos.findViewById(android.R.id.empty).getVisibility()); // no "nothing here" over the list
		ListAdapter list = videos.getListAdapter();
		String[] types = new String[8];
		for (int i = 0; i < 8; i++) {
			types[i] = ((EquipmentInfo) list.getItem(i)).getType();
		}
		// Portal ids are 1 TC_F, 2 UDP, 3 Alarm, 4 TCP, 5 TC_H3, so each group keeps ascending id:
		// 2 and 4, then 1 and 5, then 3, each under its label.
		assertEquals("[label, UDP, TCP, label, TC_F, TC_H3, label, Alarm]", java.util.Arrays.toString(types));
		// A label row carries its title in userName, and row 3 is the camera label she_xiang_tou.
		assertEquals(videos.getString(R.string.she_xiang_tou), ((EquipmentInfo) list.getItem(3)).getUserName());

		// Pairs of list position and the activity its click must start; label rows 0, 3 and 6 and
		// the Alarm row are not clicked.
		Object[][] opens = { { 1, ShowUdpVideo.class }, { 2, LocalShowVideo.class }, { 4, ShowEasynFCamera.class }, { 5, ShowEasynHCamera.class } };
		for (Object[] open : opens) {
			shadowOf(videos.getListView()).performItemClick((Integer) open[0]);
			Intent started = shadowOf(videos).getNextStartedActivity();
			assertEquals(((Class<?>) open[1]).getName(), started.getComponent().getClassName());
			// The started intent must carry the row's own EquipmentInfo, compared with equals.
			assertEquals(list.getItem((Integer) open[0]), started.getSerializableExtra("equipInfo"));
		}
		shadowOf(videos.getListView()).performItemClick(2);
		// The TCP row's intent also carries videoType 121; the default of 0 makes a missing extra
		// fail.
		assertEquals(121, shadowOf(videos).getNextStartedActivity().getIntExtra("videoType", 0));
	}

	@Test
	public void scenesAreListedAndRunOnThePortal() throws Exception {
		ConditionModel scenes = Host.tab(home(), "1", ConditionModel.class);
		ListAdapter list = scenes.getListAdapter();
		Host.waitFor("the scenes", () -> list.getCount() == 2);
		assertEquals(View.GONE, scenes.findViewById(android.R.id.empty).getVisibility());
		// Scene rows are maps, and row 1 is scene 8.
		assertEquals("离家", ((Map<?, ?>) list.getItem(1)).get("sceneName"));

		shadowOf(scenes.getListView()).performItemClick(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.waitForToast(R.string.cao_zuo_cheng_gong);

		Bundle unknown = new Bundle();
		unknown.putInt("sceneId", 99);
		unknown.putString("sceneName", "?");
		scenes.showDialog(1, unknown); // a scene the portal no longer has
		// Confirming sends id 99, which the Portal does not have, so the cao_zuo_shi_bai toast
		// must follow.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.waitForToast(R.string.cao_zuo_shi_bai);
	}
}
