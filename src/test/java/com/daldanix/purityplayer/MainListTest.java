/*
 * Tests the main list of the device's videos: durations, deletion, renaming, the privacy dialog
 * and playing at background. Deletion and renaming are checked through the same serialized files
 * the other screens read, historyTime.txt and videoinfofile.txt. Background play is checked on the
 * service's player field, read by reflection, and on the posted notification. Calling
 * onStartCommand again by hand shows a new request replacing the running player.
 */
package com.daldanix.purityplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class MainListTest extends PurityPlayerTestBase {

	private PurePlayerMainList openList() throws Exception {
		return start(PurePlayerMainList.class, new Intent(Intent.ACTION_MAIN));
	}

	private ListView listOf(PurePlayerMainList list) {
		return (ListView) list.findViewById(R.id.listview);
	}

	@Test
	public void listsTheDevicesVideosWithTheirDurations() throws Exception {
		// 65000 ms and 754000 ms should read 01 : 05 and 12 : 34, that is 12 × 60 + 34 = 754
		// seconds.
		video("beach.mp4", 65000);
		video("clips/cat.webm", 754000);
		scan();
		ListView listView = listOf(openList());
		assertEquals(2, listView.getAdapter().getCount());
		assertEquals("01 : 05", text((RelativeLayout) row(listView, "beach").getParent(), R.id.duration));
		assertEquals("12 : 34", text((RelativeLayout) row(listView, "cat").getParent(), R.id.duration));
	}

	@Test
	public void deleteRemovesTheFileItsRowAndItsHistoryAndKeepsTheRest() throws Exception {
		String beach = video("beach.mp4", 65000);
		String cat = video("cat.mp4", 3000);
		video("dog.mp4", 8000);
		scan();
		// beach and cat get history and dog none, so the test can check that only the deleted
		// video's entry goes.
		HashMap<String, Integer> history = new HashMap<String, Integer>();
		history.put(beach, 1500);
		history.put(cat, 700);
		writeObject("historyTime.txt", history);
		PurePlayerMainList list = openList();
		String id = text((RelativeLayout) row(listOf(list), "beach").getParent(), R.id.video_id);

		// no video renamed yet: the history is there, the video info is not; the list binds a row again meanwhile
		ListView listView = listOf(list);
		// The extra action binds row 2 while the context menu is up; the dialog fragment must
		// still carry beach's id in vid_id_string.
		contextItem(row(listView, "beach"), R.id.delete_video_list, () -> listView.getAdapter().getView(2, null, listView));
		assertEquals(id, list.getFragmentManager().findFragmentByTag("Deelete Video").getArguments().getString("vid_id_string"));
		answer(null, DialogInterface.BUTTON_POSITIVE);
		settle();

		assertFalse(new File(beach).exists());
		// Three rows drop to two, and only beach's history entry is removed.
		assertEquals(2, listOf(list).getAdapter().getCount());
		history.remove(beach);
		assertEquals(history, readObject("historyTime.txt"));
		// With no renamed video, the info file is written as an empty map.
		assertEquals(new HashMap<String, ArrayList<String>>(), readObject("videoinfofile.txt"));
		assertEquals("Video has been deleted!", ShadowToast.getTextOfLatestToast());

		// after the history was cleared
		writeObject("historyTime.txt", null);
		// After the history file holds null, a delete writes an empty map back.
		contextItem(row(listOf(list), "cat"), R.id.delete_video_list);
		answer(null, DialogInterface.BUTTON_POSITIVE);
		settle();
		assertFalse(new File(cat).exists());
		assertEquals(1, listOf(list).getAdapter().getCount());
		assertEquals(new HashMap<String, Integer>(), readObject("historyTime.txt"));

		// with a history file that holds nothing readable, on a list opened anew
		RuntimeEnvironment.getApplication().openFileOutput("historyTime.txt", 0).close();
		// A fresh list is opened so it reads the empty history file rather than the state kept in
		// memory.
		list = openList();
		contextItem(row(listOf(list), "dog"), R.id.delete_video_list);
		answer(null, DialogInterface.BUTTON_POSITIVE);
		settle();
		assertEquals(0, listOf(list).getAdapter().getCount());
		assertEquals(new HashMap<String, Integer>(), readObject("historyTime.txt"));
	}

	@Test
	public void renameOnAFirstRunMovesTheFileAndRecordsIt() throws Exception {
		String beach = video("beach.mp4", 65000);
		scan();
		PurePlayerMainList list = openList();
		// The row's id is read before renaming because the new record must keep it.
		String id = text((RelativeLayout) row(listOf(list), "beach").getParent(), R.id.video_id);

		contextItem(row(listOf(list), "beach"), R.id.change_file_name);
		answer("sunset", DialogInterface.BUTTON_POSITIVE);
		File sunset = new File(storage.getRoot(), "sunset.mp4");
		// The copy runs in the background; the new file exists before settle, and the old one is
		// gone after it.
		runInBackground();
		assertTrue("copied in the background", sunset.exists());
		settle();

		assertFalse(new File(beach).exists());
		// The bytes must match beach's original frames, so the file was copied, not recreated.
		assertEquals("frames of beach.mp4", new String(Files.readAllBytes(sunset.toPath())));
		HashMap<String, ArrayList<String>> info = new HashMap<String, ArrayList<String>>();
		info.put(sunset.getPath(), new ArrayList<String>(Arrays.asList(sunset.getPath(), "sunset", id, "01 : 05")));
		assertEquals(info, readObject("videoinfofile.txt"));
		// The rename restarts the main list, which then shows the single video under its new
		// title.
		PurePlayerMainList restarted = next(list, PurePlayerMainList.class);
		assertEquals(1, listOf(restarted).getAdapter().getCount());
		row(listOf(restarted), "sunset");
	}

	@Test
	public void renameOnAFullStorageKeepsTheFile() throws Exception {
		String beach = video("beach.mp4", 65000);
		scan();
		PurePlayerMainList list = openList();
		// full takes the name full.mp4, so the rename onto it fails; the original bytes stay and a
		// toast reports it.
		full(new File(storage.getRoot(), "full.mp4"));
		contextItem(row(listOf(list), "beach"), R.id.change_file_name);
		answer("full", DialogInterface.BUTTON_POSITIVE);
		settle();
		assertEquals("frames of beach.mp4", new String(Files.readAllBytes(new File(beach).toPath())));
		assertEquals("Cannot rename file", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void privacyPolicyOpensWithItsText() throws Exception {
		PurePlayerMainList list = openList();
		// The manage item opens an AlertDialog whose text view holds the privacy_text string.
		shadowOf(list).clickMenuItem(R.id.action_menu_manage);
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(list.getString(R.string.privacy_text),
				((TextView) dialog.findViewById(R.id.privacytextview)).getText().toString());
	}

	/**
	 * Reads the service's private player field by reflection, so the tests can follow the
	 * MediaPlayer it swaps.
	 */
	private MediaPlayer playerOf(PurityPlayerVideoService service) {
		return ReflectionHelpers.getField(service, "player");
	}

	@Test
	public void playAtBackgroundPlaysTheSoundUnderAnOngoingNotification() throws Exception {
		video("beach.mp4", 65000);
		scan();
		// The notification must be ongoing, titled beach with 01 : 05 as text, and lead back to
		// the main list.
		PurityPlayerVideoService service = playAtBackground(row(listOf(openList()), "beach"));

		ShadowMediaPlayer player = shadowOf(playerOf(service));
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		assertEquals(DataSource.toDataSource(new File(storage.getRoot(), "beach.mp4").getPath()), player.getDataSource());
		Notification notification = notification();
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals("beach", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("01 : 05", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(PurePlayerMainList.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	/**
	 * Drains the queue of started services and keeps only the last intent, then hands it to the
	 * running service with startId 2, as a second start request would.
	 */
	private void playAtBackgroundAgain(PurityPlayerVideoService service, TextView title) {
		contextItem(title, R.id.play_video_at_background);
		Intent started = null;
		for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
			started = next;
		}
		service.onStartCommand(started, 0, 2);
		idle();
	}

	@Test
	public void playAtBackgroundReplacesTheVideoPlayingAndEndsOnOneThatCannotBeOpened() throws Exception {
		video("beach.mp4", 65000);
		String cat = video("cat.mp4", 3000);
		// An empty file stands for a video that cannot be opened.
		Files.write(new File(storage.getRoot(), "broken.mp4").toPath(), new byte[0]);
		scan();
		PurePlayerMainList list = openList();
		PurityPlayerVideoService service = playAtBackground(row(listOf(list), "beach"));
		MediaPlayer beach = playerOf(service);

		playAtBackgroundAgain(service, row(listOf(list), "cat"));
		// A new request ends the running player before a new one is started on cat.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(beach).getState());
		MediaPlayer catPlayer = playerOf(service);
		assertEquals(DataSource.toDataSource(cat), shadowOf(catPlayer).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(catPlayer).getState());

		playAtBackgroundAgain(service, row(listOf(list), "broken"));
		// When the new video cannot be opened, the old player is still ended and the service stops
		// itself.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(catPlayer).getState());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}
}
