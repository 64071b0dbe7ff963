/*
 * Process-wide call state and protocol constants for the intercom UDP exchange. The non-final
 * statics are shared mutable flags and video-config data that any class in the process can read
 * and write, with no synchronisation here. The final byte arrays hold four-byte transport,
 * command, reply and device-type codes plus video size values; final fixes only the reference, so
 * writing into one of these arrays changes it for every user. Received bytes must be compared with
 * Arrays.equals, since each constant is a separate array object and == matches only that same
 * instance.
 */
package com.welvaza.gmlocal.videotalk;

public class CallParameters {
		//视频配置
		public static byte[] VIDEO_CONFIG_DATA = new byte[]{};
		//视频配置数据的长度
		public static int VIDEO_CONFIG_LENGTH;
		//对讲状态下收到CorrectAddress命令
		public static boolean isCorrectAddress = false;
		//可以发送CallOver命令
		public static boolean isSendCallOver = true;
		//可以发送Video命令--是否配置成功
		public static boolean isVideoConfigSendSuccess = false;
		//呼叫方是否忙线中
		public static boolean CALL_BUSY = false;
		

		//short String UDP通信阶段
	    /*TP_CALL：标准命令
	     *TP_TRANCMDBYSRV：通过服务器来实现命令的传达
	     *TP_VERIFYPWD 验证密码	
	     */
		
		//通讯类型定义
		public static final byte[] TRANS_BY_CENTER = new byte[]{0x01,0x00,0x00,0x00};
		/**
		 * Byte-for-byte equal to TP_CALL, CMD_CALL, TYPE_CENTER and VIDEO_TYPE_H264, so a
		 * four-byte value alone cannot say which of these it is; the field it was read from
		 * decides.
		 */
		public static final byte[] NOT_TRANS_BY_CENTER = new byte[]{0x00,0x00,0x00,0x00};
	
		public static final byte[] TP_CALL = new byte[]{0x00,0x00,0x00,0x00};
		public static final byte[] TP_TRANCMDBYSRV = new byte[]{0x0D,0x02,0x00,0x00};
		public static final byte[] TP_DEVCHECK = new byte[]{0x03,0x02,0x00,0x00};
		public static final byte[] TP_BURROW = new byte[]{0x15,0x00,0x00,0x00};
		/**
		 * Shares its first byte 0x01 with TRANS_BY_CENTER and differs only in the second byte
		 * (0x02), so a check on the first byte alone would confuse the two.
		 */
		public static final byte[] TP_NATBURROW = new byte[]{0x01,0x02,0x00,0x00};
		public static final byte[] TP_GETUSERIP = new byte[]{0x10,0x00,0x00,0x00};
		public static final byte[] TP_VIDEO_CONFIG = new byte[]{0x00,0x06,0x00,0x00};
		public static final byte[] TP_TRANSRTP = new byte[]{0x0E,0x02,0x00,0x00};
		
		//验证密码
		public static final byte[] TP_VERIFYPWD = new byte[]{0x11,0x00,0x00,0x00};

		
		
		
	  	//UDP命令
		public static final byte[] CMD_CALL =  new byte[]{0x00,0x00,0x00,0x00};
		/**
		 * Call commands use first-byte values 0x00, 0x02, 0x03 and 0x04, with zeros after.
		 */
		public static final byte[] CMD_TALK =  new byte[]{0x02,0x00,0x00,0x00};
		public static final byte[] CMD_OVER =  new byte[]{0x03,0x00,0x00,0x00};
		public static final byte[] CMD_UNLOCK =  new byte[]{0x04,0x00,0x00,0x00};
	
		
		//回复监视命令
		public static final byte[] ASW_OK =  new byte[]{0x00,0x01,0x00,0x00};
		/**
		 * These replies keep 0x01 in the second byte and count the first byte from 0x00 (ASW_OK)
		 * up to 0x05 (MNT_REFUSE).
		 */
		public static final byte[] ASW_FAIL =  new byte[]{0x01,0x01,0x00,0x00};
		public static final byte[] MNT_OK =  new byte[]{0x02,0x01,0x00,0x00};
		public static final byte[] MNT_BUSY =  new byte[]{0x03,0x01,0x00,0x00};
		public static final byte[] MNT_VERFAIL =  new byte[]{0x04,0x01,0x00,0x00};
		public static final byte[] MNT_REFUSE = new byte[] {0x05,0x01,0x00,0x00};
		
		//各类通讯的回复信息
		public static final byte[] CMD_TRANSCALL = new byte[]{0x07,0x01,0x00,0x00};//呼叫中继服务器
		/**
		 * Hex values: after 0x09 (CMD_TRANSTALK) the first byte goes to 0x10 and 0x11, which are
		 * 16 and 17 in decimal, not 10 and 11.
		 */
		public static final byte[] ASW_TRANSCALL_PERMITTED = new byte[]{0x10,0x01,0x00,0x00};//允许启动中继服务器
		public static final byte[] ASW_TRANSCALL_DENIED = new byte[]{0x11,0x01,0x00,0x00};//拒绝启动中继服务器
		public static final byte[] CMD_TRANSTALK = new byte[]{0x09,0x01,0x00,0x00};//开启中继服务器
		public static final byte[] CMD_TRANSOVER = new byte[]{0x08,0x01,0x00,0x00};//关闭中继服务器
		
		//区分中心主机或分机
		public static final byte[] TYPE_CENTER = new byte[]{0x00,0x00,0x00,0x00};  //管理中心主机
		/**
		 * Device types count the first byte from 0x00 (TYPE_CENTER) to 0x08 (TYPE_NETRF).
		 */
		public static final byte[] TYPE_DOOR = new byte[]{0x01,0x00,0x00,0x00};    //门口机
		public static final byte[] TYPE_XC = new byte[]{0x02,0x00,0x00,0x00};     //小区联网中心
		public static final byte[] TYPE_USER = new byte[]{0x03,0x00,0x00,0x00};   //用户机
		public static final byte[] TYPE_REMOTE = new byte[]{0x04,0x00,0x00,0x00}; //远程终端
		public static final byte[] TYPE_XCDOOR = new byte[]{0x05,0x00,0x00,0x00}; //小区门口机
		public static final byte[] TYPE_FDOOR = new byte[]{0x06,0x00,0x00,0x00};  //未注册门口机
		public static final byte[] TYPE_ZNBOX = new byte[]{0x07,0x00,0x00,0x00};  //智能箱
		public static final byte[] TYPE_NETRF = new byte[]{0x08,0x00,0x00,0x00};  //网络报警器
		/**
		 * The (byte) casts are needed because 0xFF is the int 255, outside the byte range; each
		 * element is stored as -1.
		 */
		public static final byte[] TYPE_ALL = new byte[]{(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF}; //模拟地址，用来表示任意地址
		
		//***************视频类型常量**************
		public static final byte[] VIDEO_TYPE_H264 = new byte[]{0x00,0x00,0x00,0x00};
		/**
		 * Differs from VIDEO_TYPE_H264 only in the first byte.
		 */
		public static final byte[] VIDEO_TYPE_MPEG4 = new byte[]{0x01,0x00,0x00,0x00};
			
		/**
		 * Read low byte first, the order UDPPacketHead uses for its fields, this is 0x0140 = 320.
		 */
		public static final byte[] VIDEO_WIDTH = new byte[]{0x40,0x01};
		/**
		 * Read the same way this is 0x00F0 = 240; the cast is needed because 0xF0 is outside the
		 * byte range, so it is stored as -16.
		 */
		public static final byte[] VIDEO_HEIGHT = new byte[]{(byte) 0xF0,0x00};
		
		/**
		 * Call-type names come in a one-home-two-device set and a plain set with matching Talk,
		 * Over, Permitted and Denied entries; compare them with equals.
		 */
		public static final String CALLTYPE_ONE_HOME_TWO_DEV_CALL = "udpOneHomeTwoDevCall";
		public static final String CALLTYPE_ONE_HOME_TWO_DEV_CALL_TALK = "udpOneHomeTwoDevCallTalk";
		public static final String CALLTYPE_ONE_HOME_TWO_DEV_CALL_OVER = "udpOneHomeTwoDevCallOver";
		public static final String CALLTYPE_ONE_HOME_TWO_DEV_CALL_PERMITTED = "udpOneHomeTwoDevCallPermitted";
		public static final String CALLTYPE_ONE_HOME_TWO_DEV_CALL_DENIED = "udpOneHomeTwoDevCallDenied";
		
		public static final String CALLTYPE_DOOR = "udpCallDoor";
		public static final String CALLTYPE_CENTER = "udpCallCenter";
		public static final String CALLTYPE_USER = "udpCallUser";
		public static final String CALLTYPE_CALL_PERMITTED = "udpCallPermitted";
		public static final String CALLTYPE_CALL_DENIED = "udpCallDenied";
		public static final String CALLTYPE_CALL_TALK = "udpCallTalk";
		public static final String CALLTYPE_CALL_OVER = "udpCallOver";
		/**
		 * Only the plain set has an unlock entry.
		 */
		public static final String CALLTYPE_CALL_UNLOCK = "udpUnlock";
}
