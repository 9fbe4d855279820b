/*
 * Holds a screen's tracks, the current row and the shuffle and repeat settings. advance and
 * previous step through play positions, which are either the rows themselves or a random
 * permutation that shuffle draws when it is first needed. PlaylistBuilder makes a playlist from a
 * screen's resource arrays and can replace podcast feed entries with the episodes it downloads and
 * parses from RSS. PlaylistLoader writes a playlist's id, name, description and items as JSON to
 * app-private storage and reads them back. The volatile pending, running and cancel flags on both
 * helpers let another thread follow and stop their work.
 */
package com.cyvivan.bolaaremusic.app;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A screen's list of tracks. Rows are display positions; shuffling changes only the order in
 * which they play.
 */
public class Playlist {

	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ExpandMode {
		AUTOMATIC
	}

	public enum AdvanceReason {
		MANUAL, COMPLETION
	}

	private static final Random random = new Random();

	/** The owning screen's class name. */
	public final String id;
	public final String name;
	/** The asset folder of the bundled tracks. */
	public final String folder;
	public final String description;
	/**
	 * The service's last player state for this list; the adapter reads it to mark the current row.
	 */
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
	public ShuffleMode shuffleMode;
	public RepeatMode repeatMode;

	private final List<AudioItem> items;
	/**
	 * Row of the current track, -1 for none; setCurrentIndex does not check the range, and getItem
	 * gives null for a row out of range.
	 */
	private int current = -1;
	/** Rows in shuffled play order, drawn by shuffle(). */
	private int[] order;

	private Playlist(String id, String name, String description, ShuffleMode shuffleMode, RepeatMode repeatMode,
			List<AudioItem> items) {
		this.id = id;
		this.name = name;
		// Bundled tracks sit in a folder named after the playlist.
		this.folder = name;
		this.description = description;
		this.shuffleMode = shuffleMode;
		this.repeatMode = repeatMode;
		this.items = items;
	}

	/** True when the track list holds an entry, a podcast feed, that must be expanded first. */
	public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
		// types must have at least as many entries as files.
		String[] types = context.getResources().getStringArray(trackTypesRes);
		String[] files = context.getResources().getStringArray(trackFilesRes);
		for (int i = 0; i < files.length; i++) {
			if (AudioItem.TrackType.parse(types[i], files[i]) == AudioItem.TrackType.PODCAST) {
				return true;
			}
		}
		return false;
	}

	public static void checkState() {
	}

	public AudioItem getItem(int position) {
		return isValidIndex(position) ? items.get(position) : null;
	}

	public int size() {
		return items.size();
	}

	public int currentIndex() {
		return current;
	}

	public AudioItem getCurrentItem() {
		return getItem(current);
	}

	public void setCurrentIndex(int position) {
		current = position;
	}

	public boolean isValidIndex(int position) {
		return position >= 0 && position < items.size();
	}

	public String getUri(int position) {
		AudioItem item = getItem(position);
		return item == null ? null : item.uri;
	}

	public boolean isCurrentIndex(int position) {
		return position == current;
	}

	/**
	 * Moves to the next row in play order. Past the end it wraps when all tracks repeat or the
	 * user asked, else no row is current; a finished track that repeats stays current.
	 */
	public void advance(AdvanceReason reason) {
		// When one track repeats, finishing it keeps the same row, but a manual skip still moves
		// on.
		if (reason == AdvanceReason.COMPLETION && repeatMode == RepeatMode.ONE_TRACK && current >= 0) {
			return;
		}
		// With no current row, playPosition is -1, so play starts at position 0.
		int next = playPosition() + 1;
		if (next >= items.size()) {
			// Read as (not ALL_TRACKS and not MANUAL) or empty. With three rows at position 2, OFF
			// plus COMPLETION gives -1, while MANUAL or ALL_TRACKS wraps to position 0.
			if (repeatMode != RepeatMode.ALL_TRACKS && reason != AdvanceReason.MANUAL || items.isEmpty()) {
				current = -1;
				return;
			}
			next = 0;
		}
		current = rowAt(next);
	}

	/** Moves to the previous row in play order, wrapping to the last. */
	public void previous() {
		if (items.isEmpty()) {
			return;
		}
		int previous = playPosition() - 1;
		// From no current row, -1 - 1 is also negative, so previous lands on the last position.
		current = rowAt(previous < 0 ? items.size() - 1 : previous);
	}

	/** Draws a new random play order that starts at the current row. */
	public void shuffle() {
		// The current row is left out and put first after the shuffle, so play goes on from it;
		// with no valid current row, every row is shuffled.
		List<Integer> rows = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			if (i != current) {
				rows.add(i);
			}
		}
		Collections.shuffle(rows, random);
		if (isValidIndex(current)) {
			rows.add(0, current);
		}
		order = new int[rows.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = rows.get(i);
		}
	}

	private boolean isShuffled() {
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			return false;
		}
		// A missing order, or one drawn for a different number of rows, is redrawn so the
		// permutation covers every row.
		if (order == null || order.length != items.size()) {
			shuffle();
		}
		return true;
	}

	private int rowAt(int playPosition) {
		// Maps a play position to a row; in shuffle mode, order[2] is the third row to play.
		return isShuffled() ? order[playPosition] : playPosition;
	}

	/** Where the current row stands in play order, -1 for none. */
	private int playPosition() {
		// isShuffled runs first so that order is ready for the search below.
		if (!isShuffled() || current < 0) {
			return current;
		}
		for (int i = 0; i < order.length; i++) {
			if (order[i] == current) {
				return i;
			}
		}
		// A current row outside the list is not in order.
		return -1;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// The first row with that URI wins.
			if (items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/** The same logical list: the same owner. */
	public boolean isSamePlaylist(Playlist other) {
		// Two loads of the same screen's list count as the same playlist here, even though matches
		// tells them apart.
		return other != null && id.equals(other.id);
	}

	/** The very same instance. */
	public boolean matches(Object other) {
		return this == other;
	}

	/** Builds a playlist from a screen's track arrays, expanding podcast feeds on request. */
	public static class PlaylistBuilder {
		public String key;
		public String playlistId;
		public String description;
		public ExpandMode expandMode;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		/**
		 * Filled by fromResources and addTracks; build copies it.
		 */
		private final List<AudioItem> items = new ArrayList<>();
		private volatile boolean cancelled;
		/**
		 * True until addTracks starts; running is true only while addTracks runs. Both are
		 * volatile because another thread polls them.
		 */
		private volatile boolean pending = true;
		private volatile boolean running;
		/**
		 * Set when a feed fails; build then returns null.
		 */
		private boolean failed;

		public PlaylistBuilder(Context context) {
		}

		public PlaylistBuilder(String id, String name) {
			playlistId = id;
			key = name;
		}

		/** Adds one item per entry of the four parallel arrays, without expanding any. */
		public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes,
				int typesRes) {
			Resources resources = context.getResources();
			// The four arrays are parallel: each must hold at least as many entries as files.
			String[] files = resources.getStringArray(filesRes);
			String[] titles = resources.getStringArray(titlesRes);
			String[] descriptions = resources.getStringArray(descriptionsRes);
			String[] types = resources.getStringArray(typesRes);
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(files[i], titles[i], descriptions[i],
						AudioItem.TrackType.parse(types[i], files[i]), null, null, null));
			}
			return this;
		}

		/**
		 * The expand step: plain entries are added as they are, each podcast feed is replaced by
		 * the episodes it lists. A feed that fails makes build() return null.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// Marks the step as started before any network work, so pollers see it at once.
			pending = false;
			running = true;
			try {
				// Checked once per entry, so a cancel takes effect between feeds and the entries
				// added so far stay.
				for (int i = 0; i < files.length && !cancelled; i++) {
					AudioItem.TrackType type = AudioItem.TrackType.parse(types[i], files[i]);
					if (type != AudioItem.TrackType.PODCAST) {
						items.add(new AudioItem(files[i], titles[i], descriptions[i], type, null, null, null));
						continue;
					}
					try {
						// A feed's episodes go where the feed entry stood.
						items.addAll(readFeed(files[i]));
					} catch (IOException | XmlPullParserException e) {
						e.printStackTrace();
						failed = true;
						// Stops at the first failing feed, so later entries are not added.
						break;
					}
				}
			} finally {
				running = false;
			}
			return this;
		}

		public Playlist build() {
			if (failed) {
				return null;
			}
			// A copy, so the playlist does not change if this builder adds more items later.
			return new Playlist(playlistId, key, description, shuffleMode, repeatMode, new ArrayList<>(items));
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isPending() {
			return pending;
		}

		public boolean isRunning() {
			return running;
		}

		private static List<AudioItem> readFeed(String feedUrl) throws IOException, XmlPullParserException {
			HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
			try {
				// Any status other than 200 throws, and the feed counts as failed.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
				}
				XmlPullParser parser = Xml.newPullParser();
				// With namespaces off, names keep their prefix, so "itunes:author" below matches
				// literally.
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				// A null encoding lets the parser detect it from the document.
				parser.setInput(connection.getInputStream(), null);
				return readEpisodes(parser);
			} finally {
				connection.disconnect();
			}
		}

		/** Each RSS item with an enclosure becomes a file item. */
		private static List<AudioItem> readEpisodes(XmlPullParser parser) throws IOException, XmlPullParserException {
			List<AudioItem> episodes = new ArrayList<>();
			String channelTitle = null;
			// Per-item fields, reset at the start of each item so values from the previous episode
			// do not carry over.
			String title = null, description = null, author = null, date = null, url = null;
			boolean inItem = false;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					String tag = parser.getName();
					if ("item".equals(tag)) {
						inItem = true;
						title = description = author = date = url = null;
					} else if ("enclosure".equals(tag) && inItem) {
						url = parser.getAttributeValue(null, "url");
					} else if ("title".equals(tag)) {
						if (inItem) {
							title = parser.nextText();
						} else if (channelTitle == null) {
							channelTitle = parser.nextText();
						}
					} else if ("description".equals(tag) && inItem) {
						description = parser.nextText();
					} else if ("pubDate".equals(tag) && inItem) {
						date = parser.nextText();
					} else if ("itunes:author".equals(tag) && inItem) {
						author = parser.nextText();
					}
				} else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
					inItem = false;
					// Items without an enclosure URL are dropped.
					if (url != null) {
						// The channel title stands in for a missing author and always serves as
						// the album.
						episodes.add(new AudioItem(url, title, description, AudioItem.TrackType.FILE,
								author != null ? author : channelTitle, channelTitle, yearOf(date)));
					}
				}
			}
			return episodes;
		}

		private static String yearOf(String date) {
			// Takes the first standalone run of four digits, giving null when there is none or no
			// date.
			Matcher matcher = Pattern.compile("\\b\\d{4}\\b").matcher(date == null ? "" : date);
			return matcher.find() ? matcher.group() : null;
		}
	}

	/** Saves a playlist as JSON in app-private storage and loads it back. */
	public static class PlaylistLoader {
		public enum CancelState {
			NONE, CANCELLED
		}

		/**
		 * Set from another thread; load and save check it.
		 */
		public volatile CancelState cancelState = CancelState.NONE;
		/** When the loaded file was saved (epoch ms). */
		public long timestamp;

		private final Playlist playlist;
		/**
		 * The parsed file; it stays null until a load succeeds, and read requires it.
		 */
		private JSONObject data;
		private volatile boolean pending = true;
		private volatile boolean running;
		private boolean failed;

		public PlaylistLoader() {
			this(null);
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads the file; a missing one throws FileNotFoundException, bad JSON marks it failed. */
		public void load(Context context, String fileName) throws IOException {
			pending = false;
			running = true;
			try (InputStream in = context.openFileInput(fileName)) {
				ByteArrayOutputStream text = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				// Cancellation is checked before each read; a cancelled load leaves data null, so
				// read then throws.
				for (int n; !isCancelled() && (n = in.read(buffer)) > 0;) {
					text.write(buffer, 0, n);
				}
				if (isCancelled()) {
					return;
				}
				data = new JSONObject(text.toString("UTF-8"));
				// getLong throws JSONException when there is no timestamp, so such a file is
				// marked failed too.
				timestamp = data.getLong("timestamp");
			} catch (JSONException e) {
				failed = true;
			} finally {
				running = false;
			}
		}

		public Playlist read(Context context) throws IOException {
			if (data == null) {
				throw new IOException("No playlist loaded");
			}
			try {
				JSONArray array = data.getJSONArray("items");
				List<AudioItem> items = new ArrayList<>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject item = array.getJSONObject(i);
					// optString without a default gives "" for a missing title or description,
					// while a missing artist, album or year comes back null.
					items.add(new AudioItem(item.getString("uri"), item.optString("title"), item.optString("description"),
							AudioItem.TrackType.valueOf(item.getString("type")), item.optString("artist", null),
							item.optString("album", null), item.optString("year", null)));
				}
				// Shuffle and repeat are not stored, so a reloaded list starts sequential with
				// repeat off.
				return new Playlist(data.getString("id"), data.getString("name"), data.optString("description", null),
						ShuffleMode.SEQUENTIAL, RepeatMode.OFF, items);
			} catch (JSONException | IllegalArgumentException e) {
				throw new IOException(e);
			}
		}

		/** Writes the playlist given to the constructor, stamped with the time of saving. */
		public void save(Context context, String fileName) throws IOException {
			// A cancelled saver writes nothing and stays pending.
			if (isCancelled()) {
				return;
			}
			pending = false;
			running = true;
			// MODE_PRIVATE replaces any earlier file with that name.
			try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
				timestamp = System.currentTimeMillis();
				JSONArray items = new JSONArray();
				for (AudioItem item : playlist.items) {
					// JSONObject.put drops a key whose value is null, so absent fields are simply
					// missing from the file.
					items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("type", item.type.name())
							.put("artist", item.artist).put("album", item.album).put("year", item.year));
				}
				JSONObject json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
						.put("description", playlist.description).put("timestamp", timestamp).put("items", items);
				out.write(json.toString().getBytes("UTF-8"));
			} catch (JSONException e) {
				throw new IOException(e);
			} finally {
				running = false;
			}
		}

		public boolean isCancelled() {
			return cancelState == CancelState.CANCELLED;
		}

		public boolean isFailed() {
			return failed;
		}

		public boolean isPending() {
			return pending;
		}

		public boolean isRunning() {
			return running;
		}
	}
}
