package com.welvaza.gmlocal.util;

/**
 * Each constructor fills exactly one of these fixed-size buffers with little-endian fields; the
 * others stay all zero.
 */
public class ChangeData {
	private byte[] buf = new byte[72];
	private byte[] hangUp = new byte[12];
	private byte[] secondUdpBuf = new byte[8];
	private byte[] sendRtp = new byte[40];
	private byte[] sendVideo = new byte[48];

	public ChangeData() {
	}

	/**
	 * Layout of secondUdpBuf: a in bytes 0..3, b in 4..7.
	 */
	public ChangeData(int a, int b) {
		byte[] buf1 = ByteConvert.intTobyte(a);
		System.arraycopy(buf1, 0, secondUdpBuf, 0, buf1.length);
		byte[] buf = ByteConvert.intTobyte(b);
		System.arraycopy(buf, 0, secondUdpBuf, 4, buf.length);
	}

	/**
	 * Layout of hangUp: a, b, c at offsets 0, 4, 8.
	 */
	public ChangeData(int a, int b, int c) {
		byte[] buf1 = ByteConvert.intTobyte(a);
		System.arraycopy(buf1, 0, hangUp, 0, buf1.length);
		byte[] buf2 = ByteConvert.intTobyte(b);
		System.arraycopy(buf2, 0, hangUp, 4, buf2.length);
		byte[] buf3 = ByteConvert.intTobyte(c);
		System.arraycopy(buf3, 0, hangUp, 8, buf3.length);
	}

	/*
	 * Name: ChangeData(int m, int a, int b, int c, int d, int t, int s, int v,
	 * String id, int time) Description: ChangeData para
	 * constructor Parameter: various parameter Return: no return
	 */
	public ChangeData(int m, int a, int b, int c, int d, int t, int s, int v,
			String id, int time) {
		// Eight ints fill bytes 0..31, id starts at 32 and time sits at 68..71.
		byte[] buf1 = ByteConvert.intTobyte(m);
		System.arraycopy(buf1, 0, buf, 0, buf1.length);
		byte[] buf2 = ByteConvert.intTobyte(a);
		System.arraycopy(buf2, 0, buf, 4, buf2.length);
		byte[] buf3 = ByteConvert.intTobyte(b);
		System.arraycopy(buf3, 0, buf, 8, buf3.length);
		byte[] buf4 = ByteConvert.intTobyte(c);
		System.arraycopy(buf4, 0, buf, 12, buf4.length);
		byte[] buf5 = ByteConvert.intTobyte(d);
		System.arraycopy(buf5, 0, buf, 16, buf5.length);
		byte[] buf6 = ByteConvert.intTobyte(t);
		System.arraycopy(buf6, 0, buf, 20, buf6.length);
		byte[] buf7 = ByteConvert.intTobyte(s);
		System.arraycopy(buf7, 0, buf, 24, buf7.length);
		byte[] buf8 = ByteConvert.intTobyte(v);
		System.arraycopy(buf8, 0, buf, 28, buf8.length);
		// Uses the platform default charset. An id over 36 bytes is partly overwritten by time,
		// and one over 40 bytes makes arraycopy throw.
		byte[] buf9 = id.getBytes();
		System.arraycopy(buf9, 0, buf, 32, buf9.length);
		byte[] buf10 = ByteConvert.intTobyte(time);
		System.arraycopy(buf10, 0, buf, 68, buf10.length);
	}

	/*
	 * Name: ChangeData(int m, int a, int b, int c, int d, int t, short s, short v,
	 * short h, short w, short e, short f, int p, short q, short y, int u, String id)
	 * Description: ChangeData para constructor Parameter: various parameter
	 * Return: no return
	 */
	public ChangeData(int m, int a, int b, int c, int d, int t, short s, short v, short h,
			short w, short e, short f, int p, short q, short y, int u, String id) {
		// Ints go at 0..23, shorts at 24..35, then p at 36, shorts at 40 and 42, and u at 44..47,
		// which fills the first 48 bytes; the id follows them.
		byte[] buf1 = ByteConvert.intTobyte(m);
		System.arraycopy(buf1, 0, sendVideo, 0, buf1.length);
		byte[] buf2 = ByteConvert.intTobyte(a);
		System.arraycopy(buf2, 0, sendVideo, 4, buf2.length);
		byte[] buf3 = ByteConvert.intTobyte(b);
		System.arraycopy(buf3, 0, sendVideo, 8, buf3.length);
		byte[] buf4 = ByteConvert.intTobyte(c);
		System.arraycopy(buf4, 0, sendVideo, 12, buf4.length);
		byte[] buf5 = ByteConvert.intTobyte(d);

		System.arraycopy(buf5, 0, sendVideo, 16, buf5.length);
		byte[] buf55 = ByteConvert.intTobyte(t);
		System.arraycopy(buf55, 0, sendVideo, 20, buf55.length);

		byte[] buf6 = ByteConvert.shortToByte(s);
		System.arraycopy(buf6, 0, sendVideo, 24, buf6.length);
		byte[] buf7 = ByteConvert.shortToByte(v);
		System.arraycopy(buf7, 0, sendVideo, 26, buf7.length);
		byte[] buf8 = ByteConvert.shortToByte(h);
		System.arraycopy(buf8, 0, sendVideo, 28, buf8.length);
		byte[] buf9 = ByteConvert.shortToByte(w);
		System.arraycopy(buf9, 0, sendVideo, 30, buf9.length);
		byte[] buf10 = ByteConvert.shortToByte(e);
		System.arraycopy(buf10, 0, sendVideo, 32, buf10.length);

		byte[] buf11 = ByteConvert.shortToByte(f);
		System.arraycopy(buf11, 0, sendVideo, 34, buf11.length);

		byte[] buf4_1 = ByteConvert.intTobyte(p);
		System.arraycopy(buf4_1, 0, sendVideo, 36, buf4_1.length);

		byte[] buf12 = ByteConvert.shortToByte(q);
		System.arraycopy(buf12, 0, sendVideo, 40, buf12.length);
		byte[] buf13 = ByteConvert.shortToByte(y);
		System.arraycopy(buf13, 0, sendVideo, 42, buf13.length);

		byte[] buf5_1 = ByteConvert.intTobyte(u);
		System.arraycopy(buf5_1, 0, sendVideo, 44, buf5_1.length);

		byte[] buf14 = id.getBytes();
		sendVideo = java.util.Arrays.copyOf(sendVideo, 48 + buf14.length);
		System.arraycopy(buf14, 0, sendVideo, 48, buf14.length);
	}

	/*
	 * Name: ChangeData(int m, int a, int b, long t, int s, int p, int q)
	 * Description: ChangeData para constructor Parameter: various parameter
	 * Return: no return
	 */
	public ChangeData(int m, int a, int b, long t, int s, int p, int q) {
		// Bytes 12..15 and 36..39 of sendRtp are left zero; t takes the full eight bytes at
		// 16..23.
		byte[] buf1 = ByteConvert.intTobyte(m);
		System.arraycopy(buf1, 0, sendRtp, 0, buf1.length);
		byte[] buf2 = ByteConvert.intTobyte(a);
		System.arraycopy(buf2, 0, sendRtp, 4, buf2.length);
		byte[] buf3 = ByteConvert.intTobyte(b);
		System.arraycopy(buf3, 0, sendRtp, 8, buf3.length);
		byte[] buf4 = ByteConvert.longToByte(t);
		System.arraycopy(buf4, 0, sendRtp, 16, buf4.length);
		byte[] buf5 = ByteConvert.intTobyte(s);
		System.arraycopy(buf5, 0, sendRtp, 24, buf5.length);
		byte[] buf6 = ByteConvert.intTobyte(p);
		System.arraycopy(buf6, 0, sendRtp, 28, buf6.length);
		byte[] buf7 = ByteConvert.intTobyte(q);
		System.arraycopy(buf7, 0, sendRtp, 32, buf7.length);
	}

	/*
	 * Name: byte[] loginToByte(String user, String pwd) 
	 * Description: login to byte
	 * Parameter: user, pwd
	 * Return:byte data
	 */
	public byte[] loginToByte(String user, String pwd) {
		int sequence = 9000; // 序列号
		// Name field runs 8..39 and password 40..71 (32 bytes each), and 72..107 stay zero. Longer
		// strings spill into the next field or throw.
		byte[] tBuf = new byte[108];
		// longToByte writes eight bytes, and the next copy at offset +4 overwrites the upper four.
		// This order of copies is required, so do not reorder them.
		byte[] sequenceBuf = ByteConvert.longToByte(sequence);
		System.arraycopy(sequenceBuf, 0, tBuf, 0, sequenceBuf.length);
		byte[] flag = ByteConvert.longToByte(0); // 标示，序列号没使用
		System.arraycopy(flag, 0, tBuf, 4, flag.length);
		byte[] userName = user.getBytes(); // 用户名
		System.arraycopy(userName, 0, tBuf, 8, userName.length);
		byte[] password = pwd.getBytes(); // 密码
		System.arraycopy(password, 0, tBuf, 40, password.length);
		byte[] noIP = "".getBytes(); // 无用参数，不能删除
		System.arraycopy(noIP, 0, tBuf, 72, noIP.length);
		return tBuf;
	}

	/*
	 * Name: byte[] heartBeatToByte() 
	 * Description: heart beat to byte
	 * Parameter: no parameter
	 * Return:byte data
	 */
	public byte[] heartBeatToByte() {
		int message = 5001; // 消息号 心跳
		int sequence = 9000; // 序列号
		byte[] tBuf = new byte[20];

		byte[] sequenceBuf = ByteConvert.longToByte(sequence);
		System.arraycopy(sequenceBuf, 0, tBuf, 0, sequenceBuf.length);

		byte[] messageBuf = ByteConvert.longToByte(message);
		System.arraycopy(messageBuf, 0, tBuf, 4, messageBuf.length);

		byte[] otherBuf = ByteConvert.longToByte(0);
		System.arraycopy(otherBuf, 0, tBuf, 8, otherBuf.length);

		byte[] otherBuf2 = ByteConvert.longToByte(0);
		System.arraycopy(otherBuf2, 0, tBuf, 12, otherBuf2.length);

		// intTobyte here because an eight-byte write at 16 would run past the 20-byte buffer.
		byte[] otherBuf3 = ByteConvert.intTobyte(0);
		System.arraycopy(otherBuf3, 0, tBuf, 16, otherBuf3.length);

		return tBuf;
	}

	/*
	 * Name: byte[] requestVideoToByte(int g) 
	 * Description: request Video to byte
	 * Parameter: g
	 * Return:byte data
	 */
	public byte[] requestVideoToByte(int g) {
		int sequence = 9000; // 序列号
		byte[] tBuf = new byte[32];

		byte[] sequenceBuf = ByteConvert.longToByte(sequence);
		System.arraycopy(sequenceBuf, 0, tBuf, 0, sequenceBuf.length);

		byte[] flag = ByteConvert.longToByte(1); // 没用，但不可删除
		System.arraycopy(flag, 0, tBuf, 4, flag.length);

		byte[] requestVideoPort = ByteConvert.longToByte(9000); // 电视相应端口
		System.arraycopy(requestVideoPort, 0, tBuf, 8, requestVideoPort.length);

		// Channel g occupies bytes 12..15 once the copy at 16 overwrites its upper half.
		byte[] channelG = ByteConvert.longToByte(g);
		System.arraycopy(channelG, 0, tBuf, 12, channelG.length);

		byte[] begainTime = ByteConvert.longToByte(0);
		System.arraycopy(begainTime, 0, tBuf, 16, begainTime.length);

		byte[] endTime = ByteConvert.longToByte(0);
		System.arraycopy(endTime, 0, tBuf, 20, endTime.length);

		byte[] headTime = ByteConvert.longToByte(0);
		System.arraycopy(headTime, 0, tBuf, 24, headTime.length);

		// intTobyte because an eight-byte write at 28 would overflow the 32-byte buffer.
		byte[] tailTime = ByteConvert.intTobyte(0);
		System.arraycopy(tailTime, 0, tBuf, 28, tailTime.length);

		return tBuf;
	}

	/*
	 * Name: byte[] getBuf() 
	 * Description: get buf
	 * Parameter: no para
	 * Return:buf
	 */
	public byte[] getBuf() {
		// These getters return the internal array itself, so a caller that changes it changes this
		// object.
		return buf;
	}

	/*
	 * Name: getHangBuf() 
	 * Description: getHangBuf
	 * Parameter: no para
	 * Return:hangUp byte buf
	 */
	public byte[] getHangBuf() {
		return hangUp;
	}

	/*
	 * Name: getSecondUdpBuf() 
	 * Description: get Second Udp Buf
	 * Parameter: no para
	 * Return:secondUdpBuf byte buf
	 */
	public byte[] getSecondUdpBuf() {
		return secondUdpBuf;
	}

	/*
	 * Name: getUdpRtp() 
	 * Description: get Udp Rtp
	 * Parameter: no para
	 * Return:sendRtp byte buf
	 */
	public byte[] getUdpRtp() {
		return sendRtp;
	}

	/*
	 * Name: getVideo() 
	 * Description: getVideo
	 * Parameter: no parameter
	 * Return:sendVideo
	 */
	public byte[] getVideo() {
		return sendVideo;
	}

}
