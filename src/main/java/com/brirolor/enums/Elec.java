/*
 * Lists the message codes of the electric-device exchange. The first six constants take their
 * ordinals 0 to 5, and the scene entries jump to explicit codes 8 to 11. getByteValue passes the
 * code to ByteConvert.intTobyte.
 */
package com.brirolor.enums;

import com.welvaza.gmlocal.util.ByteConvert;

public enum Elec {
	ELEC_GETDEVICE,	// 获取设备0
	ELEC_RETDEVICE,	// 返回设备1
	ELEC_GETSTATUS,	// 获取设备状态2
	ELEC_RETSTATUS,	// 返回设备状态3
	ELEC_CTRLDEVICE,// 设备控制4
	ELEC_RETROOM,	// 5
	ELEC_GETSCENCE(8),// 获取情景8
	ElEC_RETSCENCE(9),// 返回情景列表9
	ELEC_ACTIVESCENCE(10),// 执行场景10
	ELEC_RETACTISCENE(11);// 返回场景0x0b
	private int typeValue;
	
	/**
	 * Used by the first six constants, so inserting a constant ahead of them would shift their
	 * codes.
	 */
	private Elec(){
		this.typeValue = this.ordinal();
	}
	
	private Elec(int typeValue){
		this.typeValue = typeValue;
	}
	
	public int getValue(){
		return this.typeValue;
	}
	
	public byte[] getByteValue(){
		return ByteConvert.intTobyte(this.typeValue);
	}
}
