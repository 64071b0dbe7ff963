/*
 * Drives the two IP camera screens, ShowEasynFCamera and ShowEasynHCamera, against a Camera that
 * serves a clip and records the requests it receives. row() sets up a Portal house with one camera
 * and returns the intent VideoList would start. showsMovesSavesAndPresets then runs one shared
 * script, with the request fragments of each model passed in. Requests are read from
 * camera.requests() in arrival order, so each step waits for the count to grow before it checks
 * the last one.
 */
package com.welvaza.gmlocal.video.easyn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.SurfaceView;

import com.valvotia.ifi.R;
import com.welvaza.gmlocal.Host;
import com.welvaza.gmlocal.ShadowScreenSurfaceView;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import standin.Camera;
import standin.Media;
import standin.Portal;

/** The two IP cameras, their direction buttons, snapshots and preset panels. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowScreenSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraTest {
	private Portal portal;
	/**
	 * Null when a test makes no Camera, hence the check in close().
	 */
	private Camera camera;

	@After
	public void close() {
		portal.close();
		if (camera != null) {
			camera.close();
		}
	}

	/** The intent VideoList's camera row of the given type starts for a camera on port. */
	private Intent row(String type, int port) throws Exception {
		portal = new Portal().account("zhang", "pw", "1001");
		portal.house("1001", "张家", "127.0.0.1", 7800, "ddns").equipment(1, type, "门口", "admin", "pw", "127.0.0.1", port, 0);
		return Host.equipmentRow(portal.address());
	}

	private void waitForRequest(String what) {
		// Passes as soon as any request so far contains the fragment, not only the last one.
		Host.waitFor(what, () -> camera.requests().stream().anyMatch(r -> r.contains(what)));
	}

	private String last() {
		List<String> r = camera.requests();
		// Fails when no request has come yet, so callers wait on the count first.
		return r.get(r.size() - 1);
	}

	/**
	 * The screen's pictures of clip, a click and a long press on each direction, a snapshot and a
	 * preset of each panel; the pictures go on after the user leaves and comes back, and the screen
	 * closes when the camera ends its stream.
	 */
	private void showsMovesSavesAndPresets(ActivityController<? extends Activity> controller, byte[] clip, String[] directions,
			String step, String continuous, String setOne, String callTwo) throws Exception {
		Activity screen = controller.get();
		ShadowScreenSurfaceView.Screen pictures = ShadowScreenSurfaceView.create((SurfaceView) screen.findViewById(R.id.surface));
		// The clip's picture must be on the screen before any button is tried.
		Host.waitForPictureOf(pictures, clip, 640, 480);

		int[] buttons = { R.id.btnUp, R.id.btnDown, R.id.btnLeft, R.id.btnRight };
		for (int i = 0; i < 4; i++) {
			// Counted from here, a click must add exactly one request (a step) and a long press
			// exactly one more (a continuous move).
			int before = camera.requests().size();
			screen.findViewById(buttons[i]).performClick();
			Host.waitFor("a step", () -> camera.requests().size() == before + 1);
			// The request text is the failure message, so a wrong request shows in the report.
			assertTrue(last(), last().contains(directions[i]) && last().contains(step));
			screen.findViewById(buttons[i]).performLongClick();
			Host.waitFor("a move", () -> camera.requests().size() == before + 2);
			assertTrue(last(), last().contains(directions[i]) && last().contains(continuous));
		}

		new File("/mnt/sdcard").mkdirs(); // the device's storage
		long before = System.currentTimeMillis();
		screen.findViewById(R.id.btnTakePicture).performClick();
		Host.takeSavedJpeg("/mnt/sdcard/uhome", before);

		screen.findViewById(R.id.btnSetPos).performClick();
		// The panel is built from the intent the screen started; a preset click must send its
		// request and close the panel.
		SetPositionPanel set = Robolectric.buildActivity(SetPositionPanel.class, shadowOf(screen).getNextStartedActivity()).setup().get();
		set.findViewById(R.id.set_one_pos).performClick();
		waitForRequest(setOne);
		assertTrue(set.isFinishing());
		screen.findViewById(R.id.btnCallPos).performClick();
		CallPositionPanel call = Robolectric.buildActivity(CallPositionPanel.class, shadowOf(screen).getNextStartedActivity()).setup().get();
		call.findViewById(R.id.call_two_pos).performClick();
		waitForRequest(callTwo);
		assertTrue(call.isFinishing());

		// Leaving and coming back must bring more than five new pictures and leave exactly one
		// stream open at the Camera.
		controller.pause().stop().restart().resume();
		int shown = pictures.posted();
		Host.waitFor("pictures after coming back", () -> pictures.posted() > shown + 5);
		Host.waitFor("one stream, the last one asked for", () -> camera.streaming() == 1);
		assertFalse(screen.isFinishing());
		// Ending the Camera's stream must finish the screen.
		camera.close();
		Host.waitFor("the screen closing when the stream ends", screen::isFinishing);
	}

	@Test
	public void fCameraShowsMovesSavesAndPresets() throws Exception {
		byte[] clip = Media.video("mjpeg", 20);
		camera = Camera.f("admin", "pw", clip);
		Intent intent = row("TC_F", camera.port());
		// The F camera's directions are command 0, 2, 4 and 6; a step carries onestep=1, and a
		// held move is matched by the password directly before command.
		showsMovesSavesAndPresets(Robolectric.buildActivity(ShowEasynFCamera.class, intent).setup(), clip, new String[] { "command=0&", "command=2&", "command=4&", "command=6&" },
				"onestep=1", "pwd=pw&command", "command=30&", "command=33&");
	}

	@Test
	public void hCameraShowsMovesSavesAndPresets() throws Exception {
		byte[] clip = Media.video("h264", 20);
		camera = Camera.h("admin", "pw", clip);
		Intent intent = row("TC_H3", camera.port());
		// The H camera uses -step=1 for a click and -step=0 for a held move; preset one is set as
		// number 0 and preset two is called as number 1.
		showsMovesSavesAndPresets(Robolectric.buildActivity(ShowEasynHCamera.class, intent).setup(), clip, new String[] { "-act=up", "-act=down", "-act=left", "-act=right" },
				"-step=1", "-step=0", "-act=set&-status=1&-number=0", "-act=goto&-number=1");
	}

	@Test
	public void cameraThatCannotBeReachedShowsItsToastAndCloses() throws Exception {
		int nothing;
		// A port bound to 0 and then released has nothing listening.
		try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
			nothing = s.getLocalPort();
		}
		Intent intent = row("TC_F", nothing);
		ShowEasynFCamera f = Robolectric.buildActivity(ShowEasynFCamera.class, intent).setup().get();
		String timeout = RuntimeEnvironment.getApplication().getString(R.string.lian_jie_chao_shi);
		Host.waitFor(timeout, () -> timeout.equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(f.isFinishing());

		// The H screen gets the same intent, but each model reports the failure with its own
		// toast, lian_jie_chao_shi or lian_jie_chu_cuo.
		ShowEasynHCamera h = Robolectric.buildActivity(ShowEasynHCamera.class, intent).setup().get();
		String error = RuntimeEnvironment.getApplication().getString(R.string.lian_jie_chu_cuo);
		Host.waitFor(error, () -> error.equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(h.isFinishing());
	}
}
