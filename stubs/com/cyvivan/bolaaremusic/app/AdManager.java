// Stand-in for the ad SDK's helper, which can't be had here: there is no ad network, so it
// shows no ad and leaves the screens' ad slots hidden.
package com.cyvivan.bolaaremusic.app;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {
	private AdManager() {
	}

	public static void initialize(Context context) {
	}

	public static void loadContentAd(Activity activity, LinearLayout container) {
		if (container != null) {
			container.setVisibility(View.GONE);
		}
	}

	public static void resume() {
	}
}
