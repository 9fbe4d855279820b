/*
 * Forwards a remote track-info lookup's results for one AudioItem to its activity, showing stream
 * info or keeping error text.
 */
package com.cyvivan.bolaaremusic.app;

final class Audio598736StreamInfoListener
	implements RemoteTrackInfoTask.ExpansionListener
{
	final Audio598736 activity;
	final AudioItem item;

	Audio598736StreamInfoListener(Audio598736 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onError(String html, int code)
	{
		// Only the result codes -3 and -1 keep the returned text
		if (code != -3 && code != -1)
			return;
		// Other codes leave any earlier lastBadHtml unchanged.
		activity.lastBadHtml = html;
	}

	@Override
	public final void onStreamInfo(StreamInfo streaminfo)
	{
		// The stored item travels with the stream info, so the activity knows which track it
		// describes.
		activity.showTrackInfo(item, streaminfo);
	}
}
