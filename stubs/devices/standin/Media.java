// Test media for the stand-ins: video made at test time by Debian's ffmpeg from its testsrc
// pattern (640x480), kept under target/media; nothing drawn, nothing fetched.
package standin;

import java.io.File;
import java.nio.file.Files;

public class Media {
	/** format: "m4v" (MPEG-4 part 2), "h264" or "mjpeg"; frames at 10 a second. */
	public static synchronized byte[] video(String format, int frames) throws Exception {
		File out = new File("target/media/testsrc-" + frames + "." + format);
		if (!out.exists()) {
			out.getParentFile().mkdirs();
			String codec = format.equals("m4v") ? "mpeg4" : format.equals("h264") ? "libx264" : "mjpeg";
			Process p = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=size=640x480:rate=10",
					"-frames:v", String.valueOf(frames), "-c:v", codec, "-pix_fmt", format.equals("mjpeg") ? "yuvj420p" : "yuv420p",
					"-f", format, out.getPath()).inheritIO().start();
			if (p.waitFor() != 0) {
				throw new IllegalStateException("ffmpeg failed for " + format);
			}
		}
		return Files.readAllBytes(out.toPath());
	}
}
