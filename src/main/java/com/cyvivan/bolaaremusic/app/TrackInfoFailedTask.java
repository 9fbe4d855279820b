/*
 * Removes dialog 3 from the owner and shows a long toast saying that track info could not be
 * fetched.
 */
package com.cyvivan.bolaaremusic.app;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable {
    final Audio598702 owner;

    TrackInfoFailedTask(Audio598702 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
