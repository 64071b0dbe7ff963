// Part of the gateway stand-in (Gateway): the door station's media in a call, in the framing
// VideoDisplay.run reads: each frame, the video then the audio, in packets of at most 540 bytes
// whose 28-byte header holds the packet count (0), the packet's index (6), the audio's length (8),
// the frame's number (16) and the video's length (20). The audio is a tone, IMA ADPCM encoded.
package standin;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class Intercom {
	private static final int PAYLOAD = 512;

	/** An MPEG-4 stream cut into its pictures (at each VOP start code), its headers with the first. */
	static List<byte[]> frames(byte[] mpeg4) {
		return Media.cut(mpeg4, pictureStarts(mpeg4), true);
	}

	/** The stream's header: what comes before its first picture (VOP start code). */
	static byte[] header(byte[] mpeg4) {
		List<Integer> starts = pictureStarts(mpeg4);
		return java.util.Arrays.copyOf(mpeg4, starts.isEmpty() ? 0 : starts.get(0));
	}

	/** Where each picture (VOP start code) begins. */
	private static List<Integer> pictureStarts(byte[] mpeg4) {
		return Media.starts(mpeg4, new byte[] { 0, 0, 1, (byte) 0xB6 });
	}

	/** One frame's packets: the video, then the audio. */
	static List<byte[]> packets(int seq, byte[] video, byte[] audio) {
		byte[] frame = new byte[video.length + audio.length];
		System.arraycopy(video, 0, frame, 0, video.length);
		System.arraycopy(audio, 0, frame, video.length, audio.length);
		int count = (frame.length + PAYLOAD - 1) / PAYLOAD;
		List<byte[]> packets = new ArrayList<byte[]>();
		for (int i = 0; i < count; i++) {
			int n = Math.min(PAYLOAD, frame.length - i * PAYLOAD);
			ByteBuffer p = ByteBuffer.allocate(28 + n).order(ByteOrder.LITTLE_ENDIAN).putInt(0, count).putShort(4, (short) PAYLOAD)
					.putShort(6, (short) i).putShort(8, (short) audio.length).putShort(12, (short) (28 + frame.length))
					.putInt(16, seq).putShort(20, (short) video.length).putShort(22, (short) 1);
			p.position(28);
			p.put(frame, i * PAYLOAD, n);
			packets.add(p.array());
		}
		return packets;
	}

	/** A 500 Hz tone at 8 kHz, amplitude 12000, IMA ADPCM encoded, low nibble first. */
	public static class Tone {
		public static final int AMPLITUDE = 12000;
		private static final int[] INDEX = { -1, -1, -1, -1, 2, 4, 6, 8 };
		private static final int[] STEP = { 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
				50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408,
				449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499,
				2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635,
				13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767 };
		private int sample, predicted, index;

		/** The next bytes of the tone: two samples a byte. */
		public byte[] next(int bytes) {
			byte[] out = new byte[bytes];
			for (int i = 0; i < bytes * 2; i++) {
				int code = encode((int) (AMPLITUDE * Math.sin(2 * Math.PI * 500 * sample++ / 8000.0)));
				out[i / 2] |= (byte) (i % 2 == 0 ? code : code << 4);
			}
			return out;
		}

		private int encode(int value) {
			int step = STEP[index], diff = value - predicted, code = diff < 0 ? 8 : 0;
			diff = Math.abs(diff);
			int delta = step >> 3;
			for (int bit = 4; bit > 0; bit >>= 1, step >>= 1) {
				if (diff >= step) {
					code |= bit;
					diff -= step;
					delta += step;
				}
			}
			predicted = Math.max(-32768, Math.min(32767, predicted + ((code & 8) != 0 ? -delta : delta)));
			index = Math.max(0, Math.min(88, index + INDEX[code & 7]));
			return code;
		}
	}
}
