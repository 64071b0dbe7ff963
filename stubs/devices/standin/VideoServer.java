// Stand-in for a house's video server, a device that is not rebuilt here: the handshakes
// ShowUdpVideo and ShowVideo make with ChangeData over UDP on 127.0.0.1 (register with the
// house's DDNS password, nonce, verify answer, RTP port), then video packets over UDP in the
// framing ShowUdpVideo reads, or the stream over TCP (VideoStream) for ShowVideo. It records the
// requests it gets.
package standin;

import java.io.Closeable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoServer implements Closeable {
	/** ChangeData's packet kinds (the int at 8). */
	static final int REGISTER = 0x20D, RTP = 0x202, VIDEO = 0x20E;
	/** Verify answers, as ShowUdpVideo and ShowVideo read them (both go on at 0, which ShowUdpVideo takes for accepted). */
	public static final int ACCEPT = 0, VERIFY_ERROR = 260, REFUSED = 261;

	private final DatagramSocket socket;
	private final String passwordMd5;
	private final byte[] udpStream;
	private final VideoStream tcp;
	private final Random random = new Random();
	private final Map<SocketAddress, int[]> sessions = new ConcurrentHashMap<SocketAddress, int[]>();
	private final Map<SocketAddress, Long> viewers = new ConcurrentHashMap<SocketAddress, Long>();
	private final List<String> requests = new CopyOnWriteArrayList<String>();
	private volatile SocketAddress verified;

	/** On 127.0.0.1: udpStream over UDP on an ephemeral port, tcpStream over TCP on tcpPort. */
	public VideoServer(String ddnsPassword, byte[] udpStream, byte[] tcpStream, int tcpPort) throws Exception {
		socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
		passwordMd5 = Gateway.md5(ddnsPassword);
		this.udpStream = udpStream;
		tcp = new VideoStream(tcpPort, tcpStream);
		Gateway.daemon(this::serve, "video-server");
	}

	public int port() {
		return socket.getLocalPort();
	}

	public VideoStream tcp() {
		return tcp;
	}

	/** The kinds of request it got, in order: register, verify, rtp, video, hang. */
	public List<String> requests() {
		return requests;
	}

	@Override
	public void close() {
		socket.close();
		tcp.close();
	}

	private void serve() {
		byte[] buf = new byte[2048];
		while (!socket.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				socket.receive(p);
				ByteBuffer in = ByteBuffer.wrap(p.getData(), 0, p.getLength()).order(ByteOrder.LITTLE_ENDIAN);
				SocketAddress from = p.getSocketAddress();
				int kind = p.getLength() >= 12 ? in.getInt(8) : 0;
				if (p.getLength() == 72 && kind == REGISTER) {
					requests.add("register");
					boolean ok = passwordMd5.equals(new String(p.getData(), 32, 32, "ISO-8859-1"));
					int nonce = random.nextInt();
					sessions.put(from, new int[] { nonce, ok ? 1 : 0 });
					send(from, ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN).putInt(0, nonce));
				} else if (p.getLength() == 8) {
					requests.add("verify");
					int[] session = sessions.get(from);
					int answer = session == null || session[0] != in.getInt(0) ? REFUSED : session[1] == 0 ? VERIFY_ERROR : ACCEPT;
					if (answer == ACCEPT) {
						verified = from;
					}
					send(from, ByteBuffer.allocate(36).order(ByteOrder.LITTLE_ENDIAN).putInt(32, answer));
				} else if (kind == RTP) {
					requests.add("rtp");
					if (verified != null) { // the RTP port goes back to the socket that made the handshake
						send(verified, ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN).putInt(8, RTP).putInt(28, port()));
					}
				} else if (kind == VIDEO && verified != null) {
					requests.add("video");
					if (viewers.put(from, System.currentTimeMillis()) == null) {
						Gateway.daemon(() -> sendVideo(from), "video-server-udp");
					}
				} else if (p.getLength() == 12 && in.getInt(4) == 12) {
					requests.add("hang");
					viewers.remove(from);
				}
			} catch (Exception e) {
				if (!socket.isClosed()) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The UDP stream in groups of packets while the viewer keeps asking (every second): a 28-byte
	 * header (the group's packet count at 0, the packet's index at 6, the group's number at 16),
	 * then up to 1024 bytes of the stream.
	 */
	private void sendVideo(SocketAddress to) {
		int group = 0;
		try {
			while (!socket.isClosed()) {
				for (int at = 0; at < udpStream.length; at += 8 * 1024, group++) {
					Long asked = viewers.get(to);
					if (asked == null || System.currentTimeMillis() - asked > 3000) {
						viewers.remove(to);
						return;
					}
					int end = Math.min(udpStream.length, at + 8 * 1024);
					int count = (end - at + 1023) / 1024;
					for (int i = 0; i < count; i++) {
						int from = at + i * 1024, n = Math.min(1024, end - from);
						ByteBuffer out = ByteBuffer.allocate(28 + n).order(ByteOrder.LITTLE_ENDIAN)
								.putInt(0, count).putShort(6, (short) i).putInt(16, group);
						out.position(28);
						out.put(udpStream, from, n);
						send(to, out);
					}
					Thread.sleep(20);
				}
			}
		} catch (Exception e) {
			// closed
		}
	}

	private void send(SocketAddress to, ByteBuffer out) throws Exception {
		socket.send(new DatagramPacket(out.array(), out.capacity(), to));
	}
}
