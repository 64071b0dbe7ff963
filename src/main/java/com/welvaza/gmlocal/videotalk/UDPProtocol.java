/*
 * Builds the byte arrays for the UDP signalling protocol. Each public builder allocates a
 * fixed-size array and writes a common 12-byte header: packet ID at 0, total length at 4 and
 * packet type at 8. It then copies its own fields to fixed offsets, and every byte it does not
 * write stays zero. Packet IDs come from one synchronized static counter shared by all instances,
 * so IDs stay distinct across objects. Each builder overwrites the instance fields, packetSend
 * included, so an instance holds only its most recent packet; addForwardHead can wrap any built
 * packet in a 20-byte forwarding header.
 */
package com.welvaza.gmlocal.videotalk;

import android.util.Log;

import com.brirolor.enums.Elec;
import com.brirolor.enums.PackType;
import com.welvaza.gmlocal.util.ByteConvert;
import com.welvaza.gmlocal.util.MD5;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * 使用UDP协议发送的分组信令
 * 
 */
public class UDPProtocol {

	//以下是分组协议
	/**
	 * 数据分组的ID
	 */
	private byte[] id = new byte[4];
	/**
	 * 分组总大小
	 */
	private byte[] packetSize = new byte[4];
	/**
	 * 内容部分数据类型
	 */
	private byte[] packetType = new byte[4];
	
	//以下是内容协议
	private byte[] cmdType = new byte[4];
	private byte[] callType = new byte[4];
	private byte[] videoDecodeType = new byte[4];
	private byte[] videoWidth = new byte[2];
	private byte[] videoHeight = new byte[2];
	/**
	 * Counter behind getId; it is static and guarded by the class lock, so every instance draws
	 * from one sequence.
	 */
	private static int lastTag = 0;
	
	/**
	 * 需要发送的数据包
	 */
	private byte[] packetSend = null;
	
	/**
	 * 应答对讲允许
	 */
	public byte[] transCallPermitted(byte[] senderNo, byte[] recverNo) {
		// The length is 16 header and command bytes, a 60-byte block left zero, and two 20-byte
		// number slots: 16+60+20+20 = 116.
		int len = 0;
		len += 4*4;
		len += 60;
		len += 20;
		len += 20;
		packetSend = new byte[len];
		id = this.getPacketID();
		packetSize = ByteConvert.intTobyte(len);
		packetType = CallParameters.TP_CALL;
		cmdType = CallParameters.ASW_TRANSCALL_PERMITTED;
		
		System.arraycopy(id, 0, packetSend, 0, 4);
		System.arraycopy(packetSize, 0, packetSend, 4, 4);
		System.arraycopy(packetType, 0, packetSend, 8, 4);
		System.arraycopy(cmdType, 0, packetSend, 12, 4);
		// senderNo goes at offset 76 and recverNo at 96, and each must be at most 20 bytes. A
		// longer senderNo spills into the receiver slot, and a longer recverNo runs past 116, so
		// System.arraycopy throws IndexOutOfBoundsException.
		System.arraycopy(senderNo, 0, packetSend, 16+60, senderNo.length);
		System.arraycopy(recverNo, 0, packetSend, 16+60+20, recverNo.length);
		return packetSend;
	}
	
	
	/**
	 * 应答对讲拒绝
	 */
	public byte[] transCallDenied(byte[] senderNo, byte[] recverNo) {
		// Same 116-byte layout and size limits as transCallPermitted; only the command code
		// differs.
		int len = 0;
		len += 4*4;
		len += 60;
		len += 20;
		len += 20;
		packetSend = new byte[len];
		id = this.getPacketID();
		packetSize = ByteConvert.intTobyte(len);
		packetType = CallParameters.TP_CALL;
		cmdType = CallParameters.ASW_TRANSCALL_DENIED;
		
		System.arraycopy(id, 0, packetSend, 0, 4);
		System.arraycopy(packetSize, 0, packetSend, 4, 4);
		System.arraycopy(packetType, 0, packetSend, 8, 4);
		System.arraycopy(cmdType, 0, packetSend, 12, 4);
		System.arraycopy(senderNo, 0, packetSend, 16+60, senderNo.length);
		System.arraycopy(recverNo, 0, packetSend, 16+60+20, recverNo.length);
		return packetSend;
	}
	
	
	/**
	 * 转接传输视频
	 */
	public byte[] transCallTalk(byte[] senderNo, byte[] recverNo) {
		// Same 116-byte layout as transCallPermitted, carrying CMD_TRANSTALK as the command.
		int len = 0;
		len += 4*4;
		len += 60;
		len += 20;
		len += 20;
		packetSend = new byte[len];
		id = this.getPacketID();
		packetSize = ByteConvert.intTobyte(len);
		packetType = CallParameters.TP_CALL;
		cmdType = CallParameters.CMD_TRANSTALK;
		
		System.arraycopy(id, 0, packetSend, 0, 4);
		System.arraycopy(packetSize, 0, packetSend, 4, 4);
		System.arraycopy(packetType, 0, packetSend, 8, 4);
		System.arraycopy(cmdType, 0, packetSend, 12, 4);
		System.arraycopy(senderNo, 0, packetSend, 16+60, senderNo.length);
		System.arraycopy(recverNo, 0, packetSend, 16+60+20, recverNo.length);
		return packetSend;
	}
	
	
	/**
	 * 转接挂断视频
	 */
	public byte[] transCallOver(byte[] senderNo, byte[] recverNo) {
		// Same 116-byte layout as transCallPermitted, carrying CMD_TRANSOVER as the command.
		int len = 0;
		len += 4*4;
		len += 60;
		len += 20;
		len += 20;
		packetSend = new byte[len];
		id = this.getPacketID();
		packetSize = ByteConvert.intTobyte(len);
		packetType = CallParameters.TP_CALL;
		cmdType = CallParameters.CMD_TRANSOVER;
		
		System.arraycopy(id, 0, packetSend, 0, 4);
		System.arraycopy(packetSize, 0, packetSend, 4, 4);
		System.arraycopy(packetType, 0, packetSend, 8, 4);
		System.arraycopy(cmdType, 0, packetSend, 12, 4);
		System.arraycopy(senderNo, 0, packetSend, 16+60, senderNo.length);
		System.arraycopy(recverNo, 0, packetSend, 16+60+20, recverNo.length);
		return packetSend;
	}
	
	/**
	 * 发送USER对讲命令
	 */
	public byte[] callTalk(int videoType) {
		// The packet is 76 bytes: 16 header and command bytes plus a 60-byte body in which only
		// the last 12 bytes are filled.
		int len = 4*4 + 60;
		packetSend = new byte[len];
		id = this.getPacketID();
		packetSize = ByteConvert.intTobyte(len);
		packetType = CallParameters.TP_CALL;
		cmdType = CallParameters.CMD_TALK;
		callType = CallParameters.TYPE_USER;
		videoWidth = CallParameters.VIDEO_WIDTH;
		videoHeight = CallParameters.VIDEO_HEIGHT;
		// Only 1 (MPEG4) and 0 (H264) are mapped. Any other value leaves videoDecodeType as an
		// earlier call on this instance set it, or four zero bytes on a fresh instance.
		if(videoType == 1){
			videoDecodeType = CallParameters.VIDEO_TYPE_MPEG4;
		} else if (videoType == 0){
			videoDecodeType = CallParameters.VIDEO_TYPE_H264;
		}
		
		System.arraycopy(id, 0, packetSend, 0, 4);
		System.arraycopy(packetSize, 0, packetSend, 4, 4);
		System.arraycopy(packetType, 0, packetSend, 8, 4);
		System.arraycopy(cmdType, 0, packetSend, 12, 4);
		// Body offsets are call type at 64, decode type at 68, width at 72 and height at 74; bytes
		// 16 to 63 stay zero.
		System.arraycopy(callType, 0, packetSend, 16+48, 4);
		System.arraycopy(videoDecodeType, 0, packetSend, 16+52, 4);
		System.arraycopy(videoWidth, 0, packetSend, 16+56, 2);
		System.arraycopy(videoHeight, 0, packetSend, 16+58, 2);
		return packetSend;
	}
	

	/**
	 * 发送USER对讲结束命令
	 */
	public byte[] callOver(int videoType){
		
		// Same 76-byte layout and video-type rule as callTalk, with CMD_OVER as the command.
		int len = 4*4 + 60;
		packetSend = new byte[len];
		id = this.getPacketID();
		packetSize = ByteConvert.intTobyte(len);
		packetType = CallParameters.TP_CALL;
		cmdType = CallParameters.CMD_OVER;
		callType = CallParameters.TYPE_USER;
		videoWidth = CallParameters.VIDEO_WIDTH;
		videoHeight = CallParameters.VIDEO_HEIGHT;
		if(videoType == 1){
			videoDecodeType = CallParameters.VIDEO_TYPE_MPEG4;
		} else if (videoType == 0){
			videoDecodeType = CallParameters.VIDEO_TYPE_H264;
		}
		
		System.arraycopy(id, 0, packetSend, 0, 4);
		System.arraycopy(packetSize, 0, packetSend, 4, 4);
		System.arraycopy(packetType, 0, packetSend, 8, 4);
		System.arraycopy(cmdType, 0, packetSend, 12, 4);
		System.arraycopy(callType, 0, packetSend, 16+48, 4);
		System.arraycopy(videoDecodeType, 0, packetSend, 16+52, 4);
		System.arraycopy(videoWidth, 0, packetSend, 16+56, 2);
		System.arraycopy(videoHeight, 0, packetSend, 16+58, 2);
		return packetSend;
		
	}
	
	/**
	 * 发送开门命令
	 */
	public byte[] unlock(int videoType) {
		
		// Same 76-byte layout and video-type rule as callTalk, with CMD_UNLOCK as the command.
		int len = 4*4 + 60;
		packetSend = new byte[len];
		id = this.getPacketID();
		packetSize = ByteConvert.intTobyte(len);
		packetType = CallParameters.TP_CALL;
		cmdType = CallParameters.CMD_UNLOCK;
		callType = CallParameters.TYPE_USER;
		videoWidth = CallParameters.VIDEO_WIDTH;
		videoHeight = CallParameters.VIDEO_HEIGHT;
		if(videoType == 1){
			videoDecodeType = CallParameters.VIDEO_TYPE_MPEG4;
		} else if (videoType == 0){
			videoDecodeType = CallParameters.VIDEO_TYPE_H264;
		}
		
		System.arraycopy(id, 0, packetSend, 0, 4);
		System.arraycopy(packetSize, 0, packetSend, 4, 4);
		System.arraycopy(packetType, 0, packetSend, 8, 4);
		System.arraycopy(cmdType, 0, packetSend, 12, 4);
		System.arraycopy(callType, 0, packetSend, 16+48, 4);
		System.arraycopy(videoDecodeType, 0, packetSend, 16+52, 4);
		System.arraycopy(videoWidth, 0, packetSend, 16+56, 2);
		System.arraycopy(videoHeight, 0, packetSend, 16+58, 2);
		return packetSend;
	}
	
	/**
	 * 发送视频编码配置信息
	 */
	public byte[] videoConfig(int configSize, byte[] configBytes) {
		// Example: configSize 30 gives 16 + 64 + 30 = 110 bytes, with the size at 76 and the
		// config data from 80. configBytes must hold at least configSize bytes or the copy throws.
		int len = 4*4 + 64 + configSize;
		packetSend = new byte[len];
		id = this.getPacketID();
		packetSize = ByteConvert.intTobyte(len);
		packetType = CallParameters.TP_VIDEO_CONFIG;
		
		byte[] b_config_size = ByteConvert.intTobyte(configSize);
		// Bytes 12 to 15 are never written here, so this packet carries no command code and that
		// slot stays zero.
		System.arraycopy(id, 0, packetSend, 0, 4);
		System.arraycopy(packetSize, 0, packetSend, 4, 4);
		System.arraycopy(packetType, 0, packetSend, 8, 4);
		System.arraycopy(b_config_size, 0, packetSend, 16+60,  4);
		System.arraycopy(configBytes, 0, packetSend, 16+64, configSize);
		return packetSend;
	}
	
	/**
	 * 获取数据包ID
	 */
	public byte[] getPacketID() {
		// Also stores the new ID in this.id, so every builder that calls this replaces the
		// instance's last ID.
		this.id = ByteConvert.intTobyte(getId());
		return id;
	}
	
	// 生成循环的唯一ID
	public static synchronized int getId() {
		// Pre-increment makes IDs start at 1. When the counter reaches 0x7FFFFFF5, that value is
		// still returned and the counter resets to 0, so the next ID is 1 again and 0 is never
		// handed out.
		int tag = ++lastTag;
		if (lastTag >= 0x7FFFFFF5) {
			lastTag = 0;
		}
		return tag;
	}
	
	// ====获取场景列表===
	public byte[] getSceneList(String pwd,int ctlID,int spaceID) {
		// The packet is 68 bytes: space ID at 12 (the slot other packets use for the command),
		// MD5.md5 bytes from 16, command at 52 and controller ID at 60. The MD5.md5 bytes must end
		// before offset 52.
		packetSend = new byte[68];
		id = this.getPacketID();
		packetSize = ByteConvert.intTobyte(packetSend.length);
		packetType = PackType.TP_ELECTRIC.getByteValue();
		byte[] md5 = MD5.md5(pwd).getBytes();
		// The command is converted here from its int value, while openScene takes the enum's byte
		// form directly.
		cmdType = ByteConvert.intTobyte(Elec.ELEC_GETSCENCE.getValue());
		byte[] sceneCtrlID = ByteConvert.intTobyte(ctlID);
		byte[] sceneSpaceID = ByteConvert.intTobyte(spaceID);
		System.arraycopy(id, 0, packetSend, 0, 4);
		System.arraycopy(packetSize, 0, packetSend, 4, 4);
		System.arraycopy(packetType, 0, packetSend, 8, 4);
		System.arraycopy(sceneSpaceID, 0, packetSend, 12, 4);
		System.arraycopy(md5, 0, packetSend, 16, md5.length);
		System.arraycopy(cmdType, 0, packetSend, 16+36, 4);
		System.arraycopy(sceneCtrlID, 0, packetSend, 16+44, 4);
		return packetSend;
	}
	
	// ====开启场景===
	public byte[] openScene(String pwd,int ctlID,int spaceID) {
		// The packet is 60 bytes with the same layout as getSceneList up to the command, but the
		// controller ID sits at 56, directly after the command.
		packetSend = new byte[60];
		id = this.getPacketID();
		packetSize = ByteConvert.intTobyte(packetSend.length);
		packetType = PackType.TP_ELECTRIC.getByteValue();
		byte[] md5 = MD5.md5(pwd).getBytes();
		cmdType = Elec.ELEC_ACTIVESCENCE.getByteValue();
		byte[] sceneCtrlID = ByteConvert.intTobyte(ctlID);
		byte[] sceneSpaceID = ByteConvert.intTobyte(spaceID);
		System.arraycopy(id, 0, packetSend, 0, 4);
		System.arraycopy(packetSize, 0, packetSend, 4, 4);
		System.arraycopy(packetType, 0, packetSend, 8, 4);
		System.arraycopy(sceneSpaceID, 0, packetSend, 12, 4);
		System.arraycopy(md5, 0, packetSend, 16, md5.length);
		System.arraycopy(cmdType, 0, packetSend, 16+36, 4);
		System.arraycopy(sceneCtrlID, 0, packetSend, 16+40, 4);
		return packetSend;
	}
	
	
	// ====获取设备列表
	public byte[] getDeviceList(String pwd,int ctlID,Long ver,int version){
		// The packet is 80 bytes: version at 12, MD5.md5 bytes from 16, command at 52, link type 0
		// at 56, controller ID at 60 and the 8-byte ver at 72, ending exactly at 80.
		packetSend = new byte[80];
		id = this.getPacketID();
		packetSize = ByteConvert.intTobyte(packetSend.length);
		packetType = PackType.TP_ELECTRIC.getByteValue();
		byte[] md5 = MD5.md5(pwd).getBytes();
		cmdType =Elec.ELEC_GETDEVICE.getByteValue();
		byte[] ctype = ByteConvert.intTobyte(version);
		byte[] lnktype = ByteConvert.intTobyte(0);
		byte[] deviceCtrlID = ByteConvert.intTobyte(ctlID);
		byte[] deviceVersion = ByteConvert.longToByte(ver);
		System.arraycopy(id, 0, packetSend, 0, 4);
		System.arraycopy(packetSize, 0, packetSend, 4, 4);
		System.arraycopy(packetType, 0, packetSend, 8, 4);
		System.arraycopy(ctype, 0, packetSend, 12, 4);
		System.arraycopy(md5, 0, packetSend, 16, md5.length);
		System.arraycopy(cmdType, 0, packetSend, 16+36, 4);
		System.arraycopy(lnktype, 0, packetSend, 16+40, 4);
		System.arraycopy(deviceCtrlID, 0, packetSend, 16+44, 4);
		System.arraycopy(deviceVersion, 0, packetSend, 16+56, 8);
		return packetSend;
	}
	
	// ====开启设备控制
	public byte[] ctlDevice(String pwd,int deviceID, int chanid, 
			int channelValue, int chantype, int devstatetype) {
		// The packet is 80 bytes. From 52, the command, device ID, channel ID, channel value and
		// devstatetype fill consecutive 4-byte slots up to 72, and the last 8 bytes stay zero.
		packetSend = new byte[80];
		id = this.getPacketID();
		
		packetSize = ByteConvert.intTobyte(packetSend.length);
		packetType = PackType.TP_ELECTRIC.getByteValue();
		// chantype is the value that fills the 4-byte slot at offset 12.
		byte[] spaceID = ByteConvert.intTobyte(chantype);
		byte[] md5 = MD5.md5(pwd).getBytes();
		cmdType = ByteConvert.intTobyte(Elec.ELEC_CTRLDEVICE.getValue());
		byte[] b_deviceID = ByteConvert.intTobyte(deviceID);
		byte[] b_channelID = ByteConvert.intTobyte(chanid);
		byte[] b_channelValueType = ByteConvert.intTobyte(channelValue);
		byte[] b_controlParam = ByteConvert.intTobyte(devstatetype);

		System.arraycopy(id, 0, packetSend, 0, 4);
		System.arraycopy(packetSize, 0, packetSend, 4, 4);
		System.arraycopy(packetType, 0, packetSend, 8, 4);
		System.arraycopy(spaceID, 0, packetSend, 12, 4);
		System.arraycopy(md5, 0, packetSend, 16, md5.length);
		System.arraycopy(cmdType, 0, packetSend, 52, 4);
		System.arraycopy(b_deviceID, 0, packetSend, 56, 4);
		System.arraycopy(b_channelID, 0, packetSend, 60, 4);
		System.arraycopy(b_channelValueType, 0, packetSend, 64, 4);
		System.arraycopy(b_controlParam, 0, packetSend, 68, 4);

		return packetSend;
	}
	
	
	/**
	 * 远程登录
	 * 
	 * @param pwd
	 *            验证密码
	 * @param verify_type
	 *            验证类型
	 */
	public byte[] remoteLogin(String pwd,  int verify_type) {
		// The packet is 48 bytes: verify type at 12 and the MD5.md5 bytes from 16, which must be
		// at most 32 bytes long.
		packetSend = new byte[48];
		id = this.getPacketID();
		packetSize = ByteConvert.intTobyte(packetSend.length);
		packetType = PackType.TP_VERIFYPWD.getByteValue();
		byte[] bverifyType = ByteConvert.intTobyte(verify_type);
		byte[] md5 =MD5.md5(pwd).getBytes();
		System.arraycopy(id, 0, packetSend, 0, 4);
		System.arraycopy(packetSize, 0, packetSend, 4, 4);
		System.arraycopy(packetType, 0, packetSend, 8, 4);
		System.arraycopy(bverifyType, 0, packetSend, 12, 4);
		System.arraycopy(md5, 0, packetSend, 16, md5.length);

		return packetSend;
	}

	/**
	 * 请求视频
	 */
	public byte[] requestVideo(String pwd) {
		// The packet is 52 bytes with no slot at 12, so the MD5.md5 bytes start right after the
		// header and up to 40 of them fit.
		packetSend = new byte[52];
		id = this.getPacketID();
		packetSize = ByteConvert.intTobyte(packetSend.length);
		packetType = PackType.TP_MONITOR.getByteValue();
		byte[] md5 = MD5.md5(pwd).getBytes();
		System.arraycopy(id, 0, packetSend, 0, 4);
		System.arraycopy(packetSize, 0, packetSend, 4, 4);
		System.arraycopy(packetType, 0, packetSend, 8, 4);
		System.arraycopy(md5, 0, packetSend, 12, md5.length);
		return packetSend;
	}
	
	/**
	 * 请求远程视频
	 */
	public byte[] requestRemoteVideo(String pwd, String serverIp, int serverPort) {
		packetSend = new byte[52];
		id = this.getPacketID();
		packetSize = ByteConvert.intTobyte(packetSend.length);
		packetType = PackType.TP_MONITOR.getByteValue();
		byte[] md5 = MD5.md5(pwd).getBytes();
		System.arraycopy(id, 0, packetSend, 0, 4);
		System.arraycopy(packetSize, 0, packetSend, 4, 4);
		System.arraycopy(packetType, 0, packetSend, 8, 4);
		System.arraycopy(md5, 0, packetSend, 12, md5.length);
		// Wrapping adds a 20-byte forwarding header and draws a second packet ID. The result is 72
		// bytes, and the inner and outer IDs differ.
		packetSend = addForwardHead(serverIp, serverPort, packetSend);
		return packetSend;
	}

	/**
	 * 发送：查询终端
	 * @param termNo  终端号
	 */
	public byte[] queryTerminal(String termNo) {
		// A null or empty termNo builds nothing and returns whatever this instance built last,
		// which is null if it has built nothing yet.
		if(termNo == null || "".equals(termNo)) {
			return packetSend;
		}
		// The packet is 32 bytes: header, four zero bytes at 12, terminal number from 16 and
		// terminal type 1 at 24. A termNo of up to 16 hex digits fits the 8 bytes before the type.
		int len = 4*4 + 16;
		packetSend = new byte[len];
		id = this.getPacketID();
		packetSize = ByteConvert.intTobyte(len);
		packetType = PackType.TP_GETUSERIP.getByteValue();
		byte[] b_termNo = hexStringToBytes(termNo);
		byte[] b_termType = ByteConvert.intTobyte(1);
		System.arraycopy(id, 0, packetSend, 0, 4);
		System.arraycopy(packetSize, 0, packetSend, 4, 4);
		System.arraycopy(packetType, 0, packetSend, 8, 4);
		System.arraycopy(b_termNo, 0, packetSend, 16, b_termNo.length);
		System.arraycopy(b_termType, 0, packetSend, 16+8, b_termType.length);
		return packetSend;
	}
	

	/**
	 * 制作转向信令
	 * @param ip	转向目标的ip地址
	 * @param port	转向目标的端口号
	 * @param obj	转向的数据包
	 */
	public byte[] addForwardHead(String ip, int port, byte[] obj) {
		// Starts as four zero bytes, which is what the target field carries if the name lookup
		// fails.
		byte[] targetBytes = new byte[4];
		try {
			// InetAddress.getByName may perform a DNS lookup for a host name, blocking the calling
			// thread until it finishes.
			InetAddress address = InetAddress.getByName(ip);
			targetBytes = address.getAddress();
		} catch (UnknownHostException ex) {
			Log.w("UDPProtocol", "ip\ufffd\ufffd\u05b7\u05ea\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd!");
		}
		byte[] portBytes = ByteConvert.intTobyte(port);
		// The header holds the ID at 0, total length at 4, forwarding type at 8, target address at
		// 12 and port at 16, then obj unchanged from 20. For example, a 52-byte packet becomes 72
		// bytes.
		byte[] send = new byte[obj.length + 4 * 5];
		// getPacketID also overwrites this.id with this outer ID, replacing the ID of the packet
		// being wrapped.
		byte[] idc = this.getPacketID();
		byte[] sizec = ByteConvert.intTobyte(send.length);
		byte[] ptype = PackType.TP_TRANCMDBYSRV.getByteValue();
		System.arraycopy(idc, 0, send, 0, 4);
		System.arraycopy(sizec, 0, send, 4, 4);
		System.arraycopy(ptype, 0, send, 8, 4);
		System.arraycopy(targetBytes, 0, send, 12, 4);
		System.arraycopy(portBytes, 0, send, 16, 4);
		System.arraycopy(obj, 0, send, 20, obj.length);
		return send;
	}



  /**
   * 16进制表示的字符串转换为字节数组
   * @param hexString
   *            16进制表示的字符串
   * @return byte[] 字节数组
  */
  public byte[] hexStringToBytes(String hexString) {
      // Uppercasing lets lowercase digits match the table in charToByte.
      hexString = hexString.toUpperCase();
      // Rounds up so an odd count gets its own byte: 3 characters need (3-1)/2+1 = 2 bytes.
      int length = (hexString.length() - 1) / 2 + 1;
      char[] hexChars = hexString.toCharArray();
      byte[] d = new byte[length];
      // Digit pairs fill the array from its end, so byte order is reversed relative to the text.
      // For "1A2", '1' and 'A' give d[1] = 0x1A, and the lone '2' gives d[0] = 0x20 in the high
      // nibble.
      for (int i = 0; i < hexChars.length; i++) {
          int pos = i / 2;
          byte byteHigh = charToByte(hexChars[i]);
          if (i % 2 == 0) {
              d[length - 1 - pos] = (byte) (byteHigh << 4);
          } else {
              d[length - 1 - pos] |= byteHigh;
          }
      }
      return d;
  }
  
  /**
   * Returns the digit's position in the table, 0 to 15 for the digits 0-9 and A-F.
   */
  private byte charToByte(char c) {
      return (byte) "0123456789ABCDEF".indexOf(c);
  }

  /**
   * 电话程序向对讲主机注册
   */
  public byte[] extensionRegister() {
      // The packet is 52 bytes, of which only the 12-byte header is written; the rest is sent as
      // zeros.
      packetSend = new byte[52];
      id = this.getPacketID();
      packetSize = ByteConvert.intTobyte(packetSend.length);
      packetType = PackType.TP_PHONE_REGISTER.getByteValue();
	  System.arraycopy(id, 0, packetSend, 0, 4);
      System.arraycopy(packetSize, 0, packetSend, 4, 4);
      System.arraycopy(packetType, 0, packetSend, 8, 4);
      return packetSend;
  }
}
