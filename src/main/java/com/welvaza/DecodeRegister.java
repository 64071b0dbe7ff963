/*
 * Java side of a native decoder. Call DecoderInit once, DecoderNal for each chunk read, then
 * DecoderRelease, all on the same instance.
 */
package com.welvaza;

/**
 * The native video decoder the video screens use. Each instance has a decoder of its own.
 */
public class DecodeRegister {
	/** This instance's native decoder, kept by the native side. */
	private long handle;

	/**
	 * Opens the decoder for codec 0 (MJPEG), 1 (MPEG-4 part 2) or 2 (H.264); -1 when it can't.
	 */
	public native int DecoderInit(int codec);

	/**
	 * Feeds len bytes of the stream; writes a decoded picture into out as RGB565 and returns its
	 * length, or 0 when no picture is complete.
	 */
	public native int DecoderNal(byte[] in, int len, byte[] out);

	public native void DecoderRelease();

	static {
		// Runs once when the class loads, before any native method can be called.
		System.loadLibrary("video_decode");
	}
}
