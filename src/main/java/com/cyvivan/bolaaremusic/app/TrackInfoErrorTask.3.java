package com.cyvivan.bolaaremusic.app;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	private final Audio596427 activity;

	TrackInfoErrorTask(final Audio596427 audio596427) {
		activity = audio596427;
	}

	@Override
	public final void run() {
		// Removes dialog 3, as the success paths do, before showing the error toast.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
