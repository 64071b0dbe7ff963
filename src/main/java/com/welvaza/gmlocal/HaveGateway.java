/*
 * Screen with only the activity_have_gateway layout; it adds no behaviour of its own.
 */
package com.welvaza.gmlocal;

import android.app.Activity;
import android.os.Bundle;

import com.valvotia.ifi.R;

/**
 * The screen Login's have_gateway link opens.
 */
public class HaveGateway extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_have_gateway);
	}
}
