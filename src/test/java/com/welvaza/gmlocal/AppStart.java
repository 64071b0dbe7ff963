/*
 * Drives the app from its splash screen, through a local login, to UHome's three tabs, against a
 * Gateway on port 7800 with password 1234, and prints one line per screen. Each screen is built
 * from the intent the screen before it started, taken with Host.nextStarted, so the steps must run
 * in this order. The device and scene tabs fill from the gateway's replies, so their adapters are
 * polled with Host.waitFor before they are read; the video tab is read at once. Output lines have
 * the form "screen | text".
 */
package com.welvaza.gmlocal;

import static org.robolectric.Shadows.shadowOf;

import android.widget.ExpandableListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.entity.ConditionInfo;
import com.entity.DevInfo;
import com.entity.EquipmentInfo;
import com.entity.RoomInfo;
import com.valvotia.ifi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Gateway;

/**
 * Starts the app against the gateway stand-in (a small house on 127.0.0.1:7800), plays the
 * host's part, logs in locally and prints what the screens show. Run it with
 * mvn -B -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		// try-with-resources closes the Gateway even when a step fails, which frees port 7800 for
		// the next run.
		try (Gateway gateway = new Gateway(7800, "1234")) {
			gateway.room(1, "客厅").room(2, "卧室").device(1, 1, 6, "吊灯", 1, 255).device(2, 2, 7, "调光灯", 1, 40)
					.device(3, 1, 10, "窗帘", 2, 0).device(4, 1, 8, "空调", 2, 0).scene(1, "回家").scene(2, "离家");

			SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
			// Takes the first TextView in the splash window whose text equals app_name; if no such
			// view is shown, getText on the null result throws.
			print("SplashScreen", ((TextView) Host.withText(splash.getWindow().getDecorView(), splash.getString(R.string.app_name))).getText());
			// Robolectric records started services instead of running them, so the request is
			// taken off the list here and Host.udpService creates the service by hand.
			shadowOf(splash).getNextStartedService();
			Host.udpService();
			// Waits until the splash screen's launcherThread has ended before the next started
			// activity is read.
			splash.launcherThread.join();

			HomeActivity home = Robolectric.buildActivity(HomeActivity.class, Host.nextStarted(splash)).setup().get();
			print("HomeActivity", ((TextView) home.findViewById(R.id.add_gateway)).getText());
			home.findViewById(R.id.add_gateway).performClick();
			Login login = Robolectric.buildActivity(Login.class, Host.nextStarted(home)).setup().get();
			print("Login", "version " + ((TextView) login.findViewById(R.id.txtAppVersion)).getText() + ", local login to 127.0.0.1:7800");
			Host.typeLocalLogin(login, "127.0.0.1", 7800, "1234");
			UHome uhome = Robolectric.buildActivity(UHome.class, Host.nextStarted(login)).setup().get();

			LocalDeviceControl devices = Host.tab(uhome, "0", LocalDeviceControl.class);
			ExpandableListAdapter rooms = devices.getExpandableListAdapter();
			// Waits until both rooms are listed and the second room has devices, since the list
			// fills from the gateway's replies.
			Host.waitFor("the rooms", () -> rooms.getGroupCount() == 2 && rooms.getChildrenCount(1) > 0);
			for (int g = 0; g < rooms.getGroupCount(); g++) {
				StringBuilder line = new StringBuilder(((RoomInfo) rooms.getGroup(g)).getRoomName()).append(':');
				for (int c = 0; c < rooms.getChildrenCount(g); c++) {
					DevInfo d = (DevInfo) rooms.getChild(g, c);
					// A status above 0 prints as "(on N)", so a device at 40 shows "(on 40)"; a
					// status of 0 or less prints "(off)".
					line.append(' ').append(d.getDevName()).append(d.getStatus() > 0 ? " (on " + d.getStatus() + ")" : " (off)");
				}
				print("Home tab", line);
			}

			ListAdapter scenes = Host.tab(uhome, "1", LocalSceneControl.class).getListAdapter();
			Host.waitFor("the scenes", () -> scenes.getCount() == 2);
			for (int i = 0; i < scenes.getCount(); i++) {
				print("Scene tab", ((ConditionInfo) scenes.getItem(i)).getSceneName());
			}

			// There is no wait here, so whatever the camera list holds at this moment is printed,
			// and an empty list prints nothing.
			ListAdapter cameras = Host.tab(uhome, "2", LocalVideoList.class).getListAdapter();
			for (int i = 0; i < cameras.getCount(); i++) {
				EquipmentInfo e = (EquipmentInfo) cameras.getItem(i);
				print("Video tab", e.getVideoName() + " " + e.getType() + " " + e.getIp() + ":" + e.getVideoPort());
			}
		}
	}

	private static void print(String screen, CharSequence text) {
		System.out.println(screen + " | " + text);
	}
}
