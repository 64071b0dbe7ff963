/*
 * Encodes a terminal's online state as its ordinal, so TERM_OFFLINE is 0 and TERM_ONLINE is 1,
 * with a byte form from ByteConvert.intTobyte.
 */
package com.brirolor.enums;

import com.welvaza.gmlocal.util.ByteConvert;

public enum TermState {
	TERM_OFFLINE,
	TERM_ONLINE;
	private int typeValue;
	
	private TermState(){
		this.typeValue = this.ordinal();
	}
	
	private TermState(int typeValue){
		this.typeValue = typeValue;
	}
	
	public int getValue(){
		return this.typeValue;
	}
	
	public byte[] getByteValue(){
		return ByteConvert.intTobyte(this.typeValue);
	}
}
