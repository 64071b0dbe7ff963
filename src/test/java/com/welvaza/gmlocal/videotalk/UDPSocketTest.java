/*
 * Drives UDPSocket from outside with a plain DatagramSocket peer on an ephemeral port. The peer
 * receives the phone's packets and acknowledges one by echoing its first 4 bytes, the id. open()
 * registers a callback that collects every packet UDPSocket delivers, and close() removes it. All
 * packets come from packet(), so tests tell them apart only by id, and each test uses ids of its
 * own.
 */
package com.welvaza.gmlocal.videotalk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welvaza.gmlocal.Host;
import com.welvaza.gmlocal.udp.CallBack;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** UDPSocket's rules: acknowledgements, resends, repeated packets and the video configuration. */
@RunWith(RobolectricTestRunner.class)
public class UDPSocketTest {
	private DatagramSocket peer;
	private final List<byte[]> delivered = new CopyOnWriteArrayList<byte[]>();
	/**
	 * The test reads this list while the receiver may still be adding to it, hence the
	 * copy-on-write list.
	 */
	private final CallBack callBack = delivered::add;

	@Before
	public void open() throws Exception {
		Host.udpService();
		peer = new DatagramSocket(0);
		// With a 2 s timeout, receive() can report that nothing came instead of blocking the test.
		peer.setSoTimeout(2000);
		UDPSocket.addCallBack(callBack);
	}

	@After
	public void close() {
		// The callback is registered on UDPSocket statically, so it must be removed, or later
		// tests' packets would land in this list too.
		UDPSocket.removeCallBack(callBack);
		peer.close();
	}

	/** A packet the phone sends, as the peer receives it, or null when none comes within 2 s. */
	private DatagramPacket receive() throws Exception {
		DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
		try {
			peer.receive(p);
			return p;
		} catch (SocketTimeoutException e) {
			return null;
		}
	}

	private static byte[] packet(int id, int length) {
		// The id goes at 0, the packet's own length at 4 and 0x7777 at 8, all little-endian, and
		// the rest is zero. For example, packet(900001, 20) is 20 bytes with 20 at offset 4.
		return ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN).putInt(0, id).putInt(4, length).putInt(8, 0x7777).array();
	}

	/** How many delivered packets carry id. */
	private long delivered(int id) {
		// The count includes repeated copies, which is what lets the repeat test see a second
		// delivery.
		return delivered.stream().filter(d -> ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN).getInt(0) == id).count();
	}

	/** The phone's address, from a packet it sends the peer (acknowledged). */
	private SocketAddress phone() throws Exception {
		UDPSocket.sendUdpData("127.0.0.1", peer.getLocalPort(), packet(900001, 20));
		DatagramPacket p = receive();
		// Echoing only the 4-byte id to the sender is the acknowledgement; without it the packet
		// would come back as resends. If nothing arrived, p is null and this line throws.
		peer.send(new DatagramPacket(p.getData(), 4, p.getSocketAddress()));
		return p.getSocketAddress();
	}

	@Test
	public void acknowledgedPacketIsSentOnceAndLeavesTheSendList() throws Exception {
		phone();
		// No copy arrives within 2 s, so any resend of the acknowledged packet fails the test
		// here.
		assertEquals(null, receive());
		assertTrue(UDPSocket.sendList.isEmpty());
	}

	@Test
	public void unacknowledgedPacketIsResentUpToItsCountThenDropped() throws Exception {
		UDPSocket.sendUdpData("127.0.0.1", peer.getLocalPort(), packet(900002, 20));
		int copies = 0;
		// Copies are counted until 2 s pass with none; 6 must arrive in all, and then the packet
		// must be gone from sendList.
		while (receive() != null) {
			copies++;
		}
		assertEquals(6, copies);
		assertTrue(UDPSocket.sendList.isEmpty());
	}

	@Test
	public void repeatedPacketFromTheSameAddressIsHandledOnce() throws Exception {
		SocketAddress phone = phone();
		byte[] twice = packet(900003, 20);
		peer.send(new DatagramPacket(twice, twice.length, phone));
		peer.send(new DatagramPacket(twice, twice.length, phone));
		// Both copies from the same address are acknowledged, yet only one may reach the callback.
		assertEquals(4, receive().getLength()); // each copy is acknowledged
		assertEquals(4, receive().getLength());
		// The pause gives a second delivery time to appear before the count is taken.
		Thread.sleep(500);
		assertEquals(1, delivered(900003));
	}

	@Test
	public void videoConfigIsStoredAndAMalformedOneIgnored() throws Exception {
		SocketAddress phone = phone();
		// Setting bytes 8 and 9 to 0 and 6 turns the word at 8 from 0x7777 into 0x0600. The data
		// length 6 goes at 76, and the 6 data bytes follow at 80, ending exactly at byte 86.
		ByteBuffer config = ByteBuffer.wrap(packet(900004, 86)).order(ByteOrder.LITTLE_ENDIAN).put(8, (byte) 0).put(9, (byte) 6).putInt(76, 6);
		config.position(80);
		config.put(new byte[] { 1, 2, 3, 4, 5, 6 });
		peer.send(new DatagramPacket(config.array(), 86, phone));
		// CallParameters is static state set by the receiver, so the test waits for it to change
		// rather than for a delivery.
		Host.waitFor("the configuration", () -> CallParameters.VIDEO_CONFIG_LENGTH == 6);
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6 }, CallParameters.VIDEO_CONFIG_DATA);

		// A fresh id keeps this packet from being dropped as a repeat of 900004. The claimed 60
		// bytes after offset 80 exceed the 6 that the 86-byte packet holds.
		config.putInt(0, 900005).putInt(76, 60); // claims more than it holds
		peer.send(new DatagramPacket(config.array(), 86, phone));
		assertEquals(4, receive().getLength());
		Thread.sleep(500);
		// The acknowledgement plus the unchanged length of 6 show that the malformed packet was
		// read but not stored.
		assertEquals(6, CallParameters.VIDEO_CONFIG_LENGTH);
	}

	@Test
	public void shortAndTruncatedPacketsLeaveTheReceiverGoing() throws Exception {
		// A 2-byte packet and a call packet too short for its fields must not stop the receiver.
		// The next packet is still acknowledged and delivered, and CALL_BUSY stays false.
		SocketAddress phone = phone();
		peer.send(new DatagramPacket(new byte[] { 1, 2 }, 2, phone));
		byte[] call = packet(900006, 40); // a call's command word, the packet too short for the caller's address
		// The word at 8 is set to 0 and the command at 12 to 0x0107; the 40-byte length is what
		// leaves the caller's address out.
		ByteBuffer.wrap(call).order(ByteOrder.LITTLE_ENDIAN).putInt(8, 0).putInt(12, 0x0107);
		peer.send(new DatagramPacket(call, call.length, phone));
		assertEquals(4, receive().getLength());
		byte[] after = packet(900007, 20);
		peer.send(new DatagramPacket(after, after.length, phone));
		assertEquals(4, receive().getLength());
		Host.waitFor("the packet after them delivered", () -> delivered(900007) > 0);
		assertTrue(!CallParameters.CALL_BUSY);
	}

	@Test
	public void destroyedServiceLetsGoOfItsSocketAndANewOneServes() throws Exception {
		ServiceController<UDPService> service = Robolectric.buildService(UDPService.class).create();
		// The address is taken while this service runs, so the packet below goes to the socket
		// that destroy() must close.
		SocketAddress before = phone();
		service.destroy();
		byte[] p = packet(900008, 20);
		peer.send(new DatagramPacket(p, p.length, before));
		assertEquals(null, receive()); // nothing listens there any more
		Robolectric.buildService(UDPService.class).create();
		// phone() throws on a null packet, so this call is itself the check that the new service
		// sends and takes acknowledgements.
		phone();
	}
}
