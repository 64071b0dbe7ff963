// Stand-in for the home gateway (中控机), a device that is not rebuilt here: a small UDP server on
// 127.0.0.1 that answers the packets the app sends (UDPProtocol) in the layout the app reads them
// (Login.LoginCallBack, LocalDeviceControl, LocalSceneControl). It holds what its caller gives it
// and computes every answer from the request and that data. In an intercom call it also plays the
// caller (door station or centre) at 127.0.0.2.
package standin;

import java.io.Closeable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class Gateway implements Closeable {
	/** Packet types (the app's PackType codes). */
	static final int TP_CALL = 0, TP_VIDEO_CONFIG = 0x600, TP_GETUSERIP = 16, TP_VERIFYPWD = 17, TP_MONITOR = 18, TP_ELECTRIC = 20,
			TP_TRANCMDBYSRV = 525, TP_PHONE_REGISTER = 32776;
	/** What a phone sends in a call (the command at 12 of a TP_CALL packet), by name. */
	static final Map<Integer, String> PHONE_SAYS = new LinkedHashMap<Integer, String>();
	static {
		PHONE_SAYS.put(0x110, "permitted");
		PHONE_SAYS.put(0x111, "denied");
		PHONE_SAYS.put(0x109, "trans-talk");
		PHONE_SAYS.put(0x108, "trans-over");
		PHONE_SAYS.put(0x2, "call-talk");
		PHONE_SAYS.put(0x3, "call-over");
		PHONE_SAYS.put(0x4, "unlock");
	}
	/** The intercom's own commands to a phone: a call, answered elsewhere, call over. */
	static final int CALL = 0x107, ANSWERED_ELSEWHERE = 0x109, CALL_OVER = 0x108;
	/** Caller types (byte 64 of a call) and the MPEG-4 video type (byte 68). */
	public static final int CENTER = 0, DOOR = 1, MPEG4 = 1;
	/** The port the phone takes a call's video and audio on, and the caller the phone's audio. */
	public static final int MEDIA_PORT = 8800;
	/**
	 * The caller's (door station's or centre's) own address on this machine: the phone sends it
	 * talk, unlock and hang-up on COMMAND_PORT and its audio on MEDIA_PORT.
	 */
	public static final String CALLER_IP = "127.0.0.2";
	static final int COMMAND_PORT = 7800;

	/** Answers to a video request (TP_MONITOR), as LocalShowVideo reads them. */
	public static final int ACCEPT = 258, BUSY = 259, VERIFY_ERROR = 260, REFUSED = 261;
	/** TP_ELECTRIC actions (the app's Elec codes). */
	static final int GETDEVICE = 0, RETDEVICE = 1, RETSTATUS = 3, CTRLDEVICE = 4, RETROOM = 5,
			GETSCENE = 8, RETSCENE = 9, ACTIVESCENE = 10, RETACTISCENE = 11;
	/** Result of a control request for an unknown device, and for a wrong password. */
	public static final int NO_DEVICE = -1, BAD_PASSWORD = -3;
	private static final Charset GBK = Charset.forName("GBK");

	public static class Device {
		public final int id, unit, code, room;
		public final String name;
		public volatile int status;

		Device(int id, int unit, int code, String name, int room, int status) {
			this.id = id;
			this.unit = unit;
			this.code = code;
			this.name = name;
			this.room = room;
			this.status = status;
		}
	}

	private final DatagramSocket socket;
	private volatile String passwordMd5;
	private final Map<Integer, String> rooms = new LinkedHashMap<Integer, String>();
	private final Map<Integer, Device> devices = new LinkedHashMap<Integer, Device>();
	private final Map<Integer, String> scenes = new LinkedHashMap<Integer, String>();
	private final List<InetSocketAddress> registrations = new CopyOnWriteArrayList<InetSocketAddress>();
	private final LinkedList<String> handled = new LinkedList<String>();
	private volatile int maxPacket = 1024;
	private final Map<String, Boolean> terminals = new LinkedHashMap<String, Boolean>();
	private volatile boolean busy;
	private volatile VideoStream video;
	private final List<String> phoneSaid = new CopyOnWriteArrayList<String>();
	private volatile boolean ringing, talking;
	private final List<byte[]> callerHeard = new CopyOnWriteArrayList<byte[]>();
	/** The caller's sockets at CALLER_IP, from its first call on. */
	private volatile DatagramSocket callerCommands, callerMedia;
	/** Calls rung; the media of the last goes on. */
	private volatile int calls;
	/** Ids of its own packets; shared by all instances, since the app drops an id it saw lately from the same IP. */
	private static final AtomicInteger nextId = new AtomicInteger(1);

	/** Listens on 127.0.0.1:port for the gateway whose password is password. */
	public Gateway(int port, String password) throws Exception {
		socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", port));
		passwordMd5 = md5(password);
		daemon(() -> serve(socket), "gateway-stand-in");
	}

	public int port() {
		return socket.getLocalPort();
	}

	public synchronized Gateway room(int id, String name) {
		rooms.put(id, name);
		return this;
	}

	public synchronized Gateway device(int id, int unit, int code, String name, int room, int status) {
		devices.put(id, new Device(id, unit, code, name, room, status));
		return this;
	}

	public synchronized Gateway scene(int id, String name) {
		scenes.put(id, name);
		return this;
	}

	public synchronized Device device(int id) {
		return devices.get(id);
	}

	/** A device taken out of the house: controlling it answers NO_DEVICE. */
	public synchronized void removeDevice(int id) {
		devices.remove(id);
	}

	/** A password changed on the gateway: requests with the old one are refused. */
	public void setPassword(String password) throws Exception {
		passwordMd5 = md5(password);
	}

	/** The largest packet it sends: lists that don't fit one packet go over several. */
	public void setMaxPacket(int bytes) {
		maxPacket = bytes;
	}

	/** Where the registration packets (TP_PHONE_REGISTER) it got came from. */
	public List<InetSocketAddress> registrations() {
		return registrations;
	}

	/** Its camera: the MPEG-4 stream it sends over TCP on 127.0.0.1:tcpPort once a video request is accepted. */
	public Gateway video(int tcpPort, byte[] stream) throws Exception {
		video = new VideoStream(tcpPort, stream);
		return this;
	}

	/** What the video's viewers sent on their TCP connections. */
	public VideoStream video() {
		return video;
	}

	/** Busy: video requests are answered BUSY. */
	public void setBusy(boolean busy) {
		this.busy = busy;
	}

	/** A terminal (a house's gateway, by the hex number the app queries) that the server knows. */
	public synchronized Gateway terminal(String number, boolean online) {
		terminals.put(number.toUpperCase().replaceFirst("^0+", ""), online);
		return this;
	}

	/** What phones sent back in calls, in order: permitted, denied, trans-talk, call-talk, unlock, trans-over, call-over. */
	public List<String> phoneSaid() {
		return phoneSaid;
	}

	/** The audio (ADPCM, each packet's after its 28-byte header) the caller got from the phone, in order. */
	public List<byte[]> callerHeard() {
		return callerHeard;
	}

	/**
	 * Rings the phone registered at phone as the door station or the centre (callerType): the video
	 * config packet with the stream's header (its length at 76, the header from 80), the call
	 * packet, then, from CALLER_IP until the call is over, the caller's MPEG-4 video to
	 * 127.0.0.1:MEDIA_PORT, with an ADPCM tone from talk on; it keeps the phone's audio.
	 */
	public void ring(InetSocketAddress phone, int callerType, byte[] mpeg4) throws Exception {
		byte[] config = Intercom.header(mpeg4);
		ByteBuffer configPacket = header(TP_VIDEO_CONFIG, 80 + config.length).putInt(76, config.length);
		configPacket.position(80);
		send(phone, configPacket.put(config));
		ByteBuffer call = header(TP_CALL, 116).putInt(12, CALL).put(64, (byte) callerType).put(68, (byte) MPEG4);
		call.put(76, CALLER_IP.getBytes());
		send(phone, call);
		if (callerCommands == null) {
			callerCommands = new DatagramSocket(new InetSocketAddress(CALLER_IP, COMMAND_PORT));
			callerMedia = new DatagramSocket(null);
			callerMedia.setReuseAddress(true); // beside the phone's *:MEDIA_PORT, as on two hosts
			callerMedia.bind(new InetSocketAddress(CALLER_IP, MEDIA_PORT));
			daemon(() -> serve(callerCommands), "caller-commands");
			daemon(this::hear, "caller-hears");
		}
		if (!ringing) {
			ringing = true;
			talking = false;
			callerHeard.clear();
			int number = ++calls;
			daemon(() -> sendMedia(Intercom.frames(mpeg4), number), "caller-media");
		}
	}

	/** Runs run on a daemon thread called name; the other stand-ins start theirs here too. */
	static void daemon(Runnable run, String name) {
		Thread t = new Thread(run, name);
		t.setDaemon(true);
		t.start();
	}

	/** Tells the phone the call was answered on another phone. */
	public void answeredElsewhere(InetSocketAddress phone) throws Exception {
		send(phone, header(TP_CALL, 116).putInt(12, ANSWERED_ELSEWHERE));
	}

	/** Tells the phone the call is over. */
	public void callOver(InetSocketAddress phone) throws Exception {
		send(phone, header(TP_CALL, 116).putInt(12, CALL_OVER));
	}

	/** The call's media, until it is over or another call begins. */
	private void sendMedia(List<byte[]> frames, int call) {
		try {
			InetSocketAddress to = new InetSocketAddress("127.0.0.1", MEDIA_PORT);
			Intercom.Tone tone = null; // the door station's sound, from a fresh state at talk
			for (int seq = 1; ringing && call == calls && !socket.isClosed() && seq < 600; seq++) {
				tone = tone == null && talking ? new Intercom.Tone() : tone;
				byte[] audio = tone == null ? new byte[0] : tone.next(256);
				for (byte[] packet : Intercom.packets(seq, frames.get(seq % frames.size()), audio)) {
					callerMedia.send(new DatagramPacket(packet, packet.length, to));
				}
				Thread.sleep(100);
			}
		} catch (Exception e) {
			// closed
		}
	}

	private void hear() {
		byte[] buf = new byte[2048];
		while (!callerMedia.isClosed()) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				callerMedia.receive(p);
				if (p.getLength() > 28) {
					callerHeard.add(java.util.Arrays.copyOfRange(buf, 28, p.getLength()));
				}
			} catch (Exception e) {
				// closed
			}
		}
	}

	@Override
	public void close() {
		ringing = false;
		socket.close();
		if (callerCommands != null) {
			callerCommands.close();
			callerMedia.close();
		}
		if (video != null) {
			video.close();
		}
	}

	private void serve(DatagramSocket socket) {
		byte[] buf = new byte[10240];
		while (!socket.isClosed()) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				socket.receive(p);
				if (p.getLength() < 12) {
					continue; // an acknowledgement of a packet of ours
				}
				ByteBuffer in = ByteBuffer.wrap(p.getData(), 0, p.getLength()).order(ByteOrder.LITTLE_ENDIAN);
				InetSocketAddress from = (InetSocketAddress) p.getSocketAddress();
				int id = in.getInt(0);
				if (id != 0) {
					socket.send(new DatagramPacket(p.getData(), 4, from)); // acknowledge the id
					if (!firstTime(from + "#" + id)) {
						continue; // a resend of a packet already handled
					}
				}
				handle(in, from);
			} catch (Exception e) {
				if (!socket.isClosed()) {
					e.printStackTrace();
				}
			}
		}
	}

	private synchronized boolean firstTime(String key) {
		if (handled.contains(key)) {
			return false;
		}
		handled.add(key);
		if (handled.size() > 256) {
			handled.removeFirst();
		}
		return true;
	}

	private synchronized void handle(ByteBuffer in, InetSocketAddress to) throws Exception {
		int type = in.getInt(8);
		if (type == TP_PHONE_REGISTER) {
			registrations.add(to);
		} else if (type == TP_CALL && PHONE_SAYS.containsKey(in.getInt(12))) {
			String said = PHONE_SAYS.get(in.getInt(12));
			phoneSaid.add(said);
			ringing &= !said.equals("call-over");
			talking |= said.equals("call-talk");
		} else if (type == TP_MONITOR) {
			send(to, header(TP_CALL, 32).putInt(12, monitorAnswer(in, 0)));
		} else if (type == TP_TRANCMDBYSRV && in.getInt(20 + 8) == TP_MONITOR) {
			// a video request the server forwards to the terminal at 12..19: the terminal's answer, forwarded back
			ByteBuffer out = header(TP_TRANCMDBYSRV, 52).putInt(12, in.getInt(12)).putInt(16, in.getInt(16));
			out.put(20, header(TP_CALL, 32).putInt(12, monitorAnswer(in, 20)).array(), 0, 32);
			send(to, out);
		} else if (type == TP_GETUSERIP) {
			Boolean online = terminals.get(terminalNumber(in));
			ByteBuffer out = header(TP_GETUSERIP, 36).putInt(32, online != null && online ? 1 : 0).putInt(28, port());
			out.put(24, socket.getLocalAddress().getAddress(), 0, 4);
			send(to, out);
		} else if (type == TP_VERIFYPWD) {
			send(to, header(TP_VERIFYPWD, 16).putInt(12, passwordOk(in, 16) ? 1 : 0));
		} else if (type == TP_ELECTRIC) {
			int tag = in.getInt(12), action = in.getInt(52);
			boolean ok = passwordOk(in, 16);
			if (action == GETDEVICE) {
				List<byte[]> roomRecords = new ArrayList<byte[]>();
				for (Map.Entry<Integer, String> r : rooms.entrySet()) {
					roomRecords.add(ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN)
							.putInt(r.getKey()).put(name(r.getValue())).array());
				}
				List<byte[]> devRecords = new ArrayList<byte[]>();
				for (Device d : devices.values()) {
					devRecords.add(ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN).putInt(d.id).putInt(d.unit)
							.putInt(d.code).put(name(d.name)).putShort((short) d.room).putShort((short) d.status).array());
				}
				sendList(to, tag, RETROOM, ok ? roomRecords : null, 20);
				if (ok) {
					sendList(to, tag, RETDEVICE, devRecords, 32);
				}
			} else if (action == CTRLDEVICE) {
				Device d = devices.get(in.getInt(56));
				int result = !ok ? BAD_PASSWORD : d == null ? NO_DEVICE : (d.status = in.getInt(64));
				send(to, header(TP_ELECTRIC, 32).putInt(12, tag).putInt(16, RETSTATUS).putInt(28, result));
			} else if (action == GETSCENE) {
				List<byte[]> records = new ArrayList<byte[]>();
				for (Map.Entry<Integer, String> s : ok ? scenes.entrySet() : new LinkedHashMap<Integer, String>().entrySet()) {
					records.add(ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN)
							.putInt(s.getKey()).put(name(s.getValue())).array());
				}
				sendList(to, tag, RETSCENE, records, 20);
			} else if (action == ACTIVESCENE) {
				boolean known = ok && scenes.containsKey(in.getInt(56));
				send(to, header(TP_ELECTRIC, 24).putInt(12, tag).putInt(16, RETACTISCENE).putInt(20, known ? 0 : 1));
			}
		}
	}

	/** The answer to a video request at offset at: its password (md5 at +12) checked, then busy, then a video to give. */
	private int monitorAnswer(ByteBuffer in, int at) {
		return busy ? BUSY : !passwordOk(in, at + 12) ? VERIFY_ERROR : video == null ? REFUSED : ACCEPT;
	}

	/** The terminal number of a TP_GETUSERIP query as hex digits (UDPProtocol.hexStringToBytes, read back). */
	private static String terminalNumber(ByteBuffer in) {
		StringBuilder hex = new StringBuilder();
		for (int i = 23; i >= 16; i--) {
			hex.append(String.format("%02X", in.get(i) & 0xff));
		}
		return hex.toString().replaceFirst("^0+", "");
	}

	/**
	 * A list answer: numbered packets (count at 20, 1-based index at 22, records in it at 24, the
	 * records from 28), as many records in each as fit maxPacket. A null list answers a count of
	 * -1, the gateway's refusal.
	 */
	private void sendList(InetSocketAddress to, int tag, int action, List<byte[]> records, int size) throws Exception {
		int perPacket = Math.max(1, (maxPacket - 28) / size);
		int packets = records == null ? 1 : Math.max(1, (records.size() + perPacket - 1) / perPacket);
		for (int i = 0; i < packets; i++) {
			List<byte[]> part = records == null ? new ArrayList<byte[]>()
					: records.subList(i * perPacket, Math.min(records.size(), (i + 1) * perPacket));
			ByteBuffer out = header(TP_ELECTRIC, 28 + part.size() * size).putInt(12, tag).putInt(16, action)
					.putShort(20, (short) packets).putShort(22, (short) (i + 1)).putInt(24, records == null ? -1 : part.size());
			out.position(28);
			for (byte[] r : part) {
				out.put(r);
			}
			send(to, out);
		}
	}

	/** A packet of its own: a fresh id, its size and its type; 32 bytes at least, as the app reads every packet to byte 31. */
	private ByteBuffer header(int type, int length) {
		return ByteBuffer.allocate(Math.max(length, 32)).order(ByteOrder.LITTLE_ENDIAN)
				.putInt(0, nextId.getAndIncrement()).putInt(4, Math.max(length, 32)).putInt(8, type);
	}

	private void send(InetSocketAddress to, ByteBuffer out) throws Exception {
		socket.send(new DatagramPacket(out.array(), out.capacity(), to));
	}

	private boolean passwordOk(ByteBuffer in, int at) {
		byte[] md5 = new byte[32];
		for (int i = 0; i < 32; i++) {
			md5[i] = in.get(at + i);
		}
		return passwordMd5.equals(new String(md5, GBK));
	}

	private static byte[] name(String name) {
		byte[] field = new byte[16];
		byte[] text = name.getBytes(GBK);
		System.arraycopy(text, 0, field, 0, Math.min(16, text.length));
		return field;
	}

	static String md5(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes())) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
