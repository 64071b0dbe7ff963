/*
 * Callback that receives raw byte buffers, plus integer codes for the message kinds.
 */
package com.welvaza.gmlocal.udp;

public interface CallBack {
	
	void onReceive(byte[] buf);
	
	public static final int TYPE_DEVICE_LIST = 1;
	public static final int TYPE_SCENE_LIST = 2;
	public static final int TYPE_LOGIN = 3;
	public static final int TYPE_CONTROL_ELE = 4;
	public static final int TYPE_CONTROL_SCENE = 5;

}
