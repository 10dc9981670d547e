/*
 * Handles each intent on the IntentService worker thread, one at a time. onHandleIntent checks the
 * item, derives a file name and a title, opens the source with openAudio and hands the stream to
 * copyToMediaStore on API 29 and later or to copyToPublicDirectory before it. The new default is
 * then read back to confirm it. Both copy paths share getSoundValues for the row's columns,
 * findRow to reuse an existing row, copy for the byte transfer and getDirectoryName for the target
 * folder.
 */
package com.telsaria.calma.pedrocapo.musicmp3.calma;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies one track (a bundled asset under AUDIO_FOLDER, a local file or a remote file) into the
 * shared Ringtones, Notifications or Alarms folder, registers the copy with the media store as
 * that kind of sound and makes it the default of RINGTONE_TYPE (a RingtoneManager type). A copy
 * of the same name in that folder is overwritten. The result is broadcast locally: RINGTONE_SET
 * with RINGTONE_TYPE, RINGTONE_URI and TITLE, or ERROR with RINGTONE_TYPE and ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {

	/**
	 * Extra and action keys start with the class's full name, so they do not clash with keys from
	 * other components.
	 */
	static final String PREFIX = "com.telsaria.calma.pedrocapo.musicmp3.calma.SetRingtoneService.";
	public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	public static final String EXTRA_RINGTONE_URI = PREFIX + "RINGTONE_URI";
	public static final String EXTRA_TITLE = PREFIX + "TITLE";
	public static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
	public static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	public static final String ACTION_ERROR = PREFIX + "ERROR";

	/**
	 * Used for both the connect and the read timeout of remote downloads.
	 */
	private static final int TIMEOUT_MILLIS = 15000;

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// The type passes unchanged to setActualDefaultRingtoneUri. Any value other than
		// notification or alarm is filed under Ringtones.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		Intent result;

		try {
			// A live source has no end to copy.
			if (item == null || !item.hasUrl() || item.source.isLive()) {
				throw new IOException("No audio file to copy");
			}
			String name = Uri.parse(item.url).getLastPathSegment();
			// Characters other than letters, digits, '_', '.' and '-' become '_', so "My Song
			// (1).mp3" gives "My_Song__1_.mp3". The fallback "sound" has no extension and is
			// stored as audio/mpeg.
			name = name != null && name.length() > 0 ? name.replaceAll("[^\\w.-]", "_") : "sound";
			String title = item.title != null && item.title.length() > 0 ? item.title : name;
			Uri uri;
			// Closing the stream here also ends a remote connection, on success and on failure
			// alike.
			try (InputStream in = this.openAudio(item, folder)) {
				uri = Build.VERSION.SDK_INT >= 29 ? this.copyToMediaStore(in, name, title, type) : this.copyToPublicDirectory(in, name, title, type);
			}
			// A SecurityException thrown here ends in the ERROR broadcast, like any media store
			// refusal.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			// The call fails silently, for example when the media store does not know the copy.
			if (!uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type))) {
				throw new IOException("The default sound was not changed");
			}

			result = new Intent(ACTION_RINGTONE_SET);
			result.putExtra(EXTRA_RINGTONE_URI, uri.toString());
			// The broadcast carries item.title as given, which may be null or empty, whereas the
			// stored title falls back to the file name.
			result.putExtra(EXTRA_TITLE, item.title);
		}
		catch (IOException | IllegalArgumentException | SecurityException e) {
			// The media store refuses values it cannot take with IllegalArgumentException.
			result = new Intent(ACTION_ERROR);
			// Some exceptions have no message, so this extra may be null.
			result.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
		}
		result.putExtra(EXTRA_RINGTONE_TYPE, type);
		// IntentFilter matching requires each of the intent's categories to be in the filter, so
		// receivers must list CATEGORY_DEFAULT.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	private InputStream openAudio(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// For example folder "audio" and url "rain.mp3" open the asset "audio/rain.mp3".
			return this.getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
		}
		if (!item.isRemote()) {
			return new FileInputStream(Uri.parse(item.url).getPath());
		}
		URLConnection urlConnection = new URL(item.url).openConnection();
		if (!(urlConnection instanceof HttpURLConnection)) {
			throw new IOException("Not an http(s) address: " + item.url);
		}
		HttpURLConnection connection = (HttpURLConnection) urlConnection;
		connection.setConnectTimeout(TIMEOUT_MILLIS);
		connection.setReadTimeout(TIMEOUT_MILLIS);
		// This call sends the request. A redirect HttpURLConnection does not follow, such as http
		// to https, arrives as 3xx and is reported as an error.
		int status = connection.getResponseCode();
		if (status != HttpURLConnection.HTTP_OK) {
			connection.disconnect();
			throw new IOException("HTTP " + status + " for " + item.url);
		}
		return connection.getInputStream();
	}

	/**
	 * From API 29 files in shared folders are written through the media store: the row is made
	 * (pending), filled, then published. A failed copy removes the row.
	 */
	@TargetApi(29)
	private Uri copyToMediaStore(InputStream in, String name, String title, int type) throws IOException {
		ContentResolver resolver = this.getContentResolver();
		Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		// The trailing slash matches how the media store keeps stored relative paths, for example
		// "Ringtones/".
		String relativePath = getDirectoryName(type) + "/";
		ContentValues values = getSoundValues(title, name, type);
		values.put(MediaStore.MediaColumns.IS_PENDING, 1);
		// Reusing a row with the same folder and name overwrites the old copy instead of adding a
		// second file.
		Uri uri = findRow(resolver, collection, MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[] {relativePath, name});
		if (uri != null) {
			resolver.update(uri, values, null, null);
		}
		else {
			// Name and folder are set only on insert, because a reused row already has them.
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
			uri = resolver.insert(collection, values);
			if (uri == null) {
				throw new IOException("The media store did not take " + name);
			}
		}

		try {
			// "wt" truncates, so a shorter new file leaves no tail of the old one.
			copy(in, resolver.openOutputStream(uri, "wt"));
		}
		catch (IOException e) {
			// Deleting the row removes its file as well, including when the row was reused.
			resolver.delete(uri, null, null);
			throw e;
		}
		// Clearing the values means only IS_PENDING is sent, which publishes the row.
		values.clear();
		values.put(MediaStore.MediaColumns.IS_PENDING, 0);
		resolver.update(uri, values, null, null);
		return uri;
	}

	/**
	 * Before API 29 the file is written into the public folder and its path is registered.
	 */
	private Uri copyToPublicDirectory(InputStream in, String name, String title, int type) throws IOException {
		File directory = Environment.getExternalStoragePublicDirectory(getDirectoryName(type));
		if (!directory.isDirectory() && !directory.mkdirs()) {
			throw new IOException("Cannot create " + directory);
		}
		File file = new File(directory, name);
		try {
			// FileOutputStream truncates a file of the same name, which gives the overwrite.
			copy(in, new FileOutputStream(file));
		}
		catch (IOException e) {
			// Deleting the partial file keeps a broken sound out of the folder.
			file.delete();
			throw e;
		}

		ContentResolver resolver = this.getContentResolver();
		Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		ContentValues values = getSoundValues(title, name, type);
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		// Matching on the absolute path lets a repeated copy update its earlier row.
		Uri uri = findRow(resolver, collection, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
		if (uri != null) {
			resolver.update(uri, values, null, null);
			return uri;
		}
		uri = resolver.insert(collection, values);
		if (uri == null) {
			throw new IOException("The media store did not take " + file);
		}
		return uri;
	}

	private static ContentValues getSoundValues(String title, String name, int type) {
		String mimeType = URLConnection.guessContentTypeFromName(name);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null && mimeType.startsWith("audio/") ? mimeType : "audio/mpeg");
		// Each of the three known types sets exactly one flag; any other type leaves all three
		// false.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		return values;
	}

	private static Uri findRow(ContentResolver resolver, Uri collection, String selection, String[] selectionArgs) {
		try (Cursor cursor = resolver.query(collection, new String[] {MediaStore.MediaColumns._ID}, selection, selectionArgs, null)) {
			// Only the first match is used. A null cursor or no row gives null, and the caller
			// then inserts.
			return cursor != null && cursor.moveToFirst() ? ContentUris.withAppendedId(collection, cursor.getLong(0)) : null;
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		// openOutputStream can return null, which is reported here as an IOException.
		if (out == null) {
			throw new IOException("Cannot write the copy");
		}
		// Only the output is closed here; the caller owns and closes the input.
		try (OutputStream output = out) {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				output.write(buffer, 0, count);
			}
		}
	}

	private static String getDirectoryName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				return Environment.DIRECTORY_RINGTONES;
		}
	}
}
