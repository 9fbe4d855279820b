/*
 * Tests the two track-info tasks by recording each callback into calls, in arrival order, through
 * one Recorder. Remote lookups go to a throwaway local HttpServer per call that serves only a
 * /7.html status page with a chosen status and body. setUp runs doInBackground at once, so idling
 * the main looper delivers the results. The asset test registers tags and an exception with
 * Robolectric's metadata retriever, keyed by each descriptor's data source, before the tasks run.
 */
package com.cyvivan.bolaaremusic.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
	/**
	 * Holds StreamInfo, TrackInfo or null results, and errors as "code page" strings.
	 */
	private final List<Object> calls = new ArrayList<>();
	private final Recorder recorder = new Recorder();
	/**
	 * Every server started by streamServing; tearDown stops them all.
	 */
	private final List<HttpServer> servers = new ArrayList<>();

	private class Recorder implements RemoteTrackInfoTask.ExpansionListener, TrackInfoListener {
		@Override
		public void onStreamInfo(StreamInfo info) {
			calls.add(info);
		}

		@Override
		public void onError(String html, int code) {
			// Joins code and page into one string, so a single assert checks both.
			calls.add(code + " " + html);
		}

		@Override
		public void onTrackInfo(TrackInfo info) {
			calls.add(info);
		}
	}

	@Before
	public void setUp() {
		// doInBackground runs at once; onPostExecute waits on the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		for (HttpServer server : servers) {
			// A delay of 0 stops at once, without waiting for open exchanges.
			server.stop(0);
		}
	}

	/** A stream URL on a local server whose status page /7.html answers with the given status and page. */
	private String streamServing(int status, String page) throws Exception {
		// Port 0 lets the system pick a free port, which is read back for the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] body = page.getBytes("UTF-8");
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		servers.add(server);
		// Nothing is served at /stream; the tests expect the figures from /7.html, which sits on
		// the same host and port.
		return "http://localhost:" + server.getAddress().getPort() + "/stream";
	}

	private void lookUp(String streamUrl) {
		new RemoteTrackInfoTask(recorder).execute(streamUrl);
		// Delivers the onPostExecute that the synchronous executor left queued on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void statusPageGivesEveryStreamFigure() throws Exception {
		// The six numbers map in order to current, status, peak, max and unique listeners and
		// bitrate; the title keeps its comma because it is everything after the sixth comma.
		lookUp(streamServing(200, "<html><body>3,1,9,100,7,128,Artist - Song, Part 2</body></html>"));
		assertEquals(1, calls.size());
		StreamInfo info = (StreamInfo) calls.get(0);
		assertEquals(3, info.currentListeners);
		assertEquals(1, info.status);
		assertEquals(9, info.peakListeners);
		assertEquals(100, info.maxListeners);
		assertEquals(7, info.uniqueListeners);
		assertEquals(128, info.bitrate);
		assertEquals("Artist - Song, Part 2", info.getSongTitle());
	}

	@Test
	public void unusablePageOrNoConnectionReportsTheErrorThenEmptyInfo() throws Exception {
		lookUp(streamServing(200, "<html><body>Not a status line</body></html>"));
		lookUp(streamServing(404, "<html>Not found</html>"));
		int closedPort;
		// Opening and closing a socket on port 0 yields a port nothing listens on, so the
		// connection is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		lookUp("http://localhost:" + closedPort + "/stream");
		assertEquals(6, calls.size());
		assertEquals("-1 <html><body>Not a status line</body></html>", calls.get(0));
		assertEquals("-3 <html>Not found</html>", calls.get(2));
		assertEquals("-2 null", calls.get(4));
		for (int i = 1; i < 6; i += 2) {
			// assertSame: every failure hands over the one shared empty instance.
			assertSame(StreamInfo.empty(), calls.get(i));
		}
	}

	@Test
	public void assetTaskGivesTheTagsOfABundledAssetAndNullOnlyWhenItCannotBeRead() throws Exception {
		AssetFileDescriptor tagged = open("track_1.wav");
		DataSource source = DataSource.toDataSource(tagged.getFileDescriptor(), tagged.getStartOffset(),
				tagged.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Rain");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bolaare");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
		// A second descriptor for the same asset gives a separate data source, so the exception
		// registered for it leaves the tagged one readable.
		AssetFileDescriptor unreadable = open("track_1.wav");
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreadable.getFileDescriptor(),
				unreadable.getStartOffset(), unreadable.getLength()), new IllegalArgumentException("not audio"));
		new AssetTrackInfoTask(recorder).execute(tagged);
		// Nothing is registered for track_2, so all four tags must come back null.
		new AssetTrackInfoTask(recorder).execute(open("track_2.wav"));
		new AssetTrackInfoTask(recorder).execute(unreadable);
		// One idle delivers all three results in execute order.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(3, calls.size());
		TrackInfo info = (TrackInfo) calls.get(0);
		assertEquals("Rain", info.title);
		assertEquals("Bolaare", info.artist);
		assertEquals("Tones", info.album);
		assertEquals("2016", info.year);
		TrackInfo untagged = (TrackInfo) calls.get(1);
		assertNull(untagged.title);
		assertNull(untagged.artist);
		assertNull(untagged.album);
		assertNull(untagged.year);
		assertNull(calls.get(2));
		// The task closes the descriptor it was given.
		assertFalse(tagged.getFileDescriptor().valid());
	}

	private static AssetFileDescriptor open(String track) throws Exception {
		return RuntimeEnvironment.getApplication().getAssets()
				.openFd("Audio596414/playlist_1029295_711371_596414/" + track);
	}
}
