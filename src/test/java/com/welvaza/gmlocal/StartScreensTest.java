/*
 * Checks the first screens one at a time. SplashScreen must start UDPService and, once its
 * launcher thread ends, HomeActivity. HomeActivity's add-gateway button opens Login, and Login
 * opens HaveGateway and refuses a local login with no IP. AboutActivity must show the package's
 * version name. Each test builds its own activity, so no state is shared.
 */
package com.welvaza.gmlocal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.valvotia.ifi.R;
import com.welvaza.gmlocal.videotalk.UDPService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The way in: splash, home, login, and the screens they open. */
@RunWith(RobolectricTestRunner.class)
public class StartScreensTest {

	@Test
	public void splashAsksForTheServiceAndOpensHomeAfterTwoSeconds() throws Exception {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		Intent service = shadowOf(splash).getNextStartedService();
		assertEquals(UDPService.class.getName(), service.getComponent().getClassName());

		// The join waits at most five seconds for the splash's delay; if the thread is still
		// running then, no activity has been started and the check below fails.
		splash.launcherThread.join(5000);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(true, splash.isFinishing());
	}

	@Test
	public void homeAddGatewayOpensLogin() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.add_gateway).performClick();
		assertEquals(Login.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void loginHaveGatewayOpensHaveGateway() {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		login.findViewById(R.id.have_gateway).performClick();
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(HaveGateway.class.getName(), next.getComponent().getClassName());
		// HaveGateway is built from the intent Login started, so it gets the extras Login gives
		// it.
		assertNotNull(Robolectric.buildActivity(HaveGateway.class, next).setup().get());
	}

	@Test
	public void aboutShowsTheManifestVersion() throws Exception {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		String versionName = RuntimeEnvironment.getApplication().getPackageManager()
				.getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), 0).versionName;
		// The manifest's version is pinned at 1.0, and the screen must show the same string.
		assertEquals("1.0", versionName);
		assertEquals(versionName, ((TextView) about.findViewById(R.id.txtAppVersion)).getText().toString());
	}

	@Test
	public void localLoginWithoutIpAsksForIt() {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		((TextView) login.findViewById(R.id.edtLoginIp)).setText("");
		login.findViewById(R.id.txLogin).performClick();
		assertEquals(login.getString(R.string.qing_shu_ru_IP_di_zhi), ShadowToast.getTextOfLatestToast());
	}
}
