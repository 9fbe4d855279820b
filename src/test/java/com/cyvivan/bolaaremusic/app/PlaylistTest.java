/*
 * Robolectric unit tests of Playlist, its nested builder, loader and mode enums, and of AudioItem
 * parceling. Most tests build their fixture from screen Audio596414's four resource arrays, a
 * five-track list whose last entry is a podcast. They cover track types and lookups, a
 * save-and-load round trip through a JSON file, how the repeat and shuffle modes choose the next
 * index, feed expansion against a local HTTP server, and cancellation.
 */
package com.cyvivan.bolaaremusic.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;

import com.cyvivan.bolaaremusic.app.Playlist.AdvanceReason;
import com.cyvivan.bolaaremusic.app.Playlist.PlaylistBuilder;
import com.cyvivan.bolaaremusic.app.Playlist.PlaylistLoader;
import com.cyvivan.bolaaremusic.app.Playlist.RepeatMode;
import com.cyvivan.bolaaremusic.app.Playlist.ShuffleMode;
import com.sun.net.httpserver.HttpServer;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * The key doubles as the playlist's folder, and playlistId is the owning screen's class name.
	 */
	private Playlist build596414() {
		PlaylistBuilder builder = new PlaylistBuilder(context);
		builder.key = "Audio596414/playlist_1029295_711371_596414";
		builder.playlistId = "com.cyvivan.bolaaremusic.app.Audio596414";
		return builder.fromResources(context, R.array.Audio596414_track_files, R.array.Audio596414_track_titles,
				R.array.Audio596414_track_descriptions, R.array.Audio596414_track_types).build();
	}

	@Test
	public void playlistFromAScreensArraysHoldsItsTracksTypesAndFolder() {
		Playlist playlist = build596414();
		assertEquals(5, playlist.size());
		assertEquals("Audio596414/playlist_1029295_711371_596414", playlist.folder);
		assertEquals("track_1.wav", playlist.getItem(0).uri);
		assertTrue(playlist.getItem(1).isAsset());
		assertTrue(playlist.getItem(2).isCacheable());
		assertTrue(playlist.getItem(3).type.isLive());
		assertEquals(AudioItem.TrackType.PODCAST, playlist.getItem(4).type);
		// A new playlist has no current track, shown as -1.
		assertEquals(-1, playlist.currentIndex());
		// An index past the end gives null rather than throwing.
		assertNull(playlist.getItem(5));
		assertTrue(Playlist.isExpandable(context, R.array.Audio596414_track_types, R.array.Audio596414_track_files));
	}

	@Test
	public void savedPlaylistLoadsBackAndAMissingFileIsNotFound() throws Exception {
		Playlist playlist = build596414();
		long before = System.currentTimeMillis();
		// The time is taken before saving so the stored timestamp can be checked against it.
		new PlaylistLoader(playlist).save(context, "test_playlist.json");

		PlaylistLoader loader = new PlaylistLoader();
		loader.load(context, "test_playlist.json");
		Playlist loaded = loader.read(context);
		// isFailed must be false after a successful read.
		assertFalse(loader.isFailed());
		assertTrue(loader.timestamp >= before);
		assertTrue(loaded.isSamePlaylist(playlist));
		assertEquals(playlist.folder, loaded.folder);
		assertEquals(playlist.size(), loaded.size());
		for (int i = 0; i < playlist.size(); i++) {
			assertTrue(loaded.getItem(i).isSameAs(playlist.getItem(i)));
			assertEquals(playlist.getItem(i).title, loaded.getItem(i).title);
			assertEquals(playlist.getItem(i).type, loaded.getItem(i).type);
		}

		// The loader itself throws FileNotFoundException for a missing file; the manager reports
		// this case as NOT_FOUND.
		try {
			new PlaylistLoader().load(context, "missing_playlist.json");
			fail();
		} catch (FileNotFoundException expected) {
		}
	}

	@Test
	public void repeatModesDecideTheNextTrack() {
		Playlist playlist = build596414();
		playlist.setCurrentIndex(4);
		playlist.repeatMode = RepeatMode.OFF;
		// With repeat OFF, completing the last track (index 4) ends the list and the index becomes
		// -1.
		playlist.advance(AdvanceReason.COMPLETION);
		assertEquals(-1, playlist.currentIndex());

		playlist.setCurrentIndex(4);
		// A manual advance wraps from 4 to 0 even with repeat OFF, and previous wraps from 0 back
		// to 4.
		playlist.advance(AdvanceReason.MANUAL);
		assertEquals(0, playlist.currentIndex());
		playlist.previous();
		assertEquals(4, playlist.currentIndex());

		playlist.repeatMode = RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps on completion as well: 4 goes to 0.
		playlist.advance(AdvanceReason.COMPLETION);
		assertEquals(0, playlist.currentIndex());

		playlist.repeatMode = RepeatMode.ONE_TRACK;
		// ONE_TRACK keeps index 0 on completion, but a manual advance still moves on to 1.
		playlist.advance(AdvanceReason.COMPLETION);
		assertEquals(0, playlist.currentIndex());
		playlist.advance(AdvanceReason.MANUAL);
		assertEquals(1, playlist.currentIndex());
	}

	@Test
	public void shufflePlaysEveryTrackOnceStartingAtTheCurrentOne() {
		Playlist playlist = build596414();
		playlist.setCurrentIndex(2);
		playlist.shuffleMode = ShuffleMode.SHUFFLE;
		playlist.repeatMode = RepeatMode.OFF;
		// The shuffled order starts at the current index 2; the loop makes size - 1 = 4 advances,
		// and each must land on an index not yet played.
		playlist.shuffle();
		Set<Integer> played = new HashSet<>();
		played.add(2);
		for (int i = 1; i < playlist.size(); i++) {
			playlist.advance(AdvanceReason.COMPLETION);
			assertTrue(played.add(playlist.currentIndex()));
		}
		// With repeat OFF, the advance after all five tracks ends playback with -1.
		playlist.advance(AdvanceReason.COMPLETION);
		assertEquals(-1, playlist.currentIndex());
		// Shuffling changes the play order, not the item positions, so index 1 still holds the
		// same track.
		assertEquals("Tone 360 Hz", playlist.getItem(1).title);
	}

	@Test
	public void addTracksExpandsAPodcastFeedAndStopsWhenCancelled() throws Exception {
		AtomicInteger requests = new AtomicInteger();
		// Port 0 lets the system choose a free port, so this test never waits on 8765.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/feed.xml", exchange -> {
			// Counts feed fetches; the cancelled builder must not add a second one.
			requests.incrementAndGet();
			byte[] body = ("<?xml version=\"1.0\"?><rss version=\"2.0\" "
					+ "xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Show</title>"
					+ "<item><title>One</title><description>First</description>"
					+ "<pubDate>Mon, 02 Mar 2026 10:00:00 +0000</pubDate><itunes:author>Host</itunes:author>"
					+ "<enclosure url=\"http://localhost/1.wav\" type=\"audio/wav\"/></item>"
					+ "<item><title>Two</title><enclosure url=\"http://localhost/2.wav\" type=\"audio/wav\"/></item>"
					+ "</channel></rss>").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			String feed = "http://localhost:" + server.getAddress().getPort() + "/feed.xml";
			String[] files = { "track_1.wav", feed };
			String[] titles = { "Tone", "Feed" };
			String[] descriptions = { "", "" };
			String[] types = { "asset", "podcast" };

			// One asset plus a podcast whose feed lists two items gives 1 + 2 = 3 tracks, because
			// the feed entry is replaced by its items.
			Playlist expanded = new PlaylistBuilder("id", "name").addTracks(files, titles, descriptions, types)
					.build();
			assertEquals(3, expanded.size());
			AudioItem one = expanded.getItem(1);
			assertEquals("http://localhost/1.wav", one.uri);
			assertEquals("One", one.title);
			assertEquals("First", one.description);
			assertEquals("Host", one.artist);
			// The album comes from the channel title, and an item without an author takes the
			// channel title as its artist, as item 2 shows.
			assertEquals("Show", one.album);
			// The year is taken from the item's pubDate.
			assertEquals("2026", one.year);
			assertTrue(one.isCacheable());
			assertEquals("Show", expanded.getItem(2).artist);

			PlaylistBuilder cancelled = new PlaylistBuilder("id", "name");
			// Cancelled before addTracks, the builder adds nothing and fetches nothing, so the
			// request count stays at 1.
			cancelled.cancel();
			assertEquals(0, cancelled.addTracks(files, titles, descriptions, types).build().size());
			assertEquals(1, requests.get());

			types[1] = "podcast";
			files[1] = "http://localhost:" + server.getAddress().getPort() + "/missing.xml";
			// The server only handles /feed.xml, so this feed cannot be read, and build then
			// returns null.
			assertNull(new PlaylistBuilder("id", "name").addTracks(files, titles, descriptions, types).build());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void audioItemSurvivesAParcel() {
		AudioItem item = new AudioItem("http://localhost/a.wav", "A", "B", AudioItem.TrackType.FILE, "C", "D", "2020");
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(item, 0);
		// The parcel is rewound to its start before reading the item back.
		parcel.setDataPosition(0);
		// The class loader lets readParcelable find AudioItem's creator.
		AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
		assertTrue(copy.isSameAs(item));
		assertEquals(AudioItem.TrackType.FILE, copy.type);
		assertEquals("A", copy.title);
		assertEquals("B", copy.description);
		assertEquals("C", copy.artist);
		assertEquals("D", copy.album);
		assertEquals("2020", copy.year);
	}
}
