/*
 * Tests each item of the main list's options menu. It covers new folder and its record in
 * videofolder.txt, history, stream, download and record. Dialogs are answered with text and a
 * button through the base class. Each result is checked on the next started activity, the
 * DownloadManager shadow, a toast or a serialized file.
 */
package com.daldanix.purityplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class MainMenuTest extends PurityPlayerTestBase {

	private PurePlayerMainList openList() throws Exception {
		return start(PurePlayerMainList.class, new Intent(Intent.ACTION_MAIN));
	}

	@Test
	public void newFolderIsMadeInExternalStorageAndRecordedOnce() throws Exception {
		// a folder list that holds nothing readable
		RuntimeEnvironment.getApplication().openFileOutput("videofolder.txt", 0).close();
		PurePlayerMainList list = openList();
		shadowOf(list).clickMenuItem(R.id.action_folders);
		settle();
		// An unreadable folder file gives a popup with no items instead of a failure.
		assertEquals(0, ShadowPopupMenu.getLatestPopupMenu().getMenu().size());
		shadowOf(list).clickMenuItem(R.id.action_new_folder);
		answer("Trips", DialogInterface.BUTTON_POSITIVE);
		settle();
		File trips = new File(storage.getRoot(), "Trips");
		assertTrue(trips.isDirectory());
		HashMap<CharSequence, File> folders = new HashMap<CharSequence, File>();
		folders.put("Trips", trips);
		// The record maps the typed name to the directory made under the storage root.
		assertEquals(folders, readObject("videofolder.txt"));
		assertEquals("New folder has been created", ShadowToast.getTextOfLatestToast());

		// Making the same name again leaves the record unchanged; the toast reads Processing...
		// instead.
		shadowOf(list).clickMenuItem(R.id.action_new_folder);
		answer("Trips", DialogInterface.BUTTON_POSITIVE);
		settle();
		assertEquals(folders, readObject("videofolder.txt"));
		assertEquals("Processing...", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void historyOpensOnTheVideosPlayedBefore() throws Exception {
		String beach = video("beach.mp4", 65000);
		video("cat.mp4", 3000);
		scan();
		HashMap<String, Integer> history = new HashMap<String, Integer>();
		// Only beach has history, so the history screen shows one row out of the two videos.
		history.put(beach, 1500);
		writeObject("historyTime.txt", history);
		PurePlayerMainList list = openList();
		shadowOf(list).clickMenuItem(R.id.action_history);
		HistoryList historyList = next(list, HistoryList.class);
		ListView rows = (ListView) historyList.findViewById(R.id.listview);
		assertEquals(1, rows.getAdapter().getCount());
		row(rows, "beach");
	}

	@Test
	public void streamPlaysTheUrlTypedAndReturnsToTheListWhenItCannot() throws Exception {
		String live = media("http://localhost/live.mp4", 60000);
		PurePlayerMainList list = openList();
		shadowOf(list).clickMenuItem(R.id.action_stream);
		// The typed URL goes to StreamVideoPlayer, whose player is expected started on that exact
		// source.
		answer(live, DialogInterface.BUTTON_POSITIVE);
		StreamVideoPlayer player = next(list, StreamVideoPlayer.class);
		surfaceAvailable(player);
		assertEquals(DataSource.toDataSource(live), shadowOf(player.mp).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player.mp).getState());

		String gone = "http://localhost/gone.mp4";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(gone), new ShadowMediaPlayer.MediaInfo(0, -1));
		shadowOf(list).clickMenuItem(R.id.action_stream);
		answer(gone, DialogInterface.BUTTON_POSITIVE);
		player = next(list, StreamVideoPlayer.class);
		surfaceAvailable(player);
		// An error reported by the player sends the stream screen back to the main list.
		shadowOf(player.mp).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		next(player, PurePlayerMainList.class);

		String refused = "http://localhost/refused.mp4";
		// Here the data source itself throws an IOException, and the player must also return to
		// the list with no error callback.
		ShadowMediaPlayer.addException(DataSource.toDataSource(refused), new IOException());
		shadowOf(list).clickMenuItem(R.id.action_stream);
		answer(refused, DialogInterface.BUTTON_POSITIVE);
		player = next(list, StreamVideoPlayer.class);
		surfaceAvailable(player);
		next(player, PurePlayerMainList.class);
	}

	@Test
	public void downloadEnqueuesTheUrlIntoExternalStorageAndSurvivesAnEmptyField() throws Exception {
		PurePlayerMainList list = openList();
		shadowOf(list).clickMenuItem(R.id.action_download);
		answer("http://localhost/films/trailer.mp4", DialogInterface.BUTTON_POSITIVE);
		ShadowDownloadManager downloads = shadowOf((DownloadManager) list.getSystemService(Context.DOWNLOAD_SERVICE));
		assertEquals(1, downloads.getRequestCount());
		ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
		assertEquals(Uri.parse("http://localhost/films/trailer.mp4"), request.getUri());
		// The download's destination is the last segment of the URL, trailer.mp4, in the storage
		// root.
		assertEquals(Uri.fromFile(new File(storage.getRoot(), "trailer.mp4")), request.getDestination());

		shadowOf(list).clickMenuItem(R.id.action_download);
		// An empty field adds no request and does not finish the list.
		answer("", DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, downloads.getRequestCount());
		assertFalse(list.isFinishing());
	}

	@Test
	public void recordHandsTheCaptureToACameraAppWhenThereIsOne() throws Exception {
		PurePlayerMainList list = openList();
		shadowOf(list).clickMenuItem(R.id.action_record);
		// With no app to handle video capture, nothing is started.
		assertNull(shadowOf(list).getNextStartedActivity());

		ComponentName camera = new ComponentName("org.example.camera", "org.example.camera.Record");
		shadowOf(list.getPackageManager()).addActivityIfNotPresent(camera);
		IntentFilter capture = new IntentFilter(MediaStore.ACTION_VIDEO_CAPTURE);
		capture.addCategory(Intent.CATEGORY_DEFAULT);
		// The DEFAULT category is needed for an implicit activity intent to resolve to the
		// registered activity.
		shadowOf(list.getPackageManager()).addIntentFilterForActivity(camera, capture);
		shadowOf(list).clickMenuItem(R.id.action_record);
		ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, started.intent.getAction());
		// The capture is started for a result with request code 1, and the result is then
		// delivered back.
		assertEquals(1, started.requestCode);
		shadowOf(list).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
	}
}
