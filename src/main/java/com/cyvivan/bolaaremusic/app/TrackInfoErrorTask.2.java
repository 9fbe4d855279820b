package com.cyvivan.bolaaremusic.app;

import android.widget.Toast;

/**
 * Shows an error when track information could not
 * be loaded.
 */
final class TrackInfoErrorTask implements Runnable {

    final Audio596423 outer;

    TrackInfoErrorTask(Audio596423 audio596423) {
        outer = audio596423;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3 first so it is not left showing behind the error toast.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
