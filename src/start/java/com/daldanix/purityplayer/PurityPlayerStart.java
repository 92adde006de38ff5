/*
 * Runs the app's launcher activity under Robolectric against a real folder named by the "videos"
 * system property, then prints each list row's title and duration. Before the launch, the folder
 * becomes external storage and each MP4's header duration is registered with the shadow metadata
 * retriever. The media provider is then installed and a scan is broadcast. This order matters,
 * because the scan reads durations as it adds rows. Next the activity is launched, the run waits
 * for the list adapter's cursor, and it renders every row through the adapter.
 */
package com.daldanix.purityplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.daldanix.purityplayer.stubs.MediaStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mp4parser.IsoFile;
import org.mp4parser.boxes.iso14496.part12.MovieHeaderBox;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * The start: runs PurityPlayer in its host, Robolectric, on a folder of videos, and prints the rows of its list.
 * mvn test -Dtest=PurityPlayerStart -Dvideos=FOLDER
 */
@RunWith(RobolectricTestRunner.class)
public class PurityPlayerStart {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		// If -Dvideos is missing, getProperty returns null and the File constructor throws
		// NullPointerException.
		File videos = new File(System.getProperty("videos")).getAbsoluteFile();
		ShadowEnvironment.setExternalStorageDirectory(videos.toPath());
		readDurations(videos);
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		Context context = RuntimeEnvironment.getApplication();
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(videos)));
		// Drains the main looper's pending work so the scan broadcast is delivered and the table
		// is filled before the activity queries it.
		shadowOf(Looper.getMainLooper()).idle();

		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The launcher class comes from the manifest's launch intent, and this unchecked cast is
		// why the method suppresses warnings.
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity list = Robolectric.buildActivity(launcher, launch).setup().get();

		ListView listView = (ListView) list.findViewById(R.id.listview);
		CursorAdapter adapter = (CursorAdapter) listView.getAdapter();
		// the list's loader queries on a background thread: wait for its cursor
		for (int wait = 0; adapter.getCursor() == null && wait < 200; wait++) {
			Thread.sleep(50);
			// Each pass delivers pending loader results to the adapter. The cap is 200 passes of
			// 50 ms, about 10 seconds, after which the printout shows whatever count the adapter
			// has.
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println(list.getTitle() + ": " + adapter.getCount() + " videos in " + videos);
		for (int row = 0; row < adapter.getCount(); row++) {
			// With a null convertView, the adapter builds a new row view for every row.
			View view = adapter.getView(row, null, listView);
			System.out.println(((TextView) view.findViewById(R.id.title)).getText() + "\t"
					+ ((TextView) view.findViewById(R.id.duration)).getText());
		}
	}

	/** Robolectric's media decoder knows no file: hand it the duration that each MP4 file's header holds. */
	private void readDurations(File videos) throws IOException {
		try (Stream<Path> files = Files.walk(videos.toPath())) {
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				// Any failure to parse the file or find its movie header lands in the catch, so
				// the file gets no registered duration.
				try (IsoFile iso = new IsoFile(file.toString())) {
					MovieHeaderBox header = iso.getMovieBox().getMovieHeaderBox();
					// Converts timescale units to milliseconds, multiplying before dividing to
					// keep precision; for example, 90000 units at timescale 600 give
					// 90000×1000/600 = 150000 ms.
					ShadowMediaMetadataRetriever.addMetadata(file.toString(), MediaMetadataRetriever.METADATA_KEY_DURATION,
							"" + header.getDuration() * 1000 / header.getTimescale());
				} catch (Exception notAnMp4) {
					// the list shows it as the host's decoder reads it
				}
			}
		}
	}
}
