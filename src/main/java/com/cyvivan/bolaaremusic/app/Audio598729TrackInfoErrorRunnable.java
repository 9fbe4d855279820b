/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.cyvivan.bolaaremusic.app;

import android.widget.Toast;

final class Audio598729TrackInfoErrorRunnable implements Runnable {
	final Audio598729 owner;

	Audio598729TrackInfoErrorRunnable(Audio598729 activity) {
		owner = activity;
	}

	@Override
	final public void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}	
}
