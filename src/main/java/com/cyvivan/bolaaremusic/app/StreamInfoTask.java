/*
 * doInBackground picks the retriever's source by scheme, with an empty header map for http(s), and
 * returns readTags' result. A runtime exception gives null, and the retriever is released either
 * way. onPostExecute passes the cast result to the listener.
 */
package com.cyvivan.bolaaremusic.app;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a file that is not an asset: an http(s) URI or a local path. */
final class StreamInfoTask extends TrackInfoTask<String> {
	private final TrackInfoListener listener;

	StreamInfoTask(TrackInfoListener l) {
		listener = l;
	}

	@Override
	protected Object doInBackground(String... params) {
		String uri = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (uri.startsWith("http://") || uri.startsWith("https://")) {
				retriever.setDataSource(uri, new HashMap<String, String>());
			} else {
				retriever.setDataSource(uri);
			}
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException ignored) {
			}
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		listener.onTrackInfo((TrackInfo) result);
	}
}
