/*
 * Asks ConnectivityManager for the active network and returns true only when one exists and is
 * connected.
 */
package com.ElriBex.Seventeen;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. AudioCacheService, its only caller, hands it
 * the application context when it is created.
 */
final class ConnectivityChecker
{
	/**
	 * Must be set before isAvailable is called, since isAvailable gets the system service from it.
	 */
	static Context context;

	private ConnectivityChecker() {}

	static boolean isAvailable()
	{
		ConnectivityManager manager =
			(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}
}
