/*
 * Application subclass that stores the application context and resources in static fields during
 * onCreate, then initializes AdManager and starts AppRate launch monitoring. getAppContext and
 * initLibraries(false) read that stored context, so they return or pass null until onCreate has
 * run.
 */
package com.cyvivan.bolaaremusic.app;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import hotchemi.android.rate.AppRate;

public class AndromoApplication extends AirBopApplication {
	private static Context context;
	private static Resources resources;

	public static Context getAppContext() {
		return context;
	}

	static void initLibraries(boolean reinit) {
		if (reinit) {
			LibraryInitializer.reinit();
		} else {
			LibraryInitializer.init(context);
		}
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex must be installed here, before onCreate, so classes in secondary dex files can
		// load.
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		resources = this.getResources();
		context = this.getApplicationContext();
		AdManager.initialize(this);

		// Counts this launch, recording the install date on the first one
		AppRate.with(this).setInstallDays(2).setLaunchTimes(0).setRemindInterval(4)
				.setMessage(R.string.rate_popup_text).monitor();
	}
}
