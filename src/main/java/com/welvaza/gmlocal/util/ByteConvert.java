package com.welvaza.gmlocal.util;

public class ByteConvert {
	/*
	 * Name: byte[] intTobyte(int i) 
	 * Description: change int to byte 
	 * Parameter: i need to change data
	 * Return:byte data
	 */
	public static byte[] intTobyte(int i) {
		// Little-endian: 0x12345678 becomes {0x78, 0x56, 0x34, 0x12}.
		byte[] buf = new byte[4];
		buf[0] = (byte) (i & 0x000000FF);
		buf[1] = (byte) ((i >> 8) & 0x000000FF);
		buf[2] = (byte) ((i >> 16) & 0x000000FF);
		buf[3] = (byte) ((i >> 24) & 0x000000FF);
		return buf;
	}

	/*
	 * Name: byte[] longToByte(long i) 
	 * Description: change long to byte 
	 * Parameter: i need to change data
	 * Return:byte data
	 */
	public static byte[] longToByte(long i) {
		byte[] buf = new byte[8];
		for (int j = 0; j < buf.length; j++) {
			// The (byte) cast keeps only the low 8 bits, so no mask is needed; the output is
			// little-endian, low byte first.
			buf[j] = (byte) (i >> 8 * j);
		}
		return buf;
	}

	public static byte[] shortToByte(short i) {
		byte[] buf = new byte[2];
		buf[0] = (byte) (i & 0xFF);
		buf[1] = (byte) ((i >> 8) & 0xFF);
		return buf;
	}

	/*
	 * Name: floatToByte(float f) 
	 * Description: change float to byte
	 * Parameter: f need to change data
	 * Return:byte data
	 */
	public byte[] floatToByte(float f) {
		// Raw IEEE 754 bits are written little-endian, and NaN payloads are kept.
		int i = Float.floatToRawIntBits(f);
		return intTobyte(i);
	}

	public static final int getInt(byte[] bytes) {
		// Reads the last four bytes; arrays shorter than 4 throw ArrayIndexOutOfBoundsException.
		return getInt(bytes, bytes.length - 1);
	}
	
	/**
	 * offSet is the index of the most significant byte, and bytes offSet-3..offSet are read
	 * little-endian. {1,2,3,4} with offSet 3 gives 0x04030201.
	 */
	public static final int getInt(byte[] bytes, int offSet) {
		int iRetValue = 0;

		iRetValue = (bytes[offSet] & 0x000000FF) << 24;
		iRetValue |= (bytes[offSet - 1] & 0x000000FF) << 16;
		iRetValue |= (bytes[offSet - 2] & 0x000000FF) << 8;
		iRetValue |= bytes[offSet - 3] & 0x000000FF;

		return iRetValue;
	}
	
	/**
	 * Reads eight bytes upward from offSet, little-endian, which is the inverse of longToByte.
	 */
	public static final long getLong(byte[] bytes, int offSet) {
		int index = 0; 
		long retDate = 0;
		 for (int i = 0; i < 8; i++) {// 按小端序逐字节拼接
             index = (i) * 8; // 定义左移的位数
             retDate |= ((long) (bytes[offSet + i] & 0xFF) << index);
         }
		 return retDate;
	}

	
	/**
	 * Unlike the other readers this is big-endian: bHigh 0x12 and bLow 0x34 give 0x1234.
	 */
	public static final short getShort(byte bHigh, byte bLow) {

		int iRetValue = 0;
		iRetValue = (bHigh & 0x000000FF) << 8;
		iRetValue |= bLow & 0x000000FF;

		return (short) iRetValue;
	}

}
