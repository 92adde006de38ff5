package com.daldanix.purityplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.TextureView;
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
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The app on a storage folder of its own, with the media database stand-in, and the steps a user takes. */
@RunWith(RobolectricTestRunner.class)
public abstract class PurityPlayerTestBase {

	@Rule
	public TemporaryFolder storage = new TemporaryFolder();

	/** The controller of the activity started last, to take it through its lifecycle. */
	protected ActivityController<? extends Activity> started;

	/** Where the AsyncTasks wait to run, so that a test knows when they are done. */
	private PausedExecutorService background = new PausedExecutorService();

	@Before
	public void setUpStorage() {
		// the media player stand-in throws or reports an error where the device's player would
		System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "EMULATE");
		// AsyncTasks then wait on this executor instead of running at once, so settle and
		// runInBackground decide when they run. Without this, runAll finds nothing queued.
		ShadowPausedAsyncTask.overrideExecutor(background);
		// The app's external storage is this test's own folder, so every file a test writes is
		// visible to the app and the scanner.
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
		return media(file.getPath(), duration);
	}

	/** What the decoder would read at this path or URL: a media of this duration. */
	protected String media(String source, int duration) {
		// The retriever and the player look up the same source string, so it must match what the
		// app passes, character for character.
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + duration);
		// The zero is the preparation delay, so prepare completes at once.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(duration, 0));
		return source;
	}

	protected void scan() {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
				Uri.fromFile(storage.getRoot())));
		idle();
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the AsyncTasks queued, and what they post and queue in turn, until all is done. */
	protected void settle() {
		idle();
		// A task's result, posted to the main looper, can queue a new task, so this loops until a
		// pass runs none.
		while (background.runAll() > 0) {
			idle();
		}
	}

	/** Runs the background steps of the AsyncTasks queued, and nothing of what they post to the screen. */
	protected void runInBackground() {
		// Results stay posted on the main looper until the next idle, so a test can check the
		// screen between a task's work and its result.
		background.runAll();
	}

	/** A file at this path that takes no byte, as on a full storage. */
	protected File full(File file) throws IOException {
		// Writes to /dev/full fail with "no space left on device." Throws if a file already exists
		// at this path.
		return Files.createSymbolicLink(file.toPath(), Paths.get("/dev/full")).toFile();
	}

	protected <T extends Activity> T start(Class<T> activity, Intent intent) {
		started = Robolectric.buildActivity(activity, intent).setup();
		// Tasks started while the activity is created and resumed have finished before the test
		// sees it.
		settle();
		return activity.cast(started.get());
	}

	/** The activity that the given one started last, built as the system would. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T next(Activity from, Class<T> expected) throws Exception {
		// Each call consumes the intent, so a second call gives the activity started before it, or
		// null.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started", intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return start(expected, intent);
	}

	/** The title view of the list row showing this title. */
	protected TextView row(ListView list, String title) {
		// Only rows laid out on screen are children, so a row scrolled out of view is not found.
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
		contextItem(title, item, null);
	}

	/** The same, with what happens on the screen while the menu is open. */
	protected void contextItem(TextView title, int item, Runnable meanwhile) {
		title.performClick();
		idle();
		if (meanwhile != null) {
			meanwhile.run();
		}
		// The last dialog shown is taken to be the context menu; any other dialog fails this cast.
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
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// With null, the field keeps what it held.
		if (typed != null) {
			((EditText) dialog.findViewById(R.id.editUrlText)).setText(typed);
		}
		dialog.getButton(button).performClick();
		idle();
	}

	/** What the screen does once the player's TextureView is drawn: hands its surface to the view's listener. */
	protected void surfaceAvailable(Activity player) {
		TextureView video = (TextureView) player.findViewById(R.id.smoothVideo);
		video.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 480, 320);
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

	/** The service as the system would run it for the app: bound with its binder, then started with the intent the app sent. */
	protected PurityPlayerVideoService playAtBackground(TextView title) {
		ServiceController<PurityPlayerVideoService> host = Robolectric.buildService(PurityPlayerVideoService.class).create();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(title.getContext(), PurityPlayerVideoService.class), host.get().onBind(null));
		contextItem(title, R.id.play_video_at_background);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(PurityPlayerVideoService.class.getName(), started.getComponent().getClassName());
		// The binder is registered before the menu item is picked, so the service the app binds to
		// is the same instance that is started here, with flags 0 and start id 1.
		PurityPlayerVideoService service = host.withIntent(started).startCommand(0, 1).get();
		idle();
		return service;
	}

	protected Notification notification() {
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Only a notification posted with id 0 is found; otherwise this is null.
		return shadowOf(notifications).getNotification(0);
	}

	protected void writeObject(String name, Object object) throws IOException {
		// Mode 0 is private and replaces the file, which readObject then finds in the same files
		// directory.
		ObjectOutputStream out = new ObjectOutputStream(RuntimeEnvironment.getApplication().openFileOutput(name, 0));
		out.writeObject(object);
		out.close();
	}
}
