/*
 * Removes dialog 3 from an Audio596414 and shows a long toast that track info could not be
 * fetched.
 */
package com.cyvivan.bolaaremusic.app;

import android.widget.Toast;

final class Audio596414TrackInfoErrorRunnable implements Runnable {

	final Audio596414 outer;

	Audio596414TrackInfoErrorRunnable(Audio596414 audio) {
		outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
