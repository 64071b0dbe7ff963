/*
 * Runs the native library through DecodeRegister and ADPCMCodec. pictures decodes a Media.video
 * stream in random-sized chunks and counts the full pictures. The tests check every codec, the
 * failure cases and an ADPCM round trip of a sine tone.
 */
package com.welvaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welvaza.gmlocal.videotalk.ADPCMCodec;

import java.util.Random;

import org.junit.Test;

import standin.Media;

/** The native library: the video decoders fed as the screens feed them, and ADPCM both ways. */
public class DecodeRegisterTest {

	/** Pictures the stream gives when fed in chunks of random sizes, as the TCP screens read it. */
	private static int pictures(int codec, byte[] stream, byte[] out) {
		DecodeRegister decoder = new DecodeRegister();
		assertEquals(0, decoder.DecoderInit(codec));
		// Seed 1 makes the chunk sizes, 1 to 3000 bytes, the same on every run.
		Random random = new Random(1);
		int pictures = 0;
		for (int at = 0; at < stream.length;) {
			int n = Math.min(stream.length - at, 1 + random.nextInt(3000));
			byte[] chunk = java.util.Arrays.copyOfRange(stream, at, at + n);
			int got = decoder.DecoderNal(chunk, n, out);
			if (got > 0) {
				// 640 by 480 pixels at 2 bytes each in RGB565 is 614400 bytes.
				assertEquals(640 * 480 * 2, got);
				pictures++;
			}
			at += n;
		}
		decoder.DecoderRelease();
		return pictures;
	}

	@Test
	public void eachCodecDecodesItsStreamIntoPictures() throws Exception {
		byte[] out = new byte[640 * 480 * 2];
		String[] formats = { "mjpeg", "m4v", "h264" };
		for (int codec = 0; codec < 3; codec++) {
			// The codec number is the index into formats (0 mjpeg, 1 m4v, 2 h264), as DecoderInit
			// numbers them.
			int pictures = pictures(codec, Media.video(formats[codec], 10), out);
			assertTrue(formats[codec] + " gave " + pictures, pictures >= 5);
		}
		java.util.Set<Integer> colours = new java.util.HashSet<Integer>();
		for (int i = 0; i < out.length; i += 2) {
			// Pixels are read low byte first; out still holds the last h264 picture.
			colours.add((out[i] & 0xff) | (out[i + 1] & 0xff) << 8);
		}
		assertTrue("a picture of " + colours.size() + " colours", colours.size() > 8); // testsrc's bars and gradient
	}

	@Test
	public void unknownCodecAndTooSmallOutputGiveNothing() throws Exception {
		assertEquals(-1, new DecodeRegister().DecoderInit(7));
		// With a 100-byte out, the m4v stream gives no pictures.
		assertEquals(0, pictures(1, Media.video("m4v", 10), new byte[100]));
	}

	@Test
	public void adpcmEncodesFourBitsASampleAndDecodesCloseToTheInput() {
		ADPCMCodec codec = new ADPCMCodec();
		codec.codecInit();
		short[] tone = new short[2048];
		for (int i = 0; i < tone.length; i++) {
			tone[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000.0));
		}
		byte[] adpcm = new byte[1024];
		// 2048 samples go into 1024 bytes, four bits a sample.
		assertEquals(1024, codec.audioencode(tone, tone.length, adpcm));
		short[] back = new short[4096];
		assertEquals(4096, codec.audiodecode(adpcm, 1024, back));
		long error = 0;
		// The first 100 samples, while ADPCM's step size is still adapting, are left out. The mean
		// error over the other 1948 must be under 400, 5% of the amplitude.
		for (int i = 100; i < 2048; i++) {
			error += Math.abs(back[i] - tone[i]);
		}
		assertTrue("mean error " + error / 1948, error / 1948 < 400);
	}
}
