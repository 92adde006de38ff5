/*
 * Lists the device's videos whose file paths are keys of a history map that is serialized in an
 * app-private file, and lets the user play one video or delete history entries. onCreate reads the
 * map through readArrayList, and showsList turns its keys into an SQL IN clause. If that clause
 * exists, a CursorLoader queries the external video store with it, and a SimpleCursorAdapter with
 * a custom ViewBinder draws each row. When loading finishes, four parallel lists are rebuilt from
 * the cursor and later handed to SurfaceVideoViewActivity. The row's context menu holds the
 * selected row in fields until onContextItemSelected acts on it.
 */
package com.daldanix.purityplayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.LoaderManager;
import android.app.LoaderManager.LoaderCallbacks;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.SimpleCursorAdapter.ViewBinder;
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
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

@SuppressLint("NewApi") public class HistoryList extends Activity implements LoaderCallbacks<Cursor>,OnClickListener{

	private static final String TAG = "CursorLoader";
	private Uri sdcard_url = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
	/**
	 * Serves both as the loader's projection and as the adapter's source columns, paired index by
	 * index with uiBindTo; _ID appears twice so one column can feed the thumbnail and the other
	 * the id text.
	 */
	private String[] uiBindFrom = {MediaStore.Video.Media._ID,MediaStore.Video.Media._ID,MediaStore.Video.Media.TITLE,MediaStore.Video.Media.DATA,MediaStore.Video.Media.DURATION};
	private int[] uiBindTo = {R.id.video_img,R.id.video_id,R.id.title,R.id.data_url,R.id.duration};
	private Iterator<Map.Entry<String, Integer>> history_iterator;
	private ArrayList<String> duration_array_list,title_array_list,id_array_list;
	private ArrayList<String> url_array_list;
	private Set<Map.Entry<String, Integer>> history_set;
	private Map.Entry<String, Integer> pairs;
	private TextView video_text_view,video_duration;
	private SimpleCursorAdapter mAdapter;
	private LoaderManager loadermanager;
	private RelativeLayout list_row;
	private static final int LOAD_FAVOURITE = 2;
	private static final int LOAD_HISTORY = 3;
	private static final int REMOVE_LOAD_FAVOURITE = 4;
	private static final int CLEAR_LOAD_HISTORY = 5;
	private static final int INSERT_VIDEO_LIST = 6;
	private static final int LOAD_FAVOURITE_EMPTY = 7;
	/**
	 * Favourite ids and the video list, each written to its own file by writeArrayList.
	 */
	private LinkedHashSet<String> video_id_array_list,video_list_hash_set;
	private Iterator<String> video_url_iterator;
	/**
	 * Keys are video file paths, matched against the DATA column in showsList and removed by path
	 * in deleteHistory; set to null while history is being cleared.
	 */
	private HashMap<String, Integer> history_to_startTime_list;
	private Bitmap curThumb;
	private BitmapFactory.Options options ;
	private MenuInflater inflater;
	private Intent intent;
	private Uri video_uri;
	/**
	 * iterator_count holds the selected row's index in url_array_list, set when the context menu
	 * opens.
	 */
	private int view_id,iterator_count;
	private ContentResolver crThumb;
	private ObjectOutputStream oos;
	private ObjectInputStream ois;
	private FileInputStream inputFileStream;
	private FileOutputStream outputFileStream;
	private ImageView video_images;
	/**
	 * selection is built by showsList; null means the history has no usable path, and no loader is
	 * started.
	 */
	private String video_id_string,video_title,url,video_url,vid_id_string,video_duration_text,selection;
	private String favouriteListfilename = "favouriteList.txt";
	private String videoListFile = "videoList.txt";
	private String historyTimeFile = "historyTime.txt";
	private Uri video_delete_link;
	private long vid_thumbnail_id,duration,duration_second,duration_minute;
	private ListView listView;
	private String arrayL;
	/**
	 * While false, onLoadFinished rebuilds the lists passed to the player; nothing in this class
	 * changes it.
	 */
	private boolean oriantation_change = false;

	@SuppressLint("NewApi") @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		duration_array_list = new ArrayList<String>();
		title_array_list = new ArrayList<String>();
		id_array_list = new ArrayList<String>();
		listView = (ListView) findViewById(R.id.listview);
		video_list_hash_set = new LinkedHashSet<String>();
		url_array_list=new ArrayList<String>();
		options = new BitmapFactory.Options();
		crThumb = getContentResolver();
		
		// Starts with no cursor; onLoadFinished swaps the loaded cursor in.
		mAdapter = new SimpleCursorAdapter(this, R.layout.main_video_list_row,null,uiBindFrom,uiBindTo,0);
		// Returning true means the binder filled the view itself; returning false lets the adapter
		// set the column's text as usual.
		mAdapter.setViewBinder(new ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				view_id = view.getId();
				
				if(view_id == R.id.video_img){
					video_images = (ImageView)view;
					vid_thumbnail_id = cursor.getLong(columnIndex);
					// Content URI of this video row, kept as the image's tag.
					video_delete_link = ContentUris.withAppendedId(sdcard_url,(int)vid_thumbnail_id);
					video_images.setTag(video_delete_link);
					options.outHeight = 75;
					options.outWidth = 133;
					// The media store may have no MINI_KIND thumbnail and return null, so the
					// branch below falls back to a bundled drawable.
					curThumb = MediaStore.Video.Thumbnails.getThumbnail(crThumb,vid_thumbnail_id,MediaStore.Video.Thumbnails.MINI_KIND,options);

					if(curThumb != null){
						video_images.setScaleType(ImageView.ScaleType.FIT_XY);
						video_images.setImageBitmap(curThumb);
					}else{
						video_images.setImageResource(R.drawable.movie_thumb);
					}
					return true;
				}else if(view_id == R.id.duration){
					duration = cursor.getLong(columnIndex);
					// Minutes are not capped at 60: 125000 ms gives 2 and 125 − 120 = 5, shown as
					// "02 : 05", while 3725000 ms shows as "62 : 05".
					duration_minute = TimeUnit.MILLISECONDS.toMinutes(duration);
					duration_second = TimeUnit.MILLISECONDS.toSeconds(duration) -  
					TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration));
					video_duration = (TextView) view;
					video_duration.setText(String.format("%02d : %02d", duration_minute,duration_second));
					return true;
				}else if(view_id == R.id.title){
					video_text_view = (TextView)view;
					// Registering the title for a context menu, and sending its click to onClick,
					// makes both a long press and a tap open the same menu.
					registerForContextMenu(video_text_view); // register to show menu
					video_text_view.setOnClickListener(HistoryList.this);
					// False so the adapter still writes the title text.
					return false;
				}
				// The id and path views fall through to default text binding; onCreateContextMenu
				// reads them back from the row.
				return false;
			}
		});
		
		listView.setAdapter(mAdapter);
		loadermanager = getLoaderManager();
		// Must run before initLoader, because readArrayList calls showsList and onCreateLoader
		// reads the selection it sets.
		readArrayList(LOAD_HISTORY);
		// With no history paths, no loader starts and the list stays empty.
		if(selection!= null){
			loadermanager.initLoader(LOAD_HISTORY, null, this);
		}
		
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader loader = null;
		switch(id){
		case LOAD_HISTORY:
			// Queries external videos with the bound projection, filtered by DATA IN (...), with
			// no selection arguments and the provider's default order.
			loader = new CursorLoader(this,sdcard_url,uiBindFrom,selection, null, null);	
			break;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {		
		// The adapter shows the new cursor before the lists are rebuilt.
		mAdapter.swapCursor(data);
		if(mAdapter!=null && data != null && oriantation_change == false){
			 // the lists handed to the player hold each row of the cursor once, in its order
			 url_array_list.clear();
			 title_array_list.clear();
			 id_array_list.clear();
			 duration_array_list.clear();
			 // The adapter may already have moved the cursor, so it is rewound before the row that
			 // precedes the first.
			 data.moveToPosition(-1);
			 while(data.moveToNext()){
                 String dataPath=data.getString(data.getColumnIndex(MediaStore.Video.Media.DATA));
                 url_array_list.add(dataPath);
                 title_array_list.add(data.getString(data.getColumnIndex(MediaStore.Video.Media.TITLE)));
                 id_array_list.add(data.getString(data.getColumnIndex(MediaStore.Video.Media._ID)));
                 duration = data.getLong(data.getColumnIndex(MediaStore.Video.Media.DURATION));
                 // Same minute and second format as the ViewBinder, so the player's list matches
                 // the rows shown.
                 duration_array_list.add(String.format("%02d : %02d", TimeUnit.MILLISECONDS.toMinutes(duration),
                		 TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))));
                }
			
		}else{
			// Also logged when data is null or oriantation_change is true, not only when the
			// adapter is null.
			Log.v(TAG, "OnLoadFinished: mAdapter is null");
		}
		
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if(mAdapter!=null){
			// Drops the cursor the loader is about to release, so the list no longer reads it.
			mAdapter.swapCursor(null);
		}else{
			Log.v(TAG, "OnLoadFinished: mAdapter is null");
		}
		
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
        // Checks the orientation of the screen
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
        }
    }

	@Override
	public void onClick(View view) {
		// Only the title view is routed here; a tap opens the context menu that was registered in
		// the ViewBinder.
		switch(view.getId()){
		case R.id.title:
			this.openContextMenu(view);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
				inflater = getMenuInflater();
				inflater.inflate(R.menu.video_history_list_menu, menu);// show menu when context menu is called			
				// Stores the selected row's values in fields, since onContextItemSelected receives
				// only the menu item.
				video_text_view = (TextView)v;
				video_title = video_text_view.getText().toString();
				menu.setHeaderTitle("Which Action?"); 
				// The title's parent is taken as the row layout, so the sibling id, path and
				// duration views can be read from it.
				list_row = (RelativeLayout) v.getParent();
				video_id_string=((TextView)list_row.findViewById(R.id.video_id)).getText().toString();
				url=((TextView)list_row.findViewById(R.id.data_url)).getText().toString();
				video_uri=Uri.parse(new File(url).toString());
				video_duration_text=((TextView)list_row.findViewById(R.id.duration)).getText().toString();
				// The index is computed now, so that the play action can hand it over with the
				// lists.
				iterator_count=videoPosition();
	}
	
	/**
	 * Scans url_array_list linearly and returns the index of the first path equal to url. With
	 * paths [a, b, c], url b gives 1; a url that is not in the list gives the list's size, here 3.
	 */
	public int videoPosition(){
		
		video_url_iterator=url_array_list.iterator();
		int video_loop_count=0;
		 while(video_url_iterator.hasNext()){
			video_url=video_url_iterator.next();
			if(video_url.equals(url)){
				break;
			}
			else{
				video_loop_count++;
			}
		}
		return video_loop_count;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case R.id.play_video_list:	
			// The player receives the chosen path, its index, and the four parallel lists built in
			// onLoadFinished.
			intent = new Intent(this,SurfaceVideoViewActivity.class);
			intent.putExtra("video url", url);
			intent.putExtra("video position", iterator_count);
			intent.putStringArrayListExtra("url_array_list", url_array_list);
			intent.putStringArrayListExtra("duration_array_list", duration_array_list);
			intent.putStringArrayListExtra("title_array_list", title_array_list);
			intent.putStringArrayListExtra("id_array_list", id_array_list);
			startActivity(intent);
			return true;
		case R.id.delete_history_video_list:
			deleteHistory();
			return true;	
		default:
			return super.onContextItemSelected(item);
		}
	}
	
	private void deleteHistory(){
		// Removes the entry keyed by the selected path (no change if it is absent), then rewrites
		// the whole history file.
		history_to_startTime_list.remove(url);
		writeArrayList(LOAD_HISTORY);
		Toast.makeText(this, "The selected history has been removed", Toast.LENGTH_LONG).show();
		// Opens the main list instead of reloading this screen.
		intent = new Intent(this,PurePlayerMainList.class);
		startActivity(intent);
	}

	
	@Override
	public void onDestroy() {
		super.onDestroy();

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.history_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {	
		switch(item.getItemId()){
		case R.id.action_home:
			  intent = new Intent(this,PurePlayerMainList.class);
			  startActivity(intent);
			  return true;
		case R.id.action_delete:
			// Reloads the map first, then writes it out as null; writeArrayList itself opens the
			// main list after a clear.
			readArrayList(LOAD_HISTORY);
			writeArrayList(CLEAR_LOAD_HISTORY);
			Toast.makeText(this, "All clean!", Toast.LENGTH_LONG).show();
		}
		return false;	
	}
	
	/**
	 * Works in two passes on the same code. The first pass opens the target file in MODE_PRIVATE,
	 * which replaces its contents, and for favourites adds or removes vid_id_string. The second
	 * pass writes one object: the history map for LOAD_HISTORY and CLEAR_LOAD_HISTORY, the video
	 * list for INSERT_VIDEO_LIST, and the favourite set for the three favourite codes.
	 */
	private void writeArrayList(int array_nameString){
		
			switch(array_nameString){		
				case INSERT_VIDEO_LIST:
					try{
						outputFileStream  = openFileOutput(videoListFile,MODE_PRIVATE);
					}catch(FileNotFoundException fnfe){
						fnfe.printStackTrace();
					}
					break;					
				case REMOVE_LOAD_FAVOURITE:
					try{
						video_id_array_list.remove(vid_id_string);
						outputFileStream  = openFileOutput(favouriteListfilename,MODE_PRIVATE);
					}catch(FileNotFoundException fnfe){
						fnfe.printStackTrace();
					}
					break;
				case LOAD_FAVOURITE:
					try{
						video_id_array_list.add(vid_id_string);
						outputFileStream  = openFileOutput(favouriteListfilename,MODE_PRIVATE);
					}catch(FileNotFoundException fnfe){
						fnfe.printStackTrace();
					}
					break;
				case LOAD_FAVOURITE_EMPTY:
					try{
						outputFileStream  = openFileOutput(favouriteListfilename,MODE_PRIVATE);
					}catch(FileNotFoundException fnfe){
						fnfe.printStackTrace();
					}
					break;
				case CLEAR_LOAD_HISTORY:
					try{
						// A null object is serialized; the next read of the history turns it into
						// an empty map and writes that back.
						history_to_startTime_list = null;
						outputFileStream  = openFileOutput(historyTimeFile,MODE_PRIVATE);
					}catch(FileNotFoundException fnfe){
						fnfe.printStackTrace();
					}
				break;
				case LOAD_HISTORY:
					try{
						outputFileStream  = openFileOutput(historyTimeFile,MODE_PRIVATE);
					}catch(FileNotFoundException fnfe){
						fnfe.printStackTrace();
					}
			}							
			//then write the ArrayList to the file	
			try{
				// Constructing the stream writes its header at once, so even a null object leaves
				// the file readable by readArrayList.
				oos = new ObjectOutputStream(outputFileStream);
			}catch(IOException ex){
				ex.printStackTrace();
			}
			// Write objects to file
			switch(array_nameString){
			case CLEAR_LOAD_HISTORY:
			case LOAD_HISTORY:
				try{
					oos.writeObject(history_to_startTime_list);
				}catch(IOException ioException){
					ioException.printStackTrace();
				}
				break;
			case INSERT_VIDEO_LIST:
				try{
					oos.writeObject(video_list_hash_set);
				}catch(IOException ioException){
					ioException.printStackTrace();
				}
				break;
			case LOAD_FAVOURITE:
			case REMOVE_LOAD_FAVOURITE:
			case LOAD_FAVOURITE_EMPTY:
				try{
					oos.writeObject(video_id_array_list);
				}catch(IOException ioException){
					ioException.printStackTrace();
				}
				break;
			}
				try{
				// Closing the object stream flushes the buffered object before the file is closed.
				oos.close();	
				outputFileStream.close();
				// refresh the list after clean all of history
				if(array_nameString == CLEAR_LOAD_HISTORY){
					intent = new Intent(this,PurePlayerMainList.class);
					startActivity(intent);
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
	}
	
	//Read the ArrayList
	@SuppressLint("NewApi") private void readArrayList(int arrayName){
		// Opens the file for the code and reads one object into the matching field. A missing
		// file, or one whose stream header cannot be read, reaches the outer catch: the field
		// becomes empty and, for history and favourites, an empty file is written. Either way,
		// showsList runs afterwards for history and favourites.
		try{
			switch(arrayName){
				case INSERT_VIDEO_LIST:
					inputFileStream = openFileInput(videoListFile);
					break;				
				case LOAD_FAVOURITE:
					inputFileStream = openFileInput(favouriteListfilename);
					break;
				case LOAD_HISTORY:
					inputFileStream = openFileInput(historyTimeFile);			
			}

			try{								
				ois = new ObjectInputStream(inputFileStream);
			} catch (IOException e) {
				// an empty or unreadable file holds nothing: as if it were not there
				e.printStackTrace();
				try {
					inputFileStream.close();
				} catch (IOException ex) {
				}
				// Turning the header failure into FileNotFoundException makes an empty or damaged
				// file take the same recovery path as a missing one.
				throw new FileNotFoundException(e.getMessage());
			}
			switch(arrayName){
			case INSERT_VIDEO_LIST:
				try{
					video_list_hash_set = (LinkedHashSet<String>) ois.readObject();
				}catch(OptionalDataException e){
					e.printStackTrace();
				} catch (ClassNotFoundException ex){
					ex.printStackTrace();
				}catch(IOException ioe){
					ioe.printStackTrace();
				}
				break;
			case LOAD_FAVOURITE:
				try{
					video_id_array_list = (LinkedHashSet<String>) ois.readObject();
				}catch(OptionalDataException e){
					e.printStackTrace();
				} catch (ClassNotFoundException ex){
					ex.printStackTrace();
				}catch(IOException ioe){
					ioe.printStackTrace();
				}
				break;
			case LOAD_HISTORY:
				try{
					history_to_startTime_list = (HashMap<String, Integer>) ois.readObject();
					 // A null map is what CLEAR_LOAD_HISTORY leaves in the file.
					 if (history_to_startTime_list==null) {
						 // history was cleared, start with an empty map
						 history_to_startTime_list = new HashMap<String, Integer>();
						 writeArrayList(LOAD_HISTORY);
					 }
				}catch(OptionalDataException e){
					e.printStackTrace();
				} catch (ClassNotFoundException ex){
					ex.printStackTrace();
				}catch(IOException ioe){
					ioe.printStackTrace();
				}
				break;
			}
			//Close the ObjectInputStream
			try {
				ois.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			//Close the file
			try {
				inputFileStream.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}catch (FileNotFoundException e) {
			switch(arrayName){
			case LOAD_HISTORY:
				history_to_startTime_list = new HashMap<String, Integer>();//empty list will be created
				/** create the file to make ready to write **/        
				writeArrayList(LOAD_HISTORY);	
				break;
			case INSERT_VIDEO_LIST:
				video_list_hash_set = new LinkedHashSet<String>();
				break;
			case LOAD_FAVOURITE:
				video_id_array_list = new LinkedHashSet<String>();
				/** create the file to make ready to write **/
				writeArrayList(LOAD_FAVOURITE_EMPTY);
				break;
			}
		}
		// Runs whether the read succeeded or fell back to an empty collection, so selection always
		// reflects the current map.
		switch(arrayName){
		case LOAD_FAVOURITE:
			showsList(LOAD_FAVOURITE);
			break;
		case LOAD_HISTORY:  
			showsList(LOAD_HISTORY);  
			break; 
		}
	}
	
		/**
		 * Only LOAD_HISTORY builds anything. For keys /a/x.mp4 and /b/it's.mp4 it gives DATA IN
		 * ('/a/x.mp4','/b/it''s.mp4'), in HashMap iteration order. With an empty map, "(" loses
		 * its last character and becomes ")", whose length of 1 sets selection to null.
		 */
		private void showsList(int getList){
		switch(getList){
		case LOAD_HISTORY:
			arrayL="(";
			history_set = history_to_startTime_list.entrySet();
			history_iterator=history_set.iterator();
			while(history_iterator.hasNext()){
		    	pairs = history_iterator.next();
		    	 // HashMap allows a null key; skipping it keeps the word "null" out of the clause.
		    	 if (pairs.getKey() == null) {
				        continue;
				    }
		    	 // quotes inside a path are doubled so the SQL literal stays intact
		    	 arrayL+="'"+pairs.getKey().replace("'", "''")+"',";
			}
			// Drops the trailing comma, or the "(" itself when no key was added.
			arrayL=arrayL.substring(0,arrayL.length()-1); 		
			arrayL+=")";
			selection = MediaStore.Video.Media.DATA +" IN "+arrayL;
			// Only the no-key case leaves a string shorter than 2 characters, namely ")".
			if(arrayL.length()<2){
				selection = null;
			}
		}
	}
		
	protected void createFolder(){
		
	}		
}
