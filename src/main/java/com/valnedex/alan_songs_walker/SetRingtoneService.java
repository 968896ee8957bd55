package com.valnedex.alan_songs_walker;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm sound ({@link #RINGTONE_TYPE}
 * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM): copies it from the assets, or
 * from its address, into the matching public folder of the external storage, registers the copy
 * in the MediaStore and sets it with RingtoneManager. It then broadcasts
 * {@link #RINGTONE_SET}, or {@link #ERROR} when a step fails, locally with category DEFAULT.
 */
public class SetRingtoneService extends IntentService {

	private static final String TAG = "SetRingtoneService";
	private static final String PREFIX = "com.valnedex.alan_songs_walker.SetRingtoneService.";

	public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
	public static final String ERROR = PREFIX + "ERROR";

	static final int TIMEOUT_MS = 15000;

	public SetRingtoneService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String result = ERROR;
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		int type = intent.getIntExtra(RINGTONE_TYPE, 0);
		String folder = intent.getStringExtra(AUDIO_FOLDER);
		if (item != null && getDirectory(type) != null) {
			try {
				File file = copyTrack(item, folder, type);
				Uri uri = register(file, item, type);
				if (uri != null) {
					RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
					result = RINGTONE_SET;
				}
			} catch (IOException | RuntimeException e) {
				Log.w(TAG, "Unable to set " + item.uri + " as sound type " + type, e);
			}
		}
		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	private static String getDirectory(int type) {
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return Environment.DIRECTORY_RINGTONES;
		case RingtoneManager.TYPE_NOTIFICATION:
			return Environment.DIRECTORY_NOTIFICATIONS;
		case RingtoneManager.TYPE_ALARM:
			return Environment.DIRECTORY_ALARMS;
		default:
			return null;
		}
	}

	/**
	 * Copies the asset folder/uri, or the file at the remote uri, into the type's public folder,
	 * under the last part of its uri.
	 */
	private File copyTrack(AudioItem item, String folder, int type) throws IOException {
		File directory = Environment.getExternalStoragePublicDirectory(getDirectory(type));
		if (!directory.isDirectory() && !directory.mkdirs()) {
			throw new IOException("cannot create " + directory);
		}
		File file = new File(directory, Uri.parse(item.uri).getLastPathSegment());

		InputStream in;
		if (item.isAsset()) {
			in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
		} else {
			URLConnection connection = new URL(item.uri).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			in = connection.getInputStream();
		}
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		return file;
	}

	/**
	 * Registers the copy as an audio file of the given sound type, replacing an earlier entry for the
	 * same path.
	 */
	private Uri register(File file, AudioItem item, int type) {
		String path = file.getAbsolutePath();
		String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE,
				item.title != null && item.title.length() > 0 ? item.title : file.getName());
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		ContentResolver resolver = getContentResolver();
		Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
		return resolver.insert(table, values);
	}
}
