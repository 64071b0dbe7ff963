/*
 * Plays a VideoServer's clips through ShowUdpVideo and ShowVideo after a remote login set up on a
 * Portal. Every test first calls udpRow, which builds the server and the portal, logs in through
 * Host.equipmentRow and returns the intent of VideoList's UDP row. The TCP tests reuse that intent
 * with its class switched to ShowVideo, so both screens get the same extras. The surface is
 * shadowed by ShadowScreenSurfaceView under native graphics, so the drawn pictures can be read
 * back and compared with ffmpeg's decoding.
 */
package com.welvaza.gmlocal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.SurfaceView;

import com.valvotia.ifi.R;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.Media;
import standin.Portal;
import standin.VideoServer;

/** The house video server's video: ShowUdpVideo (VideoList's UDP row) and ShowVideo (TCP). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowScreenSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HouseVideoTest {
	private Portal portal;
	private VideoServer server;
	/** The server's clips: UDP at the size ShowUdpVideo draws, TCP at ShowVideo's. */
	private byte[] udpClip, tcpClip;

	@After
	public void close() {
		portal.close();
		server.close();
	}

	private Intent udpRow() throws Exception {
		return udpRow("ddns");
	}

	/** The intent VideoList's UDP row starts, with the houseInfo and equipInfo extras, for a server with that DDNS password. */
	private Intent udpRow(String serverPassword) throws Exception {
		// The UDP clip is made at 480x800, the size checked for ShowUdpVideo; the TCP clip is
		// checked at 640x480.
		udpClip = Media.video("m4v", 30, "480x800");
		tcpClip = Media.video("m4v", 30);
		server = new VideoServer(serverPassword, udpClip, tcpClip, 0);
		portal = new Portal().account("zhang", "pw", "1001");
		// The house is always given the password "ddns", so a server built with any other password
		// refuses verification.
		portal.house("1001", "张家", "127.0.0.1", server.port(), "ddns")
				.equipment(2, "UDP", "中控视频", "u", "p", "127.0.0.1", 7800, server.tcp().port());
		return Host.equipmentRow(portal.address());
	}

	/** The clip's pictures come onto the screen whole, and Take picture saves one as a JPEG under /sdcard/uhome. */
	private void showsAndSaves(Activity video, byte[] clip, int width, int height) throws Exception {
		ShadowScreenSurfaceView.Screen screen = ShadowScreenSurfaceView.create((SurfaceView) video.findViewById(R.id.surface));
		Host.waitForPictureOf(screen, clip, width, height);

		// The directory and the mounted storage state give the save somewhere to write.
		new File("/sdcard").mkdirs(); // the device's storage
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The time is taken before the click, so takeSavedJpeg accepts only a file saved by this
		// click.
		long before = System.currentTimeMillis();
		video.findViewById(R.id.btnTakePicture).performClick();
		// The toast is checked straight after the click with no wait, so it must be shown within
		// the click.
		assertEquals(video.getString(R.string.zhao_pian_yi_cun_yu_uhome_wen_jian_jia), ShadowToast.getTextOfLatestToast());
		Host.takeSavedJpeg("/sdcard/uhome", before);
	}

	@Test
	public void udpVideoHandshakesAndIsDecoded() throws Exception {
		Intent intent = udpRow();
		assertEquals(ShowUdpVideo.class.getName(), intent.getComponent().getClassName());
		ShowUdpVideo video = Robolectric.buildActivity(ShowUdpVideo.class, intent).setup().get();
		showsAndSaves(video, udpClip, 480, 800);
		// The first four requests must arrive in this order.
		assertEquals("[register, verify, rtp, video]", server.requests().subList(0, 4).toString());
		String accepted = RuntimeEnvironment.getApplication().getString(R.string.jie_shou_shi_pin);
		// showedToast looks at every toast shown so far, not only the latest.
		assertTrue(ShadowToast.showedToast(accepted));
	}

	@Test
	public void tcpVideoHandshakesAndIsDecoded() throws Exception {
		Intent intent = udpRow().setClass(RuntimeEnvironment.getApplication(), ShowVideo.class);
		ShowVideo video = Robolectric.buildActivity(ShowVideo.class, intent).setup().get();
		showsAndSaves(video, tcpClip, 640, 480);
		assertTrue(server.requests().containsAll(java.util.Arrays.asList("register", "verify")));
		// The TCP side must have received text beginning with "abcd".
		assertTrue(server.tcp().received().startsWith("abcd"));
	}

	/** Waits for the screen to show the toast and close. */
	private static void waitForToastAndClose(Activity video, int id) {
		Host.waitForToast(id);
		Host.waitFor("the screen closing", video::isFinishing);
	}

	/** A verify error closes both screens, with no port asked for and no video connected. */
	@Test
	public void refusedVerificationGoesNoFurther() throws Exception {
		Intent intent = udpRow("other");
		ShowUdpVideo udp = Robolectric.buildActivity(ShowUdpVideo.class, intent).setup().get();
		ShadowScreenSurfaceView.create((SurfaceView) udp.findViewById(R.id.surface));
		waitForToastAndClose(udp, R.string.shi_pin_yan_zheng_cuo_wu);

		intent.setClass(RuntimeEnvironment.getApplication(), ShowVideo.class);
		ShowVideo tcp = Robolectric.buildActivity(ShowVideo.class, intent).setup().get();
		ShadowScreenSurfaceView.create((SurfaceView) tcp.findViewById(R.id.surface));
		waitForToastAndClose(tcp, R.string.shi_pin_yan_zheng_cuo_wu);
		// Gives any late request a second to arrive before asserting that none came.
		Thread.sleep(1000);
		assertFalse(server.requests().contains("rtp"));
		assertEquals("", server.tcp().received());
	}

	@Test
	public void unansweredRegistrationIsShownAndCloses() throws Exception {
		Intent intent = udpRow().setClass(RuntimeEnvironment.getApplication(), ShowVideo.class);
		// The server is closed after the portal and the intent are set up, so the screen finds no
		// server to register with.
		server.close();
		ShowVideo video = Robolectric.buildActivity(ShowVideo.class, intent).setup().get();
		ShadowScreenSurfaceView.create((SurfaceView) video.findViewById(R.id.surface));
		waitForToastAndClose(video, R.string.zhong_kong_jie_wei_neng_lian_jie_shang);
	}
}
