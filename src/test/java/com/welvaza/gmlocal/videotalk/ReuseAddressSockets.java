/*
 * Makes every DatagramSocket created after install() bind with SO_REUSEADDR, so two sockets can
 * share one port on different local addresses. Each new socket gets one of these impls: create()
 * opens a DatagramChannel, and bind, send, receive, close and the timeout all go to that channel's
 * socket. install() must run before the sockets that share a port are made, because the factory is
 * consulted only when a DatagramSocket is constructed.
 */
package com.welvaza.gmlocal.videotalk;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.DatagramSocketImpl;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.channels.DatagramChannel;

/**
 * One machine as two hosts: each DatagramSocket of this JVM is the JDK's own, bound with
 * SO_REUSEADDR, so that the caller stand-in can hold 127.0.0.2:8800 beside the phone's *:8800
 * and each gets what is sent to its address, as the phone and the door station do on two hosts.
 */
public class ReuseAddressSockets extends DatagramSocketImpl {
	/**
	 * This flag stops a second setDatagramSocketImplFactory call, which the JDK rejects with a
	 * SocketException once a factory is set.
	 */
	private static boolean installed;
	private DatagramSocket socket;

	public static synchronized void install() throws IOException {
		if (!installed) {
			DatagramSocket.setDatagramSocketImplFactory(ReuseAddressSockets::new);
			installed = true;
		}
	}

	@Override
	protected void create() throws SocketException {
		try {
			socket = DatagramChannel.open().socket();
		} catch (IOException e) {
			throw new SocketException(e.toString());
		}
		// Reuse is switched on here, before any bind, because its effect on an already bound
		// socket is not defined.
		socket.setReuseAddress(true);
	}

	@Override
	protected void bind(int port, InetAddress address) throws SocketException {
		socket.bind(new InetSocketAddress(address, port));
		// localPort is the field that DatagramSocketImpl reports. It is read back from the bound
		// socket so that a request for port 0 reports the port the system chose.
		localPort = socket.getLocalPort();
	}

	@Override
	protected void send(DatagramPacket p) throws IOException {
		socket.send(p);
	}

	@Override
	protected void receive(DatagramPacket p) throws IOException {
		socket.receive(p);
	}

	@Override
	protected void close() {
		socket.close();
	}

	@Override
	public void setOption(int id, Object value) throws SocketException {
		// Only the timeout is passed on. Reuse is already on from create(), so a later
		// setReuseAddress(true) changes nothing, and every other option is ignored.
		if (id == SO_TIMEOUT) {
			socket.setSoTimeout((Integer) value);
		}
	}

	@Override
	public Object getOption(int id) throws SocketException {
		// Any id other than the timeout and the bound address yields a Boolean that is true only
		// for SO_REUSEADDR. Reuse therefore reads as on and every other option as off.
		return id == SO_TIMEOUT ? socket.getSoTimeout() : id == SO_BINDADDR ? socket.getLocalAddress() : id == SO_REUSEADDR;
	}

	/**
	 * Peeking, TTL and multicast are not served; a socket that calls them gets
	 * UnsupportedOperationException.
	 */
	@Override
	protected int peek(InetAddress from) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected int peekData(DatagramPacket p) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected void setTTL(byte ttl) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected byte getTTL() {
		throw new UnsupportedOperationException();
	}

	@Override
	protected void setTimeToLive(int ttl) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected int getTimeToLive() {
		throw new UnsupportedOperationException();
	}

	@Override
	protected void join(InetAddress group) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected void leave(InetAddress group) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected void joinGroup(java.net.SocketAddress group, NetworkInterface netIf) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected void leaveGroup(java.net.SocketAddress group, NetworkInterface netIf) {
		throw new UnsupportedOperationException();
	}
}
