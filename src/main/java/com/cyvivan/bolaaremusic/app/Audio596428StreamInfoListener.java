/*
 * Forwards remote track-info results for one captured item to the Audio596428 activity, showing
 * stream info or keeping the HTML from errors.
 */
package com.cyvivan.bolaaremusic.app;

final class Audio596428StreamInfoListener implements RemoteTrackInfoTask.ExpansionListener
{
	final Audio596428 activity;
	final AudioItem item;

	Audio596428StreamInfoListener(Audio596428 audio, AudioItem audioitem)
	{
		activity = audio;
		item = audioitem;
	}

	@Override
	public final void onStreamInfo(StreamInfo result)
	{
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int code)
	{
		// Only codes -3 and -1 store the HTML; other codes leave lastBadHtml unchanged.
		switch (code)
		{
		case -3: 
		case -1: 
			activity.lastBadHtml = html;
			break;
		}
	}
}
