package com.cyvivan.bolaaremusic.app;

/** A live stream's status, as its SHOUTcast v1 status page gives it. */
public class StreamInfo {
	private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	public final int status;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	public final int bitrate;
	private final String songTitle;

	public StreamInfo(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
			int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle == null ? "" : songTitle;
	}

	/** The shared "no stream data" value; callers compare it by identity. */
	public static StreamInfo empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}
}
