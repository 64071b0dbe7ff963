/*
 * Helpers the Robolectric tests share to play the host's part: creating UDPService once, taking
 * started activities out of Robolectric's queue, starting UHome's tab activities by hand, and
 * typing local or remote logins into Login. Almost every wait goes through waitFor, which
 * alternates running the main looper with 20 ms sleeps so that background network threads can post
 * their results, and fails after 8 s. waitForPictureOf decodes a clip with an external ffmpeg
 * process and compares its frames with what the screen shows. typeLocalLogin and typeRemoteLogin
 * make sure the service exists before they click login.
 */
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
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Plays the host's part, as GUIDE.md says: services, started activities and UHome's tabs. */
public class Host {

	/** The UDP service the splash screen asks for: one for the whole run, as on a phone. */
	public static void udpService() {
		// A set UDPService.context is taken to mean the service was created already, so repeated
		// logins in one run create it only once.
		if (UDPService.context == null) {
			Robolectric.buildService(UDPService.class).create();
		}
	}

	/** Runs the main looper until cond holds; fails after 8 s. */
	public static void waitFor(String what, BooleanSupplier cond) {
		// The deadline is wall-clock time, so the sleeps and the time spent in the conditions both
		// count against it.
		long end = System.currentTimeMillis() + 8000;
		while (true) {
			// Runs every task queued on the main looper, so results posted from background threads
			// reach the views before cond is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			// The deadline is checked only after cond, so a condition that becomes true in the
			// last round still passes.
			assertTrue("waited in vain for " + what, System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Runs the main looper until the latest toast shows the string id; fails after 8 s. */
	public static void waitForToast(int id) {
		String text = RuntimeEnvironment.getApplication().getString(id);
		// Only the latest toast counts: a matching toast that is followed by another toast is not
		// found.
		waitFor(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Waits until screen shows, at its top left, a picture of clip (width x height): one whose mean
	 * difference from one of ffmpeg's own pictures of the clip is, in each of R, G and B, under a
	 * quarter of the mean difference between the clip's neighbouring pictures.
	 */
	public static void waitForPictureOf(ShadowScreenSurfaceView.Screen screen, byte[] clip, int width, int height) throws Exception {
		File file = File.createTempFile("clip", ".video");
		Files.write(file.toPath(), clip);
		// Needs ffmpeg on the PATH; it writes every decoded picture to stdout as raw little-endian
		// RGB565, two bytes per pixel.
		Process ffmpeg = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-i", file.getPath(), "-f", "rawvideo", "-pix_fmt", "rgb565le", "-").start();
		// Stdout is read to the end before waitFor, so ffmpeg never blocks on a full pipe.
		byte[] raw = ffmpeg.getInputStream().readAllBytes();
		assertTrue("ffmpeg decodes the clip", ffmpeg.waitFor() == 0);
		file.delete();
		int n = width * height;
		// Only whole frames are kept: for 480x800, n is 384000 and each frame takes 768000 bytes,
		// and a trailing partial frame is dropped.
		int[][] frames = new int[raw.length / (2 * n)][n];
		for (int i = 0; i < frames.length * n; i++) {
			// The low byte comes first, so the bytes 0x1F then 0xF8 give the pixel 0xF81F.
			frames[i / n][i % n] = (raw[2 * i] & 0xFF) | (raw[2 * i + 1] & 0xFF) << 8;
		}
		double[] neighbours = new double[3];
		// Averages the per-channel difference over the frames.length - 1 neighbouring pairs. With
		// fewer than two frames every entry stays 0, and no picture can pass the strict test
		// below.
		for (int k = 1; k < frames.length; k++) {
			double[] d = difference(frames[k - 1], frames[k]);
			for (int c = 0; c < 3; c++) {
				neighbours[c] += d[c] / (frames.length - 1);
			}
		}
		waitFor("a picture of the clip on the screen", () -> {
			int[] shown = screen.picture(width, height);
			// A null picture counts as no match for this round.
			for (int k = 0; shown != null && k < frames.length; k++) {
				double[] d = difference(frames[k], shown);
				// Each channel must be under a quarter of the neighbours' mean. If neighbouring
				// frames differ by 2.0 in red, the shown picture must be within 0.5 of some
				// decoded frame in red, and likewise for G and B.
				if (d[0] < neighbours[0] / 4 && d[1] < neighbours[1] / 4 && d[2] < neighbours[2] / 4) {
					return true;
				}
			}
			return false;
		});
	}

	/** Mean absolute difference of two RGB565 pictures in each of R, G and B. */
	private static double[] difference(int[] a, int[] b) {
		double[] d = new double[3];
		for (int i = 0; i < a.length; i++) {
			// Red is the top 5 bits (0-31), green the middle 6 (0-63) and blue the low 5 (0-31),
			// and each is compared on its own scale. The loop runs over a.length, so b must have
			// at least as many pixels.
			d[0] += Math.abs((a[i] >> 11) - (b[i] >> 11));
			d[1] += Math.abs((a[i] >> 5 & 0x3F) - (b[i] >> 5 & 0x3F));
			d[2] += Math.abs((a[i] & 0x1F) - (b[i] & 0x1F));
		}
		for (int c = 0; c < 3; c++) {
			d[c] /= a.length;
		}
		return d;
	}

	/** The next activity the given one started, once it has started one. */
	public static Intent nextStarted(Activity from) {
		// getNextStartedActivity removes the intent it returns, so the array keeps the one that
		// the successful poll took.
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
		// Makes sure the UDP service exists before login is clicked.
		udpService();
		((EditText) login.findViewById(R.id.edtLoginIp)).setText(ip);
		((EditText) login.findViewById(R.id.edtLoginPort)).setText(String.valueOf(port));
		((EditText) login.findViewById(R.id.edtLocalLoginPwd)).setText(pwd);
		// The login's outcome arrives later; callers wait for it with nextStarted or waitForToast.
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
		// File names are read as millisecond times, and only those from since on are kept. A .jpg
		// whose name is not a number makes parseLong throw, and a missing dir gives null, which
		// the assertion reports.
		File[] saved = new File(dir).listFiles((d, name) -> name.endsWith(".jpg") && Long.parseLong(name.replace(".jpg", "")) >= since);
		assertTrue("one picture saved in " + dir, saved != null && saved.length == 1);
		byte[] jpeg = java.nio.file.Files.readAllBytes(saved[0].toPath());
		saved[0].delete();
		// A JPEG begins with the start-of-image marker 0xFF 0xD8.
		assertTrue("a JPEG", jpeg.length > 2 && jpeg[0] == (byte) 0xFF && jpeg[1] == (byte) 0xD8);
		return jpeg;
	}

	/** The first view under root that shows text. */
	public static View withText(View root, CharSequence text) {
		// Searches depth-first, parent before children, and compares text as strings so styled
		// text matches too; returns null when nothing under root matches.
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
		// The server address is committed to the "login" preferences before Login is built, so it
		// is already stored when Login starts.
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
		// Reads the intent from the tab spec instead of switching tabs, and the assertion checks
		// that the tab really launches type.
		Intent intent = shadowOf(shadowOf(uhome.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
		assertTrue(intent.getComponent().getClassName().equals(type.getName()));
		ActivityController<T> child = Robolectric.buildActivity(type, intent);
		// The parent is set before setup, so the child sees UHome as its parent from onCreate on.
		shadowOf(child.get()).setParent(uhome);
		child.setup();
		// Lets UHome's own calls on its current activity, such as a refresh, reach this child.
		shadowOf(uhome).setCurrentActivity(child.get());
		return child.get();
	}

	/**
	 * The intent that VideoList's one piece of equipment (row 1, under its label) starts, after a
	 * remote login as zhang with password pw at serverAddress.
	 */
	public static Intent equipmentRow(String serverAddress) {
		UHome uhome = Robolectric.buildActivity(UHome.class, nextStarted(typeRemoteLogin(serverAddress, "zhang", "pw"))).setup().get();
		VideoList videos = tab(uhome, "0", VideoList.class);
		// The list holds two rows, the label and the equipment, once the remote data has arrived.
		waitFor("the equipment", () -> videos.getListAdapter() != null && videos.getListAdapter().getCount() == 2);
		shadowOf(videos.getListView()).performItemClick(1);
		// Returns null if the click started nothing.
		return shadowOf(videos).getNextStartedActivity();
	}
}
