// Stand-in for the two kinds of IP camera, devices that are not rebuilt here: a small HTTP server
// on 127.0.0.1. The F camera serves videostream.cgi (MJPEG parts in the framing ShowEasynFCamera
// reads) and decoder_control.cgi; the H camera serves /livestream/11 (H.264 NAL units in the
// framing ShowEasynHCamera reads), ptzctrl.cgi and preset.cgi. Both check the user and password
// and record the control requests they get. Each part's header reaches the viewer in two pieces,
// as a network may deliver it, and closing the camera ends the streams it is sending.
package standin;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Camera implements Closeable {
	private final boolean h;
	private final String user, pwd;
	private final List<byte[]> units;
	private final ServerSocket server;
	private final List<String> requests = new CopyOnWriteArrayList<String>();
	private final List<Socket> clients = new CopyOnWriteArrayList<Socket>();
	private final java.util.concurrent.atomic.AtomicInteger streaming = new java.util.concurrent.atomic.AtomicInteger();

	/** An F camera serving the JPEG frames of an MJPEG stream. */
	public static Camera f(String user, String pwd, byte[] mjpeg) throws Exception {
		return new Camera(false, user, pwd, split(mjpeg, new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF }));
	}

	/** An H camera serving the NAL units of an H.264 stream (start codes kept). */
	public static Camera h(String user, String pwd, byte[] h264) throws Exception {
		return new Camera(true, user, pwd, split(h264, new byte[] { 0, 0, 1 }));
	}

	private Camera(boolean h, String user, String pwd, List<byte[]> units) throws Exception {
		this.h = h;
		this.user = user;
		this.pwd = pwd;
		this.units = units;
		server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		Gateway.daemon(this::accept, "camera");
	}

	public int port() {
		return server.getLocalPort();
	}

	/** The streams it is sending now. */
	public int streaming() {
		return streaming.get();
	}

	/** The control requests it got: path and query. */
	public List<String> requests() {
		return requests;
	}

	@Override
	public void close() {
		try {
			server.close();
			for (Socket client : clients) {
				client.close();
			}
		} catch (Exception e) {
			// already closed
		}
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket client = server.accept();
				clients.add(client);
				Gateway.daemon(() -> serve(client), "camera-client");
			} catch (Exception e) {
				// closed
			}
		}
	}

	private void serve(Socket client) {
		try (Socket c = client; OutputStream out = c.getOutputStream()) {
			BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.ISO_8859_1));
			String target = in.readLine().split(" ")[1];
			String authorization = "";
			for (String line; (line = in.readLine()) != null && !line.isEmpty();) {
				if (line.toLowerCase().startsWith("authorization:")) {
					authorization = line.substring(14).trim();
				}
			}
			boolean stream = target.startsWith(h ? "/livestream/11" : "/videostream.cgi");
			boolean control = h ? target.startsWith("/web/cgi-bin/hi3510/ptzctrl.cgi") || target.startsWith("/web/cgi-bin/hi3510/preset.cgi")
					: target.startsWith("/decoder_control.cgi");
			boolean allowed = h ? !stream || authorization.equals(user + " " + pwd)
					: target.contains("user=" + user + "&pwd=" + pwd + "&");
			if (!allowed || !(stream || control)) {
				out.write(((allowed ? "HTTP/1.0 404 Not Found" : "HTTP/1.0 401 Unauthorized") + "\r\nContent-Length: 0\r\n\r\n").getBytes());
			} else if (control) {
				requests.add(target);
				byte[] ok = (h ? "[Succeed]set ok." : "ok.").getBytes();
				out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + ok.length + "\r\n\r\n").getBytes());
				out.write(ok);
			} else {
				out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + (h ? "video/h264" : "multipart/x-mixed-replace;boundary=ipcamera") + "\r\n\r\n").getBytes());
				if (h) {
					out.write(String.format("%-149s\r\n", "RTSP/1.0 200 OK Session: 1 Transport: RTP/AVP/TCP;unicast;interleaved=0-1").getBytes()); // 151 bytes the app skips
				}
				streaming.incrementAndGet();
				try {
					while (true) {
						for (byte[] unit : units) {
							if (h) {
								// a 20-byte header holding the unit's length + 12 at 4 (big-endian), then the unit
								inPieces(out, ByteBuffer.allocate(20).putInt(0, 0x24000000).putInt(4, unit.length + 12).array(), 6);
								out.write(unit);
							} else {
								// 54 bytes of part header up to the length, the length, the JPEG, CRLF
								inPieces(out, ("--ipcamera\r\nContent-Type: image/jpeg\r\nContent-Length: " + unit.length + "\r\n\r\n").getBytes(), 56);
								out.write(unit);
								out.write("\r\n".getBytes());
							}
							out.flush();
							Thread.sleep(h ? 20 : 100);
						}
					}
				} finally {
					streaming.decrementAndGet();
				}
			}
			out.flush();
		} catch (Exception e) {
			// the viewer left
		}
	}

	/** header, its first cut bytes sent a moment before the rest. */
	private static void inPieces(OutputStream out, byte[] header, int cut) throws Exception {
		out.write(header, 0, cut);
		out.flush();
		Thread.sleep(5);
		out.write(header, cut, header.length - cut);
	}

	/** The stream cut before each occurrence of marker. */
	private static List<byte[]> split(byte[] stream, byte[] marker) {
		return Media.cut(stream, Media.starts(stream, marker), false);
	}
}
