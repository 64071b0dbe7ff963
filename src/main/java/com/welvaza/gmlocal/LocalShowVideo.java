/*
 * Plays a device's video stream on a SurfaceView over the local network. onCreate reads the device
 * from the intent and registers a UDP callback, and surfaceCreated shows a progress dialog, starts
 * a 5-second timeout and sends either a direct video request or a terminal query. VideoCallBack
 * handles the UDP replies and on success starts ReceiveThread. ReceiveThread reads TCP chunks,
 * sends a keepalive every second through MyTask and feeds DecodeThread, which decodes into RGB_565
 * frames for DrawThread to paint or save as a JPEG. Worker threads reach the user only by posting
 * message codes to mHandler, and the failure paths end the activity.
 */
package com.welvaza.gmlocal;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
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

import com.entity.EquipmentInfo;
import com.valvotia.ifi.R;
import com.brirolor.enums.PackType;
import com.brirolor.enums.TermState;
import com.welvaza.DecodeRegister;
import com.welvaza.gmlocal.udp.CallBack;
import com.welvaza.gmlocal.util.ByteConvert;
import com.welvaza.gmlocal.util.ChangeData;
import com.welvaza.gmlocal.videotalk.UDPProtocol;
import com.welvaza.gmlocal.videotalk.UDPSocket;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * 类说明：局域网视频播放界面。
 */
public class LocalShowVideo extends Activity implements SurfaceHolder.Callback {

    private final String TAG = "LocalShowVideo";
    /* 在9键局域网视频对讲中使用的要看的视频是本地设备 */
    public static final int VIDEO_TYPE_LOCAL = 0x78;
    /* 在9键局域网视频对讲中使用的要看的视频是远程设备 */
    public static final int VIDEO_TYPE_REMOTE = 0x79;
    /**
     * Lets the anonymous and inner classes use the activity as the Context for toasts and the
     * dialog.
     */
    private final LocalShowVideo ME = this;
    /* 预览surface控件 */
    private SurfaceView mPreview;
    private SurfaceHolder sfh;
    /* 设备实体 */
    private EquipmentInfo equ;
    /* 获取视频时的ip和端口号，是设备的ip和端口号 */
    private String mHost;
    /**
     * UDP port of the device; after an online TP_GETUSERIP reply, both this and mHost are
     * overwritten with the peer's address, which ReceiveThread then connects to.
     */
    private int udpPort;
    /* 获取视频时，收发数据的端口号 */
    private int tcpPort;
    /* 定时器，每秒发送一次数据 */
    private Timer timer;
    /* 接收线程对象 */
    private Thread receiveThread;
    /**
     * Created lazily by ReceiveThread on the first chunk received, so null means no video data has
     * arrived yet.
     */
    private DecodeThread decodeThread;
    /* 线程锁 */
    private byte[] lock;
    /**
     * DecodeThread's output buffer (width*height*2 bytes) and DrawThread's RGB_565 bitmap (2 bytes
     * per pixel) are both sized from these, so they always match: 640*480*2 = 614400 bytes.
     */
    private int width = 640;
    private int height = 480;
    /* 全局handler */
    private Handler mHandler;
    /**
     * Closes the screen if no video arrives within RESPONSE_TIME; interrupted when the first TCP
     * chunk arrives, when the request fails, or on destroy.
     */
    private TimeOutHandle timeOutHandle;
    /* 标记此视频是本地视频还是远程视频 */
    private int videoType = VIDEO_TYPE_LOCAL;
    /**
     * Created lazily by DecodeThread after its first decoded chunk; savePhoto does nothing while
     * this is null.
     */
    private DrawThread drawThread;
    private UDPProtocol udpProtocol = new UDPProtocol();
    /**
     * Milliseconds TimeOutHandle sleeps before giving up.
     */
    private final int RESPONSE_TIME = 5000;
    /* 数据回调接口对象 */
    private VideoCallBack mCallback;
    /* 截屏按钮 */
    private Button btnTakePicture;
    /**
     * Created by the first showPrompt call and reused afterwards.
     */
    private ProgressDialog mPd;

    /**
     * The handler is built during construction, so it binds to the looper of the thread creating
     * the activity, and background threads post codes here to get toasts shown there. Codes 259 to
     * 261 come from a device's call result, 900 from a request or keepalive failure or timeout,
     * 800 from a TCP stream error, 600 from a terminal that is not online, and 700 from a saved
     * photo; any other code, such as a result of 258 or less, shows nothing.
     */
    public LocalShowVideo() {
        // Empty array used only as a shared monitor: DecodeThread and DrawThread both wait on it
        // and each producer calls notifyAll, so every waiter must recheck its own queue.
        lock = new byte[0];
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 261:
                        Toast.makeText(ME, R.string.ju_jue_lian_jie, Toast.LENGTH_SHORT).show();
                        break;
                    case 259:
                        Toast.makeText(ME, R.string.zhong_kong_ji_zheng_mang, Toast.LENGTH_SHORT).show();
                        break;
                    case 260:
                        Toast.makeText(ME, R.string.shi_pin_yan_zheng_cuo_wu, Toast.LENGTH_SHORT).show();
                        break;
                    case 900:
                        Toast.makeText(ME, R.string.zhong_kong_jie_wei_neng_lian_jie_shang, Toast.LENGTH_SHORT).show();
                        break;
                    case 800:
                        Toast.makeText(ME, R.string.dui_fang_yi_gua_duan, Toast.LENGTH_SHORT).show();
                        break;
                    case 600:
                        Toast.makeText(ME, R.string.she_bei_yi_tuo_ji, Toast.LENGTH_SHORT).show();
                        break;
                    case 700:// 截照成功
                        Toast.makeText(ME, R.string.zhao_pian_yi_cun_yu_uhome_wen_jian_jia, Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_video_u9);
        // Build.VERSION.SDK is a string, hence the parse; the fade transition is applied only on
        // API level 5 and above.
        if (Integer.valueOf(Build.VERSION.SDK) >= 5) {
            this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
        mPreview = (SurfaceView) findViewById(R.id.surface);
        btnTakePicture = (Button) findViewById(R.id.btnTakePicture);
        btnTakePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePhoto();
            }
        });
        sfh = mPreview.getHolder();
        // The video request is sent from surfaceCreated, so nothing goes out until the surface
        // exists.
        sfh.addCallback(LocalShowVideo.this);

        Intent intent = getIntent();
        // The caller must pass an EquipmentInfo under "equipInfo"; the lines below dereference it
        // with no null check.
        equ = (EquipmentInfo) intent.getSerializableExtra("equipInfo");
        videoType = intent.getIntExtra("videoType", VIDEO_TYPE_LOCAL);
        mHost = equ.getIp();
        udpPort = equ.getPort();
        tcpPort = equ.getVideoPort();

        // Registering here lets the reply to the request sent in surfaceCreated reach
        // VideoCallBack, which unregisters itself after the first call result.
        if (mCallback == null) {
            mCallback = new VideoCallBack();
            UDPSocket.addCallBack(mCallback);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen ends the session, since finishing leads to onDestroy, which stops the
        // threads.
        this.finish();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // 请求该设备的视频
            timeOutHandle = new TimeOutHandle();
            timeOutHandle.start();
            // A local device is asked for video directly with its password; for a remote one the
            // terminal is first queried by house id, and VideoCallBack sends the real request when
            // the TP_GETUSERIP reply arrives.
            if (videoType == VIDEO_TYPE_LOCAL) {
                UDPSocket.sendUdpData(mHost, udpPort, udpProtocol.requestVideo(equ.getPwd()));
            } else {
                UDPSocket.sendUdpData(equ.getIp(), equ.getPort(), udpProtocol.queryTerminal(equ.getHouseId()));
                Log.d(TAG, "Get U9 ip info, DevId=" + equ.getHouseId());
            }
        } catch (Exception e) {
            // If sending fails, the timeout is interrupted so it does not post 900 and finish a
            // second time.
            e.printStackTrace();
            if (timeOutHandle != null) {
                timeOutHandle.interrupt();
            }
            mHandler.sendEmptyMessage(900);
            this.finish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * 功能：显示提示框
     */
    public void showPrompt() {
        // The dialog is built once; later calls only re-show it with the same title and text.
        if (mPd == null) {
            mPd = new ProgressDialog(ME);
            mPd.setIndeterminate(true);
            mPd.setTitle(R.string.ti_shi);
            mPd.setMessage(getString(R.string.jia_zai_zhong));
            mPd.setCancelable(false);
            mPd.show();
        } else {
            if (!mPd.isShowing()) {
                mPd.show();
            }
        }

    }

    /**
     * 功能：隐藏提示框
     */
    public void hidePrompt() {
        if (mPd != null && mPd.isShowing()) {
            mPd.dismiss();
        }
    }

    /**
     * An interrupt during the sleep raises InterruptedException, which is swallowed so the
     * activity stays open; only an uninterrupted wake-up posts 900 and finishes.
     */
    private class TimeOutHandle extends Thread {
        public TimeOutHandle() {
            showPrompt();
        }

        @Override
        public void run() {
            try {
                Thread.sleep(RESPONSE_TIME);
                if (!isInterrupted()) {
                    mHandler.sendEmptyMessage(900);
                    LocalShowVideo.this.finish();
                }
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * 类说明：接收数据缓冲线程，把收到的数据放入缓冲区，供解码线程解码。
     */
    private class DecodeThread extends Thread {

        /**
         * Raw TCP chunks queued by ReceiveThread; Vector makes each add and remove synchronized on
         * its own.
         */
        private Vector<byte[]> recDatas;

        /**
         * Called on ReceiveThread; notifyAll wakes the decoder and also the draw thread, which
         * finds its own queue unchanged and waits again.
         */
        public void pushData(byte[] data) {

            if (recDatas == null) {
                recDatas = new Vector<byte[]>();
            }

            recDatas.add(data);
            synchronized (lock) {
                lock.notifyAll();
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public void run() {
            // Reused for every frame, 614400 bytes for 640x480 RGB_565, which is why a clone is
            // handed to the draw thread below.
            byte[] outData = new byte[width * height * 2];
            byte[] temp;
            DecodeRegister register = new DecodeRegister();
            register.DecoderInit(1);
            try {
                while (!isInterrupted()) {
                    synchronized (lock) {
                        // The loop guards against wake-ups meant for the draw thread, which waits
                        // on the same lock.
                        while (recDatas == null || recDatas.isEmpty()) {
                            lock.wait();
                        }
                    }
                    // Removed outside the lock; only this thread removes from recDatas, so the
                    // queue cannot empty between the check and the removal.
                    temp = recDatas.remove(0);
                    /* 解码数据 */
                    register.DecoderNal(temp, temp.length, outData);
                    /* 开启绘图线程 */
                    if (drawThread == null) {
                        // Started once, after the first chunk has been decoded.
                        drawThread = new DrawThread();
                        drawThread.start();
                    }

                    /* 添加数据 */
                    drawThread.addDocodeData(outData.clone());
                }
            } catch (InterruptedException e) {
                Log.w(TAG, "");
            } finally {
                // Releases the decoder whether the loop ends by interrupt or by an exception.
                register.DecoderRelease();
                Log.i(TAG, "");
            }
        }
    }

    /**
     * 类说明：重画视频画面线程
     */
    private class DrawThread extends Thread {

        /**
         * Decoded frames, each a private copy made by DecodeThread.
         */
        private Vector<byte[]> decodeDatas;
        /* 截照照片，默认没截照 */
        private boolean takePhoto = false;

        public void addDocodeData(byte[] docodeBuf) {
            if (decodeDatas == null) {
                decodeDatas = new Vector<byte[]>();
            }

            decodeDatas.add(docodeBuf);
            synchronized (lock) {
                lock.notifyAll();
            }
        }

        /**
         * Called from the UI thread by savePhoto; the next frame taken from the queue is saved to
         * a file instead of being drawn.
         */
        public void takePhoto() {
            takePhoto = true;
        }

        public void run() {
            // One bitmap is reused; copyPixelsFromBuffer overwrites it with each 614400-byte
            // frame.
            final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            ByteBuffer buf = null;
            try {
                while (!isInterrupted()) {
                    synchronized (lock) {
                        while (decodeDatas == null || decodeDatas.isEmpty()) {
                            lock.wait();
                        }
                    }

                    buf = ByteBuffer.wrap(decodeDatas.remove(0));
                    bitmap.copyPixelsFromBuffer(buf);
                    // The frame goes to /sdcard/uhome/ as the current epoch milliseconds plus .jpg
                    // at JPEG quality 100, and continue skips painting this frame.
                    if (takePhoto) {
                        takePhoto = false;
                        Date date = new Date();
                        String filename = date.getTime() + ".jpg";
                        File newFile = new File("/sdcard/uhome/", filename);
                        File file = newFile.getParentFile();
                        if (!file.exists()) {
                            file.mkdirs();
                        }
                        try {
                            FileOutputStream out = new FileOutputStream(newFile);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                            out.flush();
                            out.close();
                            mHandler.sendEmptyMessage(700);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        continue;
                    }
                    // A null canvas means the surface is gone, which ends the loop and the thread.
                    Canvas c = sfh.lockCanvas();
                    if (c == null) {
                        break;
                    }
                    c.drawBitmap(bitmap, 0, 0, null);
                    sfh.unlockCanvasAndPost(c);
                }
            } catch (InterruptedException e) {
                Log.w(TAG, "");
            } finally {
                // Recycling frees the pixel memory; buf.clear only resets position and limit.
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                if (buf != null) {
                    buf.clear();
                }
            }
        }
    }

    /**
     * onReceive is synchronized, so two replies are never handled at once on this object.
     */
    private class VideoCallBack implements CallBack {
        @Override
        public synchronized void onReceive(byte[] data) {
            // The command type is an int read from offset 11 of the reply packet.
            int cmd = ByteConvert.getInt(data, 11);
            if (cmd == PackType.TP_TRANCMDBYSRV.getValue() || cmd == PackType.TP_CALL.getValue()) {// 外部命令服务器转发
                // A call reply carries its result at offset 15 and is acted on after a 100 ms
                // pause; a server-forwarded command carries it at offset 35.
                int result = 0;
                if (cmd == PackType.TP_CALL.getValue()) {
                    result = ByteConvert.getInt(data, 15);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                } else {
                    result = ByteConvert.getInt(data, 35);
                }
                // The callback unregisters after the first result, so later replies of any kind
                // are no longer seen.
                UDPSocket.removeCallBack(mCallback);
                mCallback = null;
                mHandler.sendEmptyMessage(result);
                // For example result 259 shows a toast and closes the screen, while 0 shows
                // nothing and opens the TCP stream; receiveThread is started at most once.
                if (result > 258) {// 关闭此界面
                    LocalShowVideo.this.finish();
                } else {
                    if (receiveThread == null) {
                        receiveThread = new ReceiveThread();
                        receiveThread.start();
                    }
                }
            } else if (cmd == PackType.TP_GETUSERIP.getValue()) {// 获取用户IP地址与端口
                try {
                    // The status at offset 35 decides whether the peer can be reached; when
                    // online, the peer IPv4 address is bytes 24 to 27 and its port an int at
                    // offset 31.
                    int state = ByteConvert.getInt(data, 35);
                    if (state == TermState.TERM_ONLINE.getValue()) {
                        byte[] addr = new byte[4];
                        System.arraycopy(data, 24, addr, 0, 4);
                        InetAddress ipAddr = InetAddress.getByAddress(addr);
                        String ip = ipAddr.getHostAddress();
                        int port = ByteConvert.getInt(data, 31);

                        // The request is routed through the device at mHost and udpPort, so a host
                        // of "0" or port 0 ends the screen; afterwards both point at the peer,
                        // which ReceiveThread reaches with the unchanged tcpPort.
                        if ("0".equals(mHost) || udpPort == 0) {
                            mHandler.sendEmptyMessage(900);
                            LocalShowVideo.this.finish();
                        } else {
                            UDPSocket.sendUdpData(mHost, udpPort, udpProtocol.requestRemoteVideo(equ.getPwd(), ip, port));
                            mHost = ip;
                            udpPort = port;
                        }
                    } else {
                        mHandler.sendEmptyMessage(600);
                        LocalShowVideo.this.finish();
                    }
                } catch (Exception e) {
                    mHandler.sendEmptyMessage(900);
                    LocalShowVideo.this.finish();
                    e.printStackTrace();
                }
            }
        }
    }

    /** 类说明：无限循环读取TCP流 */
    public class ReceiveThread extends Thread {
        /**
         * Connects to mHost at tcpPort, where mHost may be the peer address set by VideoCallBack.
         */
        @Override
        public void run() {
            int len = 0;
            Socket socket = null;
            OutputStream output = null;
            InputStream input = null;
            // Each read takes at most 8000 bytes; chunk boundaries are whatever the socket
            // returns, and each chunk is handed to the decoder as is.
            byte[] buf = new byte[8000];
            try {
                InetAddress addr = InetAddress.getByName(mHost);
                socket = new Socket(addr, tcpPort);
                // With an 8-second read timeout, a stream that goes silent throws, which posts 800
                // and ends the session.
                socket.setSoTimeout(8000);
                output = socket.getOutputStream();

                input = socket.getInputStream();
                timer = new Timer();
                // The keepalive starts at once and repeats every 1000 ms on the timer's own
                // thread.
                timer.schedule(new MyTask(output), 0, 1000);
                while (true) {
                    if (isInterrupted())
                        break;
                    len = input.read(buf);
                    if (len == -1)
                        break;

                    /* 更新解码线程 */
                    if (decodeThread == null) {
                        // On the first data, decoding starts, the dialog is hidden and the timeout
                        // is interrupted so the screen is not closed at 5 seconds.
                        decodeThread = new DecodeThread();
                        decodeThread.start();
                        hidePrompt();
                        if (timeOutHandle != null) {
                            timeOutHandle.interrupt();
                        }
                    }
                    // A fresh copy is needed because buf is overwritten by the next read.
                    byte[] buffer = new byte[len];
                    System.arraycopy(buf, 0, buffer, 0, len);
                    decodeThread.pushData(buffer);
                }
            } catch (Exception e) {
                e.printStackTrace();
                mHandler.sendEmptyMessage(800);
            } finally {
                // Cleanup runs on every exit: end of stream (-1), an interrupt from onDestroy, or
                // an exception.
                if (timer != null) {
                    timer.cancel();
                }
                /* 关闭绘图线程 */
                if (drawThread != null) {
                    drawThread.interrupt();
                }
                /* 关闭解码线程 */
                if (decodeThread != null) {
                    decodeThread.interrupt();
                }

                try {
                    if (output != null) {
                        // Before closing, a TP_MONITOROVER packet built by ChangeData is written
                        // on the same stream.
                        byte[] hangBuf = new ChangeData(34, 12, PackType.TP_MONITOROVER.getValue()).getHangBuf();
                        output.write(hangBuf);
                        output.flush();
                        output.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (input != null)
                            input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        if (socket != null)
                            socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Finishing here closes the screen even when the stream ended normally.
                    LocalShowVideo.this.finish();
                    System.gc();
                }
            }
        }

    }

    /**
     * 类说明：定时器，定1s
     */
    class MyTask extends TimerTask {

        /**
         * The socket's output stream, shared with ReceiveThread, which closes it when the session
         * ends.
         */
        private OutputStream output = null;

        MyTask(OutputStream output) {
            this.output = output;
        }

        @Override
        public void run() {
            try {
                // Writes the four ASCII bytes of "abcd" each second; a write failure posts 900,
                // cancels the shared timer and closes the screen.
                byte[] msg = "abcd".getBytes();
                output.write(msg);
            } catch (IOException e) {
                e.printStackTrace();
                mHandler.sendEmptyMessage(900);
                timer.cancel();
                LocalShowVideo.this.finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Stops what the activity started: the dialog, the timeout, the receive thread (whose
        // cleanup interrupts the decode and draw threads) and the UDP callback if still
        // registered.
        hidePrompt();
        if (timeOutHandle != null) {
            timeOutHandle.interrupt();
        }
        if (receiveThread != null) {
            receiveThread.interrupt();
        }
        if (mCallback != null) {
            UDPSocket.removeCallBack(mCallback);
        }
        super.onDestroy();
    }

    /**
     * 功能：截屏，由绘图线程保存下一帧画面
     */
    private void savePhoto() {
        // A photo is requested only when external storage is mounted; the draw thread saves its
        // next frame, and nothing happens before the first frame is decoded.
        String sdStatus = Environment.getExternalStorageState();
        if (!android.os.Environment.MEDIA_MOUNTED.equals(sdStatus)) {
            Toast.makeText(ME, R.string.qing_cha_ru_sdcard, Toast.LENGTH_SHORT).show();
        } else {
            if (drawThread != null) {
                drawThread.takePhoto();
            }
        }
    }
}
