/*
 * Captures 8 kHz mono 16-bit PCM from the microphone, compresses each read with the native ADPCM
 * encoder and sends the result by UDP to port 8800 of the given host, behind a 28-byte header from
 * UDPPacketHead. The constructor resolves the host, opens the socket and wraps one reusable send
 * buffer in a single DatagramPacket, then sets up the recorder and codec; startRecord runs the
 * capture loop on a new thread. The loop and free share the volatile recording flag, and free
 * waits 500 ms after clearing it before releasing the recorder and socket.
 */
package com.welvaza.gmlocal.videotalk;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/*
 * 从AudioRecord接口读取本地音频PCM数据元，使用ADPCM接口将数据元进行压缩编码，通过socket接口发送编码后的数据。
 * 
 * AudioSend audioSender = new AudioSend(mRemoteIP);
 * audioSender.startRecord();
 * 
 * 
 */
public class AudioSend implements Runnable{
    private final int PORT = 8800;         //发送端口
    /**
     * Cleared only by free; volatile so the sending thread sees a clear made on another thread.
     */
    private volatile boolean recording = true;      //发送线程运行标识

    private AudioRecord audioRecord = null;
	
	private DatagramSocket socket = null;
	private DatagramPacket packet = null;
    private InetAddress address = null;
    private  int bufferSize;            //音频缓存大小，AudioRecord接口中定义
    
    /**
     * Counted in samples, not bytes: 2048 shorts are 4096 bytes of PCM, about 256 ms at 8 kHz.
     */
    private int inBufferLength = 2048;        //AudioRecord接口读取数据长度
    private short[] inBuffer;                 //AudioRecord接口读取数据缓存
    
    private int outBufferLength = 1024;
    private byte[] outBuffer;           //编码完成数据缓存
	
    private UDPPacketHead packetHead = null;   //数据包包头信息
    private byte[] bytesSend;              //用于发送的数据包缓冲区
    /**
     * 28 header bytes plus room for up to outBufferLength (1024) encoded bytes; every datagram
     * carries all 1052 bytes, and alen in the header tells how many payload bytes were just
     * written.
     */
    private int sendLength = 1024 + 28;    //UDP通信负载长度
    private ADPCMCodec adpcmEncoder = null;    //ADPCM接口

    /**
     * 20*8*3 = 480, written unchanged into the header's checksum field of every packet.
     */
    private int timestamp = 20*8*3;        //20ms*8kHz*3，audioRecorder的采样率为8kHz*16bit，一个负载长度为1024B。
	
    /*
     * 入口参数：远端IP地址
     */
    public AudioSend(String ip){
        inBuffer = new short[inBufferLength];
        outBuffer = new byte[outBufferLength];
        packetHead = new UDPPacketHead();

        // If resolving or opening fails, the constructor returns here with audioRecord and
        // adpcmEncoder still null, so startRecording in run throws, is caught, and free runs.
        try {
            address = InetAddress.getByName(ip);
            socket = new DatagramSocket();
            bytesSend = new byte[sendLength];
            // The packet wraps bytesSend itself, so each send carries whatever run last copied
            // into that array.
            packet = new DatagramPacket(bytesSend, sendLength, address, PORT);
        }catch (UnknownHostException e){
            Log.d("AudioSend", "IP\ufffd\ufffd\u05b7\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
            return;
        }catch (SocketException e){
            Log.d("AudioSend", "\ufffd\ufffd\ufffd\u04f3\ufffd\ufffd\ufffd");
            return;
        }

        //AudioRecord缓存
        bufferSize = AudioRecord.getMinBufferSize(8000, 
                AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // Uses the minimum buffer the platform reports for 8 kHz, mono, 16-bit.
        audioRecord = new  AudioRecord(MediaRecorder.AudioSource.MIC,
                8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,  bufferSize);

        adpcmEncoder = new ADPCMCodec();
        // Prepares both native decoder and encoder state before any audioencode call.
        adpcmEncoder.codecInit();        
    }

    /*
     * 启动发送线程
     */
    public void startRecord(){
        // Each call starts another thread running run on this same object and its buffers.
        Thread thread = new Thread(this);
        thread.start();        
    }

    @Override
    public void run() {

        try{
            audioRecord.startRecording();
            Log.d("AudioSend", "\ufffd\ufffd\u02bc\ufffd\u027c\ufffd");
        }catch(Exception e){
            Log.d("AudioSend", "\ufffd\ufffd\u01b5\ufffd\ufffd\u02bc\ufffd\ufffd\u02a7\ufffd\ufffd");
            e.printStackTrace();
            // A failed start releases the recorder and socket at once, so the loop never runs.
            free();
            return;
        }

        while(recording){
            try{
                // read blocks until samples arrive; its count, in shorts, becomes the encoder's
                // input length.
                int audioRecordLength = audioRecord.read(inBuffer, 0, inBufferLength);        //读取音频数据            
                int audioEncodeLength = adpcmEncoder.audioencode(inBuffer, audioRecordLength, outBuffer);    //数据压缩编码

                System.out.println("-------- audioRecordLength = " + audioRecordLength);
                System.out.println("-------- audioEncodeLength = " + audioEncodeLength);

                // With slen left at 0, tlen becomes the encoded length plus 28, e.g. 1024 encoded
                // bytes give 1052.
                packetHead.setAlen((short)audioEncodeLength);
                packetHead.setChecksum(timestamp);  
                // getHead rebuilds the header from the current fields; the payload is copied in
                // right after it, at offset 28.
                System.arraycopy(packetHead.getHead(), 0, bytesSend, 0, 28);
                System.arraycopy(outBuffer, 0, bytesSend, 28, audioEncodeLength);
                socket.send(packet);
            }catch(Exception e){
                e.printStackTrace();
                // free clears recording, so the loop is left either way; free then runs again
                // after the loop, where audioRecord is already null and closing a closed
                // DatagramSocket has no effect.
                free();
                break;
            }
        }

        free();
        Log.d("AudioSend", "AudioRecord Auto Free Successful!");
    }

    /*
     * 释放音频采集器和发送端口资源
     */
    public void free(){
        Log.d("AudioSend", "Come to Free AudioRecord!");
        // The flag is cleared first and followed by a 500 ms wait, giving a loop on another thread
        // time to see it before the recorder is released.
        recording =false;
        try{
            Thread.sleep(500);
        }catch(Exception e){
            e.printStackTrace();
        }
        // Set to null after release so a second free skips it.
        if(audioRecord != null){
            audioRecord.release();
            audioRecord= null;
        }

        if(socket != null) socket.close();
        Log.d("AudioSend", "AudioRecord Free Successful!");
        
    }
}
