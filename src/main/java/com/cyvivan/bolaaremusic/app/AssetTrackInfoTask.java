/*
 * Only the first descriptor passed to execute is read. The result of readTags, or null when
 * reading fails, goes to the listener in onPostExecute.
 */
package com.cyvivan.bolaaremusic.app;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled asset; closes its descriptor when done. */
final class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {
	private final TrackInfoListener listener;

	AssetTrackInfoTask(TrackInfoListener l) {
		listener = l;
	}

	@Override
	protected Object doInBackground(AssetFileDescriptor... params) {
		AssetFileDescriptor afd = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length limit reading to this asset's bytes within the shared file
			// descriptor.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			// Release and close run on every path. An IOException from close is dropped.
			try {
				retriever.release();
				afd.close();
			} catch (IOException ignored) {
			}
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		listener.onTrackInfo((TrackInfo) result);
	}
}
