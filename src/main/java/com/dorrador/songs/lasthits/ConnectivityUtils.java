package com.dorrador.songs.lasthits;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state. It reads the application context that the first screen hands over in
 * AndromoActivity.onCreate (init); before that, nothing counts as connected.
 */
public final class ConnectivityUtils {
	private static Context appContext;

	private ConnectivityUtils() {
	}

	public static void init(Context context) {
		// The application context is kept, not the activity, so no screen is held past its life.
		appContext = context.getApplicationContext();
	}

	public static boolean isConnected() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected();
	}

	public static boolean isWifiConnected() {
		NetworkInfo info = activeNetwork();
		// Only a connected Wi-Fi network counts; mobile or other connected types give false.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private static NetworkInfo activeNetwork() {
		Context context = appContext;
		if (context == null) {
			return null;
		}
		ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No service or no active network reads as not connected.
		return manager != null ? manager.getActiveNetworkInfo() : null;
	}
}
