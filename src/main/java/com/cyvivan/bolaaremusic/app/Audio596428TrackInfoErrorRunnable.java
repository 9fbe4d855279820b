/*
 * Closes dialog 3 and shows a long toast saying track info is unavailable; the owner also serves
 * as the toast's Context.
 */
package com.cyvivan.bolaaremusic.app;

import android.widget.Toast;

final class Audio596428TrackInfoErrorRunnable
	implements Runnable
{
	final Audio596428 activity;

	Audio596428TrackInfoErrorRunnable(Audio596428 audio)
	{
		activity = audio;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// Dialog 3 closes before the toast; duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
