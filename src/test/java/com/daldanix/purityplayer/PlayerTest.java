/*
 * Tests the players against the Robolectric media player shadow, with the main looper advanced by
 * hand to let playback time pass. SurfaceVideoViewActivity is started from the main list: it saves
 * the position on pause, resumes there and starts the next video on completion. SingleVideoPlayer
 * is checked as the handler of an ACTION_VIEW content URI, through its controls and touch
 * gestures, and on a preparation error. VideoCamRecorder is checked only for its layout.
 */
package com.daldanix.purityplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;

public class PlayerTest extends PurityPlayerTestBase {

	/**
	 * Advancing the main looper clock is what lets the shadow player's position move on by millis.
	 */
	private void play(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void playFromTheListStoresWhereItWasLeftResumesThereAndGoesOn() throws Exception {
		String beach = video("beach.mp4", 65000);
		String cat = video("cat.mp4", 3000);
		scan();
		PurePlayerMainList list = start(PurePlayerMainList.class, new Intent(Intent.ACTION_MAIN));
		ListView listView = (ListView) list.findViewById(R.id.listview);
		// a row bound again, as when the list scrolls
		listView.getAdapter().getView(1, null, listView);
		contextItem(row(listView, "beach"), R.id.play_video_list);
		// The whole list is passed in list order, so the player can go on from beach to cat.
		assertEquals(Arrays.asList(beach, cat), shadowOf(list).peekNextStartedActivity().getStringArrayListExtra("url_array_list"));
		SurfaceVideoViewActivity player = next(list, SurfaceVideoViewActivity.class);
		surfaceAvailable(player);
		assertEquals(DataSource.toDataSource(beach), shadowOf(player.mp).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player.mp).getState());
		// After 20000 ms of play, pausing the activity writes that position under beach's path.
		play(20000);
		started.pause().stop().destroy();
		assertEquals(20000, (int) ((HashMap<?, ?>) readObject("historyTime.txt")).get(beach));

		contextItem(row(listView, "beach"), R.id.play_video_list);
		player = next(list, SurfaceVideoViewActivity.class);
		surfaceAvailable(player);
		assertEquals(20000, player.mp.getCurrentPosition());
		// 20000 + 46000 = 66000 ms passes beach's 65000 ms end; completion then starts cat at
		// position 1 and finishes this player.
		play(46000);
		Intent following = shadowOf(player).getNextStartedActivity();
		assertEquals(cat, following.getStringExtra("video url"));
		assertEquals(1, following.getIntExtra("video position", 0));
		assertTrue(player.isFinishing());
	}

	@Test
	public void afterAClearedHistoryTheLastVideoStartsAtZeroAndStopsAtItsEnd() throws Exception {
		String beach = video("beach.mp4", 5000);
		scan();
		// With history cleared there is no saved start, so playback begins at 0.
		writeObject("historyTime.txt", null);
		PurePlayerMainList list = start(PurePlayerMainList.class, new Intent(Intent.ACTION_MAIN));
		contextItem(row((ListView) list.findViewById(R.id.listview), "beach"), R.id.play_video_list);
		SurfaceVideoViewActivity player = next(list, SurfaceVideoViewActivity.class);
		surfaceAvailable(player);
		assertEquals(0, player.mp.getCurrentPosition());
		// 6000 ms passes the 5000 ms end, but beach is the last in the list, so nothing is started
		// and the player stays.
		play(6000);
		assertNull(shadowOf(player).getNextStartedActivity());
		assertFalse(player.isFinishing());
		started.pause().stop().destroy();
		// The pause adds beach back into the rebuilt map.
		assertTrue(((HashMap<?, ?>) readObject("historyTime.txt")).containsKey(beach));
	}

	private SingleVideoPlayer viewContent(String path) throws Exception {
		video(path, 65000);
		scan();
		long id = 1;
		Intent view = new Intent(Intent.ACTION_VIEW);
		view.setDataAndType(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id), "video/mp4");
		// The manifest must route a video/mp4 view of a content URI to SingleVideoPlayer.
		assertEquals(SingleVideoPlayer.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(view, 0).activityInfo.name);
		SingleVideoPlayer player = start(SingleVideoPlayer.class, view);
		surfaceAvailable(player);
		return player;
	}

	@Test
	public void singleVideoPlayerPlaysTheFileBehindAContentUri() throws Exception {
		SingleVideoPlayer player = viewContent("shared.mp4");
		// The player resolves the content URI to the file path under the storage root.
		assertEquals(DataSource.toDataSource(storage.getRoot() + "/shared.mp4"), shadowOf(player.mp).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player.mp).getState());
	}

	private void touch(View view, int action, float x, float y) {
		// Down time and event time are the same instant, so each call is a single event with that
		// action.
		view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
	}

	@Test
	public void theControlsPlaySeekSizeLockAndShow() throws Exception {
		SingleVideoPlayer player = viewContent("shared.mp4");
		// 2100 ms of play shows as 00 : 02, and the 65000 ms length as 01 : 05.
		play(2100);
		assertEquals("00 : 02", ((TextView) player.findViewById(R.id.play_time)).getText().toString());
		assertEquals("01 : 05", ((TextView) player.findViewById(R.id.duration_time)).getText().toString());

		SeekBar seekBar = (SeekBar) player.findViewById(R.id.videoSeekBar);
		// The play button toggles: first pause, then start again; the seek to 10000 is applied
		// while paused.
		player.findViewById(R.id.btnPlay).performClick();
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player.mp).getState());
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 10000, true);
		idle();
		assertEquals(10000, player.mp.getCurrentPosition());
		player.findViewById(R.id.btnPlay).performClick();
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player.mp).getState());

		// The seek bar's range is the duration in milliseconds.
		assertEquals(65000, seekBar.getMax());
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		idle();
		assertEquals(30000, player.mp.getCurrentPosition());

		View video = player.findViewById(R.id.smoothVideo);
		int width = player.getResources().getDisplayMetrics().widthPixels;
		int height = player.getResources().getDisplayMetrics().heightPixels;
		// The stretch button cycles through three sizes: 75% of the screen width, then the full
		// screen, then, on the third click below, the video's own width.
		player.findViewById(R.id.btnStretch).performClick();
		assertEquals((int) (width * 0.75), video.getLayoutParams().width);
		player.findViewById(R.id.btnStretch).performClick();
		assertEquals(width, video.getLayoutParams().width);
		assertEquals(height, video.getLayoutParams().height);

		// A move on the left sixth at mid height sets brightness to 50%, shown in the text and as
		// alpha 0.5.
		touch(video, MotionEvent.ACTION_MOVE, width / 6f, height / 2f);
		assertEquals("B : 50%", ((TextView) player.findViewById(R.id.brightnessText)).getText().toString());
		assertEquals(0.5f, video.getAlpha(), 0.001f);
		// A move on the right side a quarter from the top sets the volume to three quarters of the
		// maximum; with a maximum of 15 that is 15 × 3 / 4 = 11, shown as 11 × 100 / 15 = 73%.
		touch(video, MotionEvent.ACTION_MOVE, width * 5 / 6f, height / 4f);
		AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
		int volume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 3 / 4;
		assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals("V : " + volume * 100 / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) + "%",
				((TextView) player.findViewById(R.id.volumnText)).getText().toString());
		// Lifting the finger hides the volume text again.
		touch(video, MotionEvent.ACTION_UP, width / 6f, height / 2f);
		assertEquals(View.GONE, player.findViewById(R.id.volumnText).getVisibility());
		// A tap in the middle hides the controls, and a second tap shows them.
		touch(video, MotionEvent.ACTION_UP, width / 2f, height / 2f);
		assertEquals(View.GONE, player.findViewById(R.id.control_container).getVisibility());
		assertEquals(View.GONE, player.findViewById(R.id.imageButtonContainerOne).getVisibility());
		touch(video, MotionEvent.ACTION_UP, width / 2f, height / 2f);
		assertEquals(View.VISIBLE, player.findViewById(R.id.control_container).getVisibility());

		player.findViewById(R.id.btnStretch).performClick();
		assertEquals(player.mp.getVideoWidth(), video.getLayoutParams().width);

		// The wake-lock button toggles FLAG_KEEP_SCREEN_ON on the window.
		player.findViewById(R.id.btnWakeLock).performClick();
		assertTrue((player.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		player.findViewById(R.id.btnWakeLock).performClick();
		assertEquals(0, player.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// A player opened from a content URI returns to the main list through its file button.
		player.findViewById(R.id.btnFile).performClick();
		idle();
		next(player, PurePlayerMainList.class);
	}

	@Test
	public void anErrorWhilePreparingLeavesForTheList() throws Exception {
		// the decoder never gets the video ready
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(0, -1));
		SingleVideoPlayer player = viewContent("broken.mp4");
		shadowOf(player.mp).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		// After the error the player shows no dialog and leaves for the list.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		next(player, PurePlayerMainList.class);
	}

	@Test
	public void videoCamRecorderOpensOnItsLayout() throws Exception {
		VideoCamRecorder recorder = start(VideoCamRecorder.class, new Intent());
		// The recorder's content root must be a FrameLayout.
		assertTrue(((ViewGroup) recorder.findViewById(android.R.id.content)).getChildAt(0) instanceof FrameLayout);
	}
}
