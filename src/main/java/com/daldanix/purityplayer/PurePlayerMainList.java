/*
 * Shows the videos in the device's external media store as a list with thumbnails and "mm : ss"
 * durations, fed by a CursorLoader and a SimpleCursorAdapter whose view binder draws each row.
 * Tapping or long-pressing a title opens a context menu to play the video, play it through a bound
 * background service, delete it or rename it. onLoadFinished copies every cursor row into four
 * parallel lists (id, title, path, duration), which go to the player along with the tapped row's
 * index. Small object-serialized files in app-private storage hold history start times, favourite
 * ids, per-path video info and folders; readArrayList and writeArrayList choose the file by an
 * integer command, and AsyncTasks run the folder listing, renaming and deletion. Many fields are
 * shared scratch state: onCreateContextMenu sets the url, title, id and duration that the later
 * menu handlers read, so the menu must be built before an item is chosen.
 */
package com.daldanix.purityplayer;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

/**
 * The activity is both its own loader callback and the click listener for every row's title view,
 * so cursor results and title taps arrive at the same instance.
 */
public class PurePlayerMainList extends Activity implements
		LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

	private MenuInflater inflater;
	private PopupMenu popupMenu;
	private ListView listView;
	private SimpleCursorAdapter mAdapter; // SimpleCursorAdapter class
	/**
	 * The command codes are used both as loader ids and as the file selectors of readArrayList and
	 * writeArrayList; onCreateLoader recognises only LOAD_SDCARD.
	 */
	private final static int LOAD_SDCARD = 1;
	private final static int LOAD_FAVOURITE = 2;
	private final static int LOAD_HISTORY = 3;
	/**
	 * Writes a null history object, which readArrayList's LOAD_HISTORY branch later turns back
	 * into an empty map.
	 */
	private final static int CLEAR_LOAD_HISTORY = 5;
	/**
	 * Saves the favourites list as it stands, without appending the current video id as
	 * LOAD_FAVOURITE does.
	 */
	private final static int LOAD_FAVOURITE_EMPTY = 7;
	private final static int LOAD_FOLDER = 8;
	private final static int LOAD_VIDEO_INFO = 15;
	private RelativeLayout list_row;
	private TextView video_duration;
	private TextView video_text_view;
	private ImageView video_images;
	private ContentResolver crThumb;
	private BitmapFactory.Options options;
	private Bitmap curThumb;
	private ArrayList<String> id_array_list;
	private ArrayList<String> title_array_list;
	private ArrayList<String> duration_array_list;
	private ArrayList<String> video_url_array_list; //for video file paths
	/**
	 * Maps a video link to an Integer start time; readDeleteArrayList removes entries by that
	 * link.
	 */
	private HashMap<String,Integer> history_to_startTime_list;
	private ArrayList<String> video_id_array_list;
	/**
	 * Maps a folder name to its directory; the folder popup lists the keys and opens the matching
	 * File's path.
	 */
	private HashMap<CharSequence,File> folder_list;
	/**
	 * Maps a video path to a list laid out as in createNewFile2: path, title, id, duration.
	 */
	private HashMap<String,ArrayList<String>> url_video_info_list; //for video informations i.e. duration,title and id;
	private Iterator<String> video_url_iterator;
	private FragmentManager fm;
	private DeleteVideoDialogFragment delete_video_fragment;
	private CreateFolderDialogFragment folder_dialog;
	private RenameFileDialogFragment rename_file_fragment;

	/**
	 * The history and list streams serve the delete path (two files at once), while
	 * inputFileStream and outputFileStream serve the single-file reads and writes; each is kept as
	 * a field between opening and closing.
	 */
	private FileInputStream inputHistoryFileStream,inputFileStream,inputListFileStream;
	private FileOutputStream outputHistoryFileStream,outputFileStream,outputListFileStream;
	private ObjectInputStream historyInput, ois,listInput;
	private ObjectOutputStream historyOutput, oos,listOutput;
	/**
	 * Set by ReadDataTask on its worker thread and read back in onPostExecute, which runs after
	 * doInBackground returns.
	 */
	private Integer command;
	/**
	 * Names of files in the app's private storage, opened through openFileInput and
	 * openFileOutput.
	 */
	private String favouriteListfilename = "favouriteList.txt";
	private String historyTimeFile = "historyTime.txt";
	private String video_info = "videoinfofile.txt";
	private String folderListFile = "videofolder.txt";
	private Bundle bundle;
	private PurityPlayerVideoService.VideoBinder binder;
	private PurityPlayerVideoService musicSrv;
	private ServiceConnection videoConnection;
	private Intent i, playIntent, videoIntent;
	/**
	 * musicBound is true only between onServiceConnected and either a disconnect or an explicit
	 * unbind.
	 */
	private boolean musicBound,videoBound;

	private static final int REQUEST_VIDEO_CAPTURE = 1;
	private static final String TAG = "CursorLoader";

	/**
	 * Table queried by the loader and base URI for each row's content URI.
	 */
	private Uri sdcard_url = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

	// Cursor columns bound to the views of a list row
	private String[] uiBindFrom = { MediaStore.Video.Media._ID, MediaStore.Video.Media._ID,
			MediaStore.Video.Media.TITLE, MediaStore.Video.Media.DATA,
			MediaStore.Video.Media.DURATION };
	// This is the Cursor Binder being used to reference views in the list item
	private int[] uiBindTo = { R.id.video_img, R.id.video_id, R.id.title, R.id.data_url,
			R.id.duration };
	/*
	 * This is the Loader instance being used to load the video list for the
	 * main app.
	 */
	private LoaderManager loadermanager;
	/**
	 * Scratch fields that the view binder overwrites for every row it draws.
	 */
	private long vid_thumbnail_id,duration,duration_minute,duration_second;
	private Uri video_delete_link;
	private String video_title,url,video_url,video_id_string,vid_id_string,vid_video_url,video_duration_text;
	private View menuItemView;
	private Uri video_uri;
	private String title; 
	/**
	 * Loaded from the video info file by readArrayList(LOAD_VIDEO_INFO) and updated by
	 * createNewFile2.
	 */
	private HashMap<String,ArrayList<String>> url_rename_video_info_list;
	private String new_file,key,video_id,vid_duration;
	private ArrayList<String> rename_video_info_list = new ArrayList<String>();
	/**
	 * iterator_count holds the tapped row's index in video_url_array_list, set in
	 * onCreateContextMenu and passed to the player.
	 */
	private int view_id,iterator_count;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		listView = (ListView) findViewById(R.id.listview);
		id_array_list = new ArrayList<String>();
		title_array_list = new ArrayList<String>();
		duration_array_list = new ArrayList<String>();
		video_url_array_list = new ArrayList<String>();
		options = new BitmapFactory.Options();
		crThumb = getContentResolver();
		// Stops any background playback service still running from before; the same intent object
		// is later replaced when background play is chosen.
		playIntent = new Intent(this, PurityPlayerVideoService.class);
		stopService(playIntent);

		// The adapter starts with no cursor, so the list is empty until onLoadFinished swaps the
		// loaded one in.
		mAdapter = new SimpleCursorAdapter(
				this, // Current context
				R.layout.main_video_list_row, // Layout for a single row
				null, // No Cursor yet
				uiBindFrom, // Cursor columns to use
				uiBindTo, // Layout fields to use
				0 // No flags
				);

		// For the image and duration views the binder fills the view itself and returns true; for
		// the title it only wires up the menu and returns false, and any other column, including
		// the id's second binding to the video_id text, gets the adapter's default text binding.
		mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			private String duration_text;

			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				view_id = view.getId();
				if (view_id == R.id.video_img) {
					video_images = (ImageView) view;
					vid_thumbnail_id = cursor.getLong(columnIndex);
					// Row content URI built from the _ID column, e.g. id 42 gives the external
					// video table URI ending in /42, stored as the image view's tag.
					video_delete_link = ContentUris.withAppendedId(
							sdcard_url,
							(int) vid_thumbnail_id);
					video_images.setTag(video_delete_link);
					options.outHeight = 75;
					options.outWidth = 133;
					// Asks the media store for the small thumbnail of this id; a null result falls
					// back to the bundled movie drawable.
					curThumb = MediaStore.Video.Thumbnails.getThumbnail(
							crThumb, vid_thumbnail_id,
							MediaStore.Video.Thumbnails.MINI_KIND, options);
					if (curThumb != null) {
						video_images.setScaleType(ImageView.ScaleType.FIT_XY);
						video_images.setImageBitmap(curThumb);
					} else {
						video_images.setImageResource(R.drawable.movie_thumb);
					}
					return true;
				}
				if (view_id == R.id.duration) {
					duration = cursor.getLong(columnIndex);
					// Minutes are whole minutes and seconds are the remainder, e.g. 125000 ms
					// gives 2 and 125 - 120 = 5, shown as "02 : 05"; minutes are not wrapped, so
					// 3725000 ms shows "62 : 05".
					duration_minute = TimeUnit.MILLISECONDS.toMinutes(duration);
					duration_second = TimeUnit.MILLISECONDS
							.toSeconds(duration)
							- TimeUnit.MINUTES
									.toSeconds(TimeUnit.MILLISECONDS
											.toMinutes(duration));
					video_duration = (TextView) view;
					duration_text = String.format("%02d : %02d",
							duration_minute, duration_second);
					video_duration.setText(duration_text);
					return true;
				}
				if (view_id == R.id.title) {
					video_text_view = (TextView) view;
					// Registering each bound title lets a long-press open the context menu, and
					// the click listener makes a short tap do the same through onClick.
					registerForContextMenu(video_text_view);
					video_text_view.setOnClickListener(PurePlayerMainList.this);
					// Returning false lets the adapter still put the TITLE text into the view.
					return false;
				}
				return false;
			}
		});

		listView.setAdapter(mAdapter);
		loadermanager = getLoaderManager();
		loadermanager.initLoader(LOAD_SDCARD, null, this);
	}

	// Called when a new Loader needs to be created
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Any id other than LOAD_SDCARD gets no loader.
		switch (id) {
		// Queries all external videos with the bound columns, no filter and the provider's default
		// order, so the list rows and the arrays built from this cursor share one order.
		case LOAD_SDCARD:
			// don't set any selection argument, if you don't need to
			return new CursorLoader(PurePlayerMainList.this, // Parent
																// activity
																// context
					sdcard_url, // Table to query
					uiBindFrom, // Projection to return
					null, // No selection clause
					null, // No selection arguments
					null // Default sort order
					);
		}
		return null;
	}

	// Called when a previously created loader has finished loading
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// The adapter takes the new cursor; the loader, not this method, owns and closes the old
		// one.
		mAdapter.swapCursor(data);
		// the lists handed to the player hold each row of the cursor once, in its order
		id_array_list.clear();
		title_array_list.clear();
		duration_array_list.clear();
		video_url_array_list.clear();
		// moveToPosition returns false once row passes the last record, so the loop ends there,
		// and a null cursor adds nothing; each pass adds exactly one entry to each of the four
		// lists, keeping them index-aligned.
		for (int row = 0; data != null && data.moveToPosition(row); row++) {
			id_array_list.add(data.getString(data.getColumnIndex(MediaStore.Video.Media._ID)));
			title_array_list.add(data.getString(data.getColumnIndex(MediaStore.Video.Media.TITLE)));
			video_url_array_list.add(data.getString(data.getColumnIndex(MediaStore.Video.Media.DATA)));
			// Formatted the same way as in the view binder, so these strings match the durations
			// shown in the rows.
			duration = data.getLong(data.getColumnIndex(MediaStore.Video.Media.DURATION));
			duration_array_list.add(String.format("%02d : %02d", TimeUnit.MILLISECONDS.toMinutes(duration),
					TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))));
		}
	}

	/**
	 * Called when the loader's cursor is about to be closed; the adapter must let go of it so
	 * nothing reads a closed cursor.
	 */
	public void onLoaderReset(Loader<Cursor> loader) {
		// Delete the reference to the existing Cursor
		if (mAdapter != null) {
			mAdapter.swapCursor(null);
		} else {
			/*
			 * The listview probably hasn't even been populated yet. Actually
			 * perform a clean up step if it hasn't had time to do so.
			 */
			Log.v(TAG, "OnLoadFinished: mAdapter is null");
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Checks the orientation of the screen
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
		}
	}

	@Override
	public void onClick(View v) {
		// A short tap on a title opens the same context menu as a long-press.
		if (v.getId() == R.id.title) {
			openContextMenu(v);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Every menu handler reads fields set here, so this must run before onContextItemSelected.
		super.onCreateContextMenu(menu, v, menuInfo);
		inflater = getMenuInflater();
		inflater.inflate(R.menu.video_list_menu, menu);
		video_text_view = (TextView) v;
		video_title = video_text_view.getText().toString();
		menu.setHeaderTitle("Which Action?");
		// Expects the title's parent to be the row's RelativeLayout holding the video_id, data_url
		// and duration text views; another parent type makes this cast throw.
		list_row = (RelativeLayout) v.getParent();
		video_id_string = ((TextView) list_row.findViewById(R.id.video_id))
				.getText().toString();
		url = ((TextView) list_row.findViewById(R.id.data_url)).getText()
				.toString();
		video_uri = Uri.parse(new File(url).toString()); //convert file into uri
		video_duration_text = ((TextView) list_row.findViewById(R.id.duration))
				.getText().toString();
		// The index is worked out once here and then used by the play action.
		iterator_count = videoPosition();
	}

	/**
	 * Scans the path list from the start and returns the index of the first path equal to url;
	 * with no match it returns the list size, e.g. for paths [a, b, c], url b gives 1 and url d
	 * gives 3.
	 */
	public int videoPosition(){
		int video_start_position = 0;
		video_url_iterator = video_url_array_list.iterator();
		while (video_url_iterator.hasNext()) {
			video_url = video_url_iterator.next();
			if (video_url.equals(url))
				return video_start_position;
			video_start_position++;
		}
		return video_start_position;
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.play_video_list:
			// The video url and video position are passed to here parameters to
			// SurfaceViewVideo activity
			i = new Intent(this, SurfaceVideoViewActivity.class);
			i.putExtra("video url", url);
			i.putExtra("video position", iterator_count);
			// array list for video id,title and duration are passed
			i.putStringArrayListExtra("url_array_list", video_url_array_list);
			i.putStringArrayListExtra("duration_array_list", duration_array_list);
			i.putStringArrayListExtra("title_array_list", title_array_list);
			i.putStringArrayListExtra("id_array_list", id_array_list);
			startActivity(i);
			return true;
		case R.id.play_video_at_background:
			// Drops the binding to the earlier video first, so at most one connection is held.
			if (musicBound) {
				// the connection of the video played before
				unbindService(videoConnection);
				musicBound = false;
			}
			// musicSrv and musicBound are set only once the system connects, which happens after
			// bindService returns.
			videoConnection = new ServiceConnection() {

				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					binder = (PurityPlayerVideoService.VideoBinder) service;
					// get service
					musicSrv = binder.getService();
					musicBound = true;
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
					musicBound = false;
				}
			};
			if(playIntent==null){
				playIntent = new Intent(this,PurityPlayerVideoService.class);
				playIntent.putExtra("video_title",video_title);
				playIntent.putExtra("video_duration", video_duration_text);
				playIntent.putExtra("video_url", url);
				bindService(playIntent, videoConnection, Context.BIND_AUTO_CREATE);
				startService(playIntent);
			}
			else
			{
				// Stopping the running service before starting it again makes it pick up the new
				// title, duration and path extras; startService keeps it running after this
				// activity unbinds.
				stopService(playIntent);
				playIntent = new Intent(this,PurityPlayerVideoService.class);
				playIntent.putExtra("video_title",video_title);
				playIntent.putExtra("video_duration", video_duration_text);
				playIntent.putExtra("video_url", url);
				bindService(playIntent, videoConnection,Context.BIND_AUTO_CREATE);
				startService(playIntent);
			}
			return true;
		case R.id.delete_video_list:
			// The delete dialog receives the file path and the media id of the tapped row.
			bundle = new Bundle();
			delete_video_fragment = new DeleteVideoDialogFragment();
			bundle.putString("delete_link", url);
			bundle.putString("vid_id_string", video_id_string);
			delete_video_fragment.setArguments(bundle);
			fm = getFragmentManager();
			delete_video_fragment.show(fm, "Deelete Video");
			return true;
		// The rename dialog receives the same four values that setFile and renameFile take as
		// parameters.
		case R.id.change_file_name:
			fm = getFragmentManager();
			bundle = new Bundle();
			bundle.putString("video_title", video_title);
			bundle.putString("video_duration", video_duration_text);
			bundle.putString("video url", url);
			bundle.putString("video id", video_id_string);
			rename_file_fragment = new RenameFileDialogFragment();
			rename_file_fragment.setArguments(bundle);
			rename_file_fragment.show(fm, "Rename File");
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onDestroy() {
		// Unbinds a still-live connection so the activity does not leak it when destroyed.
		if (musicBound) {
			unbindService(videoConnection);
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_menu_manage:
			PrivacyPolicyDialogFragment privacy_policy = new PrivacyPolicyDialogFragment();
			fm = getFragmentManager();
			privacy_policy.show(fm, "Privacy Policy");
			return true;
		case R.id.action_history:
			i = new Intent(this, HistoryList.class);
			startActivity(i);
			return true;
		case R.id.action_folders:
			// The toolbar view is saved as the popup's anchor before the folder file is read in
			// the background.
			menuItemView = findViewById(R.id.action_folders);
			new ReadDataTask().execute(LOAD_FOLDER);
			return true;
		case R.id.action_new_folder:
			createFolder();
			return true;
		case R.id.action_stream:
			fm = getFragmentManager();
			new StreamVideoDialogFragment().show(fm, "Stream Video");
			return true;
		case R.id.action_download:
			fm = getFragmentManager();
			new DownloadVideoDialogFragment().show(fm, "Download Video");
			return true;
		case R.id.action_record:
			requestVideoCapture();
			return true;
		default:
			return false;
		}
	}

	protected void requestVideoCapture() {
		Intent takeVideoIntent = new Intent(
				MediaStore.ACTION_VIDEO_CAPTURE);
		// Launches capture only when some app can handle the intent; otherwise nothing happens.
		if (takeVideoIntent.resolveActivity(getPackageManager()) != null) {
			startActivityForResult(takeVideoIntent, REQUEST_VIDEO_CAPTURE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	protected void createFolder() {
		fm = getFragmentManager();
		folder_dialog = new CreateFolderDialogFragment();
		folder_dialog.show(fm, "create new folder");
	}

	/**
	 * The first switch opens the file chosen by command and the second writes the matching object;
	 * MODE_PRIVATE truncates the file, so afterwards it holds only this one object.
	 */
	private void writeArrayList(int command) {
		/** Writes the favourite or history list selected by command to its file */
		switch (command) {
		case LOAD_FAVOURITE_EMPTY:
			try {
				outputFileStream = openFileOutput(favouriteListfilename,
						Context.MODE_PRIVATE);
			} catch (FileNotFoundException ioe) {
				ioe.printStackTrace();
			}
			break;
		case LOAD_FAVOURITE:
			try {
				// Appends the current row's id to video_id_array_list, which must already have
				// been loaded by readArrayList(LOAD_FAVOURITE).
				video_id_array_list.add(video_id_string);
				outputFileStream = openFileOutput(favouriteListfilename,
						Context.MODE_PRIVATE);
			} catch (FileNotFoundException ioe) {
				ioe.printStackTrace();
			}
			break;
		case LOAD_HISTORY:
			try {
				outputFileStream = openFileOutput(historyTimeFile,
						Context.MODE_PRIVATE);
			} catch (FileNotFoundException ioe) {
				ioe.printStackTrace();
			}
			break;
		case CLEAR_LOAD_HISTORY:
			try {
				// Clearing writes a null object rather than an empty map.
				history_to_startTime_list = null;
				outputFileStream = openFileOutput(historyTimeFile,
						Context.MODE_PRIVATE);
			} catch (FileNotFoundException ioe) {
				ioe.printStackTrace();
			}
		}
		try {
			oos = new ObjectOutputStream(outputFileStream);
		} catch (IOException ioe1) {
			ioe1.printStackTrace();
		}
		switch (command) {
		case LOAD_FAVOURITE_EMPTY:
			try {
				oos.writeObject(video_id_array_list);
			} catch (IOException ioe2) {
				ioe2.printStackTrace();
			}
			break;
		case LOAD_FAVOURITE:
			try {
				oos.writeObject(video_id_array_list);
			} catch (IOException e2) {
				e2.printStackTrace();
			}
			break;
		case LOAD_HISTORY:
			try {
				oos.writeObject(history_to_startTime_list);
			} catch (IOException ioe2) {
				ioe2.printStackTrace();
			}
			break;
		case CLEAR_LOAD_HISTORY:
			try {
				oos.writeObject(history_to_startTime_list);
			} catch (IOException ioe2) {
				ioe2.printStackTrace();
			}
			break;
		}
		try {
			oos.close();
			outputFileStream.close();
			// Only adding a favourite shows a confirmation toast.
			if (command == LOAD_FAVOURITE) {
				Toast.makeText(PurePlayerMainList.this, "save to favourite list",
						Toast.LENGTH_LONG).show();
			}
		} catch (IOException ioe3) {
			ioe3.printStackTrace();
		}
	}

	/** method for asyntask class to read file */
	private void readArrayList(int command) {
		try {
			// The first switch picks the file; openFileInput throws FileNotFoundException for a
			// missing file, and the outer catch sets up defaults.
			switch (command) {
			case LOAD_VIDEO_INFO:
				inputFileStream = openFileInput(video_info);
				break;
			case LOAD_HISTORY:
				inputFileStream = openFileInput(historyTimeFile);
				break;
			case LOAD_FAVOURITE:
				inputFileStream = openFileInput(favouriteListfilename);
				break;
			case LOAD_FOLDER:
				inputFileStream = openFileInput(folderListFile);
			}
			try {
				ois = new ObjectInputStream(inputFileStream);
			} catch (IOException ioe) {
				// an empty or unreadable file holds nothing: as if it were not there
				ioe.printStackTrace();
				try {
					inputFileStream.close();
				} catch (IOException e) {
				}
				// Turning a bad stream header into FileNotFoundException sends empty or corrupt
				// files down the same default path as missing ones.
				throw new FileNotFoundException(ioe.getMessage());
			}
			switch (command) {
			case LOAD_VIDEO_INFO:
				try {
					url_rename_video_info_list = (HashMap<String, ArrayList<String>>) ois
							.readObject();
				} catch (FileNotFoundException fnfe) {
					url_rename_video_info_list = new HashMap<String, ArrayList<String>>();
				} catch (OptionalDataException ode) {
					ode.printStackTrace();
				} catch (ClassNotFoundException cnfe) {
					cnfe.printStackTrace();
				} catch (IOException ioe1) {
					ioe1.printStackTrace();
				}
				break;
			case LOAD_HISTORY:
				try {
					history_to_startTime_list = (HashMap<String, Integer>) ois
							.readObject();
					// A null object is what CLEAR_LOAD_HISTORY writes; it is replaced by an empty
					// map, which is also saved.
					if (history_to_startTime_list==null) {
						history_to_startTime_list = new HashMap<String, Integer>();
						writeArrayList(command);
					}
				} catch (FileNotFoundException fnfe) {
					// list is left unchanged
				} catch (OptionalDataException ode) {
					ode.printStackTrace();
				} catch (ClassNotFoundException cnfe) {
					cnfe.printStackTrace();
				} catch (IOException ioe1) {
					ioe1.printStackTrace();
				}
				break;
			case LOAD_FAVOURITE:
				try {
					video_id_array_list = (ArrayList<String>) ois
							.readObject();
				} catch (FileNotFoundException fnfe) {
					// list is left unchanged
				} catch (OptionalDataException ode) {
					ode.printStackTrace();
				} catch (ClassNotFoundException cnfe) {
					cnfe.printStackTrace();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
				break;
			case LOAD_FOLDER:
				try {
					folder_list = (HashMap<CharSequence, File>) ois.readObject();
				} catch (FileNotFoundException fnfe) {
					// list is left unchanged
				} catch (OptionalDataException ode) {
					ode.printStackTrace();
				} catch (ClassNotFoundException cnfe) {
					cnfe.printStackTrace();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
			try {
				ois.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
			try {
				inputFileStream.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		} catch (FileNotFoundException fnfe) {
			// Defaults: the video info and folder maps start empty in memory only, history is
			// saved as an empty map, and favourites are saved as an empty list through
			// LOAD_FAVOURITE_EMPTY so that no id is added.
			switch (command) {
			case LOAD_VIDEO_INFO:
				url_rename_video_info_list = new HashMap<String, ArrayList<String>>();
				break;
			case LOAD_HISTORY:
				history_to_startTime_list = new HashMap<String, Integer>();
				writeArrayList(command);
				break;
			case LOAD_FAVOURITE:
				video_id_array_list = new ArrayList<String>(0);
				writeArrayList(LOAD_FAVOURITE_EMPTY);
				break;
			case LOAD_FOLDER:
				folder_list = new HashMap<CharSequence, File>();
			}
		}
	}

	public void setFolder(CharSequence folder_name) {
		Toast.makeText(this, "Processing...", Toast.LENGTH_LONG).show();
		// Folder creation is handed to FolderFactory, with this activity as context.
		FolderFactory createFolder = new FolderFactory();
		createFolder.createFolder(folder_name, PurePlayerMainList.this);
	}
	
	public void setFile(CharSequence file_name,String vid_title,String duration,String path,String id){
		renameFile(file_name,vid_title,duration,path,id);
	}

	public void renameFile(CharSequence file_name, String title, String vid_duration, String vid_video_url,String video_id) {
		// The cast needs file_name to be a String at runtime, otherwise it throws
		// ClassCastException.
		new_file = (String) file_name;
		this.title = title;
		this.vid_duration = vid_duration;
		this.vid_video_url = vid_video_url;
		this.video_id = video_id;
		// The arguments are kept in fields because the background task reads them; a second rename
		// started before this one ends would overwrite them.
		new ReadArrayListDataTask().execute(LOAD_VIDEO_INFO);
	}

	public void createNewFile2() throws IOException {
		// Compares the file's base name, without directory or extension, with new_file; if they
		// are equal nothing is done, e.g. "/sdcard/Movies/clip.mp4" renamed to "trip" gives key
		// "/sdcard/Movies/trip.mp4", while renamed to "clip" it is left alone. The path needs a
		// separator and a later dot, or substring throws.
		if (!(vid_video_url.substring(vid_video_url.lastIndexOf(File.separator) + 1, vid_video_url.lastIndexOf(".")).equals(new_file))) {
			// change new file name to variable
			key = vid_video_url.substring(0,vid_video_url.lastIndexOf(File.separator)+ 1) + new_file	+ vid_video_url.substring(vid_video_url.lastIndexOf("."));
			// The info entry is laid out as path, title, id, duration, matching
			// url_video_info_list.
			rename_video_info_list = new ArrayList<String>();
			rename_video_info_list.add(key);
			rename_video_info_list.add(title);
			rename_video_info_list.add(video_id);
			rename_video_info_list.add(vid_duration);
			// The new key is added before the old one is removed; the map must already be loaded
			// by readArrayList(LOAD_VIDEO_INFO).
			url_rename_video_info_list.put(key, rename_video_info_list);
			url_rename_video_info_list.remove(vid_video_url);
			File from = new File(vid_video_url);
			File to = new File(key);
			// Copies in 1 KB chunks until read returns end of stream; the source is deleted later,
			// only after the info map has been written.
			FileInputStream ins = new FileInputStream(from);
			FileOutputStream out = new FileOutputStream(to);
			byte[] buf = new byte[1024];
			int len;
			while ((len = ins.read(buf)) > 0) {
				try {
					out.write(buf, 0, len);
				} catch (IOException ex) {
					// the copy is not whole: the old file stays
					ins.close();
					out.close();
					throw ex;
				}
			}
			try {
				ins.close();
				out.close();
			} catch (IOException e) {
			}
			// Saves the updated map and then deletes the old file; if the write fails, the
			// exception goes up with the original file still in place.
			outputFileStream = openFileOutput(video_info, Context.MODE_PRIVATE);
			try {
				oos = new ObjectOutputStream(outputFileStream);
				oos.writeObject(url_rename_video_info_list);
				from.delete(); // delete old file
				try {
					oos.close();
					outputFileStream.close();
					// Asks the media scanner to rescan external storage so the media store sees
					// the new name; KitKat and later use the scan-file action, older versions a
					// sticky media-mounted broadcast.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
						Uri uri = Uri.parse("file://"+ Environment.getExternalStorageDirectory().getPath());
						intent.setData(uri);
						sendBroadcast(intent);
					} else {
						sendStickyBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,Uri.parse("file://"+ Environment.getExternalStorageDirectory())));
					}
				} catch (IOException e) {
				}
			} catch (IOException e) {
				// the video info is not recorded: the rename is not done
				outputFileStream.close();
				throw e;
			}
		}
	}

	public void setVideoDownload(String url){
		DownloadManager.Request request;
		try {
			// DownloadManager.Request rejects URIs that are not http or https by throwing
			// IllegalArgumentException; that case only shows a toast.
			request = new DownloadManager.Request(Uri.parse(url));
		} catch (IllegalArgumentException iae) {
			Toast.makeText(this, "Cannot download this url", Toast.LENGTH_LONG).show();
			return;
		}
		// The file name is guessed from the URL and the file goes to the root of external storage;
		// allowScanningByMediaScanner lets the finished file appear in the media store.
		request.setDestinationUri(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), URLUtil.guessFileName(url, null, null))));
		request.allowScanningByMediaScanner();
		((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
		Toast.makeText(this, "Downloading...", Toast.LENGTH_LONG).show();
	}

	public void setVideoStream(String url){
		// Streaming is handed off to StreamVideoPlayer with the raw URL string.
		i = new Intent(this, StreamVideoPlayer.class);
		i.putExtra("url", url);
		startActivity(i);
	}
	
	/**
	 * The IOException is returned rather than thrown, so that onPostExecute on the UI thread can
	 * tell success from failure.
	 */
	private class ReadArrayListDataTask extends AsyncTask<Integer, Void, IOException> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Toast.makeText(PurePlayerMainList.this, "updating...",Toast.LENGTH_LONG).show();
		}

		@Override
		protected IOException doInBackground(Integer... params) {
			// The rename map has to be loaded before createNewFile2 runs, because createNewFile2
			// edits and rewrites it.
			readArrayList(params[0]);
			// the file is copied here, off the screen's thread
			try {
				createNewFile2();
			} catch (IOException ioe) {
				return ioe;
			}
			return null;
		}

		@Override
		protected void onPostExecute(IOException result) {
			super.onPostExecute(result);
			if (result == null) {
				Toast.makeText(PurePlayerMainList.this,
						"Selected file has been renamed!", Toast.LENGTH_LONG)
						.show();
				// Starting this activity again makes a fresh list reflect the renamed file.
				i = new Intent(PurePlayerMainList.this, PurePlayerMainList.class);
				startActivity(i);
			} else {
				Toast.makeText(PurePlayerMainList.this, "Cannot rename file",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	private class ReadDataTask extends AsyncTask<Integer, Void, Void> {
		@Override
		protected Void doInBackground(Integer... params) {
			// The command is kept in a field because onPostExecute receives no parameters from
			// doInBackground.
			command = params[0];
			readArrayList(command);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (command == LOAD_FOLDER) {
				popupMenu = new PopupMenu(PurePlayerMainList.this, menuItemView);
				// Each folder name becomes one popup item whose title is that name.
				for (CharSequence folder_name : folder_list.keySet()) {
					popupMenu.getMenu().add(folder_name);
				}
				popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						i = new Intent(PurePlayerMainList.this, FolderActivity.class);
						// The lookup uses the title as a String, so it finds the folder only when
						// the stored key equals that String.
						i.putExtra("folder", folder_list.get(item.getTitle().toString()).getPath());
						i.putExtra("title", item.getTitle().toString());
						startActivity(i);
						return true;
					}
				});
				popupMenu.show();
			}
		}
	}

	/** method for asyntask class to write to file */

	private class ReadWriteDataTask extends AsyncTask<String, Void, Void> {
		/**
		 * Remembers the link so that onPostExecute can delete the file at that path.
		 */
		private String filename;
		
		@Override
		protected Void doInBackground(String... params) {
			filename = params[0];
			// Loads both maps and removes the link from each on the worker thread.
			readDeleteArrayList(params[0]);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Both maps are rewritten without the link before the video file itself is deleted and
			// the scan is triggered.
			writeArrayList();
			new File(filename).delete();
			broadcast();
		}
	};

	/** Delete video URL link from history list */
	public void delete(String link) {
		// The link acts as the key in both the history and video info maps and as the path of the
		// file that gets deleted.
		new ReadWriteDataTask().execute(link);
	}

	/**
	 * Writes the history map and the video info map to their two files; opening them truncates
	 * both, and any failure is silently ignored.
	 */
	private void writeArrayList() {
		try {
			outputHistoryFileStream = openFileOutput(historyTimeFile,Context.MODE_PRIVATE);
			outputListFileStream = openFileOutput(video_info,Context.MODE_PRIVATE);
		} catch (FileNotFoundException ioe) {

		}
		try {
			historyOutput = new ObjectOutputStream(outputHistoryFileStream);
			listOutput = new ObjectOutputStream(outputListFileStream);
		} catch (IOException ioe1) {

		}
		try {
			historyOutput.writeObject(history_to_startTime_list);
			listOutput.writeObject(url_video_info_list);
		} catch (IOException ioe2) {
		}
		try {
			historyOutput.close();
			listOutput.close();
			outputHistoryFileStream.close();
			outputListFileStream.close();
		} catch (IOException ioe3) {
		}
	}

	/** method for deleting link from array lists */
	/** we do all the read,write(delete an url from list) from a seperate class */
	private void readDeleteArrayList(String link) {
		// Tries to read both files together; if either is missing or has a bad header, the catch
		// below reads each one on its own through readArrayList, which supplies defaults.
		try {
			inputHistoryFileStream = openFileInput(historyTimeFile);
			inputListFileStream = openFileInput(video_info);
			try {
				historyInput = new ObjectInputStream(inputHistoryFileStream);
				listInput = new ObjectInputStream(inputListFileStream);
			} catch (IOException ex) {
				// an empty or unreadable file: each is read on its own below
				throw new FileNotFoundException(ex.getMessage());
			}
			try {
				history_to_startTime_list = (HashMap<String, Integer>) historyInput.readObject();
				url_video_info_list = (HashMap<String, ArrayList<String>>) listInput.readObject();
				// A null object is what clearing the history writes, so it is replaced by an empty
				// map.
				if (history_to_startTime_list == null) {
					// history was cleared, start with an empty map
					history_to_startTime_list = new HashMap<String, Integer>();
				}
				// Removing a key that is absent leaves the map unchanged.
				history_to_startTime_list.remove(link);
				url_video_info_list.remove(link);
			} catch (ClassNotFoundException | IOException e1) {
			}
			try {
				historyInput.close();
				listInput.close();
			} catch (IOException e) {
			}
			try {
				inputHistoryFileStream.close();
				inputListFileStream.close();
			} catch (IOException e) {
			}
		} catch (FileNotFoundException fnfe) {
			// one of the two files is not there yet, or holds nothing readable: read each on its own, so that the other keeps what it holds
			try {
				// Closes whichever of the two streams were opened before the failure.
				if (inputHistoryFileStream != null) {
					inputHistoryFileStream.close();
				}
				if (inputListFileStream != null) {
					inputListFileStream.close();
				}
			} catch (IOException e) {
			}
			readArrayList(LOAD_HISTORY);
			readArrayList(LOAD_VIDEO_INFO);
			// readArrayList(LOAD_VIDEO_INFO) fills url_rename_video_info_list, so it is copied to
			// the field that writeArrayList() saves.
			url_video_info_list = url_rename_video_info_list;
			history_to_startTime_list.remove(link);
			url_video_info_list.remove(link);
		}
	}

	/**
	 * Runs on the UI thread from onPostExecute and triggers the same external-storage rescan used
	 * after a rename, so the deleted video drops out of the media store.
	 */
	public void broadcast() {
		/** call broadcass intent for update android media database */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Intent intent = new Intent(
					Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			Uri uri = Uri.parse("file://"
					+ Environment.getExternalStorageDirectory());
			intent.setData(uri);
			sendBroadcast(intent);
		} else {
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri
					.parse("file://"
							+ Environment.getExternalStorageDirectory())));
		}
		Toast.makeText(PurePlayerMainList.this, "Video has been deleted!",
				Toast.LENGTH_SHORT).show();
	}
}
