/*
 * Shows the about screen, filling the version text view with the app's version name from Tools and
 * setting its size to 14 sp.
 */
package com.welvaza.gmlocal;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.valvotia.ifi.R;
import com.welvaza.gmlocal.util.Tools;

//关于类
public class AboutActivity extends Activity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_u9);
		TextView txtAppVersion = (TextView)findViewById(R.id.txtAppVersion);
		
		txtAppVersion.setText(Tools.getAppVersionName(AboutActivity.this));
		 
		txtAppVersion.setTextSize(14);
		
	}
}
