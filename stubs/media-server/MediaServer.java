/*
 * Stand-in for the music/streaming server the app's remote entries name, which can't be had.
 * A small JDK-only server on localhost (port 8765 unless given as the first argument):
 *   GET /files/<name>.wav  tones it makes at start: remote_tone.wav, episode_1.wav, episode_2.wav
 *   GET /podcast.xml       an RSS 2.0 podcast feed (itunes namespace) listing the two episodes
 *   GET /stream            an endless 8 kHz 16-bit mono WAV live stream, a new tone ("song") every ten seconds
 *   GET /7.html            the SHOUTcast v1 status page, figures taken from its own state
 * Run: java stubs/media-server/MediaServer.java [port]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class MediaServer {
	static final int RATE = 8000;
	static final int BITRATE = RATE * 16 / 1000;
	static final int MAX_LISTENERS = 32;
	static final int SONG_MILLIS = 10000;
	static final int[] SONG_PITCHES = {523, 587, 659, 698, 784, 831};

	static final long start = System.currentTimeMillis();
	static final Map<String, byte[]> files = new LinkedHashMap<>();
	static final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();
	static int listeners;
	static int peakListeners;
	static int port;

	public static void main(String[] args) throws IOException {
		port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		files.put("remote_tone.wav", wav(tone(880, RATE)));
		files.put("episode_1.wav", wav(tone(990, RATE)));
		files.put("episode_2.wav", wav(tone(1100, RATE)));
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", MediaServer::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("Media server on http://localhost:" + port + "/");
	}

	static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		try {
			if (path.startsWith("/files/") && files.containsKey(path.substring(7))) {
				send(ex, 200, "audio/wav", files.get(path.substring(7)));
			} else if (path.equals("/podcast.xml")) {
				send(ex, 200, "application/rss+xml", feed().getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/7.html")) {
				send(ex, 200, "text/html", status().getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/stream")) {
				stream(ex);
			} else {
				send(ex, 404, "text/plain", "Not found\n".getBytes(StandardCharsets.UTF_8));
			}
		} finally {
			ex.close();
		}
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
	}

	static String feed() {
		DateTimeFormatter rfc822 = DateTimeFormatter.RFC_1123_DATE_TIME.withZone(ZoneOffset.UTC);
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n<channel>\n"
				+ "<title>Stand-in Tones Podcast</title>\n<link>http://localhost:" + port + "/</link>\n"
				+ "<description>Episodes served by the stand-in media server</description>\n");
		for (int n = 1; n <= 2; n++) {
			String name = "episode_" + n + ".wav";
			sb.append("<item>\n<title>Episode ").append(n).append("</title>\n")
					.append("<description>A one-second ").append(n == 1 ? 990 : 1100).append(" Hz tone</description>\n")
					.append("<pubDate>").append(rfc822.format(Instant.ofEpochMilli(start).minusSeconds((3 - n) * 86400L * 7)))
					.append("</pubDate>\n<itunes:author>Stand-in Media Server</itunes:author>\n")
					.append("<enclosure url=\"http://localhost:").append(port).append("/files/").append(name)
					.append("\" type=\"audio/wav\" length=\"").append(files.get(name).length).append("\"/>\n</item>\n");
		}
		return sb.append("</channel>\n</rss>\n").toString();
	}

	static synchronized String status() {
		// The second figure, the stream status, is fixed at 1, as if a source were always
		// connected; a SHOUTcast v1 server reports 0 there while no source feeds it.
		return "<html><body>" + listeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners.size()
				+ "," + BITRATE + "," + songTitle(song(System.currentTimeMillis())) + "</body></html>";
	}

	static long song(long now) {
		return (now - start) / SONG_MILLIS;
	}

	static String songTitle(long song) {
		int i = (int) (song % SONG_PITCHES.length);
		return "Live tone " + (i + 1) + " (" + SONG_PITCHES[i] + " Hz)";
	}

	static synchronized boolean join(HttpExchange ex) {
		if (listeners >= MAX_LISTENERS) return false;
		listeners++;
		peakListeners = Math.max(peakListeners, listeners);
		uniqueListeners.add(ex.getRemoteAddress().getAddress().getHostAddress());
		return true;
	}

	static synchronized void leave() {
		listeners--;
	}

	static void stream(HttpExchange ex) throws IOException {
		if (!join(ex)) {
			send(ex, 503, "text/plain", "Server full\n".getBytes(StandardCharsets.UTF_8));
			return;
		}
		try {
			ex.getResponseHeaders().set("Content-Type", "audio/wav");
			// Answers with a plain HTTP 200 and a WAV body, whereas a SHOUTcast v1 server answers
			// a listener with an ICY 200 OK status line and icy- headers.
			ex.sendResponseHeaders(200, 0);
			OutputStream out = ex.getResponseBody();
			out.write(header(0xFFFFFFFFL - 36));
			long begun = System.currentTimeMillis(), written = 0;
			double phase = 0;
			int chunk = RATE / 4;
			while (true) {
				double step = 2 * Math.PI * SONG_PITCHES[(int) (song(System.currentTimeMillis()) % SONG_PITCHES.length)] / RATE;
				ByteArrayOutputStream pcm = new ByteArrayOutputStream(chunk * 2);
				for (int i = 0; i < chunk; i++, phase += step) sample(pcm, Math.sin(phase));
				phase %= 2 * Math.PI;
				out.write(pcm.toByteArray());
				out.flush();
				written += chunk;
				long ahead = begun + written * 1000 / RATE - System.currentTimeMillis();
				if (ahead > 0) Thread.sleep(ahead);
			}
		} catch (IOException | InterruptedException e) {
			// the listener went away
		} finally {
			leave();
		}
	}

	static byte[] tone(int hz, int samples) {
		ByteArrayOutputStream pcm = new ByteArrayOutputStream(samples * 2);
		for (int i = 0; i < samples; i++) sample(pcm, Math.sin(2 * Math.PI * hz * i / RATE));
		return pcm.toByteArray();
	}

	static void sample(ByteArrayOutputStream pcm, double v) {
		int s = (int) (v * 0.5 * Short.MAX_VALUE);
		pcm.write(s & 0xff);
		pcm.write((s >> 8) & 0xff);
	}

	static byte[] wav(byte[] pcm) {
		byte[] head = header(pcm.length);
		byte[] all = new byte[head.length + pcm.length];
		System.arraycopy(head, 0, all, 0, head.length);
		System.arraycopy(pcm, 0, all, head.length, pcm.length);
		return all;
	}

	static byte[] header(long dataLength) {
		ByteArrayOutputStream b = new ByteArrayOutputStream(44);
		b.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
		le(b, 36 + dataLength, 4);
		b.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
		le(b, 16, 4);
		le(b, 1, 2);
		le(b, 1, 2);
		le(b, RATE, 4);
		le(b, RATE * 2, 4);
		le(b, 2, 2);
		le(b, 16, 2);
		b.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
		le(b, dataLength, 4);
		return b.toByteArray();
	}

	static void le(ByteArrayOutputStream b, long v, int bytes) {
		for (int i = 0; i < bytes; i++) b.write((int) (v >> (8 * i)) & 0xff);
	}
}
