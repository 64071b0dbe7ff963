package com.welvaza.gmlocal.util;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;

/**
 * Screen and device helpers. The manifest versionName comes back as an empty string, with a
 * printed stack trace, when the package isn't found. The regex check for dotted IPv4 turns away
 * leading zeros such as 01 and parts over 255. dip converts to pixels rounded to nearest, so 11
 * dip at density 1.5 gives 17.
 */
public class Tools {
	/**
	 * The versionName of the app's manifest, or "" when the package can't be read.
	 */
	public static String getAppVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * True for a dotted IPv4 address only, four numbers from 0 to 255: "192.168.1.10".
	 */
	public static boolean checkIPAddress(String ip) {
		return ip != null && ip.matches("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
	}

	/**
	 * Converts density-independent pixels to pixels on this screen.
	 */
	public static int convertDIP2PX(Context context, int dip) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dip * scale + 0.5f);
	}
}
