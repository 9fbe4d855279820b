package com.cyvivan.bolaaremusic.app;

/**
 * Passes expansion results back to the owner.
 */
final class TrackInfoExpansionListener implements RemoteTrackInfoTask.ExpansionListener
{
	final Audio598704 owner;
	final AudioItem item;
	
	TrackInfoExpansionListener(Audio598704 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onExpanded(StreamInfo info)
	{
		owner.showStreamInfo(item, info);
	}

	// only error codes -3 and -1 keep the returned text
	@Override
	public final void onError(String html, int msgId) {
		
		switch (msgId) {
		case -3:
		case -1:
			// Any other code leaves lastBadHtml unchanged.
			owner.lastBadHtml = html;
			break;
		}
	}
}
