/*
 * Removes dialog 3 from the owner and shows a long toast reporting that track info could not be
 * loaded.
 */
package com.cyvivan.bolaaremusic.app;

import android.widget.Toast;

	final class Audio598739TrackInfoErrorRunnable implements Runnable {
final Audio598739 activity;

		Audio598739TrackInfoErrorRunnable(Audio598739 audio598739) {
			activity = audio598739;
		}

		@Override
		public final void run() {
			activity.removeDialog(3);
			Toast.makeText(activity, R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
		}
	}
