/*
 * Splash screen that starts UDPService, waits two seconds on a background thread, then opens
 * HomeActivity and finishes itself.
 */
package com.welvaza.gmlocal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.valvotia.ifi.R;
import com.welvaza.gmlocal.videotalk.UDPService;

public class SplashScreen extends Activity {

	Thread launcherThread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.splash_screen);
		
		startService(new Intent(this, UDPService.class));
		
		launcherThread = new Thread() {
			public void run() {
				try {
					sleep(2000);
					// An interrupt during sleep throws and is swallowed, which skips the launch;
					// this check catches an interrupt that arrives just after sleep returns.
					if (!isInterrupted()) {
						Intent in = new Intent(SplashScreen.this, HomeActivity.class);  //Intent时Android的一个类，是信息的载体
						startActivity(in);
						SplashScreen.this.finish();
					}
				} catch (InterruptedException e) {
				}
			}
		};
		launcherThread.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Leaving the splash early stops HomeActivity from being opened afterwards.
		if (launcherThread != null) {
			launcherThread.interrupt();
		}
	}
}
