/*
 * Passes stream info for one item on to the activity's showTrackInfo. On error, it stores the
 * returned HTML in lastBadHtml only for codes -3 and -1.
 */
package com.cyvivan.bolaaremusic.app;

	final class Audio598739StreamInfoListener implements RemoteTrackInfoTask.ExpansionListener {
final Audio598739 activity;
		final AudioItem item;

		Audio598739StreamInfoListener(Audio598739 audio598739, AudioItem audioitem) {
			activity = audio598739;
			item = audioitem;
		}

		@Override
		public final void onStreamInfo(StreamInfo streaminfo) {
			activity.showTrackInfo(item, streaminfo);
		}

		@Override
		public final void onError(String lastbadhtml, int errorcode) {
			if (errorcode != -3 && errorcode != -1) {
			} else { 
				activity.lastBadHtml = lastbadhtml;
			}
		}
	}
