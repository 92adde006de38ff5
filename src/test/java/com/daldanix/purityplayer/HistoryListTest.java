/*
 * Tests HistoryList, the screen that lists only videos with an entry in historyTime.txt. It
 * handles a missing or empty file, plays an entry at its saved position through
 * SurfaceVideoViewActivity, deletes single entries, and clears the whole history. openHistory
 * makes three videos but gives history to two, so cat must never be listed.
 */
package com.daldanix.purityplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

public class HistoryListTest extends PurityPlayerTestBase {

	/**
	 * Paths of the two videos with history; cat's path is not kept because it must not appear.
	 */
	private String beach, dog;
	private HashMap<String, Integer> history = new HashMap<String, Integer>();

	private HistoryList openHistory() throws Exception {
		beach = video("beach.mp4", 65000);
		video("cat.mp4", 3000);
		dog = video("dog.mp4", 8000);
		scan();
		history.put(beach, 1500);
		history.put(dog, 4000);
		writeObject("historyTime.txt", history);
		// Started after the history is written, because the list reads the file when it opens.
		return start(HistoryList.class, new Intent());
	}

	private ListView listOf(HistoryList list) {
		return (ListView) list.findViewById(R.id.listview);
	}

	@Test
	public void listsThePlayedVideosAndNothingWithoutHistoryThenGoesHome() throws Exception {
		// No file at all yields an empty list; the next step checks an empty file the same way.
		assertEquals(0, listOf(start(HistoryList.class, new Intent())).getAdapter().getCount());
		// a history file that holds nothing readable
		RuntimeEnvironment.getApplication().openFileOutput("historyTime.txt", 0).close();
		assertEquals(0, listOf(start(HistoryList.class, new Intent())).getAdapter().getCount());
		HistoryList list = openHistory();
		assertEquals(2, listOf(list).getAdapter().getCount());
		row(listOf(list), "beach");
		row(listOf(list), "dog");
		shadowOf(list).clickMenuItem(R.id.action_home);
		next(list, PurePlayerMainList.class);
	}

	@Test
	public void playOpensThatVideoAtItsPositionInTheListFromWhereItWasLeft() throws Exception {
		HistoryList list = openHistory();
		// a row bound again, as when the list scrolls
		listOf(list).getAdapter().getView(0, null, listOf(list));
		contextItem(row(listOf(list), "dog"), R.id.play_video_list);
		Intent play = shadowOf(list).peekNextStartedActivity();
		assertEquals(dog, play.getStringExtra("video url"));
		// The position indexes each parallel list the same way: the url, the title and the 8000 ms
		// duration shown as 00 : 08 all sit at it.
		int position = play.getIntExtra("video position", -1);
		assertEquals(dog, play.getStringArrayListExtra("url_array_list").get(position));
		// Two titles, so the lists passed on hold only the videos with history.
		assertEquals(2, play.getStringArrayListExtra("title_array_list").size());
		assertEquals("dog", play.getStringArrayListExtra("title_array_list").get(position));
		assertEquals("00 : 08", play.getStringArrayListExtra("duration_array_list").get(position));
		SurfaceVideoViewActivity player = next(list, SurfaceVideoViewActivity.class);
		surfaceAvailable(player);
		// The player seeks to the 4000 ms stored for dog before playing.
		assertEquals(4000, player.mp.getCurrentPosition());
	}

	@Test
	public void deletingOneEntryAndClearingAll() throws Exception {
		HistoryList list = openHistory();
		contextItem(row(listOf(list), "beach"), R.id.delete_history_video_list);
		history.remove(beach);
		// Deleting one entry rewrites the file with the rest, here only dog.
		assertEquals(history, readObject("historyTime.txt"));
		next(list, PurePlayerMainList.class);

		list = start(HistoryList.class, new Intent());
		assertEquals(1, listOf(list).getAdapter().getCount());
		shadowOf(list).clickMenuItem(R.id.action_delete);
		// Clearing writes a serialized null rather than an empty map.
		assertNull(readObject("historyTime.txt"));
		next(list, PurePlayerMainList.class);
	}
}
