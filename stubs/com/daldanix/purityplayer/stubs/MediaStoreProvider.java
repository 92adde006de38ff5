package com.daldanix.purityplayer.stubs;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.net.URLConnection;
import java.util.Arrays;

/**
 * Stand-in for the device's media database (authority "media") and its media scanner,
 * which Robolectric lacks: one in-memory table of videos with _id, _data, title and duration.
 * A scan broadcast for a folder drops the rows whose file is gone and adds each new video
 * file under the folder, its duration as MediaMetadataRetriever reads it, then tells the observers.
 */
public class MediaStoreProvider extends ContentProvider {

	private static final Uri VIDEO_URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, title TEXT, duration INTEGER)");
		IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addDataScheme("file");
		getContext().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				scan(new File(intent.getData().getPath()));
			}
		}, filter);
		return true;
	}

	/** What the media scanner does for a folder: forget the files that are gone, add the new videos. */
	private void scan(File folder) {
		Cursor cursor = db.query("video", new String[] { "_id", "_data" }, null, null, null, null, null);
		while (cursor.moveToNext()) {
			if (!new File(cursor.getString(1)).exists()) {
				db.delete("video", "_id=" + cursor.getLong(0), null);
			}
		}
		cursor.close();
		addVideos(folder);
		getContext().getContentResolver().notifyChange(VIDEO_URI, null);
	}

	private void addVideos(File file) {
		File[] files = file.listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File child : files) {
				addVideos(child);
			}
			return;
		}
		String type = URLConnection.guessContentTypeFromName(file.getName());
		if (type == null || !type.startsWith("video/")) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("_data", file.getPath());
		values.put("title", file.getName().substring(0, file.getName().lastIndexOf('.')));
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(file.getPath());
			String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			values.put("duration", duration == null ? 0 : Long.parseLong(duration));
		} catch (RuntimeException unreadable) {
			values.put("duration", 0);
		}
		db.insertWithOnConflict("video", null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (!uri.equals(VIDEO_URI)) {
			selection = "_id=" + ContentUris.parseId(uri);
			selectionArgs = null;
		}
		Cursor cursor = db.query("video", projection, selection, selectionArgs, null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), VIDEO_URI);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(VIDEO_URI, db.insert("video", null, values));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
