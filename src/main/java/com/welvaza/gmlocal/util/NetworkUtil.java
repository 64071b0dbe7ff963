package com.welvaza.gmlocal.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity checks on the active network. A missing ConnectivityManager or no active network
 * counts as not connected, and getNetworkState gives the same answer as 1 or 0.
 */
public class NetworkUtil {
	/**
	 * True when there is an active network and it is connected.
	 */
	public static boolean checkNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * 1 when connected, 0 when not.
	 */
	public static int getNetworkState(Context context) {
		return checkNetwork(context) ? 1 : 0;
	}
}
