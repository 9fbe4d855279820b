package com.cyvivan.bolaaremusic.app;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * The common base of the track-info lookups. A screen keeps the running one in a field and stops it
 * with cancel(true); a cancelled task calls back nothing. Callbacks run in onPostExecute, on the main thread.
 */
abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, Object> {

	/** The title, artist, album and year tags of the retriever's data source, each null where the tag is missing. */
	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
	}
}
