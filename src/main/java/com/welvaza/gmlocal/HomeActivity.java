/*
 * Shows activity_home and starts Login from its add_gateway button. This activity stays on the
 * back stack behind Login.
 */
package com.welvaza.gmlocal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.valvotia.ifi.R;

/**
 * The first screen after the splash: its add_gateway button opens Login.
 */
public class HomeActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		// findViewById must come after setContentView, or it finds no add_gateway to listen on.
		findViewById(R.id.add_gateway).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(HomeActivity.this, Login.class));
			}
		});
	}
}
