/*
 * Java bindings to native ADPCM routines in the video_decode library, which the static block loads
 * when the class is first initialised; codecInit sets up the decoder, then the encoder.
 */
package com.welvaza.gmlocal.videotalk;

public class ADPCMCodec {
	public native int encodeInit();//初始化
	public native int decodeInit();//初始化
	//解码程序
	public native int audiodecode(byte[] inBuf, int inLen, short[] outBuf);
	//编码程序
	public native int audioencode(short[] inBuf, int inLen,byte[] outBuf);
	
	//加载本地动态链接库
	static{
		System.loadLibrary("video_decode"); 		
	}
	
	public int codecInit(){
		decodeInit();
		encodeInit();

		return 0;
	}
}
