/*
 * Plays a video file picked from a list, resumes it where it was last paused, and moves on to the
 * next path in the list it was given. getRealPathFromURI reads the url, position and path list
 * from the starting intent. It also loads the saved positions, a HashMap from path to milliseconds
 * serialized into historyTime.txt. onPause puts the current position back into that map and saves
 * it whole. onCompletion restarts the same intent on the next path, and getListIntent leads back
 * to the video's folder when the intent came from one.
 */
package com.daldanix.purityplayer;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/** The player that the lists open: SingleVideoPlayer on a file path, from where it was left, going on through the list */
public class SurfaceVideoViewActivity extends SingleVideoPlayer {

	/**
	 * Name of the app-private file that holds the serialized path-to-milliseconds map; the tests
	 * and HistoryList read the same file.
	 */
	private String historyTimeFile = "historyTime.txt";
	/**
	 * Loaded by readArrayList and never left null afterwards, so onPause can put into it without a
	 * check.
	 */
	private HashMap<String, Integer> history_to_startTime_list;
	private ArrayList<String> url_array_list;
	private String video_url;
	private int video_position;

	/**
	 * Also serves as the point where the intent extras are read, so video_url and video_position
	 * are set before onPause, onCompletion or getListIntent use them.
	 */
	@Override
	protected String getRealPathFromURI(Uri uri) {
		video_url = getIntent().getStringExtra("video url");
		video_position = getIntent().getIntExtra("video position", 0);
		url_array_list = getIntent().getStringArrayListExtra("url_array_list");
		readArrayList();
		if (history_to_startTime_list.containsKey(video_url)) {
			// A path with no saved entry leaves startTime as it was, so a first play or a cleared
			// history starts at zero.
			startTime = history_to_startTime_list.get(video_url);
		}
		return video_url;
	}

	@Override
	protected void onPause() {
		if (mp != null) {
			// The whole map is rewritten on each pause, so an entry stays keyed by the exact url
			// string given in the intent.
			history_to_startTime_list.put(video_url, mp.getCurrentPosition());
			writeArrayList();
		}
		super.onPause();
	}

	@Override
	public void onCompletion(MediaPlayer _mediaPlayer) {
		super.onCompletion(_mediaPlayer);
		// Moves on only while a later entry exists: with the list [beach, cat] at position 0 it
		// starts cat at position 1, and at position 1 it stops, since 2 < 2 fails; without a list
		// it never moves on.
		if (url_array_list != null && video_position + 1 < url_array_list.size()) {
			// Copying the current intent carries url_array_list and any folder extras over to the
			// next player, so the chain and the way back keep working.
			Intent i = new Intent(getIntent());
			i.putExtra("video url", url_array_list.get(video_position + 1));
			i.putExtra("video position", video_position + 1);
			startActivity(i);
			// Finishing here stops this player from staying under the next one in the back stack.
			finish();
		}
	}

	@Override
	protected Intent getListIntent() {
		// Intents without the from_folder extra fall back to the base class's list; the others
		// lead back to the folder.
		if (getIntent().getStringExtra("from_folder") == null) {
			return super.getListIntent();
		}
		Intent i = new Intent(this, FolderActivity.class);
		i.putExtra("title", getIntent().getStringExtra("folder_title"));
		// The folder is the parent of the playing file, for example .../Trips/summer.mp4 gives
		// .../Trips, and it relies on video_url having been set by getRealPathFromURI.
		i.putExtra("folder", new File(video_url).getParent());
		return i;
	}

	@SuppressWarnings("unchecked")
	private void readArrayList() {
		// A missing or empty file throws while the stream header is read, and the catch leaves the
		// map null.
		try (FileInputStream in = openFileInput(historyTimeFile); ObjectInputStream ois = new ObjectInputStream(in)) {
			history_to_startTime_list = (HashMap<String, Integer>) ois.readObject();
		} catch (ClassNotFoundException | IOException e) {
		}
		if (history_to_startTime_list == null) {
			// no history yet, or it was cleared
			history_to_startTime_list = new HashMap<String, Integer>();
		}
	}

	/**
	 * MODE_PRIVATE replaces the earlier contents, so the file always holds one whole map; a failed
	 * write is dropped and keeps nothing of it.
	 */
	private void writeArrayList() {
		try (FileOutputStream out = openFileOutput(historyTimeFile, MODE_PRIVATE); ObjectOutputStream oos = new ObjectOutputStream(out)) {
			oos.writeObject(history_to_startTime_list);
		} catch (IOException e) {
		}
	}
}
