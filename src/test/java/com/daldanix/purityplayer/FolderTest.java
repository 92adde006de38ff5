/*
 * Drives FolderActivity end to end with Robolectric. A folder is made from the main menu, a video
 * is dropped into it, and the main list renames it so the folder lists it. The folder is then
 * opened from the folders popup. Three serialized files carry state between screens:
 * videofolder.txt maps folder names to File objects; videoinfofile.txt maps a path to [path,
 * title, id, duration]; historyTime.txt maps a path to milliseconds. openFolder and folderScreen
 * set the trips and summer fields that the tests then check against. openFolder goes through the
 * real UI, while folderScreen starts the activity directly on whatever the files already hold.
 */
package com.daldanix.purityplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/** A folder made through the main menu, a video put in it and renamed through the main list, opened from the folders' popup. */
public class FolderTest extends PurityPlayerTestBase {

	/**
	 * The Trips directory under the fake storage root; tests compare the folder extra of each
	 * intent against its path.
	 */
	private File trips;
	/**
	 * What media returns for the renamed file; the row's data_url and the player's video url extra
	 * must both equal it.
	 */
	private String summer;

	/**
	 * Opens the new-folder dialog from the menu, types the name, confirms, then lets the resulting
	 * work finish.
	 */
	private void newFolder(PurePlayerMainList list, String name) throws Exception {
		shadowOf(list).clickMenuItem(R.id.action_new_folder);
		answer(name, DialogInterface.BUTTON_POSITIVE);
		settle();
	}

	/**
	 * The other folders are made before Trips, so the popup must hold otherFolders.length + 1
	 * items, for example 2 for openFolder("Films").
	 */
	private FolderActivity openFolder(String... otherFolders) throws Exception {
		PurePlayerMainList list = start(PurePlayerMainList.class, new Intent(Intent.ACTION_MAIN));
		for (String name : otherFolders) {
			newFolder(list, name);
		}
		newFolder(list, "Trips");
		trips = new File(storage.getRoot(), "Trips");
		video("Trips/holiday.mp4", 65000);
		scan();
		settle();
		// The rename from the main list writes the videoinfofile record that a folder lists from;
		// a file only copied into the folder is not listed, as the test on folderScreen shows.
		contextItem(row((ListView) list.findViewById(R.id.listview), "holiday"), R.id.change_file_name);
		answer("summer", DialogInterface.BUTTON_POSITIVE);
		settle();
		// The renamed file keeps the 65000 ms length, so its row reads 01 : 05.
		summer = media(new File(trips, "summer.mp4").getPath(), 65000);
		// The rename restarts the main list, so the later menu clicks must go to the new activity.
		list = next(list, PurePlayerMainList.class);

		shadowOf(list).clickMenuItem(R.id.action_folders);
		settle();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		Menu folders = popup.getMenu();
		assertEquals(otherFolders.length + 1, folders.size());
		// The popup's order is not relied on; only the item titled Trips is clicked, through the
		// listener the popup holds.
		for (int n = 0; n < folders.size(); n++) {
			if (folders.getItem(n).getTitle().toString().equals("Trips")) {
				shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(folders.getItem(n));
			}
		}
		FolderActivity folder = next(list, FolderActivity.class);
		settle();
		return folder;
	}

	private TextView summerRow(FolderActivity folder) {
		return row(folder.getListView(), "summer");
	}

	@Test
	public void foldersPopupListsTheFoldersAndOpensOneOnItsKnownVideos() throws Exception {
		FolderActivity folder = openFolder("Films");
		assertEquals(trips.getPath(), folder.getIntent().getStringExtra("folder"));
		assertEquals("Trips", folder.getIntent().getStringExtra("title"));
		// Only summer has a record inside Trips, so the folder shows one row.
		assertEquals(1, folder.getListView().getAdapter().getCount());
		// 65000 ms is 1 minute 5 seconds, shown as 01 : 05.
		assertEquals("01 : 05", text((RelativeLayout) summerRow(folder).getParent(), R.id.duration));
		assertEquals(summer, text((RelativeLayout) summerRow(folder).getParent(), R.id.data_url));

		shadowOf(folder).clickMenuItem(R.id.action_manage);
		next(folder, PurePlayerMainList.class);
	}

	@Test
	public void playFromTheFolderAndTheFileButtonLeadsBackToIt() throws Exception {
		FolderActivity folder = openFolder();
		contextItem(summerRow(folder), R.id.play_video_list);
		SurfaceVideoViewActivity player = next(folder, SurfaceVideoViewActivity.class);
		surfaceAvailable(player);
		assertEquals(summer, player.getIntent().getStringExtra("video url"));
		// The player was started from the folder, so its file button returns to FolderActivity
		// with the same folder and title.
		player.findViewById(R.id.btnFile).performClick();
		idle();
		FolderActivity back = next(player, FolderActivity.class);
		assertEquals(trips.getPath(), back.getIntent().getStringExtra("folder"));
		assertEquals("Trips", back.getIntent().getStringExtra("title"));
	}

	@Test
	public void playAtBackgroundLeadsBackToTheFolder() throws Exception {
		FolderActivity folder = openFolder();
		playAtBackground(summerRow(folder));
		// The background notification's content intent is expected to lead to the folder, not to
		// the main list.
		Intent back = shadowOf(notification().contentIntent).getSavedIntent();
		assertEquals(FolderActivity.class.getName(), back.getComponent().getClassName());
		assertEquals(trips.getPath(), back.getStringExtra("folder"));
		assertEquals("Trips", back.getStringExtra("title"));
	}

	@Test
	public void renameInTheFolderMovesTheFileAndRecordsIt() throws Exception {
		FolderActivity folder = openFolder();
		// The id shown before the rename must reappear in the new record, so it is read first.
		String id = text((RelativeLayout) summerRow(folder).getParent(), R.id.video_id);
		contextItem(summerRow(folder), R.id.change_file_name);
		answer("autumn", DialogInterface.BUTTON_POSITIVE);
		File autumn = new File(trips, "autumn.mp4");
		// The copy runs off the main thread; the new file exists before settle, and the old one is
		// removed only after it.
		runInBackground();
		assertTrue("copied in the background", autumn.exists());
		settle();
		assertFalse(new File(summer).exists());
		HashMap<String, ArrayList<String>> info = new HashMap<String, ArrayList<String>>();
		// One record keyed by the new path, with the unchanged id and the 01 : 05 duration; no
		// record for the old path remains.
		info.put(autumn.getPath(), new ArrayList<String>(Arrays.asList(autumn.getPath(), "autumn", id, "01 : 05")));
		assertEquals(info, readObject("videoinfofile.txt"));
		next(folder, PurePlayerMainList.class);
	}

	/**
	 * Opens the folder screen straight from extras without making the directory, so it can show
	 * folders that are gone or hold unrecorded files.
	 */
	private FolderActivity folderScreen() {
		trips = new File(storage.getRoot(), "Trips");
		Intent intent = new Intent();
		intent.putExtra("folder", trips.getPath());
		intent.putExtra("title", "Trips");
		return start(FolderActivity.class, intent);
	}

	@Test
	public void opensWithoutRecordsOnAFolderGoneOrHoldingAFileNotRenamedIntoIt() throws Exception {
		// the folder was removed by another app
		assertEquals(0, folderScreen().getListView().getAdapter().getCount());
		// The file lies inside Trips but was never renamed into it, so there is no record for it
		// and the list stays empty.
		video("Trips/clip.mp4", 5000);
		scan();
		assertEquals(0, folderScreen().getListView().getAdapter().getCount());
	}

	/**
	 * Renames the row with the given title through its context menu and waits for the copy to
	 * finish.
	 */
	private void rename(FolderActivity folder, String title, String to) {
		contextItem(row(folder.getListView(), title), R.id.change_file_name);
		answer(to, DialogInterface.BUTTON_POSITIVE);
		settle();
	}

	@Test
	public void oneFolderScreenDeletesAVideoRenamesTwoThenDeletesItself() throws Exception {
		// Hand-made records with null ids; each one-letter name gives 1000 ms, shown as 00 : 01.
		HashMap<String, ArrayList<String>> info = new HashMap<String, ArrayList<String>>();
		for (String name : new String[] { "a", "b", "e" }) {
			String path = video("Trips/" + name + ".mp4", 1000 * name.length());
			info.put(path, new ArrayList<String>(Arrays.asList(path, name, null, "00 : 01")));
		}
		scan();
		writeObject("videoinfofile.txt", info);
		// A history file holding a serialized null stands for a cleared history.
		writeObject("historyTime.txt", null);
		HashMap<CharSequence, File> folders = new HashMap<CharSequence, File>();
		folders.put("Films", new File(storage.getRoot(), "Films"));
		folders.put("Trips", new File(storage.getRoot(), "Trips"));
		writeObject("videofolder.txt", folders);
		FolderActivity folder = folderScreen();

		// after the history was cleared

		contextItem(row(folder.getListView(), "e"), R.id.delete_video_list);
		// The delete confirmation has no text field, so null is answered.
		answer(null, DialogInterface.BUTTON_POSITIVE);
		settle();
		assertFalse(new File(trips, "e.mp4").exists());
		// Deleting with a cleared history writes an empty map rather than null.
		assertEquals(new HashMap<String, Integer>(), readObject("historyTime.txt"));

		// on a full storage, then once it has room
		full(new File(trips, "full.mp4"));
		// The rename onto the name held by full fails: a.mp4 stays and the toast says so.
		rename(folder, "a", "full");
		assertTrue(new File(trips, "a.mp4").exists());
		assertEquals("Cannot rename file", ShadowToast.getTextOfLatestToast());

		rename(folder, "a", "c");
		rename(folder, "b", "d");
		info.clear();
		// After the renames, each record is keyed by its new path and holds the id taken from its
		// row, "1" and "2", in place of the null written above; the deleted e has no record.
		for (String[] renamed : new String[][] { { "c", "1" }, { "d", "2" } }) {
			String path = new File(trips, renamed[0] + ".mp4").getPath();
			info.put(path, new ArrayList<String>(Arrays.asList(path, renamed[0], renamed[1], "00 : 01")));
		}
		assertEquals(info, readObject("videoinfofile.txt"));

		// Deleting the folder from its own menu takes only Trips out of the folder record and
		// keeps Films.
		shadowOf(folder).clickMenuItem(R.id.action_delete);
		answer(null, DialogInterface.BUTTON_POSITIVE);
		settle();
		folders.remove("Trips");
		assertEquals(folders, readObject("videofolder.txt"));
	}

	@Test
	public void deleteAVideoRemovesItsFileInfoAndHistory() throws Exception {
		// A history entry for summer is seeded first, so the delete has an entry to remove.
		HashMap<String, Integer> history = new HashMap<String, Integer>();
		history.put(new File(storage.getRoot(), "Trips/summer.mp4").getPath(), 2000);
		writeObject("historyTime.txt", history);
		FolderActivity folder = openFolder();
		contextItem(summerRow(folder), R.id.delete_video_list);
		answer(null, DialogInterface.BUTTON_POSITIVE);
		settle();
		assertFalse(new File(summer).exists());
		// Both the info record and the history entry end up empty maps, not null.
		assertEquals(new HashMap<String, ArrayList<String>>(), readObject("videoinfofile.txt"));
		assertEquals(new HashMap<String, Integer>(), readObject("historyTime.txt"));
		next(folder, PurePlayerMainList.class);
	}

	@Test
	public void deleteTheFolderRemovesItAndItsRecord() throws Exception {
		// With Films also made, deleting Trips must leave exactly the Films entry behind.
		FolderActivity folder = openFolder("Films");
		shadowOf(folder).clickMenuItem(R.id.action_delete);
		answer(null, DialogInterface.BUTTON_POSITIVE);
		settle();
		assertFalse(trips.exists());
		HashMap<CharSequence, File> folders = new HashMap<CharSequence, File>();
		folders.put("Films", new File(storage.getRoot(), "Films"));
		assertEquals(folders, readObject("videofolder.txt"));
		next(folder, PurePlayerMainList.class);
	}
}
