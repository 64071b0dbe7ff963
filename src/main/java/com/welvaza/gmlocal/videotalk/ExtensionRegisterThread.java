package com.welvaza.gmlocal.videotalk;

import android.content.Context;
import android.util.Log;

import com.welvaza.gmlocal.util.NetworkUtil;

public class ExtensionRegisterThread extends Thread{
	private Context mContext;
	private String remoteIP;
	public ExtensionRegisterThread(Context context,String remoteIP) {
		this.remoteIP=remoteIP;
		mContext=context;
	}
	public void run(){
		try {
			UDPProtocol protocol=new UDPProtocol();
			byte[] temp=protocol.extensionRegister();
			// The registration packet is built once and resent to UDPSocket.PORT every 60 s while
			// the network state is 1. An interrupt during sleep ends the thread through the catch.
			while (!this.isInterrupted()) {
				if (NetworkUtil.getNetworkState(mContext)==1) {
					UDPSocket.sendUdpData(remoteIP, UDPSocket.PORT, temp);
				}
				sleep(60000);
			}
		} catch (Exception e) {
			Log.v("ExtensionRegisterThread", "\ufffd\u05bb\ufffd\ufffd\u01fc\ufffd\ufffd\u07f3\u033d\ufffd\ufffd\ufffd!");
		}
	}
}
