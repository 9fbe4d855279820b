package com.cyvivan.bolaaremusic.app;

final class AudioItemCallback implements TrackLookup.Callback {

	final Audio598751 activity;
	final AudioItem item;

	AudioItemCallback(Audio598751 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
			
	@Override
	public final void onResult(Result result) {
		activity.getTrackInfo(item, result);
	}

	@Override
	public final void onFailure(String html, int err) {
		// Only error codes -3 and -1 keep the failing HTML on the activity. Other failures are
		// ignored.
		if (err == -3 || err == -1)
			activity.lastBadHtml = html;
	}
}
