/*
 * Runnable for a failed track info lookup: it removes dialog 3 and shows a long toast saying track
 * info could not be obtained.
 */
package com.cyvivan.bolaaremusic.app;

import android.widget.Toast;

final class TrackInfoFailure implements Runnable {

	final Audio598751 activity;

	TrackInfoFailure(Audio598751 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast toast = Toast.makeText(activity,
		R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
