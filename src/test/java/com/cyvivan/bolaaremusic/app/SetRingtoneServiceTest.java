/*
 * Drives SetRingtoneService through Robolectric and checks what each request leaves behind.
 * setSound hands the service one playlist item, a folder and a ringtone type, then idles the main
 * looper so the local broadcast reaches the receiver that appends the action's suffix to results.
 * For each of ringtone, notification and alarm, the test checks the broadcast, the copied file in
 * the matching public directory, the row the service inserts into LegacyMediaProvider and the
 * system default URI for that type. It then checks that an unknown folder gives ERROR. Last, it
 * checks that a remote item marked complete in the bound AudioCacheService is copied from its
 * cached file.
 */
package com.cyvivan.bolaaremusic.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.cyvivan.bolaaremusic.app.Playlist.PlaylistBuilder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * Prefix of the service's extra and action names; the receiver strips it, so results holds
	 * bare names such as "RINGTONE_SET".
	 */
	private static final String P = "com.cyvivan.bolaaremusic.app.SetRingtoneService.";

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Grows by one entry per broadcast across every setSound call in the test, so entry i belongs
	 * to the i-th request.
	 */
	private final List<String> results = new ArrayList<>();

	/**
	 * The media store as a targetSdk-28 app sees it (legacy storage: the app names the file in
	 * _data). Robolectric's own media provider models scoped storage and refuses _data.
	 */
	public static class LegacyMediaProvider extends ContentProvider {
		/**
		 * One entry per insert, in insert order; the row at index n has the id n + 1.
		 */
		final List<ContentValues> rows = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			// The id is the new size, so ids start at 1: the first insert under
			// EXTERNAL_CONTENT_URI yields .../1, which is why the test expects id i + 1 for pass
			// i.
			return ContentUris.withAppendedId(uri, rows.size());
		}

		@Override
		public String getType(Uri uri) {
			// Maps an id back to its row by subtracting 1, so only ids this provider handed out
			// resolve.
			return rows.get((int)ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}
	}

	private void setSound(Playlist playlist, int row, String folder, int type) {
		Intent intent = new Intent(context, SetRingtoneService.class);
		intent.putExtra(P + "AUDIO_ITEM", playlist.getItem(row));
		intent.putExtra(P + "AUDIO_FOLDER", folder);
		intent.putExtra(P + "RINGTONE_TYPE", type);
		// Calling onHandleIntent directly runs the service's work on the test thread, so it is
		// finished before the asserts; create() runs onCreate first.
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		// LocalBroadcastManager delivers through the main looper, so without this idle the
		// receiver would not have run yet.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void eachTypeGetsItsCopyAndDefaultAndAMissingTrackIsAnError() throws Exception {
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		// Makes bindService for AudioCacheService connect to this instance's binder, so the
		// entries set on cache.cache further down are in the service the code binds to.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(context, AudioCacheService.class), cache.onBind(null));
		IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
		filter.addAction(P + "ERROR");
		// An intent's categories must all appear in the filter, so adding the default category
		// lets broadcasts that carry it still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				results.add(intent.getAction().substring(P.length()));
			}
		}, filter);
		// Registers under MediaStore.AUTHORITY, so media store inserts land in media.rows instead
		// of Robolectric's provider.
		LegacyMediaProvider media = Robolectric.setupContentProvider(LegacyMediaProvider.class, MediaStore.AUTHORITY);
		PlaylistBuilder builder = new PlaylistBuilder(context);
		builder.key = "Audio596388/playlist_1029295_711371_596388";
		Playlist playlist = builder.fromResources(context, R.array.Audio596388_track_files,
				R.array.Audio596388_track_titles, R.array.Audio596388_track_descriptions,
				R.array.Audio596388_track_types).build();

		// The three arrays are parallel: pass i uses types[i], dirs[i] and flags[i].
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		String[] dirs = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
				Environment.DIRECTORY_ALARMS };
		String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
				MediaStore.Audio.AudioColumns.IS_ALARM };
		for (int i = 0; i < types.length; i++) {
			setSound(playlist, 1, playlist.folder, types[i]);
			assertEquals("RINGTONE_SET", results.get(i));
			File copy = new File(Environment.getExternalStoragePublicDirectory(dirs[i]), "track_2.wav");
			// More than 1000 bytes shows real audio was copied, not an empty file.
			assertTrue(copy.length() > 1000);
			ContentValues row = media.rows.get(i);
			assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
			assertEquals("Tone 320 Hz", row.getAsString(MediaStore.MediaColumns.TITLE));
			for (String flag : flags) {
				// The flag for this type must be stored true and the other two stored false; a
				// missing flag gives null and fails too. For i = 1 only IS_NOTIFICATION is true,
				// and the default notification URI must end in /2.
				assertEquals(flag.equals(flags[i]), row.getAsBoolean(flag));
			}
			assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, i + 1),
					RingtoneManager.getActualDefaultRingtoneUri(context, types[i]));
		}

		// An unknown folder must give ERROR as the fourth result.
		setSound(playlist, 1, "no/such/folder", RingtoneManager.TYPE_ALARM);
		assertEquals("ERROR", results.get(3));

		// A downloaded remote track is copied from its cached file.
		File cached = new File(context.getCacheDir(), "cached.wav");
		// 1234 zero bytes: the length check below proves the copy came from this file and not from
		// the network.
		Files.write(cached.toPath(), new byte[1234]);
		cache.cache.setPath(playlist.getItem(2).uri, cached.getPath());
		// Maps item 2's URI to the cached path and marks it complete, so the service can take the
		// file from the cache.
		cache.cache.setCompleted(playlist.getItem(2).uri, true);
		setSound(playlist, 2, playlist.folder, RingtoneManager.TYPE_RINGTONE);
		assertEquals("RINGTONE_SET", results.get(4));
		assertEquals(1234, new File(Environment.getExternalStoragePublicDirectory(dirs[0]), "remote_tone.wav").length());
	}
}
