package com.cyvivan.bolaaremusic.app;

import android.net.Uri;
import android.os.Environment;

import com.cyvivan.bolaaremusic.app.CacheItem.CacheState;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache's entries by key (the track's URL): path of the cached file, state, completed flag and
 * playback progress. The main thread and the worker services use it at once, so every access holds
 * the map's lock; listeners are called outside it.
 */
public class AudioCacheMap {
	public interface DeleteListener {
		void onDeleted(String key, String path, boolean deleted);
	}

	/** Shared empty map; no listeners are ever set on it. */
	public static final AudioCacheMap DEFAULT = new AudioCacheMap(null);

	volatile DeleteListener deleteListener;
	volatile StatusListener statusListener;

	private final Map<String, Entry> entries = new HashMap<>();

	private static final class Entry {
		String path = "";
		CacheState state = CacheState.NONE;
		boolean completed;
		int progress;

		Entry copy() {
			Entry e = new Entry();
			e.path = path;
			e.state = state;
			e.completed = completed;
			e.progress = progress;
			return e;
		}
	}

	public AudioCacheMap(DeleteListener listener) {
		deleteListener = listener;
	}

	private Entry entry(String key) {
		Entry e = entries.get(key);
		if (e == null) {
			e = new Entry();
			entries.put(key, e);
		}
		return e;
	}

	private void notifyStatus(String key, CacheState state) {
		StatusListener l = statusListener;
		if (l != null) {
			l.onStatusChanged(key, state);
		}
	}

	/** Copies all of other's entries in; other wins on equal keys. */
	public void mergeFrom(AudioCacheMap other) {
		Map<String, Entry> copies = new HashMap<>();
		synchronized (other) {
			for (Map.Entry<String, Entry> e : other.entries.entrySet()) {
				copies.put(e.getKey(), e.getValue().copy());
			}
		}
		synchronized (this) {
			entries.putAll(copies);
		}
	}

	/** An entry exists, whatever its state. */
	public synchronized boolean isDownloaded(String key) {
		return entries.containsKey(key);
	}

	/** The entry is completed and has a path. */
	public synchronized boolean isInCache(String key) {
		Entry e = entries.get(key);
		return e != null && e.completed && e.path.length() > 0;
	}

	/** The stored path of a known key; otherwise the argument resolved in the cache directory. */
	public synchronized String getPath(String keyOrFileName) {
		if (keyOrFileName == null || keyOrFileName.length() == 0) {
			return "";
		}
		Entry e = entries.get(keyOrFileName);
		if (e != null) {
			return e.path;
		}
		return keyOrFileName.startsWith("/") ? keyOrFileName : new File(getDirectory(), keyOrFileName).getPath();
	}

	/** A new path replaces the old one; the file at the old path, if any, is deleted. */
	public void setPath(String key, String path) {
		String old;
		synchronized (this) {
			Entry e = entry(key);
			old = e.path;
			e.path = path;
		}
		if (old.length() > 0 && !old.equals(path) && new File(old).exists()) {
			boolean deleted = new File(old).delete();
			DeleteListener l = deleteListener;
			if (l != null) {
				l.onDeleted(key, old, deleted);
			}
		}
	}

	/** A file in the cache directory named after the URL's last segment, numbered when taken. */
	public synchronized String makePath(String key) {
		String name = Uri.parse(key).getLastPathSegment();
		if (name == null || name.length() == 0) {
			name = "audio";
		}
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String ext = dot > 0 ? name.substring(dot) : "";
		String dir = getDirectory();
		for (int n = 1; ; n++) {
			File f = new File(dir, name);
			if (!f.exists() && !isPathOfOtherKey(key, f.getPath())) {
				return f.getPath();
			}
			name = base + "_" + n + ext;
		}
	}

	private boolean isPathOfOtherKey(String key, String path) {
		for (Map.Entry<String, Entry> e : entries.entrySet()) {
			if (!e.getKey().equals(key) && e.getValue().path.equals(path)) {
				return true;
			}
		}
		return false;
	}

	public String getDirectory() {
		File music = AndromoApplication.getAppContext().getExternalFilesDir(Environment.DIRECTORY_MUSIC);
		return new File(music, "audio_cache").getPath();
	}

	/** A fresh snapshot of the entry; CacheItem.empty() for an unknown key. */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = CacheItem.empty();
		Entry e = entries.get(key);
		if (e != null) {
			item.state = e.state;
			item.completed = e.completed;
			item.fileName = new File(e.path).getName();
		}
		return item;
	}

	public synchronized CacheState getState(String key) {
		Entry e = entries.get(key);
		return e != null ? e.state : CacheState.NONE;
	}

	public void setState(String key, CacheState state) {
		synchronized (this) {
			entry(key).state = state;
		}
		notifyStatus(key, state);
	}

	public void setCompleted(String key, boolean completed) {
		CacheState state;
		synchronized (this) {
			Entry e = entry(key);
			e.completed = completed;
			state = e.state;
		}
		notifyStatus(key, state);
	}

	public void setProgress(String key, int progress) {
		CacheState state;
		synchronized (this) {
			Entry e = entry(key);
			e.progress = progress;
			state = e.state;
		}
		notifyStatus(key, state);
	}

	/** Writes the map as JSON: {key: {"path", "state", "completed", "progress"}}. */
	public void write(OutputStream out) throws IOException {
		JSONObject json = new JSONObject();
		try {
			synchronized (this) {
				for (Map.Entry<String, Entry> e : entries.entrySet()) {
					Entry v = e.getValue();
					json.put(e.getKey(), new JSONObject().put("path", v.path).put("state", v.state.name())
							.put("completed", v.completed).put("progress", v.progress));
				}
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		out.write(json.toString().getBytes("UTF-8"));
		out.flush();
	}

	/** Reads a map that write wrote; it has no listeners. */
	public static AudioCacheMap read(InputStream in) throws IOException {
		StringBuilder text = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		for (String line; (line = reader.readLine()) != null; ) {
			text.append(line);
		}
		AudioCacheMap map = new AudioCacheMap(null);
		try {
			JSONObject json = new JSONObject(text.toString());
			for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
				String key = keys.next();
				JSONObject v = json.getJSONObject(key);
				Entry e = map.entry(key);
				e.path = v.getString("path");
				e.state = CacheState.valueOf(v.getString("state"));
				e.completed = v.getBoolean("completed");
				e.progress = v.getInt("progress");
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		return map;
	}
}
