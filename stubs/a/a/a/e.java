// Stand-in for the obfuscated rating-prompt library's preference helper, which can't be had here.
// It keeps the library's preference file and launch-count key, which AndromoApplication uses.
package a.a.a;

import android.content.Context;
import android.content.SharedPreferences;

public final class e {
	private static final String PREF_FILE = "android_rate_pref_file";

	private e() {
	}

	public static SharedPreferences.Editor a(Context context) {
		return context.getSharedPreferences(PREF_FILE, 0).edit();
	}

	public static int c(Context context) {
		return context.getSharedPreferences(PREF_FILE, 0).getInt("android_rate_launch_times", 0);
	}
}
