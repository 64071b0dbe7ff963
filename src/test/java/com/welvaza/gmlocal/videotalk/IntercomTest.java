/*
 * Tests the phone as an intercom extension. UDPService registers with a Gateway on port 7800 once
 * remoteIp is saved, a ring from the Gateway starts VideoDisplay, and the call screen answers,
 * talks, unlocks and hangs up with packets the Gateway records in phoneSaid(). intercomOn7800
 * resets shared static state before each test, and the tests call registeredPhone and ring in that
 * order. close() tears the call down and waits for UDPSocket.sendList to empty before the Gateway
 * goes. The microphone is fed through ShadowAudioRecord, the speaker is read through
 * ShadowSpeakerAudioTrack, and ADPCMCodec decodes what the caller heard.
 */
package com.welvaza.gmlocal.videotalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.view.SurfaceView;

import com.valvotia.ifi.R;
import com.welvaza.gmlocal.Host;
import com.welvaza.gmlocal.ShadowScreenSurfaceView;

import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.Gateway;
import standin.Intercom;
import standin.Media;

/** The phone as an extension of the video intercom: registration, calls and VideoDisplay. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowScreenSurfaceView.class, ShadowSpeakerAudioTrack.class })
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IntercomTest {
	private Gateway gateway;
	// Set by ring(); close() tears it down only when a call was opened.
	private ActivityController<VideoDisplay> call;
	private byte[] clip;

	@Before
	public void intercomOn7800() throws Exception {
		ReuseAddressSockets.install(); // the phone and the caller on one machine
		gateway = new Gateway(7800, "1234"); // the port the phone registers at and answers to
		clip = Media.video("m4v", 30);
		// CALL_BUSY is static and outlives a test, so it is cleared here, or a call from an
		// earlier test would still count as going on.
		CallParameters.CALL_BUSY = false;
		// the phone's ringtone, which the ringing plays
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)), new ShadowMediaPlayer.MediaInfo(30000, 0));
	}

	@After
	public void close() {
		if (call != null) {
			call.pause().stop().destroy();
			// the phone's hang-up answered before the stand-in goes, or its resends reach the next test's
			Host.waitFor("the phone's last packets answered", () -> UDPSocket.sendList.isEmpty());
		}
		gateway.close();
	}

	/** The phone as it starts with remoteIp saved: UDPService created, its registration at the stand-in. */
	private InetSocketAddress registeredPhone() {
		// remoteIp must be saved before the service is created, as
		// registersOnlyWithARemoteHostSaved checks.
		RuntimeEnvironment.getApplication().getSharedPreferences("login", Context.MODE_PRIVATE).edit().putString("remoteIp", "127.0.0.1").commit();
		Robolectric.buildService(UDPService.class).create();
		Host.waitFor("the registration", () -> !gateway.registrations().isEmpty());
		// The latest registration is taken, because more can arrive; its address is where the
		// rings go.
		return gateway.registrations().get(gateway.registrations().size() - 1);
	}

	/** The door station rings; VideoDisplay opens as the phone starts it, its surface created. */
	private ShadowScreenSurfaceView.Screen ring(InetSocketAddress phone) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		gateway.ring(phone, Gateway.DOOR, clip);
		// A one-element array lets the lambda keep the intent it polled.
		Intent[] started = new Intent[1];
		// The application, not an activity, starts VideoDisplay, so the started activity is read
		// from the application.
		Host.waitFor("the call screen", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(VideoDisplay.class.getName(), started[0].getComponent().getClassName());
		assertEquals("TYPE_DOOR", started[0].getStringExtra("callType"));
		assertEquals("VIDEO_MPEG4", started[0].getStringExtra("videoType"));
		assertEquals(Gateway.CALLER_IP, started[0].getStringExtra("sendIP"));
		assertEquals("127.0.0.1", started[0].getStringExtra("mainDevIP"));
		call = Robolectric.buildActivity(VideoDisplay.class, started[0]).setup();
		return ShadowScreenSurfaceView.create((SurfaceView) call.get().findViewById(R.id.video_surface));
	}

	private void said(String what) {
		Host.waitFor("the phone to say " + what, () -> gateway.phoneSaid().contains(what));
	}

	@Test
	public void registersOnlyWithARemoteHostSaved() throws Exception {
		Robolectric.buildService(UDPService.class).create();
		// A second with nothing saved must bring no registration; registeredPhone then saves
		// remoteIp and must get one.
		Thread.sleep(1000);
		assertTrue(gateway.registrations().isEmpty());
		registeredPhone();
	}

	@Test
	public void incomingCallOpensTheCallScreenAnswersPermittedAndShowsTheCallersPicture() throws Exception {
		ShadowScreenSurfaceView.Screen screen = ring(registeredPhone());
		said("permitted");
		Host.waitForPictureOf(screen, clip, 640, 480);
	}

	@Test
	public void talkPlaysTheCallersToneSendsTheMicrophoneThenUnlocksAndHangsUp() throws Exception {
		short[] mic = new short[8000];
		for (int i = 0; i < mic.length; i++) {
			// A 300 Hz sine at 8000 samples a second with amplitude 2000; 8000 samples are one
			// second, so the source repeats every second.
			mic[i] = (short) (2000 * Math.sin(2 * Math.PI * 300 * i / 8000.0));
		}
		int[] at = { 0 };
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
				try {
					Thread.sleep(sizeInShorts / 8); // 8 samples a millisecond, as a microphone gives them
				} catch (InterruptedException e) {
					return 0;
				}
				for (int i = 0; i < sizeInShorts; i++) {
					// at[0] counts across reads so the sine continues without a jump, and the
					// modulo wraps it after 8000 samples.
					audioData[offsetInShorts + i] = mic[at[0]++ % mic.length];
				}
				return sizeInShorts;
			}
		});
		ShadowSpeakerAudioTrack.played.clear();
		ShadowSpeakerAudioTrack.speakers.clear();
		ring(registeredPhone());
		call.get().findViewById(R.id.btnTalk).performClick();
		call.get().findViewById(R.id.btnTalk).performClick(); // pressed again: still one speaker
		said("trans-talk");
		said("call-talk");
		// a second of the caller's tone, 256 ADPCM bytes a frame played as 512 samples, near its amplitude
		Host.waitFor("a second of sound", () -> ShadowSpeakerAudioTrack.played.size() >= 10);
		// Every played block must be 512 samples long and peak within a tenth of
		// Intercom.Tone.AMPLITUDE.
		for (short[] played : ShadowSpeakerAudioTrack.played) {
			assertTrue(played.length + " samples at peak " + peak(played),
					played.length == 512 && Math.abs(peak(played) - Intercom.Tone.AMPLITUDE) < Intercom.Tone.AMPLITUDE / 10);
		}
		// Four packets of microphone sound must reach the caller before the speaker count is
		// checked.
		Host.waitFor("a second of the microphone at the caller", () -> gateway.callerHeard().size() >= 4);
		// Pressing talk twice must still leave exactly one speaker.
		assertEquals(1, ShadowSpeakerAudioTrack.speakers.size());

		call.get().findViewById(R.id.btnUnlock).performClick();
		said("unlock");
		call.get().findViewById(R.id.btnHangUp).performClick();
		said("trans-over");
		said("call-over");
		assertTrue(call.get().isFinishing());

		// what the caller got decodes, from the fresh state the phone's encoder starts at, to the microphone
		ADPCMCodec codec = new ADPCMCodec();
		codec.codecInit();
		// One packet's decode: 1024 ADPCM bytes at four bits a sample give 2048 samples.
		short[] heard = new short[2048];
		double error = 0;
		for (int packet = 0; packet < 4; packet++) {
			byte[] adpcm = gateway.callerHeard().get(packet);
			assertEquals(1024, adpcm.length);
			codec.audiodecode(adpcm, adpcm.length, heard);
			for (int i = 0; i < heard.length; i++) {
				// Each gap is divided by 4 × 2048, so error ends as the mean over all four
				// packets; a constant gap of 100 would give 100.
				error += Math.abs(heard[i] - mic[(packet * heard.length + i) % mic.length]) / (4.0 * heard.length);
			}
		}
		// A mean under 200 is a tenth of the sine's 2000 amplitude.
		assertTrue("mean error " + error, error < 200);
	}

	private static int peak(short[] block) {
		int peak = 0;
		for (short s : block) {
			peak = Math.max(peak, Math.abs(s));
		}
		return peak;
	}

	@Test
	public void secondCallDuringACallIsDeniedAndTheFirstGoesOn() throws Exception {
		InetSocketAddress phone = registeredPhone();
		ShadowScreenSurfaceView.Screen screen = ring(phone);
		said("permitted");
		// A CENTER ring during the DOOR call must be answered with denied while the first call
		// keeps drawing.
		gateway.ring(phone, Gateway.CENTER, clip);
		said("denied");
		int shown = screen.posted();
		Host.waitFor("the first call's pictures going on", () -> screen.posted() > shown + 5);
	}

	@Test
	public void answeredElsewhereAndCallOverCloseTheCallScreen() throws Exception {
		InetSocketAddress phone = registeredPhone();
		ring(phone);
		// answeredElsewhere must close the screen; the first controller is torn down by hand
		// because the next ring replaces call.
		gateway.answeredElsewhere(phone);
		Host.waitFor("the call screen closing", () -> call.get().isFinishing());
		call.pause().stop().destroy();

		ring(phone);
		gateway.callOver(phone);
		Host.waitFor("the call screen closing", () -> call.get().isFinishing());
	}
}
