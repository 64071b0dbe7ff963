// Part of the device stand-ins (Gateway, VideoServer): a video stream served over TCP on
// 127.0.0.1, as a gateway's camera sends it. Each viewer gets the stream from its start, looped,
// and what it sends back (keep-alives, the hang-up) is recorded.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class VideoStream implements Closeable {
	private final ServerSocket server;
	private final byte[] stream;
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();

	public VideoStream(int port, byte[] stream) throws Exception {
		this.stream = stream;
		server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
		server.setReuseAddress(true);
		Gateway.daemon(this::accept, "video-stream");
	}

	public int port() {
		return server.getLocalPort();
	}

	/** All that the viewers sent, as text. */
	public String received() {
		synchronized (received) {
			return new String(received.toByteArray(), java.nio.charset.StandardCharsets.ISO_8859_1);
		}
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket viewer = server.accept();
				Gateway.daemon(() -> record(viewer), "video-viewer");
				Gateway.daemon(() -> send(viewer), "video-sender");
			} catch (Exception e) {
				// closed
			}
		}
	}

	private void record(Socket viewer) {
		byte[] buf = new byte[256];
		try (InputStream in = viewer.getInputStream()) {
			for (int n; (n = in.read(buf)) > 0;) {
				synchronized (received) {
					received.write(buf, 0, n);
				}
			}
		} catch (Exception e) {
			// the viewer left
		}
	}

	private void send(Socket viewer) {
		try (OutputStream out = viewer.getOutputStream()) {
			while (!viewer.isClosed()) {
				for (int at = 0; at < stream.length; at += 4096) {
					out.write(stream, at, Math.min(4096, stream.length - at));
					out.flush();
					Thread.sleep(10);
				}
			}
		} catch (Exception e) {
			// the viewer left
		}
	}

	@Override
	public void close() {
		try {
			server.close();
		} catch (Exception e) {
			// already closed
		}
	}
}
