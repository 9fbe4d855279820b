package com.cyvivan.bolaaremusic.app;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * The common base of the track-info lookups. A screen keeps the running one in a field and stops it
 * with cancel(true); a cancelled task calls back nothing. Callbacks run in onPostExecute, on the main thread.
 */
abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, Object> {

	/** The title, artist, album and year tags of the retriever's data source, or null when none is present. */
	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		if (title == null && artist == null && album == null && year == null) {
			return null;
		}
		return new TrackInfo(title, artist, album, year);
	}
}
