/*
 * Renames video files and creates folders on external storage, keeping two serialized maps in
 * app-private files in step with the disk: one maps a video path to its info list, the other maps
 * a folder name to its directory. Each public entry point stores its arguments in fields and
 * starts an AsyncTask. The task's background step loads the needed map with readArrayList, and its
 * onPostExecute then does the change on the main thread using those fields. Because all calls
 * share these fields, one call's tasks must finish before the same instance is used again.
 */
package com.daldanix.purityplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class FolderFactory {

	/**
	 * Names of the two files opened with openFileInput/openFileOutput: folderListFile holds
	 * folder_list and video_info holds url_video_info_list.
	 */
	private String folderListFile = "videofolder.txt";
	private String video_info = "videoinfofile.txt";
	
	private String title;
	private String duration;
	private String video_url;
	private String new_file;
	private String video_id;
	private String artist;
	private String key;
	
	/**
	 * Keyed by a video's full path; each value is built in the order path, title, video_id,
	 * duration.
	 */
	private HashMap<String, ArrayList<String>> url_video_info_list;
	private HashMap<CharSequence, File> folder_list;
	private Activity context;

	private CharSequence folder;

	/**
	 * These stream fields are shared by readArrayList, writeArrayList and createNewFile2, and each
	 * of those methods opens and closes them within one call.
	 */
	private FileInputStream inputFileStream;
	private FileOutputStream outputFileStream;

	private ObjectInputStream ois;
	private ObjectOutputStream oos;

	private Intent startIntent;

	private ArrayList<String> video_info_list = new ArrayList<String>();

	/**
	 * Task codes passed as the AsyncTask parameter; they choose which file and which map
	 * readArrayList and writeArrayList handle.
	 */
	private static final int LOAD_FOLDER_LIST = 0, LOAD_VIDEO_INFO = 1;

	/**
	 * Only stores the arguments and starts the load; the rename runs later in
	 * ReadArrayListDataTask.onPostExecute. The cast means file must really be a String, or a
	 * ClassCastException is thrown.
	 */
	public void createFile(CharSequence file, String title, String duration,
			String video_url, String video_id, PurePlayerMainList context) {

		this.new_file = (String) file;
		this.title = title;
		this.duration = duration;
		this.video_url = video_url;
		this.video_id = video_id;
		this.context = context;

		ReadArrayListDataTask readArrayListDataTask = new ReadArrayListDataTask();
		readArrayListDataTask.execute(LOAD_VIDEO_INFO);

	}
	
	/**
	 * Same steps as createFile, but accepts a FolderActivity as the Activity that later shows
	 * toasts and starts the list screen.
	 */
	public void createFile2(CharSequence file, String title, String duration,
			String video_url, String video_id, FolderActivity context) {

		this.new_file = (String) file;
		this.title = title;
		this.duration = duration;
		this.video_url = video_url;
		this.video_id = video_id;
		this.context = context;

		ReadArrayListDataTask readArrayListDataTask = new ReadArrayListDataTask();
		readArrayListDataTask.execute(LOAD_VIDEO_INFO);

	}
	
	/**
	 * Needs url_video_info_list already loaded, so it runs only from
	 * ReadArrayListDataTask.onPostExecute. video_url needs a "." after its last separator, or
	 * substring throws.
	 */
	public void createNewFile2() throws IOException{
		
		final int BUFFER = 1024;

		
		// Example: for video_url "/sdcard/Movies/clip.mp4" and new_file "holiday", old_file is
		// "clip" and new_path becomes "/sdcard/Movies/holiday.mp4". If new_file were "clip",
		// nothing would be done.
		String old_file = video_url.substring(video_url.lastIndexOf(File.separator) + 1, video_url.lastIndexOf("."));
		
		if (!old_file.equals(new_file)) {

			String old_directory = video_url.substring(0,
					video_url.lastIndexOf(File.separator) + 1);
			String new_path = old_directory + new_file
					+ video_url.substring(video_url.lastIndexOf("."));

			key = new_path;

			Toast.makeText(context, "updating...", Toast.LENGTH_LONG).show();

			video_info_list = new ArrayList<String>();
			video_info_list.add(new_path);
			video_info_list.add(title);
			video_info_list.add(video_id);
			video_info_list.add(duration);

			// The entry is put under the new path, then the old key is removed. The names differ,
			// so the two paths differ and the remove never drops the new entry.
			url_video_info_list.put(key, video_info_list);
			url_video_info_list.remove(video_url);

			// rename file

			// get file object
			File oldFile = new File(video_url);
			File newFile = new File(new_path);

			// create input stream to read contents of the old file, then,
			// create an output stream to write contents to a new file.
			InputStream inputStream = new FileInputStream(oldFile);
			OutputStream outputStream = new FileOutputStream(
					newFile);

			// create buffer
			byte[] buffer = new byte[BUFFER];
			int len;

			// read data from inputstream and write it into outputstream

			while ((len = inputStream.read(buffer)) > 0) {
				try {
					outputStream.write(buffer, 0, len);
				} catch (IOException e) {
					// the copy is not whole: the old file stays
					inputStream.close();
					outputStream.close();
					throw e;
				}
			}

			// close inputstream and outputstream
			try {
				inputStream.close();
				outputStream.close();
			} catch (IOException e) {
			}

			// MODE_PRIVATE replaces the file's content with the whole updated map. The old video
			// is deleted only after that map has been written.
			outputFileStream = context.openFileOutput(video_info,
					Context.MODE_PRIVATE);
			try {
				oos = new ObjectOutputStream(outputFileStream);

				oos.writeObject(url_video_info_list);

				oldFile.delete();

				oos.close();
				outputFileStream.close();
				
				// On KitKat and newer, a scan-file broadcast is sent for the storage root; older
				// versions get a sticky MEDIA_MOUNTED broadcast instead, so the gallery sees the
				// renamed file.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					
					Intent mediaScanIntent = new Intent(
							Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					Uri contentUri =  Uri.parse("file://" + Environment.
							  getExternalStorageDirectory().getPath());
					mediaScanIntent.setData(contentUri);
					context.sendBroadcast(mediaScanIntent);
				}else{
					context.sendStickyBroadcast(new Intent(
							Intent.ACTION_MEDIA_MOUNTED,
							Uri.parse("file://"
									+ Environment
											.getExternalStorageDirectory())));
				}
			} catch (IOException e) {
				// the video info is not recorded: the rename is not done
				outputFileStream.close();
				throw e;
			}

			
			
		}
		
		
	}

	/**
	 * The context is cast to PurePlayerMainList, so any other Context type throws here. The folder
	 * is made only after the folder map has been loaded.
	 */
	public void createFolder(CharSequence folder, Context context) {

		this.context = (PurePlayerMainList) context;
		this.folder = folder;

		ReadDataTask readDataTask = new ReadDataTask();
		readDataTask.execute(LOAD_FOLDER_LIST);

	}

	/**
	 * The path is the external storage root plus the folder name. If the folder already exists or
	 * mkdir fails, the map is not changed and no message is shown. The updated map is saved on a
	 * new WriteDataTask, away from the main thread.
	 */
	private void createNewFolder(CharSequence folder) {

		String directory = Environment.getExternalStorageDirectory()
				+ File.separator + folder;
		File file = new File(directory);

		if (!file.exists() && file.mkdir()) {

			folder_list.put(folder, file);

			new WriteDataTask().execute(LOAD_FOLDER_LIST);

		}
	}

	/**
	 * Loads folder_list off the main thread, then creates the folder in onPostExecute, which runs
	 * on the main thread after the load.
	 */
	private class ReadDataTask extends AsyncTask<Integer, Void, Void> {

		@Override
		protected Void doInBackground(Integer... params) {

			try {
				readArrayList(params[0]);
			} catch (IOException e) {

			}

			return null;

		}

		@Override
		protected void onPostExecute(Void result) {

			super.onPostExecute(result);

			createNewFolder(folder);

		}

	}

	private class WriteDataTask extends AsyncTask<Integer, Void, Void> {

		@Override
		protected Void doInBackground(Integer... params) {

			writeArrayList(params[0]);

			return null;
		}

		/**
		 * Runs after the map is written; it asks the media scanner to pick up the new directory,
		 * using the same version split as createNewFile2, then shows the toast.
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// notify the media scanner that there is a new file

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

				Intent mediaScanIntent = new Intent(
						Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				Uri contentUri =  Uri.parse("file://" +
						  Environment.getExternalStorageDirectory());
				mediaScanIntent.setData(contentUri);
				context.sendBroadcast(mediaScanIntent);
				Toast.makeText(context, "New folder has been created",
						Toast.LENGTH_LONG).show();

			} else {

				context.sendStickyBroadcast(new Intent(
						Intent.ACTION_MEDIA_MOUNTED,
						Uri.parse("file://"
								+ Environment.getExternalStorageDirectory())));
				Toast.makeText(context, "New folder has been created",
						Toast.LENGTH_LONG).show();
			}

		}
	}

	/**
	 * Loads url_video_info_list, then renames. On success it shows a toast and starts
	 * PurePlayerMainList; on IOException it shows only "Cannot rename file".
	 */
	private class ReadArrayListDataTask extends AsyncTask<Integer, Void, Void> {

		@Override
		protected Void doInBackground(Integer... params) {

			try {
				readArrayList(params[0]);
			} catch (IOException e) {

			}

			return null;

		}

		@Override
		protected void onPostExecute(Void result) {

			super.onPostExecute(result);

			try {
				createNewFile2();
				Toast.makeText(context, "Selected file has been renamed!", Toast.LENGTH_LONG).show();
				startIntent = new Intent(context, PurePlayerMainList.class);
				context.startActivity(startIntent);
			} catch (IOException e) {

				Toast.makeText(context, "Cannot rename file", Toast.LENGTH_LONG)
						.show();
				
			}

		}

	}

	/**
	 * A missing file, an unreadable stream header, a class not found or corrupt content each leave
	 * the chosen map as an empty HashMap. Errors while closing are ignored.
	 */
	@SuppressWarnings("unchecked")
	private void readArrayList(int task) throws IOException {

		try {

			if (task == LOAD_FOLDER_LIST) {
				inputFileStream = context.openFileInput(folderListFile);
			} else if (task == LOAD_VIDEO_INFO) {
				inputFileStream = context.openFileInput(video_info);
			}

			try {
				ois = new ObjectInputStream(inputFileStream);
			} catch (IOException e) {

				// an empty or unreadable file holds nothing: as if it were not there
				inputFileStream.close();
				// Rethrowing as FileNotFoundException sends this case to the outer catch, which
				// sets the empty map.
				throw new FileNotFoundException(e.getMessage());

			}

			switch (task) {

			case LOAD_FOLDER_LIST:

				try {
					folder_list = (HashMap<CharSequence, File>) ois
							.readObject();
				} catch (ClassNotFoundException | IOException e) {
					folder_list = new HashMap<CharSequence, File>();
					break;
				}
				break;

			case LOAD_VIDEO_INFO:

				try {
					url_video_info_list = (HashMap<String, ArrayList<String>>) ois
							.readObject();
				} catch (ClassNotFoundException | IOException e) {
					url_video_info_list = new HashMap<String, ArrayList<String>>();
				}

			}

			try {
				ois.close();
			} catch (IOException e) {

			}

			try {
				inputFileStream.close();
			} catch (IOException e) {

			}

		} catch (FileNotFoundException e) {

			switch (task) {

			case LOAD_FOLDER_LIST:

				folder_list = new HashMap<CharSequence, File>();

				break;

			case LOAD_VIDEO_INFO:
				url_video_info_list = new HashMap<String, ArrayList<String>>();
			}

		}

	}

	/**
	 * Writes only when task is LOAD_FOLDER_LIST; the video info map is written by createNewFile2
	 * directly. Errors are printed or ignored, and callers are not told of them.
	 */
	private void writeArrayList(int task) {

		try {

			if (task == LOAD_FOLDER_LIST) {

				outputFileStream = context.openFileOutput(folderListFile,
						Context.MODE_PRIVATE);

			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		try {
			oos = new ObjectOutputStream(outputFileStream);
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (task == LOAD_FOLDER_LIST) {

			try {
				oos.writeObject(folder_list);

			} catch (IOException e) {

			}

		}

		try {
			oos.close();
			outputFileStream.close();
		} catch (IOException e) {

		}

	}

}
