/*
 * Checks local login to a Gateway. A right password opens UHome in P2P mode and stores the login,
 * a wrong password or a missing reply is reported by a toast, and an empty password is refused
 * before anything is sent. close tolerates tests that never create a gateway.
 */
package com.welvaza.gmlocal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.valvotia.ifi.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.Gateway;

/** Local (P2P) login against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LocalLoginTest {
	private Gateway gateway;

	@After
	public void close() {
		if (gateway != null) {
			gateway.close();
		}
	}

	@Test
	public void rightPasswordOpensLocalHomeWithThreeTabsAndSavesTheLogin() throws Exception {
		gateway = new Gateway(0, "1234");
		Login login = Host.typeLocalLogin("127.0.0.1", gateway.port(), "1234");
		Intent home = Host.nextStarted(login);
		assertEquals(UHome.class.getName(), home.getComponent().getClassName());
		// The intent must carry isP2p set to true.
		assertEquals(true, home.getBooleanExtra("isP2p", false));

		SharedPreferences sp = login.getSharedPreferences("login", Context.MODE_PRIVATE);
		assertEquals("127.0.0.1", sp.getString("ip", null));
		assertEquals(gateway.port(), sp.getInt("port", 0));
		assertEquals("1234", sp.getString("localPwd", null));

		UHome uhome = org.robolectric.Robolectric.buildActivity(UHome.class, home).setup().get();
		// Host.tab asserts that each tab launches the named local activity, and the next line
		// asserts that no fourth tab exists.
		Host.tab(uhome, "0", LocalDeviceControl.class);
		Host.tab(uhome, "1", LocalSceneControl.class);
		Host.tab(uhome, "2", LocalVideoList.class);
		assertEquals(null, shadowOf(uhome.getTabHost()).getSpecByTag("3"));
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		gateway = new Gateway(0, "1234");
		Login login = Host.typeLocalLogin("127.0.0.1", gateway.port(), "4321");
		String refused = login.getString(R.string.yong_hu_ming_huo_mi_ma_cuo_wu);
		Host.waitFor("the refusal", () -> refused.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void noReplyTimesOut() throws Exception {
		int silent;
		// Binds a free UDP port only to learn its number, then closes it so nothing answers there.
		try (java.net.DatagramSocket s = new java.net.DatagramSocket(0)) {
			silent = s.getLocalPort(); // nothing listens there once it is closed
		}
		Login login = Host.typeLocalLogin("127.0.0.1", silent, "1234");
		// Sleeps 10.5 s so that the login's own timeout passes before the poll for the toast,
		// which lasts at most 8 s.
		Thread.sleep(10500);
		String timeout = login.getString(R.string.qing_qiu_chao_shi_qing_jian_cha);
		Host.waitFor("the timeout", () -> timeout.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void emptyPasswordAsksForIt() {
		Login login = Host.typeLocalLogin("127.0.0.1", 7800, "");
		// The toast is read right after the click, so the empty password is refused without
		// waiting for any reply.
		assertEquals(login.getString(R.string.qing_shu_ru_mi_ma), ShadowToast.getTextOfLatestToast());
	}
}
