/*
 * Runs a UDP endpoint for call signalling on one shared socket. run() blocks receiving datagrams
 * and hands each to dealRecData, while three helper threads started by the constructor send queued
 * packets, dispatch data to callbacks and expire deduplication records. Outgoing commands are
 * queued in the static sendList by the udp* helpers and sendUdpData, and SendThread resends each
 * one until a 4-byte reply with the same leading id arrives or its send count runs out. Incoming
 * packets of 12 bytes or more are acknowledged when their id is non-zero, dropped if repeated
 * within 3200 ms, passed to the registered CallBacks, and parsed for video-config and call-control
 * commands that update CallParameters, open VideoDisplay or stop the ringtone. The constructor
 * must run before run(), and close() stops the helpers and closes the socket that all instances
 * share.
 */
package com.welvaza.gmlocal.videotalk;

import android.content.Intent;
import android.util.Log;

import com.welvaza.gmlocal.udp.CallBack;
import com.welvaza.gmlocal.util.ByteConvert;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * ClassName: UDPSocket <br/>
 * Function: UDP服务端.<br/>
 */
public class UDPSocket implements Runnable{

    /** 服务端端口 . */
    public static final int PORT = 7800;
    /** 设置ID号是否回复标记。true 已回复，false 没有回复. */
    private boolean ID_RETURN=false;
    /** 发送的UDP报文. */
    public static Vector<UDPPacket> sendList = new Vector<UDPPacket>();
    /** 收到的UDP报文. */
    public static Vector<UDPPacket> recList = new Vector<UDPPacket>();
    /** 发送线程等待/唤醒用的锁. */
    private static byte[] packetSend = new byte[0];
    /** 一个锁定. */
    private static byte[] lock = new byte[0];
    /** UDP回调列表. */
    private static Vector<CallBack> mCallBacks = new Vector<CallBack>();
    /** UDP Socket. */
    private static DatagramSocket udpSendSocket;
    /** SendThread线程是否还在执行. */
    private static volatile boolean threadSending = true;
    /** UDP发送线程. */
    private static Thread sendThread;
    /** UDP回调线程. */
    private UDPCallbackThread udpCallbackThread;
    /** UDP判断超时线程. */
    private PacketTimeoutThread packetTimeoutThread;
    /** 日志标签 . */
    private static final String LOGTAG = "TCUDP";
	/**报文去重超时时间*/
    private final int PACKET_RETRY_TIMEOUT = 400 * 8;
    /** 呼叫的中心IP . */
    public  static  String callingIp = "";
    /** 呼叫返回标记. */
    public  static  boolean  CALL_RETURN = false;
    /** 获取设备返回标记. */
    public  static  boolean GET_DEV_RETURN = false;
    /**一户两机视频类型标识 */
    private String videoType="";

    /**
     * Creates a new instance of UDPSocket.
     */
    public UDPSocket() {
        try {
            // The socket is static, so every instance shares it and an open one is reused. A new
            // DatagramSocket() binds to any free local port, so peers send their replies to that
            // port and not to PORT.
            if(udpSendSocket ==null || udpSendSocket.isClosed())
                udpSendSocket = new DatagramSocket();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 启动发送线程
        sendThread = new SendThread();
        // The thread references are replaced on each construction, so close() only reaches the
        // threads of the most recent instance.
        sendThread.start();
        // 启动回调线程
        udpCallbackThread = new UDPCallbackThread();
        udpCallbackThread.start();
        // 超时监听线程
        packetTimeoutThread = new PacketTimeoutThread();
        // The timeout thread must exist before the first receive, because dealRecData calls
        // putData on it without a null check.
        packetTimeoutThread.start();
    }

    /**
     * 
     * (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {

        // Loops until the sleep after a failed receive is interrupted, which is the only exit from
        // this method.
        while (true) {
            Log.v(LOGTAG, "---<UDPSocket>thread receiver start -- sendList" + ":" + sendList.size() + "  recList" + ":" + recList.size());
            // Caps the deduplication list: once it holds more than 15 records, they are all
            // dropped, even ones still inside the 3200 ms window.
            if (recList.size() > 15) {
            	recList.clear();
            }
       
              // A fresh 10 KB buffer on every pass lets each stored UDPPacket keep its own bytes.
              // DatagramPacket silently truncates any longer datagram to this size.
              byte[] data = new byte[1024 * 10];
	            // 接收存放数据的类structure
	            DatagramPacket packet = new DatagramPacket(data, data.length);
	            try {
	                // Blocks until a datagram arrives. It throws once the socket is closed, for
	                // example by close().
	                udpSendSocket.receive(packet);
	            } catch (Exception e) {
	                e.printStackTrace();
	                // Any receive failure, including a closed socket, parks the loop for ten
	                // minutes before it tries again on the same socket field.
	                try {
	                	/**睡眠10分钟*/
	                    Thread.sleep(1000 * 60 * 10);
	                } catch (InterruptedException e1) {
	                    e1.printStackTrace();
	                    // Interrupting the receiver during that sleep is what ends run().
	                    return; // closed
	                }
	                continue;
	            }

	            // Parsing runs on the receiver thread, so a slow branch here delays the next
	            // receive.
	            dealRecData(packet);
        }
    }

    /**
     * Stops the send, callback and timeout threads and closes the socket, whose receive loop then
     * ends when its executor is shut down; a new UDPSocket opens another.
     */
    public void close() {
        // Cleared first so SendThread's loop condition fails once its wait or sleep is
        // interrupted.
        threadSending = false;
        sendThread.interrupt();
        udpCallbackThread.interrupt();
        packetTimeoutThread.interrupt();
        // Closing the socket makes the blocked receive in run() throw, which sends that loop into
        // its ten-minute sleep.
        udpSendSocket.close();
    }

    /**
     * 处理接收到的UDP报文并回调接收到的UDP报文.
     * @param packet
     */
    public void dealRecData(DatagramPacket packet) {
        // The arrival time stored here as sendDate is what both the duplicate check and
        // PacketTimeoutThread measure their 3200 ms against.
        UDPPacket pt = new UDPPacket(packet, new Date(), null, 0);
        byte[] id = new byte[4];
        final byte[] data = new byte[packet.getLength()];
        int dataLength = packet.getLength();
        String fromIp = packet.getAddress().getHostAddress();
        System.arraycopy(packet.getData(), 0, data, 0, packet.getLength());
        // Math.min keeps the copy in bounds for datagrams shorter than 4 bytes. The unfilled id
        // bytes then stay zero.
        System.arraycopy(data, 0, id, 0, Math.min(4, dataLength));
        // The packet id is read from the first four bytes with ByteConvert.getInt. Every id
        // comparison in this class goes through the same call, so sent and received ids are read
        // the same way.
        int packetId = ByteConvert.getInt(id, 3);
        // A datagram of exactly 4 bytes is treated as an acknowledgement. Lengths 5 to 11 match
        // neither branch and are ignored.
        if (dataLength == 4) {
            Log.v(LOGTAG, "---<UDPSocket>receive 4Byte packet data");
            // 是报文ID回复报文
            for (int i = 0; i < sendList.size(); i++) {

                if (!sendList.isEmpty() && i <= sendList.size()) {
                    UDPPacket sent = sendList.get(i);
                    byte[] sentId = new byte[4];
                    System.arraycopy(sent.packet.getData(), 0, sentId, 0, 4);

                    // A match means the peer confirmed this queued packet, so it is removed and
                    // SendThread stops resending it.
                    if (ByteConvert.getInt(sentId, 3) == packetId) {
                        ID_RETURN = true;
                        Log.v(LOGTAG, "---<UDPSocket>receive effective packet");
                        if (!sendList.isEmpty()) {
                            sendList.remove(sent);
                        }
                        break;
                    }
                }
            }
        } else if (dataLength >= 12) {
            // 不是回复，是其他报文
            boolean isDuplicate = false;

			// Packets with id 0 are never acknowledged and never deduplicated, so every copy of
			// them is processed.
			if (packetId != 0) {
				// id为0的报文，不回复ID,直接处理;
				// 不为0的报文，有可能受到重复报文，需要去重检测
				// 给数据发送方回复收到报文ID
				returnID(data, fromIp, packet.getPort());
				if (recList.size() > 0) {
					for (int i = 0; i < recList.size(); i++) {
						// 将packet的data中包含的ID提取出来，并与ID相比较
						UDPPacket received = recList.get(i);
						String ip = received.packet.getAddress().getHostAddress();
						long recTime = received.sendDate.getTime(); // 最近一次收到报文的时间戳
						byte[] receivedId = new byte[4];
						System.arraycopy(received.packet.getData(), 0, receivedId, 0, 4);
						// A repeat needs the same id from the same source address; the port is not
						// compared.
						if (ByteConvert.getInt(receivedId, 3) == packetId && ip.equals(fromIp)) // 判断报文ID和来源是否一致，且与上次收到的时间差在去重超时时间以内，则当前报文为重复发送，直接返回不处理
						{
							// For example, a first copy stored at t=1000 ms makes a copy at t=3000
							// a duplicate (2000 < 3200), while a copy at t=4500 (3500 ms later) is
							// processed again.
							if (System.currentTimeMillis() - recTime < PACKET_RETRY_TIMEOUT) {
								Log.v(LOGTAG, "---<UDPSocket>receive duplicate command");
								isDuplicate = true;
								break;
							}
						}
					}
				}
            }
            if (isDuplicate){
                return;
            }

            // Builds a hex dump of the received bytes, padding single-digit values with a leading
            // zero so every byte shows as two characters.
            StringBuffer sB = new StringBuffer("Receive data: ");
            for (int x = 0; x < dataLength; x++) {
                String s = Integer.toHexString(data[x] & 0xff).toUpperCase();
                if (s.length() == 1) {
                    sB.append("0" + s + " ");
                } else {
                    sB.append(s + " ");
                }
            }

            Log.v(LOGTAG, "---<UDPSocket>receive data" + ", come from:" + fromIp + ":" + packet.getPort() + " - length:" + dataLength);
            Log.d(LOGTAG, sB.toString());
            // Only accepted packets are recorded, so the 3200 ms window counts from the first
            // accepted copy, not from the latest repeat.
            recList.add(pt);
            // The same UDPPacket object is the key in the timeout map, so expiry can remove
            // exactly this record from recList.
            packetTimeoutThread.putData(pt);
            if (udpCallbackThread != null)
                udpCallbackThread.pushData(data);
            // Bytes 8 and 9 select the command. The dataLength >= 12 branch guarantees these
            // indexes exist.
            if (data[8] == 0x00 && data[9] == 0x06) // 视频配置命令字
            {
                Log.v(LOGTAG, "---<UDPSocket>receive \"video config\" " + "command" + ", CallParameters.VIDEO_CONFIG_LENGTH=" + CallParameters.VIDEO_CONFIG_LENGTH);
                // The config length is read at offset 79 and the payload starts at 80. -1 marks a
                // packet too short to carry a length.
                int configLength = dataLength >= 80 ? ByteConvert.getInt(data, 79) : -1;
                // The length is accepted only if the payload fits. For example, with dataLength
                // 100 a length of 20 is copied from bytes 80 to 99, while 21 is rejected and the
                // previous config is kept.
                if (configLength >= 0 && configLength <= dataLength - 80) {
                    CallParameters.VIDEO_CONFIG_LENGTH = configLength;
                    CallParameters.VIDEO_CONFIG_DATA = new byte[CallParameters.VIDEO_CONFIG_LENGTH];
                    System.arraycopy(data, 80, CallParameters.VIDEO_CONFIG_DATA, 0, CallParameters.VIDEO_CONFIG_LENGTH);
                } else {
                    Log.w(LOGTAG, "---<UDPSocket>invalid \"video config\" length:" + configLength + ", packet length:" + dataLength);
                }
            }else if(dataLength >= 16 && data[8] == 0x00 && data[9] == 0x00 && data[10] == 0x00 && data[11] == 0x00){

            	//一户两机呼叫命令字 07 01 00 00
            	if(dataLength >= 92 && data[12] == 0x07 && data[13] == 0x01 && data[14] == 0x00 && data[15] == 0x00){
            		Log.v(LOGTAG, "---<UDPSocket>receive \"one-home-two-dev call\" " + "command");
            		// A call that arrives while CALL_BUSY is set gets a denial and changes no
            		// local state.
            		if( CallParameters.CALL_BUSY){	//收到呼叫命令，如果处在通话状态，则向网关返回设备不可用
            			udpTransCallDenied(fromIp, CallParameters.NOT_TRANS_BY_CENTER, 4);
            		}else{
            			// Setting busy before the permit reply and the activity launch makes any
            			// second call arriving meanwhile take the denied branch.
            			CallParameters.CALL_BUSY  =  true;

            			//0x00 H264； 0x01 MPEG-4
           			 if (data[68] == 0x00) {
           				videoType = "VIDEO_H264";
           			} else if (data[68] == 0x01) {
           				videoType = "VIDEO_MPEG4";
           			}
           			String type = null;

           			/**
           			 * 调用类型: 
           			 * 0x00 TYPE_CENTER
           			 * 0x01 TYPE_DOOR
           			 * 0x02 TYPE_XC
           			 * 0x03 TYPE_USER
           			 */
           			if(data[64] ==0x00)
           			{
           				type = "TYPE_CENTER";
           			}else if(data[64] ==0x01)
           			{
           				type = "TYPE_DOOR";
           			}else if(data[64] ==0x02)
           			{
           				type = "TYPE_XC";
           			}else if(data[64] ==0x03)
           			{
           				type = "TYPE_USER";
           			}
        			UDPService.acquireLock();
            			//向网关返回 设备可用状态的命令
            			udpTransCallPermitted(fromIp, CallParameters.NOT_TRANS_BY_CENTER, 4);
            			byte[] sendIp =new byte[16];
            			// The dataLength >= 92 check guarantees bytes 76 to 91 exist. They are
            			// read as text and trimmed.
            			System.arraycopy(data, 76, sendIp, 0, 16);
            			String ip =new String(sendIp).trim();

            			// NEW_TASK is needed because the activity is started from the service
            			// context and not from an activity.
            			Intent it = new Intent().setClass(UDPService.context, VideoDisplay.class).
            					addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("callType", type).putExtra("videoType",videoType)
            					.putExtra("sendIP", ip).putExtra("mainDevIP", fromIp);
            			UDPService.context.startActivity(it);
            			// The player is stopped and re-initialised before starting, so a ringtone
            			// still playing from an earlier call is reset first.
            			RingtonePlayer.stopPlayer();
	        			RingtonePlayer.initPlayer(UDPService.context);
	        			RingtonePlayer.startPlayer();
            		}
            	//收到一户两机接听命令 09 01 00 00
            	}else if(data[12] == 0x09 && data[13] == 0x01 && data[14] == 0x00 && data[15] == 0x00){
            		// Clearing busy here lets the next call through. isSendCallOver is cleared
            		// together with it.
            		CallParameters.CALL_BUSY = false;
            		/**是否可以发送通话结束指令*/
            		CallParameters.isSendCallOver = false;
            		Log.v(LOGTAG, "---<UDPSocket>receive \"one-home-two-dev call-answer\" " + "command");
            		RingtonePlayer.stopPlayer();
            		if (UDPService.context != null) {
						// The FinishMonitorGateway broadcast is sent only when the service context
						// is set, and the same guard is repeated in the call-over branch.
						UDPService.context.sendBroadcast(new Intent("FinishMonitorGateway"));
					}
            	}//收到一户两机呼叫结束命令 08 01 00 00 或 03 00 00 00
            	else if((data[12] == 0x08 && data[13] == 0x01 && data[14] == 0x00 && data[15] == 0x00) ||
            			(data[12] == 0x03 && data[13] == 0x00 && data[14] == 0x00 && data[15] == 0x00)){
            		// Two command codes both end the call: they clear busy, stop the ringtone and
            		// send the same broadcast.
            		CallParameters.CALL_BUSY = false;
            		Log.v(LOGTAG, "---<UDPSocket>receive \"one-home-two-dev call-over\" " + "command");
            		RingtonePlayer.stopPlayer();
            		if (UDPService.context != null) {
						UDPService.context.sendBroadcast(new Intent("FinishMonitorGateway"));
					}
            	}

            }
        }
    }

    /**
     * Wakes SendThread if it is waiting on packetSend for an empty queue. Every queueing method
     * calls this right after adding to sendList.
     */
    public static void notifySendThread() {
        if (sendThread != null) {
            synchronized (packetSend) {
                packetSend.notify();
            }
        }
    }

    /**
     * 向中心返回 设备可用类型
     * 端口：7800
     * @param fromIp
     * @param deviceId
     * @param retryTimes
     */
    public static void udpTransCallPermitted(String fromIp, byte[] deviceId, int retryTimes){
    	 // The reply always goes to PORT on the calling address, not to the port the call came
    	 // from. retryTimes becomes the packet's send limit.
    	 UDPProtocol protocol = new UDPProtocol();
    	 byte[] data = protocol.transCallPermitted(fromIp.getBytes(),deviceId );
    	 try {
             InetAddress addr = InetAddress.getByName(fromIp);
             DatagramPacket packet = new DatagramPacket(data, data.length, addr, UDPSocket.PORT);
             UDPPacket pt = new UDPPacket(packet, new Date(), "udpOneHomeTwoDevCallPermitted", retryTimes);
             sendList.add(pt);
             notifySendThread();
             Log.v(LOGTAG, "---<UDPSocket>send \"one-home-two-dev call-permitted\" command");
         } catch (Exception e) {
             e.printStackTrace();
         }
    }

    /**
     * 向中心返回 设备不可用类型
     * 端口：7800
     * @param fromIp
     * @param deviceId
     * @param retryTimes
     */
    public static void udpTransCallDenied(String fromIp, byte[] deviceId, int retryTimes){
    	 // Built like the permit reply but with transCallDenied. It is queued the same way, so it
    	 // is retried until acknowledged or out of tries.
    	 UDPProtocol protocol = new UDPProtocol();
    	 byte[] data = protocol.transCallDenied(fromIp.getBytes(),deviceId );
    	 try {
             InetAddress addr = InetAddress.getByName(fromIp);
             DatagramPacket packet = new DatagramPacket(data, data.length, addr, UDPSocket.PORT);
             UDPPacket pt = new UDPPacket(packet, new Date(), "udpOneHomeTwoDevCallDenied", retryTimes);
             sendList.add(pt);
             notifySendThread();
             Log.v(LOGTAG, "---<UDPSocket>send \"one-home-two-dev call-denied\" command");
         } catch (Exception e) {
             e.printStackTrace();
         }
    }

    /**
     * 向中心返回 APP呼叫开始接听状态
     * 端口：7800
     * @param fromIp
     * @param deviceId
     * @param retryTimes
     */
    public static void udpTransCallTalk(String fromIp, byte[] deviceId, int retryTimes){
    	 UDPProtocol protocol = new UDPProtocol();
    	 // The calling address is also passed in as bytes to transCallTalk, apart from being the
    	 // destination.
    	 byte[] data = protocol.transCallTalk(fromIp.getBytes(),deviceId );
    	 try {
             InetAddress addr = InetAddress.getByName(fromIp);
             DatagramPacket packet = new DatagramPacket(data, data.length, addr, UDPSocket.PORT);
             UDPPacket pt = new UDPPacket(packet, new Date(), "udpOneHomeTwoDevCallTalk", retryTimes);
             sendList.add(pt);
             notifySendThread();
             Log.v(LOGTAG, "---<UDPSocket>send \"one-home-two-dev call-answer\" command");
         } catch (Exception e) {
             e.printStackTrace();
         }
    }
    /**
     * 向中心返回 APP呼叫结束
     * 端口：7800
     * @param fromIp
     * @param deviceId
     * @param retryTimes
     */
    public static void udpTransCallOver(String fromIp, byte[] deviceId, int retryTimes){
    	// Busy is cleared before the packet is built, so it stays cleared even if resolving the
    	// address fails and nothing is queued.
    	CallParameters.CALL_BUSY  =  false;
    	 UDPProtocol protocol = new UDPProtocol();
    	 byte[] data = protocol.transCallOver(fromIp.getBytes(),deviceId );
    	 try {
             InetAddress addr = InetAddress.getByName(fromIp);
             DatagramPacket packet = new DatagramPacket(data, data.length, addr, UDPSocket.PORT);
             UDPPacket pt = new UDPPacket(packet, new Date(), "udpOneHomeTwoDevCallOver", retryTimes);
             sendList.add(pt);
             notifySendThread();
             Log.v(LOGTAG, "---<UDPSocket>send \"one-home-two-dev call-over\" command");
         } catch (Exception e) {
             e.printStackTrace();
         }
    }

    /**
     * Call talk.
     * callTalk:(启动呼叫后服务器返回呼叫接通执行命令). <br/>
     *
     * @param fromIp
     *            target address
     * @param retryTimes
     */
    public static void udpCallTalk(String fromIp, int retryTimes) {
        UDPProtocol protocol = new UDPProtocol();
        // The payload comes from UDPProtocol.callTalk(1), and the packet is queued for PORT on
        // fromIp with retryTimes sends.
        byte[] data = protocol.callTalk(1);
        try {
            InetAddress addr = InetAddress.getByName(fromIp);
            DatagramPacket packet = new DatagramPacket(data, data.length, addr, UDPSocket.PORT);
            UDPPacket pt = new UDPPacket(packet, new Date(), "udpCallTalk", retryTimes);
            sendList.add(pt);
            notifySendThread();
            Log.v(LOGTAG, "---<UDPSocket>send \"call-talk\" command");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Call over.
     * callOver:(终止呼叫，释放呼叫). <br/>
     *
     * @param callerIP
     *            calling device address
     * @param fromIp
     *            target address
     * @param retryTimes
     *            resending times of udp packet
     */
    public static void udpCallOver(String fromIp, String callerIP, int retryTimes) {
    	// As in udpTransCallOver, busy is cleared before anything is sent.
    	CallParameters.CALL_BUSY  =  false;
        UDPProtocol protocol = new UDPProtocol();
        byte[] data = protocol.callOver(1);
        try {
            InetAddress addr = InetAddress.getByName(fromIp);
            DatagramPacket packet = new DatagramPacket(data, data.length, addr, UDPSocket.PORT);
            UDPPacket pt = new UDPPacket(packet, new Date(), "udpCallOver", retryTimes);
            sendList.add(pt);
            notifySendThread();
            Log.v(LOGTAG, "---<UDPSocket>send \"call-over\" command");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlock.
     * unlock:(one button unlock). <br/>
     *
     * @param fromIp
     *            data parapket from address
     * @param retryTimes
     */
    public static void udpUnlock(String fromIp, int retryTimes) {
        UDPProtocol protocol = new UDPProtocol();
        byte[] data = protocol.unlock(1);
        try {
            // A null fromIp falls back to callingIp, the stored address of the current caller.
            InetAddress addr = InetAddress.getByName(null == fromIp ? callingIp : fromIp);
            DatagramPacket packet = new DatagramPacket(data, data.length, addr, UDPSocket.PORT);
            UDPPacket pt = new UDPPacket(packet, new Date(), "udpUnlock", retryTimes);
            sendList.add(pt);
            notifySendThread();
            Log.v(LOGTAG, "---<UDPSocket>send \"unlock\" command");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 返回接收到的UDP包的包序号.
     *
     * @param data
     * @param ip
     * @param port
     */

    private void returnID(byte[] data, String ip, int port) {

        // The ack echoes the first 4 bytes (the packet id) to the sender's source port. The caller
        // guarantees at least 12 bytes.
        byte[] id = new byte[4];
        try {
            System.arraycopy(data, 0, id, 0, 4);
            DatagramPacket dp = new DatagramPacket(id, id.length, InetAddress.getByName(ip), port);
            // The ack is sent at once on the receiver thread, bypassing sendList, so it is sent a
            // single time with no retries.
            udpSendSocket.send(dp);
            Log.v(LOGTAG, "---<UDPSocket>return \"packet id\" to sender");

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 发送UDP数据.
     *
     * @param ipStr
     * @param port
     * @param data
     */
    public static void sendUdpData(String ipStr, int port, byte[] data) {
        try {

                // Unlike the udp* helpers, the destination port is the caller's and the packet is
                // built by a different UDPPacket constructor.
                UDPPacket pt = new UDPPacket(ipStr, port, 6, data);
                sendList.add(pt);
                notifySendThread();

        } catch (Exception e) {
	      Log.e(LOGTAG, "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u02a7\ufffd\u0723\ufffd"+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 添加UDPCallback.
     *
     * @param cb
     */
    public static synchronized void addCallBack(CallBack cb) {
        if (cb != null) {
            try {
                synchronized (lock) {
                    if (mCallBacks == null) {
                        mCallBacks = new Vector<CallBack>();
                    } else {
                        // 已存在则先移除，避免重复添加
                        mCallBacks.remove(cb);
                    }
                    mCallBacks.add(cb);
                }

            } catch (Exception e) {
                Log.i(LOGTAG, "\ufffd\ufffd\u04fb\u0635\ufffd\u02a7\ufffd\ufffd!");
                e.printStackTrace();
            }
        }
    }

    /**
     * 移除UDPCallback.
     *
     * @param cb
     */
    public static void removeCallBack(CallBack cb) {
        synchronized (lock) {
            // This uses the outer static lock. Inside UDPCallbackThread, lock names that thread's
            // own field instead, so removal and dispatch do not share a monitor.
            mCallBacks.remove(cb);
        }
    }

    /**
     * UDP回调线程. <br/>
     */
    private static class UDPCallbackThread extends Thread {

        /**
         * This field shadows the outer static lock, so pushData and run coordinate only with each
         * other.
         */
        private byte[] lock = new byte[0];
        private Stack<byte[]> recDatas = new Stack<byte[]>();

        public void pushData(byte[] data) {
            synchronized (lock) {
                recDatas.push(data);
                // notify is sent only while the thread is parked in wait; otherwise the run loop's
                // isEmpty check picks up the new data.
                if (this.getState() == State.WAITING) {
                    lock.notify();
                }
            }
        }

        @Override
        public void run() {

            byte[] data;
            try {
                while (!this.isInterrupted()) {
                    synchronized (lock) {
                        while (recDatas.isEmpty())
                            lock.wait();
                    }
                    // Stack extends Vector, so remove(0) takes the oldest pushed data and
                    // callbacks see packets in arrival order, not stack order.
                    data = recDatas.remove(0);
                    synchronized (lock) {

                        // The size checks on each pass let the loop continue while callbacks are
                        // added or removed during dispatch.
                        for (int i = 0; i < mCallBacks.size(); i++) {
                            if (mCallBacks.isEmpty() || i >= mCallBacks.size())
                                continue;
                            try {
                                // A callback that throws is logged and skipped, so the remaining
                                // callbacks still receive the data.
                                mCallBacks.get(i).onReceive(data);

                            } catch (Exception e) {
                                Log.w(LOGTAG, "UDP\ufffd\u0635\ufffd\ufffd\ufffd\ufffd\ufffd! " + e.getMessage());
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt from close() arrives while the thread waits and ends it here.
                e.printStackTrace();
            }

        }
    }

    /**
     * UDPPacket 超时移除线程. <br/>
     */
    private class PacketTimeoutThread extends Thread {

        private byte[] lock = new byte[0];
        /**
         * Each record maps to the time it was stored. ConcurrentHashMap allows removal while its
         * entry set is being iterated.
         */
        private Map<UDPPacket, Long> waitPackages = new ConcurrentHashMap<UDPPacket, Long>();

        public void putData(UDPPacket pack) {
            synchronized (lock) {
                // Past 30 records the map is emptied, and the dropped records are then never
                // expired from recList by this thread.
                if (waitPackages.size() > 30) {
                    waitPackages.clear();
                }
                waitPackages.put(pack, System.currentTimeMillis());
                if (this.getState() == State.WAITING) {
                    lock.notify();
                }
            }
        }

        @Override
        public void run() {

            try {
                while (!this.isInterrupted()) {
                    Log.v(LOGTAG, "wait remove packet=" + waitPackages.size() + " sendListCount=" + recList.size());
                    synchronized (lock) {
                        // The thread waits only when nothing can expire. A single wait, with no
                        // loop, is enough because the scan below handles an empty map.
                        if (waitPackages.isEmpty() || recList.isEmpty()) {
                            lock.wait();
                        }
                        Set<Map.Entry<UDPPacket, Long>> entrySet = waitPackages.entrySet();
                        Iterator<Map.Entry<UDPPacket, Long>> iterator = entrySet.iterator();
                        Map.Entry<UDPPacket, Long> entry = null;
                        while (iterator.hasNext()) {
                            entry = iterator.next();
                            if (entry != null) {
                                // Records expire 3200 ms after arrival. With the 1 s sleep they
                                // leave recList between 3.2 and about 4.2 s after arrival.
                                if ((entry.getValue() + PACKET_RETRY_TIMEOUT) <= System.currentTimeMillis()) {

                                    recList.remove(entry.getKey());
                                    waitPackages.remove(entry.getKey());
                                }
                            } else {
                                entrySet.remove(entry);
                            }
                        }
                    }
                    // sleep or wait throwing InterruptedException, as after close(), ends the
                    // thread through the outer catch.
                    sleep(1000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    private class SendThread extends Thread {

        @Override
        public void run() {

            // The flag is set again when the thread starts, so a new instance's sender runs even
            // after an earlier close().
            threadSending = true;

            while (threadSending) {

                Log.v(LOGTAG, "---<UDPSocket>thread sender start -- sendList" + ":" + sendList.size() + "  recList" + ":" + recList.size());
                if (sendList.size() != 0) {

                    for (int j = 0; j < sendList.size(); j++) {
                        UDPPacket packet;

                        packet = sendList.get(j);
                        try {
                            // Each packet is sent at most totalTimes times, one send per pass over
                            // the queue. It leaves the queue when acknowledged or on the pass
                            // after its last send.
                            if (packet.sendTimes < packet.totalTimes) {

                                udpSendSocket.send(packet.packet);
                                // With one packet queued and retryTimes 4, it is sent four times
                                // about 500 ms apart and removed on the fifth pass, unless the ack
                                // arrives first.
                                packet.sendTimes = packet.sendTimes + 1;
                                Log.v(LOGTAG, "---<UDPSocket>send \"" + packet.packetType + "\" command" + ", send to:" + packet.packet.getAddress().getHostAddress() + ":" + packet.packet.getPort()
                                        + ", send times=" + packet.sendTimes);
                                StringBuffer sB = new StringBuffer("Send data: ");
                                // The dump covers the whole data buffer of the packet, with
                                // single-digit values padded to two characters.
                                byte[] bs = packet.packet.getData();
                                for (byte b : bs) {
                                    String s = Integer.toHexString(b & 0xff).toUpperCase();
                                    if (s.length() == 1) {
                                        sB.append("0" + s + " ");
                                    } else {
                                        sB.append(s + " ");
                                    }
                                }
                                Log.d(LOGTAG, sB.toString());

                            } else {
                                if (!sendList.isEmpty()) {
                                    sendList.remove(packet);
                                }
                                Log.v(LOGTAG, "---<UDPSocket>" + packet.packetType + " send timeout");
                            }
                            // The 500 ms pause after every packet spaces out the retries, so a
                            // queue of n packets takes about n × 500 ms per pass.
                            Thread.sleep(500);
                        } catch (Exception e) {
                            // A packet whose send fails is dropped without retries, and the rest
                            // of this pass is skipped.
                            if (sendList != null && !sendList.isEmpty())
                                sendList.remove(packet);
                            e.printStackTrace();
                            break;
                        }

                    }
                } else {
                    synchronized (packetSend) {
                        try {
                            // The queue is re-checked under the lock before waiting, so a packet
                            // queued before this point is not left unsent.
                            if (sendList.isEmpty())
                                packetSend.wait();
	                    } catch (InterruptedException e) {
	                        // An interrupt while waiting is only logged, and the loop then
	                        // re-checks threadSending to decide whether to exit.
	                        e.printStackTrace();
	                    }
	                }
                }
            }
        }
    }

};
