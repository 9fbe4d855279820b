/*
 * Runnable that removes dialog 3 on the owning Audio598705 and shows a long toast saying track
 * info is unavailable.
 */
package com.cyvivan.bolaaremusic.app;

import android.widget.Toast;

final class ToastOnFailure implements Runnable {
    final Audio598705 owner;
    ToastOnFailure(Audio598705 owner) {this.owner = owner;}
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, com.cyvivan.bolaaremusic.app.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
