/*
 * Runnable that removes the owner's dialog 3, then shows a long toast reporting that track info is
 * unavailable.
 */
package com.cyvivan.bolaaremusic.app;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audio596388 owner;

	TrackInfoErrorTask(Audio596388 _owner) {
		owner = _owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast
				.makeText(owner, R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG).show();
	}
}
