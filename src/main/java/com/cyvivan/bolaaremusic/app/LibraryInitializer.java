package com.cyvivan.bolaaremusic.app;

import android.content.Context;

/** Sets up the outside libraries the app uses, once with the application context. */
final class LibraryInitializer {
	private static Context appContext;

	private LibraryInitializer() {
	}

	static void init(Context context) {
		appContext = context.getApplicationContext();
		AdManager.initialize(appContext);
	}

	static void reinit() {
		if (appContext != null) {
			AdManager.initialize(appContext);
		}
	}
}
