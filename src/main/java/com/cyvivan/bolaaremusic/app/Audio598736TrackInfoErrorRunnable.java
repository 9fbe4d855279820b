/*
 * Closes dialog 3 on the owner, then shows a toast with the unable_to_get_track_info string, using
 * the owner as Context.
 */
package com.cyvivan.bolaaremusic.app;

import android.widget.Toast;

final class Audio598736TrackInfoErrorRunnable
	implements Runnable
{
	final Audio598736 activity;

	Audio598736TrackInfoErrorRunnable(Audio598736 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
