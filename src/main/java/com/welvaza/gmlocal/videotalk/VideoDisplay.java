/*
 * Receives a UDP stream on port 8800 in which each frame carries video bytes followed by audio
 * bytes and may be split across several datagrams. The stream is reassembled into whole frames,
 * and the two parts are queued in shared vectors. Pool threads consume the queues: an MPEG4
 * decoder, started on the first video payload, draws onto the SurfaceView, and an ADPCM decoder,
 * started by the talk button, plays through AudioTrack. Timers detect silence with a flag
 * handshake and then hang up and broadcast FinishMonitorGateway, which this activity's own
 * receiver turns into finish(). onPause then stops every loop through flags and closes the socket.
 */
package com.welvaza.gmlocal.videotalk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.valvotia.ifi.R;
import com.welvaza.DecodeRegister;
import com.welvaza.gmlocal.util.ByteConvert;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.NoSuchElementException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VideoDisplay extends Activity implements Runnable {
	
	private final int PORT = 8800;
	/**
	 * Both queues are FIFO: run appends reassembled frames and the decoder threads take from index
	 * 0, relying on Vector's per-call locking across threads.
	 */
	private Vector<DataPacket> audioDataVector = new Vector<DataPacket>();//音频包容器
	private Vector<DataPacket> videoDataVector = new Vector<DataPacket>();//视频包容器
	
	private DatagramSocket dSocket = null;
	private DatagramPacket dPacket = null;
	
	private AudioDecode audioDecode = null;
	private boolean receiving = true;//接收数据是否标志
	private volatile boolean videoDecoding = true;//视频解码是否标志
	private DecodeRegister ffmpegDecoder = null;//ffmpeg解码器对象
	
	private Timer autoCallOver = null;//自动挂断定时器
	private Timer checkAudioData = null;//音频数据检测定时器
	private Timer checkData = null;//数据检测定时器
	
	private boolean noAudioPacket = false;//音频数据包标志
	private boolean noReceivedPacket = false;//数据包标志
	/**
	 * Zero-length array used only as a monitor; the timers set the two flags above under it and
	 * the receive loop clears them under it.
	 */
	private byte[] receivedDataSync = new byte[0];//数据包同步锁
	private String videoType = "";//视频格式
	private String sendIP = "";//发送方IP
	private String incomeIP = "";//主机IP
	/**
	 * Makes sure only one MPEG4 decoder thread is started per stream; mediaRelease and socket
	 * errors reset it.
	 */
	private boolean startVideoDecode = false;//开始视频解码标志
	private ExecutorService mExecutorService = null;
	private SurfaceView mSurfaceView = null;//绘图区域
	private Bitmap videoBitmap = null;//视频位图对象
	private BroadcastReceiver mMasterResetReciever = null;//广播监听器，接收灭屏广播
	private AudioSend mAudioSend = null;//音频发送对象
	//Button控件
	private Button talk = null;//多媒体
	private Button hangUp = null;//挂断
	private Button unlock = null;//开锁
	/**
	 * Activity创建时调用
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);			
		setContentView(R.layout.video_phone);
		mSurfaceView = (SurfaceView)findViewById(R.id.video_surface);
		mSurfaceView.setKeepScreenOn(true);
		//多媒体按钮
		talk =(Button)findViewById(R.id.btnTalk);	
		// Stops the ringtone and starts playback and its timers. AudioSend is created only once,
		// so repeated presses do not start a second recorder, while the talk messages are re-sent
		// each time.
		talk.setOnClickListener(new OnClickListener(){				
			@Override
			public void onClick(View view) {	
				RingtonePlayer.stopPlayer();
				playAudio();
				if(mAudioSend == null)
				{
					mAudioSend = new AudioSend(sendIP);
					mAudioSend.startRecord();
				}
				UDPSocket.udpTransCallTalk(incomeIP, CallParameters.NOT_TRANS_BY_CENTER, 4);
				UDPSocket.udpCallTalk(sendIP, 4);
			}				
		});
		//挂断
		hangUp =(Button)findViewById(R.id.btnHangUp);	
		hangUp.setOnClickListener(new OnClickListener(){
				
			@Override
			public void onClick(View view) {
				// Only the hang-up messages are sent here; the rest of the teardown happens in
				// onPause, which runs as the activity finishes.
				CallOver();
		    	if(!isFinishing())
					finish();
			}				
		});
		//开锁
		unlock =(Button)findViewById(R.id.btnUnlock);	
		unlock.setOnClickListener(new OnClickListener()
		{			
			@Override
			public void onClick(View view) 
			{
				UDPSocket.udpUnlock(sendIP, 4);
				RingtonePlayer.stopPlayer();
			}	
		});
			
		Intent monitorIntent = getIntent();
		videoType = monitorIntent.getStringExtra("videoType");
		sendIP = monitorIntent.getStringExtra("sendIP");
		incomeIP = monitorIntent.getStringExtra("mainDevIP");
		
		mExecutorService = Executors.newCachedThreadPool();
		/**
		 * 接收灭屏广播及结束广播，收到后退出Activity
		 */
		mMasterResetReciever = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
				{
					if(!isFinishing())
					{
						System.out.println("<VideoDisplay>\ufffd\ufffd\ufffd\u0575\ufffd\ufffd\ufffd\u013b\ufffd\u0631\u0579\u3ca5");
						finish();	
					}						
				}
				if(intent.getAction().equals("FinishMonitorGateway"))
				{
					if(!isFinishing())
					{
						System.out.println("<VideoDisplay>\ufffd\ufffd\ufffd\u0575\ufffd\ufffd\u0631\ufffdActivity\ufffd\u3ca5");
						finish();
					}
				}
			}
		};
		registerReceiver(mMasterResetReciever,	new IntentFilter(Intent.ACTION_SCREEN_OFF));
		registerReceiver(mMasterResetReciever, new IntentFilter("FinishMonitorGateway"));
		
		receiveData();	
	}
	
	@Override
	protected void onPause() 
	{		
		super.onPause();
		// Leaving the screen always ends the call, so all teardown is done here rather than in
		// onDestroy.
		if(!isFinishing())
    	finish();

		UDPSocket.sendList.clear();
		// The hang-up messages are sent only while this static flag is set; releaseAll sets it
		// true again afterwards.
		if(CallParameters.isSendCallOver)
		CallOver();
		releaseAll();
		RingtonePlayer.stopPlayer();
		UDPService.releaseLock();
	}
		
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		System.out.println("<VideoDisplay>onDestroy");
		if(mMasterResetReciever != null)
		unregisterReceiver(mMasterResetReciever);
		
	}
	
	public void receiveData()
	{
		mExecutorService.execute(this);
		if(checkData == null)
		{
			checkData = new Timer();
			// First check after 5 s, then every 3 s; a stream that stops is therefore hung up on
			// the tick following the first tick that finds no packet, i.e. within about 3 to 6 s.
			checkData.schedule(new CheckData(), 5000, 3000);//5秒后开始，每3秒检测一次
		}
		if(checkAudioData == null)
		{
			checkAudioData = new Timer();
			// Starts at 30 s; its first tick cancels checkData, so from then on only audio arrival
			// keeps the call alive.
			checkAudioData.schedule(new CheckAudioData(), 30000, 3000);//30秒后开始，每3秒检测一次
		}	
	}
	/**
	 * 播放MPEG4格式视频
	 */
	public void playMpeg4Video()
	{
		mExecutorService.execute(new Mpeg4VideoDecode());//MPEG4视频解码
	}
	/**
	 * 播放音频
	 */
	public void playAudio()
	{
		if(audioDecode == null)
		{
			audioDecode = new AudioDecode();
			mExecutorService.execute(audioDecode);//音频解码
		}
		// If receiveData already created this timer, it is not rescheduled; an immediate start
		// only happens when none exists.
		if(checkAudioData == null)
		{
			checkAudioData = new Timer();
			checkAudioData.schedule(new CheckAudioData(), 0, 3000);//每3秒检测一次
		}
		if(autoCallOver == null)
		{
			autoCallOver = new Timer();
			// One-shot hang-up 180000 ms (3 minutes) after talk is first pressed.
			autoCallOver.schedule(new AutoCallOver(), 180000);//180秒后挂断
		}
	}
	/**
	 * 接收视频与音频数据包
	 */
	@Override
	public void run() 
	{
		int pId = 0;//包ID
		int totPack = 0;//总包数
		int packsEnd = 0;
		short audListLen = 0;
		short vidListLen = 0;
    	short audioLen = 0;//音频数据长度 
    	short videoLen = 0;//视频数据长度
		// Datagrams are at most 540 bytes, of which the first 28 are header, leaving 512 payload
		// bytes per fragment.
		byte[] receiveBuf = new byte[540];//接收数据缓冲区
		byte[] packListBuf = new byte[37800];//包数据缓冲区（包括包头）
		byte[] audioListBuf = new byte[10800];//音频数据缓冲区（不包包头）
		byte[] videoListBuf = new byte[27000];//视频数据缓冲区（不包包头）
		
		try {
			dSocket = new DatagramSocket(PORT);
			// The 5 s timeout makes receive return regularly, so the loop can notice receiving
			// becoming false.
			dSocket.setSoTimeout(5000);
			dPacket = new DatagramPacket(receiveBuf,receiveBuf.length);
			audioDataVector.clear();
			videoDataVector.clear();
		} catch (SocketException e) {
			e.printStackTrace();
			return;
		}
			
		 while(receiving){   			  
	       	try{
	        	 dSocket.receive(dPacket);
				 receiveBuf = dPacket.getData();//帧值
				 packsEnd = dPacket.getLength();//包长度
				 synchronized(receivedDataSync) {
					 noReceivedPacket = false;
				 }				    					
	        	 // Header fields: frame id at offset 19, fragment count at 3, audio and video byte
	        	 // lengths from offsets 8–9 and 20–21, and a fragment index from offsets 6–7.
	        	 pId = ByteConvert.getInt(receiveBuf,19);//包ID
	        	 totPack = ByteConvert.getInt(receiveBuf,3);//获取总包数  
				 audListLen = ByteConvert.getShort(receiveBuf[7], receiveBuf[6]);//包ID值
				 vidListLen = ByteConvert.getShort(receiveBuf[23], receiveBuf[22]);
				 audioLen = ByteConvert.getShort(receiveBuf[9], receiveBuf[8]);//音频帧长
				 videoLen = ByteConvert.getShort(receiveBuf[21], receiveBuf[20]);//视频帧长

				 // The decoder thread is started lazily on the first video payload and only for
				 // the VIDEO_MPEG4 type; no other type is decoded.
				 if(videoLen > 0)//有视频数据
				 {					 
					 if(!startVideoDecode)//是否开始解码标志
					 {
						 if(videoType.equals("VIDEO_MPEG4"))
						 {
							 System.out.println("<VideoDisplay>\ufffd\ufffd\ufffd\ufffdMPEG4");
							 startVideoDecode = true;
							 playMpeg4Video();
						 }
					 }
				 }
			 if(audioLen > 0)//有音频数据
			 {
				 synchronized(receivedDataSync) {
				 noAudioPacket = false;//音频包到达
				 }
			 }  
	       	}
	       	catch(Exception e)
			{
	       		// Timeouts are ignored so that CheckData decides when silence ends the call; other
	       		// errors close the socket and drop the frame.
	       		if(e instanceof SocketTimeoutException)//无数据包：由CheckData挂断
	       			continue;
	       		if(dSocket != null)
	       		{
	       			dSocket.close();
	       			dSocket = null;
	       		}	
	       		startVideoDecode = false;
				e.printStackTrace();
				continue;
			}
	       	
	        // Reassembly starts only on a first fragment (index 0) that has payload beyond the
	        // header, for frames of at most 50 fragments. For example, with totPack 3 a full first
	        // datagram yields 512 bytes, and the loop then reads two more.
	        if (packsEnd > 28 && audListLen == 0 && totPack <= 50)
	        {
	        	System.arraycopy(receiveBuf,28,packListBuf, 0, packsEnd-28);//将第一个包的数据存入packBuf中（去除包头数据）
				int packBufLen = packsEnd - 28;//第一个包数据的长度				
	        	for(int i=1;i<totPack;i++){//接收剩下的包
					try {
						dSocket.receive(dPacket);
						receiveBuf=dPacket.getData();
						packsEnd=dPacket.getLength();						
						} catch (Exception e) {
						// A timeout keeps the socket open, but any failure here abandons the frame
						// by zeroing both lengths so nothing is queued.
						if(dSocket != null && !(e instanceof SocketTimeoutException))
			       		{
			       			dSocket.close();
			       			dSocket = null;
			       		}
							e.printStackTrace();	
							audioLen = 0;
							videoLen = 0;
							break;
						}	

		    		audListLen = ByteConvert.getShort(receiveBuf[7], receiveBuf[6]);
		    		// A fragment from a different frame aborts the current frame, and that
		    		// fragment is discarded rather than used to start a new one.
		    		if(ByteConvert.getInt(receiveBuf,19) == pId)//判断帧值是否一致，一致则说明是同一帧的数据包
		    		{
		    			// Fragment indexes must stay below totPack and the accumulated payload
		    			// must fit packListBuf, or the frame is dropped.
		    			if(audListLen < totPack && packsEnd >= 28 && packBufLen + packsEnd - 28 <= packListBuf.length)
		    			{
				    		System.arraycopy(receiveBuf, 28, packListBuf, packBufLen, packsEnd-28); //从第二个包开始，将包数据取出，存入packBuf中(去除包头数据)
				    		packBufLen = packBufLen + packsEnd-28;//将两个包的数据进行累加
		    			}
			    		else
			    		{//包出现错误
			    			audioLen = 0;
							videoLen = 0;
			    			break;
			    		}					
					}
		    		else//必须全部包都到，才会继续，否则立刻停止没必要继续了。
		    		{
		    			audioLen = 0;
						videoLen = 0;
		    			break;
		    		}
				}					    
				// Payload layout is video first, then audio. With videoLen 1000 and audioLen 320,
				// video is bytes 0–999 and audio is bytes 1000–1319 of packListBuf.
				if(videoLen > 0 && videoLen < 25600)//视频帧长不能超过25600
	    		{
					System.arraycopy(packListBuf, 0, videoListBuf, 0, videoLen);//包数据开头为视频帧
					videoDataVector.add( new DataPacket(videoListBuf, videoLen, pId, totPack, audListLen, vidListLen));
				}
			// After an aborted frame both lengths are 0, so neither branch queues anything.
			if(audioLen > 0 && audioLen < 10240 && videoLen >= 0)//音频帧长不能超过10240
	    		{
					System.arraycopy(packListBuf, videoLen, audioListBuf, 0, audioLen);//视频帧之后为音频帧
					audioDataVector.add(new DataPacket(audioListBuf, audioLen, pId, totPack, audListLen, vidListLen));
				}
	        }
		}//while循环
	}

	/**
	 * 挂断通话
	 */
	public void CallOver()
	{
		// Notifies both the main device and the calling device that the call has ended.
		UDPSocket.udpTransCallOver(incomeIP, CallParameters.NOT_TRANS_BY_CENTER, 4);
		UDPSocket.udpCallOver(sendIP, null, 4);
	}
	
	/**
	 * 释放所有资源
	 */
	public void releaseAll()
	{
		System.out.println("<MonitorGateway>\ufffd\u0377\ufffd\ufffd\ufffd\ufffd\ufffd\u01b5\ufffd\ufffd\u0534");
		//视频
		CallParameters.isSendCallOver = true;
		CallParameters.isVideoConfigSendSuccess = false;
		//音频发送
		if(mAudioSend != null)
		{
			mAudioSend.free();
			System.out.println("!!!!!!!!!!!!!!!!!! \ufffd\u0377\ufffdmAudioSend !!!!!!!!!!!!!!!!!!");
		}
		else
			System.out.println("!!!!!!!!!!!!!!!!!! mAudioSend\u03aa\ufffd\ufffd !!!!!!!!!!!!!!!!!!");
		
		mediaRelease();//释放定时器与解码器		
	}
	/**
	 * 释放定时器与解码器资源
	 */
	public void mediaRelease()
	{
		// Clearing the flags ends the decoder and receive loops. Closing the socket makes a
		// blocked receive throw, so run reaches its while check promptly.
		startVideoDecode = false;
		if(autoCallOver != null)
		autoCallOver.cancel();
		if(checkAudioData != null)
		checkAudioData.cancel();
		if(checkData != null)
		checkData.cancel();		
		videoDecoding = false;
		receiving = false;

		if(audioDecode != null)
		audioDecode.stopAudioPlayer();
		if(dSocket != null)
		dSocket.close();		
	}
//**************************************************************************************	
	/**
	 * 接收数据定时器
	 */
	class CheckData extends TimerTask
	{
		/**
		 * Two-tick handshake: a tick sets noReceivedPacket and the receive loop clears it on each
		 * datagram, so a flag still set on the next tick means nothing arrived for a full period.
		 */
		public void run()
		{
			if(noReceivedPacket)
			{
				CallOver();
				if(UDPService.context != null)
				{
					Intent mIntent=new Intent("FinishMonitorGateway");
					UDPService.context.sendBroadcast(mIntent);
				}
					
				System.out.println("<VideoDisplay>\u00fb\ufffd\u043c\ufffd\u2d7d\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd, \ufffd\u04bb\ufffd");				
			}
			else
			{
				synchronized(receivedDataSync) {
					noReceivedPacket = true;
				}
			}
		}
	}
	/**
	 * 音频数据定时器
	 */
	class CheckAudioData extends TimerTask
	{
		public void run()
		{
			// Every tick cancels checkData; cancelling an already cancelled Timer has no further
			// effect.
			if(checkData != null)
			checkData.cancel();//停止数据检测定时器
			if(noAudioPacket)
			{
				CallOver();
				if(UDPService.context != null)
				{
					Intent mIntent=new Intent("FinishMonitorGateway");
					UDPService.context.sendBroadcast(mIntent);
				}
				System.out.println("<VideoDisplay>\u00fb\ufffd\u043c\ufffd\u2d7d\ufffd\ufffd\u01b5\ufffd\ufffd\ufffd\ufffd, \ufffd\u04bb\ufffd");				
			}
			else
			{
				synchronized(receivedDataSync) {
				noAudioPacket = true;
				}
			}
		}
	}
	/**
	 * 自动挂断定时器
	 */
	class AutoCallOver extends TimerTask
	{
		public void run()
		{
			CallOver();
			if(UDPService.context != null)
			{
				Intent mIntent = new Intent(
						"FinishMonitorGateway");
				UDPService.context.sendBroadcast(mIntent);
			}
			// Cancels this task after its single run.
			cancel();
			System.out.println("<VideoDisplay>\ufffd\ufffd\u02b1180\ufffd\ufffd, \ufffd\u04bb\ufffd");
		}
	}

/****************************************************************/   
  /**
   * 音频解码，线程
   */	
    class AudioDecode implements Runnable
    {
    	boolean playing = true;       
        private int bufferSize = 0;
        private AudioTrack mAudioTrack = null;
        private ADPCMCodec adpcmDecoder = null;
        private DataPacket audioData = null;
        byte[] audioBytesData = new byte[10240];
    	int audioBytesLength = -1;
    	byte[] temp = new byte[4096];
    	short[] audioDecodedData = new short[8192];
        int audioDecodeLength = 0;
        
		public AudioDecode()
        {      
    		// The minimum buffer for 8 kHz mono 16-bit PCM is doubled to give playback headroom.
    		bufferSize = AudioTrack.getMinBufferSize(8000,//8K采样率
    				AudioFormat.CHANNEL_CONFIGURATION_MONO,//单声道
					AudioFormat.ENCODING_PCM_16BIT) << 1;//16 bits
    		mAudioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL,
				8000,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT,
				bufferSize,
				AudioTrack.MODE_STREAM);
    		
			adpcmDecoder = new ADPCMCodec();
			adpcmDecoder.codecInit();		
        }		
        @Override
		public void run() {
        	// Drops audio queued before playback started, so playing begins with current data.
        	audioDataVector.clear();
        	try{
        		mAudioTrack.play();//直接播放
        		// temp is never filled, so this primes the track with 4096 bytes of silence.
        		mAudioTrack.write(temp,0,temp.length);//数据由mAudioTrack对象播放
        		}catch(Exception e)
    			{
    				System.out.println("<VideoDisplay>\ufffd\ufffd\u01b5\ufffd\ufffd\ufffd\u0173\ufffd\u02bc\ufffd\ufffd\u02a7\ufffd\ufffd");
    				e.printStackTrace();
    				return;
    			}    					
   	    	while(playing)//标志位
   	    	{
   	    		// Loops without sleeping until at least two packets are queued, always leaving one
   	    		// behind as a small jitter reserve.
   	    		if(audioDataVector.size() < 2)
   	    		continue;
   	    		try
   	    		{
   	    			if(!audioDataVector.isEmpty())
	        		{
   	    				audioData = audioDataVector.remove(0);
	        			audioBytesData = audioData.getData();
	        			audioBytesLength = audioData.getDataLength();	       
	        		}	                        			        	   		
   	    		}
   	    		catch(NoSuchElementException e)
	    		{
	    			Log.i("AudioDecode", "No Audio Elements Exception");
	    			continue;
	    		}
   	    		try
   	    		{       	    			
           			// The decoder's returned length is halved before being passed as a count of
           			// shorts, e.g. 640 becomes 320 samples.
           			audioDecodeLength = adpcmDecoder.audiodecode(audioBytesData,audioBytesLength,audioDecodedData);	
           			// Shares the monitor with the synchronized stopAudioPlayer, so the track is
           			// not released in the middle of a write.
           			synchronized(this) {
        			mAudioTrack.write(audioDecodedData, 0, audioDecodeLength >> 1);                			       			
           			}
        		}
   	    		catch(Exception e)
   	    		{
   	    			e.printStackTrace();
   	    		}   	    		
       		}
   	    	stopAudioPlayer();
        }
		
        /**
         * 停止音频播放
         */
        public synchronized void stopAudioPlayer()
        {
        	// Called from mediaRelease on the UI thread and also at the end of run, so a null
        	// check guards a second release.
        	playing = false;
        	if(mAudioTrack != null)
        	{
        		mAudioTrack.release();
        		mAudioTrack = null;
        	}
        }
        
    }

    /**
     * 视频解码(mpeg4格式)
     *
     */
	class Mpeg4VideoDecode implements Runnable,SurfaceHolder.Callback{
    	private int  width = 640;
    	private int  height = 480;
    	private DataPacket videoData = null;
    	private int videoBytesLength = -1;
    	private byte[] videoBytesData = new byte[25600];
    	/**
    	 * Two bytes per pixel matches the RGB_565 bitmap: 640 × 480 × 2 = 614400 bytes.
    	 */
    	private byte[] mPixel = new byte[width*height*2];
    	private ByteBuffer byteBuffer = null;
    	private SurfaceHolder mSurfaceHolder = null;
    	private Canvas canvas = null;
    	private byte[] tempBuffer = new byte[25600];
    	public Mpeg4VideoDecode()
    	{
    		// The callbacks are empty; draw just skips a frame when no canvas can be locked.
    		mSurfaceHolder = mSurfaceView.getHolder();
    		mSurfaceHolder.addCallback(this);
    	}


    	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    	}

    	public void surfaceCreated(SurfaceHolder holder) {
    	}

    	public void surfaceDestroyed(SurfaceHolder holder) {
    	}

    	/**
    	 * 绘图函数
    	 */
    	private void draw()
    	{
      		// Copies the latest decoded pixels from mPixel into the bitmap before drawing it at
      		// the surface origin.
      		byteBuffer = ByteBuffer.wrap(mPixel);
      		videoBitmap.copyPixelsFromBuffer(byteBuffer);
    		if (videoBitmap == null)
    		{
    			return; 
    		}
    		
    	    canvas = mSurfaceHolder.lockCanvas(); //锁定画布,刷新屏幕
            if (canvas == null)
            {
            	Log.i("GatewayVideo", "-------------- canvas is null");
            	return;
            }
            canvas.drawBitmap(videoBitmap, 0, 0, null); //直接绘制视频帧
            mSurfaceHolder.unlockCanvasAndPost(canvas); //解锁画布,提交画好的图像
     }

    	@Override
    	public void run() //解码线程
    	{
    		ffmpegDecoder = new DecodeRegister();
    		// On an init result of -1 the thread ends and startVideoDecode stays true, so no new
    		// decoder is started for this stream.
    		if(ffmpegDecoder.DecoderInit(1) == -1)
    		{
    			System.out.println("<VideoDisplay>Mp4 Video Decode Init Error");
    			return;
    		}
    		// The stored stream configuration is decoded before any frame, so that later frames
    		// can be decoded.
    		ffmpegDecoder.DecoderNal(CallParameters.VIDEO_CONFIG_DATA, CallParameters.VIDEO_CONFIG_LENGTH, mPixel);//视频配置信息
    		if(videoBitmap != null &&!videoBitmap.isRecycled())
    			videoBitmap.recycle();
    		    		
    		// The bitmap is always 640×480 RGB_565, matching the size of mPixel regardless of the
    		// stream.
    		videoBitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.RGB_565);	  		
    		while (videoDecoding) {
    			// Like the audio loop, waits for two queued frames, keeping one in reserve.
    			if(videoDataVector.size() < 2)
    	    		continue;   			
    			videoData = videoDataVector.remove(0);
    			videoBytesData = videoData.getData();
	        	videoBytesLength = videoData.getDataLength();
    			System.out.println("---------- data.length=" + videoBytesData.length);
    			System.out.println("---------- videobyteslen=" + videoBytesLength);   			
    			// Lengths are capped below 25600 by run, so the copy fits tempBuffer.
    			System.arraycopy(videoBytesData, 0, tempBuffer, 0, videoBytesLength);//拷贝有效数据	
    			if(videoBytesLength > 0)
    				ffmpegDecoder.DecoderNal(tempBuffer, videoBytesLength, mPixel);
    		
    			draw();//绘图
    		}
    		// Reached only after mediaRelease clears videoDecoding.
    		ffmpegDecoder.DecoderRelease();
    	} 
    }
}
