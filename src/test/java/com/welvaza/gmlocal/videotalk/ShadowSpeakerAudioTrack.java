/*
 * Replaces Robolectric's AudioTrack shadow so a test can see what the app played. Each 16-bit
 * write records its track and a copy of just the written range, then reports the whole size as
 * written.
 */
package com.welvaza.gmlocal.videotalk;

import android.media.AudioTrack;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/** The device's speaker: Robolectric's AudioTrack drops 16-bit samples; this one keeps each block written. */
@Implements(AudioTrack.class)
public class ShadowSpeakerAudioTrack extends ShadowAudioTrack {
	/**
	 * This list is static and thread-safe, and nothing here clears it between tests.
	 */
	public static final List<short[]> played = new CopyOnWriteArrayList<short[]>();
	/** The tracks those blocks were written to. */
	public static final java.util.Set<ShadowSpeakerAudioTrack> speakers = java.util.concurrent.ConcurrentHashMap.newKeySet();

	@Implementation
	protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
		speakers.add(this);
		played.add(java.util.Arrays.copyOfRange(audioData, offsetInShorts, offsetInShorts + sizeInShorts));
		return sizeInShorts;
	}
}
