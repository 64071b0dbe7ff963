/*
 * Enumerates packet type codes. The 32 constants from TP_CALL to TP_MP3TIMECTRL take their
 * ordinals 0 to 31. The rest carry explicit codes in blocks starting at 512, 1280, 1536, 32768 and
 * 32848. getValue returns the code, and getByteValue passes it to ByteConvert.intTobyte.
 */
package com.brirolor.enums;

import com.welvaza.gmlocal.util.ByteConvert;

public enum PackType {
	/**
	 * The trailing hex in these comments is the code itself: TP_GUARD is ordinal 10, shown as a,
	 * and TP_GETUSERIP is 16, shown as 10.
	 */
	TP_CALL,		// 呼叫0
	TP_MAIL,		// 发送短信1
	TP_SIP,			// SIP2
	TP_WAP,			// WAP3
	TP_ALARM,		// 报警 4
	TP_GPRS,
	TP_PING,
	TP_IPDOWN,		// IP代下载7
	TP_PICTURE,		// 照片广告8
	TP_AFFICHE,		// 通告9
	TP_GUARD,		// guard a
	TP_GUARDCARD,	// 上传下载编码卡号b
	TP_USERCARD,	// 下载用户卡号数据c
	TP_DOWNMUSIC,	// 下载音乐d
	TP_IMAGE,		// 下载图片e
	TP_USERREFRESH,	// 用户数据刷新f
	TP_GETUSERIP,	// 获取数据表地址10
	TP_VERIFYPWD,	// 密码验证11
	TP_MONITOR,		// 监视12
	TP_MONITOROVER,
	TP_ELECTRIC,
	TP_BURROW,
	TP_CALLUSER,	// 呼梯16
	TP_SETSYSTIME,	// 设置系统时间
	TP_IDCARDDOWN,	// IC代下载18
	TP_READIP,		// 读取IP19
	TP_USERIDRECORD,// 用户ID记录1a
	TP_PUBLICMAIL,	// 公共信息响应1b
	TP_MEDIA,
	TP_DOWNANSWER,
	TP_COMPARELIST,	// 比较名单响应1e
	TP_MP3TIMECTRL,
	/**
	 * Explicit codes start here at 512, well above the ordinal range 0 to 31, so the two sets
	 * cannot collide.
	 */
	TP_TESTROUTE(512),
	TP_NATBURROW(513),
	TP_RTPBURROW(514),
	TP_DEVCHECK(515),
	TP_UPDATEPROC(516),
	TP_UPDATEEND(517),
	TP_GETAPPVERSION(518),
	TP_ELEVATOR(519),
	TP_UPDATEMSG(520),
	TP_GETREMOTEPWD(521),
	TP_SETREMOTEPWD(522),
	TP_SENDMACTOSRV(523),
	TP_CHANGEROOMID(524),
	TP_TRANCMDBYSRV(525),
	TP_TRANSRTP(526),
	TP_TRANSELECTRIC(527),
	TP_SENDSOFTVER(528),
	TP_RETUPDATEMSG(529),
	TP_BUTTONALARM(530),
	TP_LOCALDEVID(531),
	TP_ADVERTISEMENT(532),
	TP_MESSAGE(533),
	TP_CFG_SYSTEM(534),
	TP_ALARM2(535),		// 报警2
	TP_EXITAPPLICATION(536),
	TP_SYS_CONFIG(1280),
	TP_ROMOTECONFIG(1282),
	TP_VIDEO_CONFIG1(1536),
	/**
	 * 32768 is 0x8000, which matches the 8000 in the comment. The codes in this block run up to
	 * 32777, and the next block continues from 32848.
	 */
	TP_GETDEVADDR(32768),//获取设备地址8000
	TP_RESPDEVADDR(32769),//返回设备地址8001
	TP_GETCONFIGADDR(32770), // 获取配置服务器地址8002
	TP_RESCONFIGADDR(32771), // 返回配置服务器地址8003
	TP_WORKREG(32772), // 8004工作服务器注册/或登录，及注册处理返回
	TP_ONLINE(32773), // 8005在线信息
	TP_DEVCTRLCOM(32774),//8006
	TP_WORKREG2(32775),
	TP_PHONE_REGISTER(32776),//移动用户的注册
	TP_U9_REGISTER(32777),		//U9用户
	TP_RTPDATA(32848),
	TP_CALLUSER2(32849),
	TP_RETCALLUSER2(32850),
	TP_NONE(32851);//无效消息
	private int typeValue;
	
	/**
	 * Ordinal-based, so the order of the first 32 constants fixes their codes, and reordering them
	 * changes what is sent.
	 */
	private PackType(){
		this.typeValue = this.ordinal();
	}
	
	private PackType(int typeValue){
		this.typeValue = typeValue;
	}
	
	public int getValue(){
		return this.typeValue;
	}
	
	public byte[] getByteValue(){
		return ByteConvert.intTobyte(this.typeValue);
	}
}
