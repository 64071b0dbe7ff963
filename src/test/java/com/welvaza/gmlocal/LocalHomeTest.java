/*
 * Tests UHome's refresh, tab, back, logout and About controls after a local login, and Login's
 * menu setting for a remote host. home builds one Gateway per test on first use and logs in again
 * on every call, so a test can open UHome twice against the same gateway. Dialogs are answered
 * through confirm, which presses the latest alert's positive button and then runs the main looper.
 * close runs after every test, so every test must have created a gateway.
 */
package com.welvaza.gmlocal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;

import com.valvotia.ifi.R;
import com.welvaza.gmlocal.videotalk.UDPService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Gateway;

/** UHome's buttons and menu in local mode, and Login's multi-host setting. */
@RunWith(RobolectricTestRunner.class)
public class LocalHomeTest {
	private Gateway gateway;

	@After
	public void close() {
		gateway.close();
	}

	private UHome home() throws Exception {
		// The gateway is created only once per test; a second call logs in again to the same
		// gateway.
		if (gateway == null) {
			gateway = new Gateway(0, "1234").room(1, "客厅").device(1, 1, 6, "吊灯", 1, 0);
		}
		return Host.loginLocally(gateway.port(), "1234");
	}

	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void refreshReloadsTheCurrentTab() throws Exception {
		UHome uhome = home();
		ExpandableListAdapter list = Host.tab(uhome, "0", LocalDeviceControl.class).getExpandableListAdapter();
		Host.waitFor("one device", () -> list.getGroupCount() == 1 && list.getChildrenCount(0) == 1);
		// The device is added after the list has loaded, so only the refresh can make it appear.
		gateway.device(2, 1, 6, "台灯", 1, 0);
		// Host.tab made the device tab the current one, and that is the tab the refresh must
		// reload.
		uhome.findViewById(R.id.txt_refresh).performClick();
		Host.waitFor("two devices", () -> list.getChildrenCount(0) == 2);
	}

	@Test
	public void cameraTabShowsTheAddButtonInPlaceOfRefresh() throws Exception {
		UHome uhome = home();
		View refresh = uhome.findViewById(R.id.btnRefresh);
		// The flag is cleared first, so the assertion sees only a redraw caused by the tab switch.
		shadowOf(refresh).clearWasInvalidated();
		uhome.getTabHost().setCurrentTab(2);
		assertTrue(shadowOf(refresh).wasInvalidated()); // drawn again with its new image
	}

	@Test
	public void backConfirmOpensLoginAndExitConfirmFinishes() throws Exception {
		UHome uhome = home();
		uhome.findViewById(R.id.btnBackLogin).performClick();
		confirm();
		assertEquals(Login.class.getName(), shadowOf(uhome).getNextStartedActivity().getComponent().getClassName());

		uhome = home();
		uhome.findViewById(R.id.txt_logout).performClick();
		confirm();
		assertTrue(uhome.isFinishing());
		// Exit finishes UHome without starting another screen.
		assertEquals(null, shadowOf(uhome).getNextStartedActivity());
	}

	@Test
	public void aboutMenuOpensAbout() throws Exception {
		UHome uhome = home();
		// Menu item id 2 must start AboutActivity.
		shadowOf(uhome).clickMenuItem(2);
		assertEquals(AboutActivity.class.getName(), shadowOf(uhome).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void multiHostSettingSavesTheHostAndRegistersThere() throws Exception {
		gateway = new Gateway(7800, "1234"); // the port registration goes to
		// The service is created and its binder registered with Robolectric, so a bindService for
		// UDPService gets this service.
		UDPService service = Robolectric.buildService(UDPService.class).create().get();
		Context app = RuntimeEnvironment.getApplication();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(app, UDPService.class), service.onBind(null));
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		// Delivers the queued binding before the menu is used.
		shadowOf(Looper.getMainLooper()).idle();

		shadowOf(login).clickMenuItem(4);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText host = (EditText) shadowOf(dialog).getView();
		// 300 is outside the 0-255 range of an IPv4 octet, so pressing the neutral button must
		// show the wrong-address toast.
		host.setText("300.1.2.3");
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(login.getString(R.string.qing_shu_ru_zheng_que_de_ip_di_zhi), ShadowToast.getTextOfLatestToast());

		host.setText("127.0.0.1");
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// A valid address is stored as remoteIp in the "login" preferences, and a registration
		// must then reach the gateway.
		assertEquals("127.0.0.1", login.getSharedPreferences("login", Context.MODE_PRIVATE).getString("remoteIp", null));
		Host.waitFor("the registration", () -> !gateway.registrations().isEmpty());
	}
}
