package com.cyvivan.bolaaremusic.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast v1 status page, scheme://host:port/7.html, whose text is
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 * Every lookup ends with onStreamInfo, StreamInfo.empty() when the page gave nothing.
 */
final class RemoteTrackInfoTask extends TrackInfoTask<String> {

	interface Listener {
		void onStreamInfo(StreamInfo info);
	}

	/**
	 * Also told why a lookup failed, before onStreamInfo(StreamInfo.empty()): code -1 for a page not in the
	 * status format, -3 for an HTTP error status with a body (both with the page), -2 for no page (html null).
	 */
	interface ExpansionListener extends Listener {
		void onError(String html, int code);
	}

	private final Listener listener;
	private String html;
	private int code;

	RemoteTrackInfoTask(Listener l) {
		listener = l;
	}

	@Override
	protected Object doInBackground(String... params) {
		code = -2;
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(params[0]);
			URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			connection = (HttpURLConnection) page.openConnection();
			connection.getResponseCode();
			// Only an error status with a body has an error stream; one without a body fails in getInputStream.
			InputStream error = connection.getErrorStream();
			html = read(error != null ? error : connection.getInputStream());
			code = error != null ? -3 : -1;
			return error != null ? null : parse(html);
		} catch (IOException e) {
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		if (result == null && listener instanceof ExpansionListener) {
			((ExpansionListener) listener).onError(html, code);
		}
		listener.onStreamInfo(result != null ? (StreamInfo) result : StreamInfo.empty());
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/** The status line's figures and song title (all after the sixth comma), or null when it is no status line. */
	private static StreamInfo parse(String page) {
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		int[] n = new int[6];
		try {
			for (int i = 0; i < 6; i++) {
				n[i] = Integer.parseInt(fields[i].trim());
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return new StreamInfo(n[0], n[1], n[2], n[3], n[4], n[5], fields[6]);
	}
}
