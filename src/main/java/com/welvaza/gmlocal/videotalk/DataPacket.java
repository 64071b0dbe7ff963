/*
 * Serializable record of one packet within a frame: its bytes, how many of them are used, the
 * frame sequence, the packet's count and index within the frame, and the frame type, all fixed at
 * construction.
 */
package com.welvaza.gmlocal.videotalk;

import java.io.Serializable;

/**
 * 数据包格式
 */
public class DataPacket implements Serializable {
	private static final long serialVersionUID = 1L;
	private byte[] data = null;
	private int usedlen = 0;
	private int frameSeq = 0;
	private int packetCount = 0;
	private int packetIndex = 0;
	private int frameType = 0;
	public DataPacket(byte[] data, int usedlen, int frameSeq, int packetCount, int packetIndex, int frameType) {
		// Copies the caller's array, so later reuse of that buffer leaves this packet unchanged; a
		// null array throws NullPointerException.
		this.data = data.clone();
		this.usedlen = usedlen;
		this.frameSeq = frameSeq;
		this.packetCount = packetCount;
		this.packetIndex = packetIndex;
		this.frameType = frameType;
	}
	
	public byte[] getData() {
		return data;
	}
	
	public int getDataLength() {
		return usedlen;
	}
	
	public int getFrameSeq() {
		return frameSeq;
	}
	
	public int getPacketCount() {
		return packetCount;
	}
	
	public int getPacketIndex() {
		return packetIndex;
	}
	
	public int getFrameType() {
		return frameType;
	}
}
