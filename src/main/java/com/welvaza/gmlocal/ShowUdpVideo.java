/*
 * Shows a live video feed received over UDP from the server in the HouseInfo passed by the
 * previous screen, and saves the current frame as a JPEG on request. DecodeUdpVideo's worker
 * thread starts when the surface is created and runs a handshake with the server. It then starts a
 * Timer that resends a video request every second on ds2, and a ReciveThread that strips a 28-byte
 * header off each datagram and queues the payload. The worker drains the queue twelve payloads at
 * a time through DecodeRegister and draws the result. Background threads report through Handlers
 * so that toasts and finish() run on the main thread, and surfaceDestroyed sends a closing packet
 * and stops everything.
 */
package com.welvaza.gmlocal;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.brirolor.enums.PackType;
import com.entity.HouseInfo;
import com.valvotia.ifi.R;
import com.welvaza.DecodeRegister;
import com.welvaza.gmlocal.util.ChangeData;
import com.welvaza.gmlocal.util.MD5;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ShowUdpVideo extends Activity {
	private HouseInfo houseInfo = null;
	/**
	 * Shared between ReciveThread, which adds header-stripped payloads, and the decode loop in
	 * DecodeUdpVideo.run, which polls them; a concurrent queue because the two run on different
	 * threads.
	 */
	private ConcurrentLinkedQueue<byte[]> videoDataQueue = new ConcurrentLinkedQueue<byte[]>();
	private Timer timer = null;
	/**
	 * Streaming socket, assigned only after the handshake succeeds; used by the timer, the receive
	 * thread and the closing packet in surfaceDestroyed.
	 */
	private DatagramSocket ds2 = null;
	private Button btnTakePicture = null;
	private SurfaceView mPreview = null;
	/**
	 * Last drawn frame; draw copies mPixel into it and the picture button compresses it.
	 */
	private Bitmap videoBit = null; // 保存视频图片
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_video_u9);
		//启动或者关闭屏幕切换动画
		if(Integer.valueOf(Build.VERSION.SDK) >= 5){
			//淡入淡出
			this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
		
		// Must be looked up before DecodeUdpVideo is built at the end of onCreate, because its
		// constructor takes this view's holder.
		mPreview = (SurfaceView) findViewById(R.id.surface);
		//取出上一个页面传来的系统信息
		houseInfo = (HouseInfo) getIntent().getSerializableExtra("houseInfo");
		
		btnTakePicture = (Button) findViewById(R.id.btnTakePicture);
		btnTakePicture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Boolean isSDCardExist = Environment.MEDIA_MOUNTED
						.equals(Environment.getExternalStorageState());
				if (isSDCardExist) {
					File dir = new File("//sdcard/uhome");
					if (!dir.exists()) {
						dir.mkdir();
					}
					// Named by the current time in milliseconds, so each capture gets its own file
					// unless two land in the same millisecond.
					String fileName = new Date().getTime() + ".jpg";
					File pFile = new File("//sdcard//uhome//" + fileName);

					try {
						FileOutputStream out = new FileOutputStream(pFile);
						// Quality 100 is the highest JPEG setting; whatever frame draw copied last
						// is saved.
						videoBit.compress(Bitmap.CompressFormat.JPEG, 100, out);
						out.flush();
						out.close();
						Toast.makeText(ShowUdpVideo.this, R.string.zhao_pian_yi_cun_yu_uhome_wen_jian_jia,Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else {
					Toast.makeText(ShowUdpVideo.this, R.string.qing_cha_ru_sdcard,Toast.LENGTH_SHORT).show();
				}
			}
		});
		// Constructing it only registers the surface callback; network work begins once the
		// surface exists.
		new DecodeUdpVideo(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Finishing on stop ends the stream instead of leaving it running in the background;
		// surfaceDestroyed performs the network teardown.
		finish();
		System.gc();
	}

	/**
	 * Reads datagrams from the streaming socket and queues their payloads. Each datagram has a
	 * 28-byte header read little-endian: bytes 0-3 Taglen, 6-7 actualValue, 16-19 CamID.
	 */
	public class ReciveThread extends Thread {
		DatagramSocket ds;
		DecodeRegister register;
		private Handler handle = null;
		/**
		 * CamID of the last datagram whose actualValue was 0; stays -1 until one arrives, so later
		 * pieces are dropped until then.
		 */
		int flag = -1;
		public ReciveThread(DatagramSocket ds, DecodeRegister register,Handler handle) {
			this.ds = ds;
			this.register = register;
			this.handle = handle;
		}

		public void run() {
			super.run();
			try {
				// One buffer is reused for every receive and the header is read straight from it,
				// so it reflects only the latest datagram.
				byte[] bufData = new byte[40980];

				while (!this.isInterrupted()) {
					DatagramPacket dpVideo = new DatagramPacket(bufData,bufData.length);
					try {
						// A 3-second timeout turns a stalled stream into an exception, which
						// reports through the handler (toast and finish) and interrupts this
						// thread so the loop ends.
						ds.setSoTimeout(3000);
						if(!ds.isClosed()){
						    ds.receive(dpVideo);
						}
					} catch (Exception e) {
						e.printStackTrace();
						Message msg = handle.obtainMessage();
						Bundle bundle = new Bundle();
						bundle.putBoolean("bl", false);
						msg.setData(bundle);
						handle.sendMessage(msg);
						this.interrupt();
						continue;
					}
			
					int Taglen = (bufData[0] & 0xff) | (bufData[1] & 0xff) << 8 | (bufData[2] & 0xff) << 16| (bufData[3] & 0xff) << 24;
					int actualValue = (bufData[6] & 0xff) |  (bufData[7] & 0xff) << 8;
					int CamID = (bufData[16] & 0xff) | (bufData[17] & 0xff) << 8| (bufData[18] & 0xff) << 16 |(bufData[19] & 0xff) << 24;
					// Datagrams of 28 bytes or fewer carry no payload and are dropped; a 1028-byte
					// datagram yields a 1000-byte payload copied from offset 28.
					if (dpVideo.getLength() > 28) {
						byte[] video = new byte[dpVideo.getLength() - 28];
						// actualValue 0 always queues and sets flag to this CamID; a value from 1
						// to Taglen-1 queues only when CamID matches flag, so with flag 3 a piece
						// tagged CamID 5 is dropped. Values at or above Taglen are never queued.
						if (actualValue == 0) {
							System.arraycopy(dpVideo.getData(), dpVideo.getOffset() + 28, video, 0,dpVideo.getLength() - 28);
								videoDataQueue.add(video);
								flag = CamID;
						} else if (actualValue > 0 && actualValue < Taglen) {
							if (CamID == flag) {
								System.arraycopy(dpVideo.getData(),dpVideo.getOffset() + 28, video, 0,dpVideo.getLength() - 28);
								videoDataQueue.add(video);
							}
						}
					}

				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Timer task that resends the same prebuilt packet on every tick, skipping the send once the
	 * socket has been closed.
	 */
	class MyTask extends TimerTask {
		DatagramSocket ds;
		DatagramPacket dgpVideo;
		DecodeRegister register;

		MyTask(DatagramSocket ds, DatagramPacket dgpVideo, DecodeRegister register) {
			this.ds = ds;
			this.dgpVideo = dgpVideo;
			this.register = register;
		}

		@Override
		public void run() {
			try {
				if(!ds.isClosed()){
				  ds.send(dgpVideo);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Owns the handshake, the decode loop and drawing; it serves both as the surface callback and
	 * as the Runnable of th.
	 */
	public class DecodeUdpVideo implements SurfaceHolder.Callback, Runnable {
		private ReciveThread reciveThread;
		private DecodeRegister register = new DecodeRegister();
		private Paint paint;

		/**
		 * draw runs only while this is true; surfaceDestroyed sets it false so no frame targets a
		 * destroyed surface.
		 */
		private volatile boolean stop = true;
		private int RTPPort = 0;
		private int width = 480;// 画面宽度   480
		private int height = 800;// 画面高度   800
		/**
		 * Two bytes per pixel to match the RGB_565 bitmap: 480 × 800 × 2 = 768000 bytes, handed to
		 * DecoderNal and copied into videoBit by draw.
		 */
		private byte[] mPixel = new byte[width * height * 2];
		ByteBuffer buffer;
		private Canvas canvas;

		private Thread th;
		private SurfaceHolder sfh;
		private Context context;

		/**
		 * Created on the main thread, so handleMessage runs there. Gets the answer word from the
		 * handshake: 0 shows a toast and streaming continues; 259, 260, 261 and any other value
		 * each show their own string and finish the activity.
		 */
		Handler answerHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Bundle data = msg.getData();
				int val = data.getInt("answer");
				if (val == 0) {
					Toast.makeText(context, R.string.jie_shou_shi_pin, Toast.LENGTH_SHORT).show();
				} else if (val == 259) {
					Toast.makeText(context, R.string.zhong_kong_ji_zheng_mang, Toast.LENGTH_SHORT).show();
					finish();
				} else if (val == 260) {
					Toast.makeText(context, R.string.shi_pin_yan_zheng_cuo_wu, Toast.LENGTH_SHORT).show();
					finish();
				} else if (val == 261) {
					Toast.makeText(context, R.string.ju_jue_lian_jie, Toast.LENGTH_SHORT).show();
					finish();
				} else {
					Toast.makeText(context, R.string.zhong_kong_jie_wei_neng_lian_jie_shang, Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		};

		/**
		 * Shared failure path for timeouts and exceptions in both the worker and ReciveThread; the
		 * message contents are ignored.
		 */
		Handler handTime = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Toast.makeText(context, R.string.zhong_kong_jie_wei_neng_lian_jie_shang, Toast.LENGTH_SHORT).show();
				finish();
			}
		};
		/**
		 * Recycles any previous bitmap before allocating a new width × height one, creates th
		 * without starting it, and registers for surface events.
		 */
		public DecodeUdpVideo(Context context) {
			this.context = context;
			if (videoBit == null || videoBit.isRecycled()) {
				videoBit = null;
			} else {
				videoBit.recycle();
				System.gc();
			}
			videoBit = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			th = new Thread(this);
			sfh = mPreview.getHolder();
			sfh.addCallback(this);
			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setColor(Color.RED);
			mPreview.setKeepScreenOn(true);
		}

		private void draw() {
			// Wraps mPixel at position 0, so copyPixelsFromBuffer reads the whole frame from its
			// start.
			buffer = ByteBuffer.wrap(mPixel);
			videoBit.copyPixelsFromBuffer(buffer);
			if (videoBit == null)
				return;
			// lockCanvas returns null when the surface is not ready, and the frame is then
			// skipped.
			canvas = sfh.lockCanvas();
			if (canvas == null)
				return;
			canvas.drawBitmap(videoBit, 0, 0, null);
			sfh.unlockCanvasAndPost(canvas);
		}

		@Override
		public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {

		}

		@Override
		public void surfaceCreated(SurfaceHolder arg0) {
			// The handshake and decode loop begin only once there is a surface to draw on.
			th.start();
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder arg0) {
			stop = false;
			ChangeData changeHang = new ChangeData(34, 12, PackType.TP_MONITOROVER.getValue());
			try {
				// timer is set only after the handshake reached streaming, so only then is the
				// closing packet sent and ds2 closed; closing ds2 also makes a pending receive in
				// ReciveThread fail.
				if(timer != null){
					DatagramPacket hangdgpVideo = new DatagramPacket(changeHang.getHangBuf(), changeHang.getHangBuf().length, InetAddress.getByName(houseInfo.getIp()), houseInfo.getPort());
					ds2.send(hangdgpVideo);
					timer.cancel();
					ds2.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		
			// Interrupting ends the while loops of the decode worker and ReciveThread at their
			// next check.
			if (th != null && !th.isInterrupted()) {
				th.interrupt();
			}
			if (reciveThread != null && !reciveThread.isInterrupted()) {
				reciveThread.interrupt();
			}
			videoDataQueue.clear();
			if (buffer != null) {
				buffer.clear();
			}
		}

		public long ipToLong(String strIp) {
			long[] ip = new long[4];
			int position1 = strIp.indexOf(".");
			int position2 = strIp.indexOf(".", position1 + 1);
			int position3 = strIp.indexOf(".", position2 + 1);
			ip[0] = Long.parseLong(strIp.substring(0, position1));
			ip[1] = Long.parseLong(strIp.substring(position1 + 1, position2));
			ip[2] = Long.parseLong(strIp.substring(position2 + 1, position3));
			ip[3] = Long.parseLong(strIp.substring(position3 + 1));
			return (ip[3] << 24) + (ip[2] << 16) + (ip[1] << 8) + ip[0];
		}

		@Override
		public void run() {
			videoDataQueue.clear();

			try {
				InetAddress server = InetAddress.getByName(houseInfo.getIp());
				DatagramSocket ds = new DatagramSocket();
				Date myDate = new Date();
				// 第1次发UDP数据包
				byte[] bufNonce = new byte[32];
				DatagramPacket dpNonce = new DatagramPacket(bufNonce,bufNonce.length);
				ChangeData registerData2Type = new ChangeData(myDate.getSeconds(), 72, PackType.TP_TRANCMDBYSRV.getValue(), (int) ipToLong(houseInfo.getHouseIP()), houseInfo.getHousePort(), 1, 0x34, 0x12, MD5.md5(houseInfo.getdDNS_Password()),0);
				DatagramPacket registerpNonce2Type = new DatagramPacket(registerData2Type.getBuf(), registerData2Type.getBuf().length, server, houseInfo.getPort());

				try {
					ds.setSoTimeout(3000);
					ds.send(registerpNonce2Type);
					ds.receive(dpNonce);
				} catch (Exception e1) {
					e1.printStackTrace();
					Message msg = handTime.obtainMessage();
					Bundle bundle = new Bundle();
					bundle.putBoolean("bl", false);
					msg.setData(bundle);
					handTime.sendMessage(msg);
					ds.close();
					return;
				}
				int nonce = (bufNonce[0] & 0xff) | (bufNonce[1] & 0xff) << 8|(bufNonce[2] & 0xff) << 16 | (bufNonce[3] & 0xff) << 24;
				// Step 2: the packet built from the nonce gets a reply whose bytes 32-35 hold the
				// answer. It is forwarded to answerHandler, and any nonzero value closes the
				// socket and stops here.
				ChangeData registerData3Type = new ChangeData(nonce, 8);
				byte[] registerData3TypeBuf = registerData3Type.getSecondUdpBuf();
				byte[] bufver = new byte[400];

				DatagramPacket dpNonce3 = new DatagramPacket(bufver,bufver.length);
				// 第2次发UDP数据包
				DatagramPacket dpVerfiy = new DatagramPacket(registerData3TypeBuf,registerData3TypeBuf.length, server,houseInfo.getPort());
				ds.send(dpVerfiy);
				ds.receive(dpNonce3);

				int answer = (bufver[32] & 0xff) | (bufver[33] & 0xff) << 8 | (bufver[34] & 0xff) << 16| (bufver[35] & 0xff) << 24;
				Message msg = answerHandler.obtainMessage();
				Bundle data = new Bundle();
				data.putInt("answer", answer);
				msg.setData(data);
				answerHandler.sendMessage(msg);
				if (answer != 0) {
					ds.close();
					return;
				}

				// 不断发UDP数据包的socket
				ds2 = new DatagramSocket();
				byte[] av = new byte[800];

				ChangeData registerData4Type = new ChangeData((int) myDate
						.getTime(), 40, PackType.TP_RTPBURROW.getValue(), Long.parseLong(houseInfo
						.getHouseID()), (int) ipToLong(houseInfo
						.getHouseIP()), 7800, 0);

				DatagramPacket dpRtp = new DatagramPacket(registerData4Type.getUdpRtp(),registerData4Type.getUdpRtp().length, server,houseInfo.getPort());
				DatagramPacket dpRtp6 = new DatagramPacket(av, av.length);

				// Step 3: the tunnel request goes out on ds2, but up to five replies are read on
				// ds; the first whose bytes 8-11 equal TP_RTPBURROW supplies RTPPort from bytes
				// 28-31 and closes ds.
				try {
					ds2.setSoTimeout(3000);
					ds2.send(dpRtp);
					for (int i = 0; i < 5; i++) {
						ds.receive(dpRtp6);
						int atom = (av[8] & 0xff) | (av[9] & 0xff) << 8 | (av[10] & 0xff) << 16 | (av[11] & 0xff) << 24;
						if (atom == PackType.TP_RTPBURROW.getValue()) {
							RTPPort = (av[28] & 0xff) | (av[29] & 0xff) << 8| (av[30] & 0xff) << 16| (av[31] & 0xff) << 24;
							ds.close();
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					ds.close();
					ds2.close();
					Message msg1 = handTime.obtainMessage();
					Bundle bundle1 = new Bundle();
					bundle1.putBoolean("bl", false);
					msg1.setData(bundle1);
					handTime.sendMessage(msg1);
					return;
				}
				// Step 4: the video request carrying RTPPort is resent every second by the timer,
				// starting immediately, while ReciveThread collects the resulting datagrams from
				// ds2.
				ChangeData registerData5Type = new ChangeData(0, 20, PackType.TP_TRANSRTP.getValue(), (int) ipToLong(houseInfo.getHouseIP()), RTPPort, 1, (short) 0x200, (short) 0, (short) 0, (short) 0, (short) 28, (short) 0, 0, (short) 0, (short) 0, 0, "");
				DatagramPacket dpVideo = new DatagramPacket(registerData5Type.getVideo(), registerData5Type.getVideo().length, server, houseInfo.getPort());

				timer = new Timer();// 间隔发送UDP包线程
				timer.schedule(new MyTask(ds2, dpVideo, register), 0, 1 * 1000);

				reciveThread = new ReciveThread(ds2, register,handTime);
				reciveThread.setPriority(Thread.NORM_PRIORITY);
				reciveThread.start();
				// DecoderInit is called once, before any DecoderNal call in the loop below.
				register.DecoderInit(1);
				while (!th.isInterrupted()) {
					// Waits for at least twelve payloads, then joins exactly twelve in arrival
					// order; only this thread polls, so all twelve are present. The buffer is at
					// least 8000 bytes, but pst passes the real total: twelve 500-byte payloads
					// give an 8000-byte buffer with length 6000.
					if (!videoDataQueue.isEmpty()&& videoDataQueue.size() >= 12) {
						byte[][] frames = new byte[12][];
						int total = 0;
						for (int k = 0; k < 12; k++) {
							frames[k] = videoDataQueue.poll();
							total = total + frames[k].length;
						}
						byte[] buf = new byte[Math.max(8000, total)];
						int pst = 0;
						byte[] bufTemp = null;
						for (int k = 0; k < 12; k++) {
							bufTemp = frames[k];
							System.arraycopy(bufTemp, 0, buf, pst,bufTemp.length);
							pst = pst + bufTemp.length;
						}
			
						// mPixel is the target array that draw then copies to the bitmap, as long
						// as the surface is still alive.
						register.DecoderNal(buf, pst, mPixel);
						if (stop) {
							draw();
						}
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				// Any other failure, such as an unresolvable host or the step-2 receive timing
				// out, ends the worker and finishes the activity through handTime.
				handTime.sendEmptyMessage(1);
			}

		}
	}
}
