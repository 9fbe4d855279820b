package com.cyvivan.bolaaremusic.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

public final class NetworkUtils {
	/** An active network is connected. */
	public static boolean isNetworkAvailable() {
		ConnectivityManager manager = (ConnectivityManager) AndromoApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** The storage that holds the cached files is mounted, at least for reading. */
	public static boolean isStorageAvailable() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	/** There is no download setting: downloads are allowed whenever the network is there. */
	public static boolean isDownloadAllowed() {
		return isNetworkAvailable();
	}
}
