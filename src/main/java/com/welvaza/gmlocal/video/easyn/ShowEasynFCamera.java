/*
 * Shows live video from a network camera and sends it pan and direction commands over HTTP.
 * onCreate reads connection details from an EquipmentInfo extra, shows a progress dialog and
 * starts a CameraConnect thread. That thread resolves the device address, opens the video stream,
 * reads length-prefixed frames, decodes each one into a 640x480 RGB_565 bitmap and paints it on
 * the SurfaceView. Button presses start CameraControl threads or open the position activities with
 * the resolved address. Worker threads report back only through the handler. The volatile getting
 * flag and the connectThread reference stop the stream, and they let a restarted thread wait for
 * the old one, since both use the same decoder and bitmap.
 */
package com.welvaza.gmlocal.video.easyn;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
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
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShowEasynFCamera extends Activity {

	/**
	 * Message codes for the handler. TOAST_FINISH also finishes the activity and is sent when the
	 * stream thread fails.
	 */
	private final int TOAST_FINISH = 1;
	private final int TOAST = 2;
	private final int PROGRESS_DISMISS = 3;

	private Button btnTakePicture = null;
	private Button btnUp = null;
	private Button btnDown = null;
	private Button btnLeft = null;
	private Button btnRight = null;
	private Button btnSetPos = null;
	private Button btnCallPos = null;

	private EquipmentInfo equipInfo = null;
	private String cameraUsername = "";
	private String cameraPassword = "";
	private int cameraPort;
	private String cameraIp = "";

	// Decode
	private int resolution = 32;
	/**
	 * resolution and rate are passed unchanged as query parameters of the stream URL.
	 */
	private int rate = 0;

	// ProgressDialog
	private ProgressDialog mProgressDialog = null;

	// SurfaceView
	private SurfaceView mSurfaceView = null;
	// Bitmap
	private Bitmap videoBitmap = null;
	/**
	 * Each stream thread creates a new decoder and releases it in its finally block.
	 */
	private DecodeRegister decoder = null;

	/**
	 * Cleared by onStop and when the stream reaches end of input. The frame loop also exits when
	 * connectThread no longer points to the running thread.
	 */
	private volatile boolean getting = true;// 返回true获取，false关闭
	private volatile Thread connectThread = null;// 当前的取图线程
	/**
	 * countLock guards count, the number of CameraControl requests in flight. The check in run
	 * lets at most three run at once.
	 */
	private Object countLock = new Object();
	private int count = 0;
	// 设备IP地址
	private String address = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_video);
		// Build.VERSION.SDK is a string, so it is parsed before the comparison. The fade
		// transition is used only on API level 5 and up.
		if (Integer.valueOf(Build.VERSION.SDK) >= 5)
			overridePendingTransition(android.R.anim.fade_in,
					android.R.anim.fade_out);

		btnTakePicture = (Button) this.findViewById(R.id.btnTakePicture);
		btnTakePicture.setEnabled(true);
		btnTakePicture.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FileOutputStream fops = null;
				try {
					// Saves the bitmap currently shown as a JPEG named by the current time in
					// milliseconds. The result is reported as a toast through the handler.
					File file = new File("/mnt/sdcard/uhome/");
					if (!file.exists())
						file.mkdir();
					String filename = new Date().getTime() + ".jpg";
					fops = new FileOutputStream("/mnt/sdcard/uhome/" + filename);
					videoBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fops);
					Message msg = handler.obtainMessage(TOAST,
							getResources().getString(R.string.zhao_pian_yi_cun_yu_uhome_wen_jian_jia));
					handler.sendMessage(msg);
				} catch (Exception e) {
					Message msg = handler.obtainMessage(TOAST,
							getResources().getString(R.string.wu_fa_pai_she));
					handler.sendMessage(msg);
					e.printStackTrace();
				} finally {
					try {
						fops.flush();
						fops.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

		btnUp = (Button) this.findViewById(R.id.btnUp);
		btnUp.setEnabled(true);
		btnUp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A click sends the command with onestep=1. A long click sends the same code
				// without it. Returning false leaves the long press unconsumed, so releasing the
				// button also runs the click listener.
				new Thread(new CameraControl(0, true)).start();
			}
		});
		btnUp.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				new Thread(new CameraControl(0, false)).start();
				return false;
			}
		});

		btnDown = (Button) this.findViewById(R.id.btnDown);
		btnDown.setEnabled(true);
		btnDown.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new Thread(new CameraControl(2, true)).start();
			}
		});
		btnDown.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				new Thread(new CameraControl(2, false)).start();
				return false;
			}
		});

		btnLeft = (Button) this.findViewById(R.id.btnLeft);
		btnLeft.setEnabled(true);
		btnLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new Thread(new CameraControl(4, true)).start();
			}
		});
		btnLeft.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				new Thread(new CameraControl(4, false)).start();
				return false;
			}
		});

		btnRight = (Button) this.findViewById(R.id.btnRight);
		btnRight.setEnabled(true);
		btnRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new Thread(new CameraControl(6, true)).start();
			}
		});
		btnRight.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				new Thread(new CameraControl(6, false)).start();
				return false;
			}
		});

		btnSetPos = (Button) this.findViewById(R.id.btnSetPos);
		btnSetPos.setEnabled(true);
		btnSetPos.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Passes the resolved address, not the configured cameraIp, so the panel reaches
				// the same host as the stream.
				Intent intent = new Intent(ShowEasynFCamera.this,
						SetPositionPanel.class);
				intent.putExtra("ip", address);// 存设备的IP
				intent.putExtra("port", cameraPort);
				intent.putExtra("user", cameraUsername);
				intent.putExtra("password", cameraPassword);
				intent.putExtra("type", "EasyN F");
				startActivity(intent);
			}
		});

		btnCallPos = (Button) this.findViewById(R.id.btnCallPos);
		btnCallPos.setEnabled(true);
		btnCallPos.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ShowEasynFCamera.this,
						CallPositionPanel.class);
				intent.putExtra("ip", address);// 存设备的IP
				intent.putExtra("port", cameraPort);
				intent.putExtra("user", cameraUsername);
				intent.putExtra("password", cameraPassword);
				intent.putExtra("type", "EasyN F");
				startActivity(intent);
			}
		});

		mSurfaceView = (SurfaceView) this.findViewById(R.id.surface);
		mSurfaceView.setKeepScreenOn(true);

		// The dialog cannot be cancelled by the user. It closes on PROGRESS_DISMISS once the
		// stream opens or the thread ends, or in onStop.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getResources().getString(R.string.zheng_zai_liang_jie));
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();

		// The connection fields must be filled before the thread starts, because CameraConnect
		// reads them.
		equipInfo = (EquipmentInfo) this.getIntent().getSerializableExtra(
				"equipInfo");
		cameraUsername = equipInfo.getUserName();
		cameraPassword = equipInfo.getPwd();
		cameraPort = equipInfo.getPort();
		cameraIp = equipInfo.getIp();
		(connectThread = new Thread(new CameraConnect())).start();
		System.out.println("---------- easynF create !!!!!!!");
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The frame loop sees this flag on its next pass. A blocked read ends within the 5-second
		// read timeout.
		getting = false;

		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		System.out.println("---------------- easynF stop !!!!!!!!!!!!");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		getting = true;
		(connectThread = new Thread(new CameraConnect())).start();
		System.out.println("---------------- easynF restart !!!!!!!!!!!!");
	}

	/**
	 * Registers itself as a SurfaceHolder callback on construction and removes itself when run
	 * ends. Drawing locks the holder's canvas directly.
	 */
	private class CameraConnect implements SurfaceHolder.Callback, Runnable {
		private int width = 640;
		private int height = 480;
		/**
		 * 640*480*2 = 614400 bytes, two bytes per pixel, which matches the RGB_565 bitmap that
		 * draw copies into.
		 */
		private byte[] mPixel = new byte[width * height * 2];
		private ByteBuffer byteBuffer = null;
		private SurfaceHolder mSurfaceHolder = null;
		private Canvas canvas = null;
		private HttpURLConnection connection = null;
		private InputStream input = null;// 输入流
		private Thread previous = connectThread;// 上一个取图线程，与本线程共用解码器与位图

		public CameraConnect() {
			mSurfaceHolder = mSurfaceView.getHolder();
			mSurfaceHolder.addCallback(this);
		}

		/**
		 * Copies the decoded pixels into videoBitmap and blits them at the origin. When the
		 * surface is not ready, lockCanvas returns null and the frame is skipped.
		 */
		private void draw() {
			byteBuffer = ByteBuffer.wrap(mPixel);
			videoBitmap.copyPixelsFromBuffer(byteBuffer);
			if (videoBitmap == null) {
				return;
			}
			canvas = mSurfaceHolder.lockCanvas();
			if (canvas == null) {
				Log.v("ShowEasynFCamera", "canvas is null");
				return;
			}
			canvas.drawBitmap(videoBitmap, 0, 0, null);
			mSurfaceHolder.unlockCanvasAndPost(canvas);
		}

		@Override
		public void run() {
			// Waits for the previous stream thread so the decoder and bitmap are not replaced
			// while it still uses them. If interrupted, this thread gives up without connecting.
			if (previous != null) {
				try {
					previous.join();
				} catch (InterruptedException e) {
					return;
				}
			}
			// 先获取IP地址
			if(!Tools.checkIPAddress(cameraIp)){
				Socket socket = null;
				BufferedWriter writer = null;
				BufferedReader reader = null;
				try {
					socket = new Socket(cameraIp, 80);
					// Bounds each read of the probe response to 5 seconds.
					socket.setSoTimeout(5000);
					writer = new BufferedWriter(new OutputStreamWriter(
							socket.getOutputStream()));
					reader = new BufferedReader(new InputStreamReader(
							socket.getInputStream()));
					writer.write("GET / HTTP/1.1 \n");
					writer.write("Host:" + cameraIp + " \n");
					writer.write("Connection: Close \n");
					writer.write("\n");
					writer.flush();
					String readValueString;
					Pattern pattern;
					Matcher matcher;
					while ((readValueString = reader.readLine()) != null) {
						pattern = Pattern
								.compile("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]\\d|\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]\\d|[1-9])");
						matcher = pattern.matcher(readValueString);
						if (matcher.find())
							address = matcher.group();
					}
				} catch (Exception e) {
					address = cameraIp;
					e.printStackTrace();
				} finally {
					try {
						if (writer != null)
							writer.close();
						if (reader != null)
							reader.close();
						if (socket != null)
							socket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} else {
				address = cameraIp;// IP地址，当前方式已取得IP地址
			}

			try {
				System.out.println("-------- F ip=" + cameraIp);
				System.out.println("-------- F address=" + address);
				// The host is resolved to its numeric form, and the credentials are sent as query
				// parameters.
				URL url = new URL("http://"
						+ InetAddress.getByName(address).getHostAddress() + ":"
						+ cameraPort + "/videostream.cgi?user="
						+ cameraUsername + "&pwd=" + cameraPassword
						+ "&resolution=" + resolution + "&rate=" + rate);
				connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(5000);
				connection.setReadTimeout(5000);
				connection.connect();
				input = connection.getInputStream();
				// Success is reported and the dialog is closed as soon as the input stream opens,
				// before any frame is decoded.
				Message msg = handler.obtainMessage(TOAST,
						getResources().getString(R.string.yan_zheng_cheng_gong));
				handler.sendMessage(msg);
				handler.sendEmptyMessage(PROGRESS_DISMISS);// 关闭进度对话框
				decoder = new DecodeRegister();
				decoder.DecoderInit(0);
				if (videoBitmap != null && !videoBitmap.isRecycled())// 当 videoBitmap对象释放
																		// videoBitmap==null
																		// 判断失效
					videoBitmap.recycle();
				videoBitmap = Bitmap.createBitmap(width, height,
						android.graphics.Bitmap.Config.RGB_565);
				// Each frame body must fit in 100000 bytes. A larger length gives read a negative
				// count, which throws and ends in the timeout toast.
				byte[] bufferFrame = new byte[100000];
				int sizeFrame = 0;
				byte[] bs = new byte[9];
				char[] cs = new char[9];
				DataInputStream in = new DataInputStream(input);
				while (getting && connectThread == Thread.currentThread()) {
					// Each frame begins with 54 skipped bytes and an 8-byte ASCII length. For
					// example, "   12345" trims to 12345. Text that is not numeric throws and ends
					// the stream.
					in.skipBytes(54);
					in.readFully(bs, 0, 8);
					for (int i = 0; i < 8; i++)
						cs[i] = (char) bs[i];

					sizeFrame = Integer.valueOf(new String(cs).trim());
					// If the eighth byte is a CR or LF, one more byte is skipped so the body
					// starts after the line break.
					if (bs[7] == '\r' || bs[7] == '\n')
						in.skipBytes(1);
					int received = 0;
					// Reads until sizeFrame bytes have arrived, then skips two trailing bytes. End
					// of input clears getting instead of decoding, and draw still runs once.
					while (true) {
						int read = input.read(bufferFrame, received, sizeFrame
								- received);
						received += read;
						if (read == -1 || received >= sizeFrame) {
							in.skipBytes(2);
							if (read != -1) {
								decoder.DecoderNal(bufferFrame, sizeFrame,
										mPixel);
							} else {
								getting = false;
							}
							draw();
							break;
						}
					}
				}
			}catch (Exception e) {
				// Any connection, parse or read failure shows a toast and finishes the activity.
				Message msg = handler.obtainMessage(TOAST_FINISH, getString(R.string.lian_jie_chao_shi));
				handler.sendMessage(msg);
				e.printStackTrace();
			}finally{
				// Runs on every exit path: it closes the dialog and releases the connection, the
				// decoder and the stream.
				mSurfaceHolder.removeCallback(this);
				handler.sendEmptyMessage(PROGRESS_DISMISS);
				try {
					if (connection != null)
						connection.disconnect();
					if (decoder != null) {
						decoder.DecoderRelease();
						Log.i("release", "\ufffd\u0377\u017d\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u0534!");
					}
					if (input != null)
						input.close();
					System.out.println("------------ \ufffd\ufffd\ufffd\ufffd\u0377\ufffd\ufffd\ufffd\u0534");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Left empty, because drawing depends only on lockCanvas returning a canvas.
		 */
		@Override
		public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2,
				int arg3) {
		}

		@Override
		public void surfaceCreated(SurfaceHolder arg0) {
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder arg0) {
		}

	}

	/**
	 * Created on the main thread, so its toasts, dialog calls and finish run there even when sent
	 * from worker threads.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

			case TOAST_FINISH:
				Toast.makeText(ShowEasynFCamera.this, (String) msg.obj,
						Toast.LENGTH_SHORT).show();
				ShowEasynFCamera.this.finish();
				break;

			case TOAST:
				Toast.makeText(ShowEasynFCamera.this, (String) msg.obj,
						Toast.LENGTH_SHORT).show();
				break;

			case PROGRESS_DISMISS:
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				break;

			}
		}

	};

	/**
	 * Sends one decoder_control request per instance. cmdCode comes from the button: 0, 2, 4 or 6.
	 */
	private class CameraControl implements Runnable {
		private HttpURLConnection connection = null;
		private URL url = null;
		private int cmdCode = -1;
		private boolean onestep = true;

		public CameraControl(int cmdCode, boolean onestepTmp) {
			this.cmdCode = cmdCode;
			onestep = onestepTmp;
		}

		@Override
		public void run() {
			// Drops the request when three are already running. An early return skips the
			// decrement because count was not incremented.
			synchronized (countLock) {
				if (count > 2)
					return;
				count++;
			}
			try {
				String ip = InetAddress.getByName(address).getHostAddress();
				// Both forms append the current milliseconds as a bare parameter, so no two
				// request URLs are the same.
				if (onestep) {
					url = new URL("http://" + ip + ":" + cameraPort
							+ "/decoder_control.cgi?user=" + cameraUsername
							+ "&pwd=" + cameraPassword + "&onestep=" + 1
							+ "&command=" + cmdCode + "&" + new Date().getTime());
				} else {
					url = new URL("http://" + ip + ":" + cameraPort
							+ "/decoder_control.cgi?user=" + cameraUsername
							+ "&pwd=" + cameraPassword + "&command=" + cmdCode
							+ "&" + new Date().getTime());
				}
				connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(2000);
				connection.setReadTimeout(2000);
				connection.connect();
				InputStream inputStream = connection.getInputStream();
				byte[] bs = new byte[10];
				char[] cs = new char[10];
				// Only up to 10 bytes of the reply are read, and they are used for logging.
				int readNum = inputStream.read(bs);
				for (int i = 0; i < readNum; i++)
					cs[i] = (char) bs[i];
				System.out.println(">>>>>>>>>>>>>>> MovePosition:"
						+ new String(cs).trim());
			} catch (Exception e) {
				// A failed command only shows a toast. The video keeps running.
				Message msg = handler.obtainMessage(TOAST,
						getResources().getString(R.string.kong_zhi_shi_bai));
				handler.sendMessage(msg);
				e.printStackTrace();
			} finally {
				if (connection != null)
					connection.disconnect();
			}
			// Frees the slot after the connection is closed, whether the request succeeded or
			// failed.
			synchronized (countLock) {
				count--;
			}
		}
	}

}
