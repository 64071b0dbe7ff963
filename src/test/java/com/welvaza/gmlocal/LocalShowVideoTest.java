/*
 * Opens LocalShowVideo the way the app does and checks what it shows when the Gateway streams,
 * refuses, is busy, wants another password, or is gone. open() logs in locally, clicks the first
 * row of the camera tab, and builds the started activity through build(). build() records each
 * controller so close() can tear them all down. The test creates each surface through
 * ShadowScreenSurfaceView, and the count of posted pictures shows that frames were decoded.
 * openRemote() reaches the same screen through a Portal that lists the house's TCP equipment.
 */
package com.welvaza.gmlocal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.SurfaceView;

import com.valvotia.ifi.R;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import standin.Gateway;
import standin.Media;
import standin.Portal;

/** The central unit's video in local mode (LocalShowVideo from LocalVideoList's first row). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowScreenSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalShowVideoTest {
	private Gateway gateway;
	/**
	 * Every screen built in a test, in order, so close() can take each through pause, stop and
	 * destroy.
	 */
	private final java.util.List<ActivityController<LocalShowVideo>> screens = new java.util.ArrayList<>();

	@After
	public void close() {
		gateway.close();
		for (ActivityController<LocalShowVideo> screen : screens) {
			screen.pause().stop().destroy(); // as the system does, so no screen of this test listens in the next
		}
	}

	private LocalShowVideo build(Intent intent) {
		// setup() runs create, start and resume, but the surface is still not created; each test
		// creates it afterwards.
		ActivityController<LocalShowVideo> screen = Robolectric.buildActivity(LocalShowVideo.class, intent).setup();
		screens.add(screen);
		return screen.get();
	}

	/** LocalShowVideo as the central unit's row opens it, its surface created. */
	private LocalShowVideo open(String password) throws Exception {
		LocalVideoList cameras = Host.tab(Host.loginLocally(gateway.port(), password), "2", LocalVideoList.class);
		shadowOf(cameras.getListView()).performItemClick(0);
		Intent intent = shadowOf(cameras).getNextStartedActivity();
		return build(intent);
	}

	@Test
	public void streamIsDecodedAndTakePictureSavesTheNextOne() throws Exception {
		gateway = new Gateway(0, "1234").video(8800, Media.video("m4v", 30));
		LocalShowVideo video = open("1234");
		ShadowScreenSurfaceView.Screen screen = ShadowScreenSurfaceView.create((SurfaceView) video.findViewById(R.id.surface));
		// More than three posted pictures means decoding keeps going, not that a single frame got
		// through.
		Host.waitFor("pictures on the screen", () -> screen.posted() > 3);
		// The Gateway's received() text shows what the screen sent over the video connection.
		assertTrue(gateway.video().received().startsWith("abcd")); // its keep-alive

		// Storage is reported as mounted before the take-picture button is pressed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The time just before the click is passed with the folder to Host.takeSavedJpeg.
		long before = System.currentTimeMillis();
		video.findViewById(R.id.btnTakePicture).performClick();
		Host.waitForToast(R.string.zhao_pian_yi_cun_yu_uhome_wen_jian_jia);
		Host.takeSavedJpeg("/sdcard/uhome", before);
	}

	@Test
	public void busyRefusedAndWrongPasswordAreShownAndClose() throws Exception {
		gateway = new Gateway(0, "1234");
		LocalShowVideo video = open("1234");
		ShadowScreenSurfaceView.create((SurfaceView) video.findViewById(R.id.surface));
		Host.waitForToast(R.string.ju_jue_lian_jie); // no video to give
		assertTrue(video.isFinishing());

		// The same Gateway now has a video but reports busy, so the second screen must show
		// zhong_kong_ji_zheng_mang and finish.
		gateway.video(0, Media.video("m4v", 10));
		gateway.setBusy(true);
		video = open("1234");
		ShadowScreenSurfaceView.create((SurfaceView) video.findViewById(R.id.surface));
		Host.waitForToast(R.string.zhong_kong_ji_zheng_mang);
		assertTrue(video.isFinishing());

		gateway.setBusy(false);
		gateway.setPassword("5678");
		// Rebuilding from the previous screen's intent keeps password 1234 while the Gateway now
		// wants 5678, which must give shi_pin_yan_zheng_cuo_wu.
		ShadowScreenSurfaceView.create((SurfaceView) build(video.getIntent()).findViewById(R.id.surface));
		Host.waitForToast(R.string.shi_pin_yan_zheng_cuo_wu);
	}

	@Test
	public void noAnswerShowsTheCentralUnitCannotBeReachedAndCloses() throws Exception {
		gateway = new Gateway(0, "1234");
		LocalShowVideo video = open("1234");
		// The Gateway closes after the screen opens but before its surface exists, so the
		// connection made on surface creation gets no answer.
		gateway.close();
		ShadowScreenSurfaceView.create((SurfaceView) video.findViewById(R.id.surface));
		// Five seconds pass before the toast is awaited, so the toast is only expected after a
		// wait of that length.
		Thread.sleep(5000);
		Host.waitForToast(R.string.zhong_kong_jie_wei_neng_lian_jie_shang);
		assertTrue(video.isFinishing());
	}

	/** LocalShowVideo as VideoList's TCP row opens it, for a house whose gateway the server knows as online or not. */
	private LocalShowVideo openRemote(Portal portal, boolean online) throws Exception {
		// terminal("0A1B", online) sets how the Gateway reports the house, which decides between
		// decoded pictures and the she_bei_yi_tuo_ji toast.
		gateway = new Gateway(0, "1234").video(8800, Media.video("m4v", 30)).terminal("0A1B", online);
		portal.account("zhang", "pw", "0A1B").house("0A1B", "张家", "127.0.0.1", 7800, "ddns")
				.equipment(4, "TCP", "中控", "u", "1234", "127.0.0.1", gateway.port(), 8800);
		// Host.equipmentRow gives the intent that VideoList's single row starts, for the Portal at
		// that address.
		return build(Host.equipmentRow(portal.address()));
	}

	@Test
	public void remoteVideoIsFoundThroughTheServerAndDecoded() throws Exception {
		// try-with-resources closes the Portal, because close() only closes the Gateway.
		try (Portal portal = new Portal()) {
			LocalShowVideo video = openRemote(portal, true);
			ShadowScreenSurfaceView.Screen screen = ShadowScreenSurfaceView.create((SurfaceView) video.findViewById(R.id.surface));
			Host.waitFor("pictures on the screen", () -> screen.posted() > 3);
		}
	}

	@Test
	public void offlineTerminalIsShown() throws Exception {
		try (Portal portal = new Portal()) {
			LocalShowVideo video = openRemote(portal, false);
			ShadowScreenSurfaceView.create((SurfaceView) video.findViewById(R.id.surface));
			Host.waitForToast(R.string.she_bei_yi_tuo_ji);
			assertTrue(video.isFinishing());
		}
	}
}
