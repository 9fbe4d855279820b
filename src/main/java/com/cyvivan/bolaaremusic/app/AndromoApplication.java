package com.cyvivan.bolaaremusic.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import java.util.Date;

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
		// Secondary dex files must be installed here, before onCreate, so classes in them can be
		// loaded once the app starts.
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		resources = this.getResources();
		// getAppContext returns null until onCreate has stored this.
		context = this.getApplicationContext();
		AdManager.initialize(this);

		a.a.a.a_2 ar = a.a.a.a_2.a(this);

		ar.c = 2;
		ar.d = 0;
		ar.e_3 = 4;
		ar.b_3.g_3 = R.string.rate_popup_text;

		// Record the install date on first launch, then count this launch
		if (ar.a_5.getSharedPreferences("android_rate_pref_file", 0).getLong("android_rate_install_date", 0L) == 0L) {
			SharedPreferences.Editor installEditor = a.a.a.e.a(ar.a_5);
			installEditor.putLong("android_rate_install_date", new Date().getTime());
			installEditor.apply();
		}
		Context rateContext = ar.a_5;
		// Every process start adds one to the stored launch count, including the first launch.
		int launchTimes = a.a.a.e.c(ar.a_5) + 1;
		SharedPreferences.Editor launchEditor = a.a.a.e.a(rateContext);
		launchEditor.putInt("android_rate_launch_times", launchTimes);
		launchEditor.apply();
	}
}
