/*
 * Maps each device type to an integer code: DEV_TERMINAL takes its ordinal, 0, and every other
 * constant carries an explicit code from 6 to 30, read back through getValue.
 */
package com.brirolor.enums;

public enum Device {
	DEV_TERMINAL,
	DEVICE_TYPE_DK(6),
	DEVICE_TYPE_TG(7),
	DEVICE_TYPE_KT(8),
	DEVICE_TYPE_CZ(9),
	DEVICE_TYPE_CL(10),
	DEVICE_TYPE_JJ(11),
	DEVICE_TYPE_HW(12),
	DEVICE_TYPE_YW(13),
	DEVICE_TYPE_WS(14),
	DEVICE_TYPE_MC(15),
	DEVICE_TYPE_CC(16),
	DEVICE_TYPE_TY(17),
	DEVICE_TYPE_DS(18),
	DEVICE_TYPE_WH(19),
	DEVICE_TYPE_QJ(20),
	DEVICE_TYPE_DH(21),
	DEVICE_TYPE_LE(22),
	DEVICE_TYPE_ZY(23),
	DEVICE_TYPE_BM(24),
	DEVICE_TYPE_XF(25),
	DEVICE_TYPE_FS(26),
	DEVICE_TYPE_SG(27),
	DEVICE_TYPE_ML(28),
	DEVICE_TYPE_SWML(29),
	DEVICE_TYPE_QT(30);
	private int typeValue;
	
	/**
	 * Only DEV_TERMINAL uses this constructor, so its code is 0 only while it stays the first
	 * constant.
	 */
	private Device(){
		this.typeValue = this.ordinal();
	}
	
	private Device(int typeValue){
		this.typeValue = typeValue;
	}
	
	public int getValue(){
		return this.typeValue;
	}
}
