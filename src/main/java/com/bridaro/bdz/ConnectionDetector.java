/*
 * Reports whether the device has an active network that is connected or still connecting.
 */
package com.bridaro.bdz;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionDetector {

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager conxMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean connected = false;
		// A missing connectivity service or no active network both give false instead of an
		// exception.
		if (conxMgr != null) {
			NetworkInfo netInfo = conxMgr.getActiveNetworkInfo();
			connected = netInfo != null && netInfo.isConnectedOrConnecting();
		}
		return connected;
	}
}
