/*
 * Robolectric tests of start-up: the launch bookkeeping that the application keeps in the rating
 * library's preferences, and the main screen's list of audio screens together with the activity a
 * tap starts.
 */
package com.cyvivan.bolaaremusic.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import hotchemi.android.rate.AppRate;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void applicationStoresInstallDateOnceAndCountsEveryLaunch() {
		AndromoApplication app = (AndromoApplication) RuntimeEnvironment.getApplication();
		SharedPreferences prefs = app.getSharedPreferences("android_rate_pref_file", 0);
		// The rating library keeps the first context it is given for the whole process, while
		// Robolectric makes a new application for each test: this one's first launch runs again.
		ReflectionHelpers.setStaticField(AppRate.class, "singleton", null);
		// Clearing the preference file makes the next onCreate a first launch, so a fresh install
		// date is written.
		prefs.edit().clear().commit();
		app.onCreate();
		long installDate = prefs.getLong("android_rate_install_date", 0L);
		// A first launch stores a non-zero install date and counts one launch; the application
		// also keeps its context for static access.
		assertNotEquals(0L, installDate);
		assertEquals(1, prefs.getInt("android_rate_launch_times", 0));
		assertEquals(app.getApplicationContext(), AndromoApplication.getAppContext());

		// A second onCreate keeps the stored date and only raises the counter, from 1 to 2.
		app.onCreate();
		assertEquals(installDate, prefs.getLong("android_rate_install_date", 0L));
		assertEquals(2, prefs.getInt("android_rate_launch_times", 0));
	}

	@Test
	public void launcherListsTheTwelveScreensAndOpensTheOneTapped() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		ListView list = (ListView) content.getChildAt(0);
		// The list rows follow this order, and each row's text must equal the matching
		// Audio<id>_activity_title string.
		String[] ids = { "596388", "596414", "596423", "596427", "596428", "598702", "598704", "598705",
				"598729", "598736", "598739", "598751" };
		assertEquals(ids.length, list.getAdapter().getCount());
		for (int i = 0; i < ids.length; i++) {
			int title = activity.getResources().getIdentifier("Audio" + ids[i] + "_activity_title", "string",
					activity.getPackageName());
			assertEquals(activity.getString(title), list.getAdapter().getItem(i));
		}

		// Row 3 holds the fourth id, 596427, so the started activity is Audio596427.
		shadowOf(list).performItemClick(3);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.cyvivan.bolaaremusic.app.Audio596427", started.getComponent().getClassName());
	}
}
