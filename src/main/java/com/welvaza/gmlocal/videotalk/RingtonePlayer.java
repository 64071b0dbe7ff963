package com.welvaza.gmlocal.videotalk;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;

public class RingtonePlayer {
	private static MediaPlayer player = null;

	/**
	 * Replaces the shared static player, released, with the default ringtone, looping on the ring
	 * stream. Errors are only printed.
	 */
	public static void initPlayer(Context context) {
		try {
			if (player != null) {
				player.release();
			}
			player = new MediaPlayer();
			player.setDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
			player.setAudioStreamType(AudioManager.STREAM_RING);
			player.setLooping(true); //循环播放 
			player.prepare();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void startPlayer() {
		if (player != null && !player.isPlaying()) {
			player.start();
		}
	}

	/**
	 * A stopped MediaPlayer must be prepared again before start(), so call initPlayer before the
	 * next startPlayer.
	 */
	public static void stopPlayer() {
		if (player != null && player.isPlaying()) {
			player.stop();
		}
	}
}
