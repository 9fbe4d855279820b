package com.cyvivan.bolaaremusic.app;

import android.widget.Toast;

final class Audio596428TrackInfoErrorRunnable
	implements Runnable
{
	final Audio596428 this$0;

	Audio596428TrackInfoErrorRunnable(Audio596428 audio)
	{
		this$0 = audio;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Dialog 3 closes before the toast; duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
