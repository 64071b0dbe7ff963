/*
 * Shows a live video feed for a house record. A background thread first exchanges two UDP packets
 * with the server named in houseInfo. It then opens a TCP stream to the house address and feeds
 * each chunk it reads to DecodeRegister, which fills a 640x480 RGB_565 pixel array; that array is
 * copied into a bitmap and drawn on the SurfaceView. DecodeVideo registers itself as the surface
 * callback, so the thread starts only once the surface exists, and teardown runs when the surface
 * is destroyed. A Timer field shared with MyTask writes to the stream every second, and handlers
 * turn results and failures into toasts and finish calls on the UI thread.
 */
package com.welvaza.gmlocal;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.brirolor.enums.PackType;
import com.entity.EquipmentInfo;
import com.entity.HouseInfo;
import com.valvotia.ifi.R;
import com.welvaza.DecodeRegister;
import com.welvaza.gmlocal.util.ChangeData;
import com.welvaza.gmlocal.util.MD5;
import com.welvaza.gmlocal.videotalk.UDPSocket;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ShowVideo extends Activity {

	/**
	 * Both records come from intent extras; if either is missing, run fails with an exception,
	 * which is caught and reported through handTime.
	 */
	public HouseInfo houseInfo = null;
	public EquipmentInfo equipInfo = null;
	private SurfaceView mPreview = null;
	private Button btnTakePicture = null;
	/**
	 * Set only after the TCP connection succeeds, so surfaceDestroyed treats a non-null timer as
	 * proof that output and clientSocket exist and can be closed.
	 */
	private Timer timer = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_video_u9);

		// The SDK string is parsed as an integer, and the fade transition is used only on API
		// level 5 and above.
		if (Integer.valueOf(android.os.Build.VERSION.SDK) >= 5) {
			overridePendingTransition(android.R.anim.fade_in,
					android.R.anim.fade_out);
		}

		houseInfo = (HouseInfo) getIntent().getSerializableExtra("houseInfo");
		equipInfo = (EquipmentInfo) getIntent().getSerializableExtra(
				"equipInfo");
		mPreview = (SurfaceView) findViewById(R.id.surface);
		btnTakePicture = (Button) findViewById(R.id.btnTakePicture);
		// No reference is kept; the surface callback registration and the thread it owns keep the
		// decoder alive.
		new DecodeVideo(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Leaving the screen ends the session; the surface is then destroyed, which sends the
		// hang-up packet and closes the socket.
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Scheduled every 1000 ms on the TCP output stream from run. A failed write is taken to mean
	 * the link is gone: it posts handlerBroken, cancels the shared timer so no further writes are
	 * attempted, and finishes the activity.
	 */
	class MyTask extends TimerTask {
		private OutputStream output = null;

		MyTask(OutputStream output) {
			this.output = output;
		}

		@Override
		public void run() {
			try {
				output.write("abcd".getBytes());
			} catch (IOException e) {
				e.printStackTrace();
				Message msg = handlerBroken.obtainMessage();
				Bundle b = new Bundle();
				b.putBoolean("bl", false);
				msg.setData(b);
				handlerBroken.sendMessage(msg);
				timer.cancel();
				ShowVideo.this.finish();
			}
		}
	}

	/**
	 * Created on the UI thread, so the toast is shown there even though MyTask posts from the
	 * timer thread; the message data is not read.
	 */
	private Handler handlerBroken = new Handler() {
		public void handleMessage(Message msg) {
			Toast.makeText(ShowVideo.this, R.string.dui_fang_yi_gua_duan,
					Toast.LENGTH_SHORT).show();
		}
	};

	public class DecodeVideo implements SurfaceHolder.Callback, Runnable {

		private Context context;
		private Socket clientSocket;
		private SurfaceHolder sfh;
		private Canvas canvas;
		private ByteBuffer buffer;
		private int width = 640;
		private int height = 480;
		/**
		 * 640 * 480 * 2 = 614400 bytes, two bytes per pixel, which matches RGB_565, so
		 * copyPixelsFromBuffer fills exactly one bitmap; the decoder writes each frame into this
		 * array.
		 */
		private byte[] mPixel = new byte[width * height * 2];
		private Bitmap videoBit = null;
		private Thread th;
		private OutputStream output;

		public DecodeVideo(Context context) {
			this.context = context;
			th = new Thread(this);
			if (videoBit != null && !videoBit.isRecycled()) {
				videoBit.recycle();
			}
			// One bitmap is reused for every frame and is also what the photo button saves.
			this.videoBit = Bitmap.createBitmap(width, height,
					Bitmap.Config.RGB_565);
			sfh = mPreview.getHolder();
			sfh.addCallback(this);
			// 屏幕永亮
			mPreview.setKeepScreenOn(true);

			btnTakePicture.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					if (Environment.MEDIA_MOUNTED.equals(Environment
							.getExternalStorageState())) {
						File uhome = new File("/sdcard/uhome");
						if (!uhome.exists()) {
							uhome.mkdir();
						}
						// The file name is the current time in milliseconds; the saved image is
						// whatever frame was last copied in, at JPEG quality 100, and any failure
						// is only printed.
						String fileName = new Date().getTime() + ".jpg";
						File mFile = new File("/sdcard/uhome/", fileName);
						FileOutputStream outStream = null;
						try {
							outStream = new FileOutputStream(mFile);
							videoBit.compress(Bitmap.CompressFormat.JPEG, 100,
									outStream);
							outStream.flush();
							outStream.close();
							Toast.makeText(ShowVideo.this,
									R.string.zhao_pian_yi_cun_yu_uhome_wen_jian_jia,
									Toast.LENGTH_SHORT).show();
						} catch (Exception e) {
							e.printStackTrace();
						}

					} else {
						Toast.makeText(ShowVideo.this,
								R.string.qing_cha_ru_sdcard, Toast.LENGTH_SHORT)
								.show();
					}
				}
			});

		}

		/**
		 * Receives the reply code from the second UDP exchange on the UI thread. 258 only shows a
		 * toast and the session goes on; 259, 260 and 261 each show their own toast and close the
		 * screen; any other value is ignored here.
		 */
		private Handler answerHandler = new Handler() {
			public void handleMessage(Message msg) {
				Bundle b = msg.getData();
				int answer = b.getInt("answer");
				if (answer == 258) {
					Toast.makeText(context, R.string.jie_shou_shi_pin,
							Toast.LENGTH_SHORT).show();
				} else if (answer == 259) {
					Toast.makeText(context, R.string.zhong_kong_ji_zheng_mang,
							Toast.LENGTH_SHORT).show();
					ShowVideo.this.finish();
				} else if (answer == 260) {
					Toast.makeText(context, R.string.shi_pin_yan_zheng_cuo_wu,
							Toast.LENGTH_SHORT).show();
					ShowVideo.this.finish();
				} else if (answer == 261) {
					Toast.makeText(context, R.string.ju_jue_lian_jie,
							Toast.LENGTH_SHORT).show();
					ShowVideo.this.finish();
				}
			}

		};

		/**
		 * Any exception in run ends up here, which shows one toast and closes the screen.
		 */
		private Handler handTime = new Handler() {
			public void handleMessage(Message msg) {
				Toast.makeText(context, R.string.zhong_kong_jie_wei_neng_lian_jie_shang,
						Toast.LENGTH_SHORT).show();
				ShowVideo.this.finish();
			}
		};

		/**
		 * Runs on the network thread after every chunk read. It copies mPixel into videoBit and
		 * posts it unscaled at the surface's top-left corner. When lockCanvas returns null, that
		 * frame is dropped.
		 */
		private void draw() {
			buffer = ByteBuffer.wrap(mPixel);
			videoBit.copyPixelsFromBuffer(buffer);
			if (videoBit == null) {
				return;
			}
			canvas = sfh.lockCanvas();

			if (canvas == null)
				return;

			canvas.drawBitmap(videoBit, 0, 0, null);

			sfh.unlockCanvasAndPost(canvas);
		}

		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {

		}

		public void surfaceCreated(SurfaceHolder holder) {
			// Starting the thread here guarantees that the holder can be locked when draw runs.
			th.start();

		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			// The hang-up packet is built up front and written only when the TCP link was opened.
			// The timer is cancelled before the write, so no heartbeat follows it.
			ChangeData changeData = new ChangeData(34, 12, PackType.TP_MONITOROVER.getValue());
			try {
				if (timer != null) {
					timer.cancel();
					output.write(changeData.getHangBuf());
					output.close();
					clientSocket.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (th != null)
				th.interrupt();
			if (buffer != null) {
				buffer.clear();
			}
			// The bitmap is recycled here, so the photo button has nothing valid to save after the
			// surface is gone.
			if (!videoBit.isRecycled()) {
				videoBit.recycle();
			}
			System.gc();
		}

		public long ipToLong(String serverIp) {
			long[] ip = new long[4];
			int position1 = serverIp.indexOf(".");
			int position2 = serverIp.indexOf(".", position1 + 1);
			int position3 = serverIp.indexOf(".", position2 + 1);

			ip[0] = Long.parseLong(serverIp.substring(0, position1));
			ip[1] = Long.parseLong(serverIp.substring(position1 + 1, position2));
			ip[2] = Long.parseLong(serverIp.substring(position2 + 1, position3));
			ip[3] = Long.parseLong(serverIp.substring(position3 + 1));
			return (ip[3] << 24) + (ip[2] << 16) + (ip[1] << 8) + ip[0];
		}

		public void run() {
			byte[] buf = new byte[8000];
			DecodeRegister dr = null;
			DatagramSocket ds = null;
			try {

				String serverIp = houseInfo.getIp();
				int port = houseInfo.getPort();// 此端口用于注册视频

				InetAddress server = InetAddress.getByName(serverIp);
				ds = new DatagramSocket();
				Date d = new Date();
				// The request carries the current time truncated to int, the house IP packed by
				// ipToLong, the house port and an MD5 of the DDNS password.
				ChangeData changeData = new ChangeData((int) d.getTime(), 72,
						PackType.TP_TRANCMDBYSRV.getValue(), (int) ipToLong(houseInfo.getHouseIP()),
						houseInfo.getHousePort(), 1, 52, 18,
						MD5.md5(houseInfo.getdDNS_Password()), 0);
				byte returnBuf[] = new byte[32];
				DatagramPacket returnedquest = new DatagramPacket(returnBuf,
						returnBuf.length);

				DatagramPacket quest = new DatagramPacket(changeData.getBuf(),
						changeData.getBuf().length, server, port);
				// Each receive waits at most 3000 ms; a timeout throws an IOException that the
				// outer catch reports through handTime.
				ds.setSoTimeout(3000);
				ds.send(quest);

				ds.receive(returnedquest);
				UDPSocket.sendUdpData(server.getHostAddress(), port,
						changeData.getBuf());

				// The first four reply bytes are read little-endian, so bytes 0x10,0x27,0,0 give
				// 10000; the value is sent back in the second request.
				int comsession = (returnBuf[0] & 0xff) | (returnBuf[1] & 0xff)
						<< 8 | (returnBuf[2] & 0xff) << 16
						| (returnBuf[3] & 0xff) << 24;

				byte[] bytes = new ChangeData(comsession, 8).getSecondUdpBuf();
				byte[] returnSecondBuf = new byte[400];
				DatagramPacket returnedSecondquest = new DatagramPacket(
						returnSecondBuf, returnSecondBuf.length);
				DatagramPacket SecondQuest = new DatagramPacket(bytes,
						bytes.length, server, port);
				ds.setSoTimeout(3000);
				ds.send(SecondQuest);
				ds.receive(returnedSecondquest);

				// The reply code sits little-endian in bytes 32 to 35, so 0x02,0x01,0,0 gives 258.
				int answer = (returnSecondBuf[32] & 0xff)
						| (returnSecondBuf[33] & 0xff) << 8
						| (returnSecondBuf[34] & 0xff) << 16
						| (returnSecondBuf[35] & 0xff) << 24;
				Message msg = answerHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("answer", answer);
				msg.setData(b);
				answerHandler.sendMessage(msg);
				ds.close();
				// For 259 to 261 the session stops here, matching the finish in answerHandler; any
				// other code goes on to the TCP stream.
				if (answer > 258 && answer < 262) {
					return;
				}

				clientSocket = new Socket();
				try {
					// If no data arrives for 5000 ms, read throws and the screen closes through
					// handTime.
					clientSocket.setSoTimeout(5000);
					// A video port of 0 means none is set, so 8800 is used.
					if (equipInfo.getVideoPort() != 0)
						port = equipInfo.getVideoPort();
					else
						port = 8800;

					InetSocketAddress isa = new InetSocketAddress(
							InetAddress.getByName(houseInfo.getHouseIP()), port);
					clientSocket.connect(isa, 3000);
					output = clientSocket.getOutputStream();
					final InputStream input = clientSocket.getInputStream();
					dr = new DecodeRegister();
					dr.DecoderInit(1);

					timer = new Timer();
					timer.schedule(new MyTask(output), 0, 1000);
					int temp = 0;
					// Reads until the peer closes the stream. Each chunk of up to 8000 bytes is
					// passed to the decoder with its real length, and mPixel is redrawn after
					// every chunk.
					while ((temp = input.read(buf)) != -1) {
						dr.DecoderNal(buf, temp, mPixel);
						draw();
					}
				} catch (IOException ioe) {
					ioe.printStackTrace();
					handTime.sendEmptyMessage(1);
				} catch (Exception ex) {
					ex.printStackTrace();
					handTime.sendEmptyMessage(1);
				} finally {
					// The decoder is released on every exit path once it has been created.
					if (dr != null) {
						dr.DecoderRelease();
						Log.i("tag", "---------- \ufffd\u0377\u017d\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u0534");
					}
				}

			} catch (IOException e) {
				e.printStackTrace();
				handTime.sendEmptyMessage(1);
			} catch (Exception e) {
				e.printStackTrace();
				handTime.sendEmptyMessage(1);
			} finally {
				if (ds != null) {
					ds.close();
				}
			}
		}

	}
}
