package com.cyvivan.bolaaremusic.app;

final class Audio596428StreamInfoListener implements RemoteTrackInfoTask.ExpansionListener
{
	final Audio596428 this$0;
	final AudioItem val$item;

	Audio596428StreamInfoListener(Audio596428 audio, AudioItem audioitem)
	{
		this$0 = audio;
		val$item = audioitem;
	}

	@Override
	public final void onStreamInfo(StreamInfo result)
	{
		this$0.showTrackInfo(val$item, result);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Codes -3 and -1 keep the raw text in lastBadHtml; other codes are ignored.
		switch (i)
		{
		case -3: 
		case -1: 
			this$0.lastBadHtml = s;
			break;
		}
	}
}
