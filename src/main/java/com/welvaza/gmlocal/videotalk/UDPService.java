/*
 * Android service that runs the UDP socket and extension registration in the background and
 * provides screen-wake helpers. onCreate publishes the service as the static context, gets the
 * power and keyguard managers, starts a UDPSocket on a cached thread pool and launches the
 * registration thread. onStart and onRebind only restart the socket if none exists. The static
 * acquireLock and releaseLock depend on the managers stored in onCreate, and onDestroy stops the
 * thread, closes the socket, shuts down the pool and releases any locks still held.
 */
package com.welvaza.gmlocal.videotalk;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UDPService extends Service {
	public static Context context = null;
	public static Handler handler;
	private final UDPService ME = this;
	private ExecutorService mExecutorService = null;
	private UDPSocket server = null;
	
	/**
	 * 与其他物件绑定的Binder
	 */
	private final Binder binder = new MyBinder();

	@Override
	public void onCreate() {
		super.onCreate();
		UDPService.context = this;
		// Kept in static fields so the static acquireLock can reach them; acquireLock therefore
		// needs onCreate to have run first.
		pManager = (PowerManager) this.getSystemService(POWER_SERVICE);
		mKeyguardManager = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
		mExecutorService = Executors.newCachedThreadPool();
		// 如果socket 未创建 则创建并启动socket
		if (this.server == null) {
			this.server = new UDPSocket();
			mExecutorService.execute(this.server);
		}
		startExtensionRegisterThread();
		System.out.println("<UDPSevice>\ufffd\ufffd\ufffd\u04f6\u053d\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return this.binder;
	}

	@Override
	public void onRebind(Intent intent) {
		if (this.server == null) {
			this.server = new UDPSocket();
			mExecutorService.execute(this.server);
		}
	}

	/**
	 * 启动分机注册服务
	 */
	private ExtensionRegisterThread extensionRegisterThread;
	/**
	 * Interrupts any previous registration thread still alive, so a call through the binder
	 * restarts registration with the current settings.
	 */
	private void startExtensionRegisterThread() {
		if (this.extensionRegisterThread != null &&
				this.extensionRegisterThread.getState() != Thread.State.TERMINATED) {
			// 停止注册线程
			this.ME.extensionRegisterThread.interrupt();
		}
		SharedPreferences settings = getSharedPreferences("login", Context.MODE_PRIVATE);
		String videoRemoteIp = settings.getString("remoteIp", null);
		// With no saved remoteIp, no new thread starts, and any earlier thread has already been
		// interrupted above.
		if(videoRemoteIp == null) {
			return;
		}
		this.extensionRegisterThread = new ExtensionRegisterThread(this.getApplicationContext(), videoRemoteIp);
		this.extensionRegisterThread.start();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		if (this.server == null) {
			this.server = new UDPSocket();
			mExecutorService.execute(this.server);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (extensionRegisterThread != null) {
			extensionRegisterThread.interrupt();
		}
		// server is always set in onCreate, so it is non-null here.
		server.close();
		mExecutorService.shutdownNow();

		if (mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
		}
		if(mKeyguardLock != null){
			mKeyguardLock.reenableKeyguard();
			mKeyguardLock = null;
		}
	}

    private static PowerManager pManager=null;
    private static KeyguardManager mKeyguardManager;
    private static PowerManager.WakeLock mWakeLock;
    private static KeyguardManager.KeyguardLock mKeyguardLock;
    
    public static void acquireLock() {
    	// Takes a screen-bright wake lock that also turns the screen on, then disables the
    	// keyguard. Both stay in effect until releaseLock or onDestroy.
    	mWakeLock = pManager.newWakeLock(
				PowerManager.SCREEN_BRIGHT_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE, "VideoPhoneTag");
		mWakeLock.acquire();
		
		mKeyguardLock = mKeyguardManager.newKeyguardLock("VideoPhoneTag");
		mKeyguardLock.disableKeyguard();
    }
    
    public static void releaseLock() {
    	if (mWakeLock != null) {
			System.out.println("<UDPService>\ufffd\u0377\u017b\ufffd\ufffd\ufffd\ufffd\ufffd");
			mWakeLock.release();
			mWakeLock = null;
		}
		if(mKeyguardLock != null){
			System.out.println("<UDPSevice>\ufffd\u0377\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
			mKeyguardLock.reenableKeyguard();
			mKeyguardLock = null;
		}
    }

	/**
	 * 定义绑定接口
	 */
	private class MyBinder extends Binder implements IServicesBinder {

		@Override
		public boolean startExtensionRegisterThread() {
			ME.startExtensionRegisterThread();
			// Always reports false, whether or not a registration thread was started.
			return false;
		}
	}
}
