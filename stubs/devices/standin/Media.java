// Test media for the stand-ins: video made at test time by Debian's ffmpeg from its testsrc
// pattern (640x480 unless another size is given), kept under target/media; nothing drawn, nothing fetched.
package standin;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Media {
	/**
	 * format: "m4v" (MPEG-4 part 2), "h264" or "mjpeg"; frames at 10 a second. MJPEG is made at
	 * high quality, so that each frame's length has the five digits ShowEasynFCamera's reading takes.
	 */
	public static byte[] video(String format, int frames) throws Exception {
		return video(format, frames, "640x480");
	}

	/** size: width x height, as ffmpeg takes it. */
	public static synchronized byte[] video(String format, int frames, String size) throws Exception {
		File out = new File("target/media/testsrc-" + size + "-" + frames + "." + format);
		if (!out.exists()) {
			out.getParentFile().mkdirs();
			String codec = format.equals("m4v") ? "mpeg4" : format.equals("h264") ? "libx264" : "mjpeg";
			List<String> command = new ArrayList<String>(Arrays.asList("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi",
					"-i", "testsrc=size=" + size + ":rate=10", "-frames:v", String.valueOf(frames), "-c:v", codec, "-f", format));
			if (format.equals("mjpeg")) {
				command.addAll(Arrays.asList("-pix_fmt", "yuvj420p", "-q:v", "2"));
			} else {
				command.addAll(Arrays.asList("-pix_fmt", "yuv420p"));
			}
			command.add(out.getPath());
			Process p = new ProcessBuilder(command).inheritIO().start();
			if (p.waitFor() != 0) {
				throw new IllegalStateException("ffmpeg failed for " + format);
			}
		}
		return Files.readAllBytes(out.toPath());
	}

	/** Where each occurrence of marker in stream begins. */
	static List<Integer> starts(byte[] stream, byte[] marker) {
		List<Integer> starts = new ArrayList<Integer>();
		for (int i = 0; i + marker.length <= stream.length; i++) {
			boolean at = true;
			for (int j = 0; j < marker.length && at; j++) {
				at = stream[i + j] == marker[j];
			}
			if (at) {
				starts.add(i);
				i += marker.length - 1;
			}
		}
		return starts;
	}

	/** The stream cut at each of starts; what comes before the first goes with it when withHead, else is dropped. */
	static List<byte[]> cut(byte[] stream, List<Integer> starts, boolean withHead) {
		List<byte[]> pieces = new ArrayList<byte[]>();
		for (int k = 0; k < starts.size(); k++) {
			int end = k + 1 < starts.size() ? starts.get(k + 1) : stream.length;
			pieces.add(Arrays.copyOfRange(stream, k == 0 && withHead ? 0 : starts.get(k), end));
		}
		return pieces;
	}
}
