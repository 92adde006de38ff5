package com.daldanix.purityplayer;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.daldanix.purityplayer.stubs.MediaStoreProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/** The app on a storage folder of its own, with the media database stand-in, and the steps a user takes. */
@RunWith(RobolectricTestRunner.class)
public abstract class PurityPlayerTestBase {

	@Rule
	public TemporaryFolder storage = new TemporaryFolder();

	/** The controller of the activity started last, to take it through its lifecycle. */
	protected ActivityController<? extends Activity> started;

	@Before
	public void setUpStorage() {
		ShadowEnvironment.setExternalStorageDirectory(storage.getRoot().toPath());
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
	}

	/** A video file of this duration, known to the player and to the scanner. */
	protected String video(String path, int duration) throws IOException {
		File file = new File(storage.getRoot(), path);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(("frames of " + path).getBytes());
		out.close();
		ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "" + duration);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(duration, 0));
		return file.getPath();
	}

	protected void scan() {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
				Uri.fromFile(storage.getRoot())));
		idle();
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the AsyncTasks finish on their threads, then runs what they posted. */
	protected void settle() throws InterruptedException {
		for (int round = 0; round < 10; round++) {
			Thread.sleep(30);
			idle();
		}
	}

	protected <T extends Activity> T start(Class<T> activity, Intent intent) throws InterruptedException {
		started = Robolectric.buildActivity(activity, intent).setup();
		settle();
		return activity.cast(started.get());
	}

	/** The activity that the given one started last, built as the system would. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T next(Activity from, Class<T> expected) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started", intent);
		org.junit.Assert.assertEquals(expected.getName(), intent.getComponent().getClassName());
		return start(expected, intent);
	}

	/** The title view of the list row showing this title. */
	protected TextView row(ListView list, String title) {
		for (int n = 0; n < list.getChildCount(); n++) {
			TextView view = (TextView) list.getChildAt(n).findViewById(R.id.title);
			if (view.getText().toString().equals(title)) {
				return view;
			}
		}
		throw new AssertionError("no row " + title);
	}

	protected String text(ViewGroup row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Taps a row's title, then picks this item of the context menu that opens. */
	protected void contextItem(TextView title, int item) {
		title.performClick();
		idle();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		ListAdapter adapter = items.getAdapter();
		for (int n = 0; n < adapter.getCount(); n++) {
			if (((MenuItem) adapter.getItem(n)).getItemId() == item) {
				items.performItemClick(null, n, n);
				idle();
				return;
			}
		}
		throw new AssertionError("no such item in the context menu");
	}

	/** Types into the dialog shown last, then presses one of its buttons. */
	protected void answer(String typed, int button) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		if (typed != null) {
			((EditText) dialog.findViewById(R.id.editUrlText)).setText(typed);
		}
		dialog.getButton(button).performClick();
		idle();
	}

	protected void surfaceAvailable(SingleVideoPlayer player) {
		player.onSurfaceTextureAvailable(new SurfaceTexture(0), 480, 320);
		idle();
	}

	protected Object readObject(String name) throws Exception {
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(
				new File(RuntimeEnvironment.getApplication().getFilesDir(), name)));
		try {
			return in.readObject();
		} finally {
			in.close();
		}
	}

	protected void writeObject(String name, Object object) throws IOException {
		ObjectOutputStream out = new ObjectOutputStream(RuntimeEnvironment.getApplication().openFileOutput(name, 0));
		out.writeObject(object);
		out.close();
	}
}
