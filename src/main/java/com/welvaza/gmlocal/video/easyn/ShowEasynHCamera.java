/*
 * Shows a live video stream from a network camera on a SurfaceView and sends pan/tilt requests to
 * it over HTTP. onCreate wires the buttons, reads the connection details from the EquipmentInfo
 * extra and starts a CameraConnect thread. onStop clears getting so the frame loop ends; onRestart
 * starts a fresh thread that first joins the old one, because both use the shared decoder and
 * videoBitmap. CameraConnect resolves address, streams and decodes frames, and draws them, while
 * each CameraControl thread sends one PTZ request; all background threads report to the UI only
 * through handler messages.
 */
package com.welvaza.gmlocal.video.easyn;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.Button;
import android.widget.Toast;

import com.entity.EquipmentInfo;
import com.valvotia.ifi.R;
import com.welvaza.DecodeRegister;
import com.welvaza.gmlocal.util.Tools;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShowEasynHCamera extends Activity{
	/**端口*/
	private int port;
	/**Toast_finish*/
	private final int TOAST_FINISH=1;
	/**Toast*/
	private final int TOAST=2;
	/**关闭ProgressDialog*/
	private final int PROGRESS_DISMISS=3;
	/**视频抓拍*/
	private Button btnSnapshot=null;
	/**上下左右*/
	private Button btnUp=null;
	private Button btnDown=null;
	private Button btnLeft=null;
	private Button btnRight=null;
	/**定位*/
	private Button btnSetPos=null;
	/**调用定位*/
	private Button btnCallPos=null;
	/**等待提示*/
	private ProgressDialog mProgressDialog=null;
	/**通道详细信息*/
	private EquipmentInfo equipInfo=null;
	/**华视微讯 H 系列摄像头的IP,默认为空*/
	private String ip = "";
	/**用户名，默认为空*/
	private String user = "";
	/**密码，默认为空*/
	private String password = "";
	
	private SurfaceView mSurfaceView=null;	
	/**位图*/
	private Bitmap videoBitmap=null;
	/**
	 * Written on the UI thread in onStop and onRestart and read by the worker on every loop pass,
	 * hence volatile.
	 */
	private volatile boolean getting=true;	
	/**
	 * The frame loop runs only while this equals the running thread, so assigning a new thread
	 * here makes any older loop exit after its current frame.
	 */
	private volatile Thread connectThread=null;//当前的取图线程
	
	private DecodeRegister decoder = null;

	/**
	 * Guards count, which caps how many CameraControl requests can be in flight at once.
	 */
	private Object countLock = new Object();
	
	private int count = 0;
	
	/**
	 * Resolved camera address filled in by CameraConnect.run and used by CameraControl and both
	 * position panels in place of the raw ip.
	 */
	private String address = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_video);
		//设置渐变过渡2->1
		if(Integer.valueOf(android.os.Build.VERSION.SDK)>=5){
           this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
		/*设置属性*/
		btnSnapshot=(Button)findViewById(R.id.btnTakePicture);
		// Writes the last decoded frame as a quality-100 JPEG named after the current time in
		// milliseconds, then reports the outcome through a TOAST message.
		btnSnapshot.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				FileOutputStream out=null;
				try{
					 File file = new File("/mnt/sdcard/uhome/");
					 if(!file.exists())file.mkdir();
					 String photoName=new Date().getTime()+".jpg";
					 out= new FileOutputStream("/mnt/sdcard/uhome/"+photoName);
					 videoBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
					 Message msg=handler.obtainMessage(TOAST, "\ufffd\ufffd\u01ac\ufffd\u0474\ufffd\ufffd\ufffd/mnt/sdcard/uhome/\ufffd\u013c\ufffd\ufffd\ufffd");
					 handler.sendMessage(msg);
				}catch(Exception e){
					Message msg=handler.obtainMessage(TOAST, "\ufffd\u07b7\ufffd\ufffd\ufffd\ufffd\ufffd");
					handler.sendMessage(msg);
					e.printStackTrace();
				}finally{
					try{out.flush();out.close();}catch(Exception e){e.printStackTrace();}
				}
			}
		});
		/*上*/
		btnUp=(Button)findViewById(R.id.btnUp);
		btnUp.setEnabled(true);
		// A short click sends a single-step request (-step=1); the long-click listener below sends
		// a continuous one (-step=0).
		btnUp.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				(new Thread(new CameraControl("up",true))).start();	
			}
		});
		
		// Returning false leaves the long press unconsumed, so Android also delivers the click on
		// release, which sends a single-step request after the continuous one.
		btnUp.setOnLongClickListener(new OnLongClickListener(){
			@Override
			public boolean onLongClick(View v) {
				(new Thread(new CameraControl("up",false))).start();
				return false;
			}
		});
		/*下*/
		btnDown=(Button)findViewById(R.id.btnDown);
		btnDown.setEnabled(true);
		btnDown.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				(new Thread(new CameraControl("down",true))).start();				
			}
		});
		
		btnDown.setOnLongClickListener(new OnLongClickListener(){
			@Override
			public boolean onLongClick(View v) {
				(new Thread(new CameraControl("down",false))).start();
				return false;
			}
		});
		/*左*/
		btnLeft=(Button)findViewById(R.id.btnLeft);
		btnLeft.setEnabled(true);
		btnLeft.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				(new Thread(new CameraControl("left",true))).start();
			}
		});
		
		btnLeft.setOnLongClickListener(new OnLongClickListener(){
			@Override
			public boolean onLongClick(View v) {
				(new Thread(new CameraControl("left",false))).start();	
				return false;
			}
		});
		/*右*/
		btnRight=(Button)findViewById(R.id.btnRight);
		btnRight.setEnabled(true);
		btnRight.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				(new Thread(new CameraControl("right",true))).start();
			}
		});
		
		btnRight.setOnLongClickListener(new OnLongClickListener(){
			@Override
			public boolean onLongClick(View v) {
				(new Thread(new CameraControl("right",false))).start();
				return false;
			}
		});
		/*设置位置*/
		btnSetPos=(Button)findViewById(R.id.btnSetPos);
		btnSetPos.setEnabled(true);
		btnSetPos.setOnClickListener(new OnClickListener(){		
			@Override
			public void onClick(View v) {
				// Passes the resolved address rather than ip, so the panel talks to the same host
				// as the stream.
				Intent intent=new Intent(ShowEasynHCamera.this,SetPositionPanel.class);
				intent.putExtra("ip", address);
				intent.putExtra("port",port);
				intent.putExtra("user",user);
				intent.putExtra("password",password);
				intent.putExtra("type", "EasyN H");
				startActivity(intent);
			}
		});
		btnCallPos=(Button)findViewById(R.id.btnCallPos);
		btnCallPos.setEnabled(true);
		btnCallPos.setOnClickListener(new OnClickListener(){		
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(ShowEasynHCamera.this,CallPositionPanel.class);
				intent.putExtra("ip", address);
				intent.putExtra("port",port);
				intent.putExtra("user",user);
				intent.putExtra("password",password);
				intent.putExtra("type", "EasyN H");
				startActivity(intent);
			}
		});
		mSurfaceView=(SurfaceView)findViewById(R.id.surface);
		mSurfaceView.setKeepScreenOn(true);
		/*显示等待视频连接*/
		mProgressDialog=new ProgressDialog(ShowEasynHCamera.this);
	    mProgressDialog.setMessage("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd, \ufffd\ufffd\ufffd\u053a\ufffd..");
	    mProgressDialog.setCancelable(false);
	    mProgressDialog.show();
		/*取得intent传递过来的参数*/
		Intent intent=getIntent();
		// The extra must be present, since its getters are called straight away.
		equipInfo = (EquipmentInfo)intent.getSerializableExtra("equipInfo");
		this.user = equipInfo.getUserName();
		this.password = equipInfo.getPwd();
		this.port =equipInfo.getPort();
		this.ip = equipInfo.getIp();
		(connectThread = new Thread(new CameraConnect())).start();
		System.out.println("---------------- easynH create !!!!!!!!!!!!");
	}

	/*关闭窗口时处理动作*/
	@Override
	protected void onStop() 
	{
		super.onStop();
		getting=false;
		if(mProgressDialog!=null&&mProgressDialog.isShowing())
		   mProgressDialog.dismiss();
		System.out.println("---------------- easynH stop !!!!!!!!!!!!");
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		this.getting = true;
		(connectThread = new Thread(new CameraConnect())).start();
		System.out.println("---------------- easynH restart !!!!!!!!!!!!");
	}

	/*图像获取*/
	private  class CameraConnect implements SurfaceHolder.Callback,Runnable 
	{
		/**
		 * The frame size is fixed at 640x480; mPixel holds width*height*2 = 614400 bytes, two
		 * bytes per pixel, to match the RGB_565 bitmap built in run.
		 */
		private int width = 640;
		private int height = 480;
		private byte[] mPixel = new byte[width * height * 2];
		private ByteBuffer byteBuffer=null;
		private SurfaceHolder mSurfaceHolder=null;
		private Canvas canvas=null;
		private HttpURLConnection connection = null;
		private InputStream input = null;
		private Thread previous = connectThread;//上一个取图线程，与本线程共用解码器与位图
		
        public CameraConnect() 
        {   
        	mSurfaceHolder=mSurfaceView.getHolder();
        	mSurfaceHolder.addCallback(this);
        }  
            
        /**
         * Copies the decoded pixels from mPixel into videoBitmap and draws it unscaled at the
         * top-left of the surface; when the surface has no canvas yet, the frame is skipped.
         */
        private void draw() 
        {        	
        	byteBuffer = ByteBuffer.wrap(mPixel);
        	videoBitmap.copyPixelsFromBuffer(byteBuffer);
        	if(videoBitmap==null)return;
        	canvas = mSurfaceHolder.lockCanvas();   
            if(canvas == null)
            {
            	Log.v("ShowEasynHCamera", "canvas is null");
                return;
            }
            canvas.drawBitmap(videoBitmap, 0, 0, null);
            mSurfaceHolder.unlockCanvasAndPost(canvas);       
        }
            
        @Override  
        public void surfaceChanged(SurfaceHolder holder, int format, int width,  
                int height) {}  
            
        @Override  
        public void surfaceCreated(SurfaceHolder holder) {}  
            
        @Override  
        public void surfaceDestroyed(SurfaceHolder holder) {         
        }

        /**
         * Accepts lengths from 0 to capacity - offset; for example, with capacity 50000 and offset
         * 0, 50001 throws. Comparing against the subtraction keeps length + offset from
         * overflowing.
         */
        private void checkFrameLength(int length, int offset, int capacity) throws IOException
        {
        	if(length < 0 || length > capacity - offset)
        	{
        		throw new IOException("Frame length out of range: " + length);
        	}
        }

		@Override
		public void run() {
			// Waits until the previous thread has released the decoder and finished with
			// videoBitmap; if interrupted, it returns without connecting.
			if(previous != null){
				try{
					previous.join();
				}catch(InterruptedException e){
					return;
				}
			}
			// For a host name, sends a raw GET to port 80 and scans every response line for a
			// dotted IPv4 address, keeping the last match; any failure falls back to ip.
			if(!Tools.checkIPAddress(ip)){ //如果不是IP地址，就向该主机查询实际IP
				BufferedReader in = null;
				BufferedWriter out = null;
				Socket socket = null ;
				try{
					socket = new Socket(ip,80);
					socket.setSoTimeout(5000);
					out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
					in=new BufferedReader(new InputStreamReader(socket.getInputStream()));
				
					out.write("GET / HTTP/1.1 \n");
					out.write("Host:" + ip + " \n");
					out.write("Connection: Close \n");
					out.write("\r\n");
					out.flush();
					String str;
					while((str=in.readLine())!=null){
						 System.out.println("str="+str);
						 // Each of the first three octets allows 0-255, but the final one allows a
						 // single digit only from 1-9, so a line ending in ".0" does not match
						 // there.
						 Pattern pattern = Pattern.compile("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]\\d|\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]\\d|[1-9])");
						 Matcher matcher=pattern.matcher(str);
						 if(matcher.find()){
							 address = matcher.group();
						 }
					}
				}catch(Exception e){
					address = ip;
					e.printStackTrace();
				}finally{
					try{
						if(out!=null)out.close();
						if(in!=null)in.close();
						if(socket!=null)socket.close();
					}catch(IOException e){
						e.printStackTrace();
					}
				 }
			}else{
				address = ip;
			}
			
			try {
				System.out.println("-------- H3 ip="+ip);
				System.out.println("-------- H3 address="+address);
				// getByName returns a dotted address as is and does a DNS lookup for a host name,
				// which is how the fallback to ip still works.
				URL url=new URL("http://" + InetAddress.getByName(address).getHostAddress() + ":" + port + "/livestream/11?action=play&media=video");
				connection=(HttpURLConnection)url.openConnection();
				connection.setConnectTimeout(5000);
				connection.setReadTimeout(5000);
				connection.setRequestProperty("User-Agent", "HiIpcam/V100R003 VodClient/1.0.0"); 
				connection.setRequestProperty("Connection", "Keep-Alive"); 
				connection.setRequestProperty("Cache-Control", "no-cache"); 
				connection.setRequestProperty("Authorization", user + " " + password); 
				connection.setRequestProperty("Content-Length", "59"); 
				connection.setRequestProperty("Cseq", "1"); 
				connection.setRequestProperty("Transport", "RTP/AVP/TCP;unicast;interleaved=0-1"); 
				connection.connect();
				input = connection.getInputStream(); 
				// Reached only after getInputStream returns, so the success toast and the dialog
				// dismissal come after the camera has answered.
				Message msg=handler.obtainMessage(TOAST,ShowEasynHCamera.this.getString(R.string.yan_zheng_cheng_gong));
				handler.sendMessage(msg);				
				handler.sendEmptyMessage(PROGRESS_DISMISS);
											
				// A new decoder and bitmap are made per connection and released in finally; the
				// join above ensures no older thread still draws into the recycled bitmap.
				decoder = new DecodeRegister();
				decoder.DecoderInit(2);
				if(videoBitmap!=null&&!videoBitmap.isRecycled()){ videoBitmap.recycle();}
				videoBitmap=Bitmap.createBitmap(width, height,Bitmap.Config.RGB_565);

				int temp = 0;
				int size = 0;
				int offset = 0;
				byte[] frame = new byte[50000];
				byte[] header = new byte[20];
				int ret = 0;
									
				// After 151 skipped bytes, each packet is a 20-byte header whose big-endian int at
				// offset 4, minus 12, is the payload length: bytes 00 00 03 F4 give 1012, so 1000
				// payload bytes. The first three payloads are joined in frame and decoded once
				// without drawing.
				DataInputStream in = new DataInputStream(input);
				in.skipBytes(151);
				in.readFully(header, 0, 20);
				offset = getInt(header, 4);
				size = offset - 12;
				checkFrameLength(size, 0, frame.length);
				in.readFully(frame, 0, size);
				temp = size;
						
				in.readFully(header, 0, 20);
				offset = getInt(header,4);
				size = offset - 12;
				in.readFully(frame, temp, size);
				temp += size;		
						
				in.readFully(header, 0, 20);
				offset = getInt(header,4);
				size = offset - 12;
				in.readFully(frame, temp, size);
				temp += size;		
						
				decoder.DecoderNal(frame,temp,mPixel);						
				// Stops when onStop clears getting or when a newer thread replaces connectThread.
				while(getting && connectThread == Thread.currentThread())
				{					
					in.readFully(header, 0 ,20);
					offset = getInt(header, 4);
					temp = offset - 12;
					checkFrameLength(temp, 0, frame.length);
					size = 0;
					// Reads until temp bytes have arrived; for example, with temp 1000, reads of
					// 600 then 400 end at size 1000. A -1 from read marks the end of the stream
					// and stops the outer loop.
					while(true)
					{
						ret = input.read(frame, size ,temp - size);
						size += ret;
						if(ret != -1 && size < temp){
							continue;
						}
						break;									
					}
					if(ret == -1)
					{
						getting = false;
						break;
					}
					decoder.DecoderNal(frame,temp,mPixel);
					draw();	
				}				
			}catch (SocketTimeoutException e){
				Message msg=handler.obtainMessage(TOAST_FINISH,ShowEasynHCamera.this.getString(R.string.lian_jie_chao_shi));
				handler.sendMessage(msg);
				e.printStackTrace();
			}catch (IOException e){
				Message msg=handler.obtainMessage(TOAST_FINISH,ShowEasynHCamera.this.getString(R.string.lian_jie_chu_cuo));
				handler.sendMessage(msg);
				e.printStackTrace();
			}catch(Exception e){
				Message msg=handler.obtainMessage(TOAST_FINISH,ShowEasynHCamera.this.getString(R.string.jian_kong_jie_shu));
				handler.sendMessage(msg);
				e.printStackTrace();			
			}finally{
				// Runs on every exit path, so the dialog always closes and the connection, decoder
				// and stream are released before a later thread's join returns.
				mSurfaceHolder.removeCallback(this);
				handler.sendEmptyMessage(PROGRESS_DISMISS);
				try {
					if(connection != null)
						connection.disconnect(); 						
					if(decoder != null)
						decoder.DecoderRelease();						
					if(input != null)
						input.close();
					System.out.println("------------ \ufffd\ufffd\ufffd\ufffd\u0377\ufffd\ufffd\ufffd\u0534");					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}          
     }
	
	/**
	 * Reads four bytes as a big-endian int; masking with 0xFF stops negative bytes from
	 * sign-extending, so {0x00,0x00,0x03,0xF4} gives 1012.
	 */
	public int getInt(byte[] b, int off){
		return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
	}

	/*云台控制*/
	private class CameraControl implements Runnable
	{
		private HttpURLConnection connection = null;
		private URL url = null;
		private String act = "";
		private boolean onestep = true;

		public CameraControl(String _act, boolean _onestep)
		{
			act = _act;
			onestep = _onestep;
		}

		@Override
		public void run() 
		{
			// Allows at most three requests in flight: counts 0, 1 and 2 pass, and a fourth
			// returns without sending anything or showing a toast.
			synchronized(countLock){
				if(count > 2)
					return;
				else
					count ++;
			}
			try
			{
				// Resolves address on every request, so commands follow whatever CameraConnect
				// last stored.
				String add = InetAddress.getByName(address).getHostAddress();
				if(onestep)
				{
					url=new URL("http://" + add + ":" + port + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=1&-act=" + act
							+ "&-speed=2");
				}else
				{
					url=new URL("http://" + add + ":" + port + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=0&-act=" + act
							+ "&-speed=2");
				}
				connection=(HttpURLConnection)url.openConnection();
				connection.setConnectTimeout(2000);
				connection.setReadTimeout(2000);
				connection.connect();
				// Makes one read of up to 100 bytes and only logs the result; if read returns -1,
				// the copy loop is skipped.
				InputStream input = connection.getInputStream();
				byte[] b = new byte[100];
				char[] cc = new char[100];
				int ret = input.read(b);
				for(int i = 0;i < ret;i++){
					cc[i] = (char)b[i];
				}
				 System.out.println(">>>>>>>>>>>>>>> MovePosition:"+new String(cc).trim());
			}catch (Exception e) {
				Message msg=handler.obtainMessage(TOAST,ShowEasynHCamera.this.getString(R.string.kong_zhi_shi_bai));
				handler.sendMessage(msg);
				e.printStackTrace();
			}finally{
				if(connection != null)
					connection.disconnect();
			}	
			// Always reached after a counted request, because the catch swallows every exception;
			// the early return above never incremented, so it skips this.
			synchronized(countLock){
				count --;
			}			
		}			
	}

	/**
	 * Created during field initialisation on the UI thread, so handleMessage runs on the main
	 * thread, where the toasts, finish and the dialog must be handled.
	 */
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {  
	        	case TOAST:
	        		Toast.makeText(ShowEasynHCamera.this, (String)msg.obj, Toast.LENGTH_SHORT).show();
	        		break;
	        	case TOAST_FINISH:
	        		Toast.makeText(ShowEasynHCamera.this, (String)msg.obj, Toast.LENGTH_SHORT).show();
	        		ShowEasynHCamera.this.finish();
	        		break;
	        	case PROGRESS_DISMISS:
	        		/*关闭ProgressDialog*/
	        		if(mProgressDialog!=null&&mProgressDialog.isShowing()){
		        	    mProgressDialog.dismiss();
	        		}

			}
		}
	};	
}
