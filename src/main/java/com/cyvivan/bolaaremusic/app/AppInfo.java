package com.cyvivan.bolaaremusic.app;

import android.content.Context;

/** The application's name, which shared text falls back to. */
public class AppInfo {

	/** The string id of the application label. */
	public static int getAppNameId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	public static String getAppName(Context context, int id) {
		return context.getString(id);
	}
}
