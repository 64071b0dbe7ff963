/*
 * Pairs a ready-to-send DatagramPacket with resend bookkeeping: creation time, a type label, sends
 * made so far and the most sends allowed.
 */
package com.welvaza.gmlocal.videotalk;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;

public class UDPPacket {
    public DatagramPacket packet = null;
	public Date sendDate = null;
	public String packetType = "";
	public int sendTimes = 0;
	public int totalTimes = 0;	//最大发送次数
	/**
	 * Resolves the host name, which can throw UnknownHostException, uses the whole data array as
	 * payload and labels the packet ELEC; sendTimes starts at 0.
	 */
	public UDPPacket(String ip, int port, int times, byte[] data) throws UnknownHostException {
		this.packet = new DatagramPacket(data, data.length,
				InetAddress.getByName(ip), port);
		this.sendDate = new Date();
		this.packetType = "ELEC";
		this.totalTimes = times;
	}

	public UDPPacket(DatagramPacket packet, Date senddate, String packetType, int times) {
		this.packet = packet;
		this.sendDate = senddate;
		this.packetType = packetType;
		this.totalTimes = times;
	}
}
