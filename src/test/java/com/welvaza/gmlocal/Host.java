package com.welvaza.gmlocal;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.content.Context;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.valvotia.ifi.R;
import com.welvaza.gmlocal.videotalk.UDPService;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Plays the host's part, as GUIDE.md says: services, started activities and UHome's tabs. */
public class Host {

	/** The UDP service the splash screen asks for: one for the whole run, as on a phone. */
	public static void udpService() {
		if (UDPService.context == null) {
			Robolectric.buildService(UDPService.class).create();
		}
	}

	/** Runs the main looper until cond holds; fails after 8 s. */
	public static void waitFor(String what, BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 8000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			assertTrue("waited in vain for " + what, System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The next activity the given one started, once it has started one. */
	public static Intent nextStarted(Activity from) {
		Intent[] next = new Intent[1];
		waitFor("an activity started by " + from.getClass().getSimpleName(),
				() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Login in local mode with the given gateway address and password, as a user types it. */
	public static Login typeLocalLogin(String ip, int port, String pwd) {
		return typeLocalLogin(Robolectric.buildActivity(Login.class).setup().get(), ip, port, pwd);
	}

	public static Login typeLocalLogin(Login login, String ip, int port, String pwd) {
		udpService();
		((EditText) login.findViewById(R.id.edtLoginIp)).setText(ip);
		((EditText) login.findViewById(R.id.edtLoginPort)).setText(String.valueOf(port));
		((EditText) login.findViewById(R.id.edtLocalLoginPwd)).setText(pwd);
		login.findViewById(R.id.txLogin).performClick();
		return login;
	}

	/** UHome as the local login opens it. */
	public static UHome loginLocally(int port, String pwd) {
		Login login = typeLocalLogin("127.0.0.1", port, pwd);
		return Robolectric.buildActivity(UHome.class, nextStarted(login)).setup().get();
	}

	/** Removes and returns the one JPEG the app saved in dir (named by its time) since the given time. */
	public static byte[] takeSavedJpeg(String dir, long since) throws Exception {
		File[] saved = new File(dir).listFiles((d, name) -> name.endsWith(".jpg") && Long.parseLong(name.replace(".jpg", "")) >= since);
		assertTrue("one picture saved in " + dir, saved != null && saved.length == 1);
		byte[] jpeg = java.nio.file.Files.readAllBytes(saved[0].toPath());
		saved[0].delete();
		assertTrue("a JPEG", jpeg.length > 2 && jpeg[0] == (byte) 0xFF && jpeg[1] == (byte) 0xD8);
		return jpeg;
	}

	/** The first view under root that shows text. */
	public static View withText(View root, CharSequence text) {
		if (root instanceof TextView && text.toString().equals(((TextView) root).getText().toString())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = withText(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Login in remote mode at serverAddress, with the account and password typed in. */
	public static Login typeRemoteLogin(String serverAddress, String account, String pwd) {
		udpService();
		RuntimeEnvironment.getApplication().getSharedPreferences("login", Context.MODE_PRIVATE).edit()
				.putString("serverAddress", serverAddress).commit();
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		((CheckBox) login.findViewById(R.id.cbP2P)).setChecked(false);
		((EditText) login.findViewById(R.id.edtLoginAccount)).setText(account);
		((EditText) login.findViewById(R.id.edtLoginPwd)).setText(pwd);
		login.findViewById(R.id.txLogin).performClick();
		return login;
	}

	/** Tab tag's activity, started from its tab spec under uhome and made the current tab. */
	public static <T extends Activity> T tab(UHome uhome, String tag, Class<T> type) {
		Intent intent = shadowOf(shadowOf(uhome.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
		assertTrue(intent.getComponent().getClassName().equals(type.getName()));
		ActivityController<T> child = Robolectric.buildActivity(type, intent);
		shadowOf(child.get()).setParent(uhome);
		child.setup();
		shadowOf(uhome).setCurrentActivity(child.get());
		return child.get();
	}
}
