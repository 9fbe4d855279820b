/*
 * A Runnable that removes the owner's dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.cyvivan.bolaaremusic.app;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Audio598704 owner;
	
	TrackInfoErrorRunnable(Audio598704 owner) {
		super();
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
