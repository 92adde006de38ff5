/*
 * Shows the videos of one storage folder as a list and lets the user rename, delete, play or
 * background-play each one, or delete the whole folder. On creation it lists the folder's files,
 * then ReadDataTask reads three serialized maps from private app files: the folder list, per-video
 * info keyed by path, and saved start times. Once the video info is in memory, LoadListTask
 * matches files to entries and sets the adapter. The context menu stores the chosen row's title,
 * duration, path, id and position in fields that the menu actions and the public methods delete,
 * deleteFolderAction and setFile2 later read.
 */
package com.daldanix.purityplayer;

import android.app.FragmentManager;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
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
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class FolderActivity extends ListActivity implements View.OnClickListener {

    private VideoItemAdapter m_adapter;
    /**
     * Rows handed to the adapter; LoadArrayList appends one VideoItem per folder file that has an
     * info entry.
     */
    private ArrayList<VideoItem> m_item = new ArrayList<VideoItem>();
    private FileInputStream inputFileStream;
    private FileOutputStream outputFileStream;
    private String id;
    private String new_file;
    private ObjectInputStream ois;
    private ObjectOutputStream oos;
    /**
     * Folder titles mapped to their directories, read from folderListFile; deleteFolderAction
     * removes this folder's title and writes the map back.
     */
    private HashMap<CharSequence, File> folder_list;
    private String folderListFile = "videofolder.txt";
    private String folder_path;
    private String title;
    /**
     * Keyed by a video's full path; each value holds four strings in a fixed order: path, title,
     * media id (may be null), duration. LoadArrayList reads them by index 0 to 3 and
     * createNewFile2 builds new entries in the same order.
     */
    private HashMap<String, ArrayList<String>> url_video_info_list;
    /**
     * This list and the three below are parallel: index n in each describes the same video, in the
     * order LoadArrayList met the files, so a position from videoPosition indexes all four.
     */
    private ArrayList<String> url_array_list;
    private ArrayList<String> title_array_list;
    private ArrayList<String> id_array_list;
    private ArrayList<String> duration_array_list;
    private File folder;
    private Intent i;
    private File[] files;
    private FolderActivity fa;
    private FragmentManager fm;
    private String key;
    private String video_info = "videoinfofile.txt";
    private ArrayList<String> rename_video_info_list = new ArrayList<String>();
    /**
     * Saved start times keyed by video path; written together with the video info map, and delete
     * drops the deleted path from it.
     */
    private HashMap<String, Integer> history_to_startTime_list;
    private String historyTimeFile = "historyTime.txt";
    private MenuInflater inflater;
    private Bundle bundle;
    private String video_duration;
    private RenameFileDialogFragment2 rename_file_fragment;
    private DeleteVideoDialogFragment2 delete_video_fragment;
    private DeleteVideoFolderDialogFragment2 delete_folder_fragment;
    private String video_title;
    private String vid_url;
    private String vid_video_url;
    private Iterator<String> video_url_iterator;
    private String video_url;
    private String vid_duration;
    private String video_id;
    private Intent playIntent;
    /**
     * Connection for background play; musicBound turns true only once onServiceConnected runs, and
     * is checked before unbinding.
     */
    private ServiceConnection videoConnection;
    private boolean musicBound;
    private PurityPlayerVideoService musicSrv;
    private PurityPlayerVideoService.VideoBinder binder;
    /**
     * Position of the context-menu row inside url_array_list, sent to the player as "video
     * position".
     */
    private int iterator_count;
    private ObjectOutputStream historyOutput;
    private FileOutputStream outputHistoryStream;

    /**
     * Selectors for readArrayList and writeArrayList that choose which private file is read or
     * written.
     */
    private static final int LOAD_FOLDER = 0;
    private static final int LOAD_VIDEO_INFO = 1;
    private static final int LOAD_HISTORY_LIST = 2;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite);
        // Stops any background playback already running before this list is shown; playIntent
        // stays non-null, so a later background-play request takes the branch that stops the
        // service first.
        playIntent = new Intent(this,PurityPlayerVideoService.class);
        stopService(playIntent);
        folder_path = getIntent().getStringExtra("folder");
        title = getIntent().getStringExtra("title");
        fa = this;
        folder = new File(folder_path);
        // A path that is not a directory gives an empty array, so LoadArrayList and
        // deleteFolderAction loop zero times.
        files = folder.isDirectory() ? folder.listFiles() : new File[0];
        title_array_list = new ArrayList<String>();
        id_array_list = new ArrayList<String>();
        duration_array_list = new ArrayList<String>();
        url_array_list = new ArrayList<String>();

        // All three reads run one after another on a single background thread, in the order of
        // these arguments.
        new ReadDataTask().execute(LOAD_FOLDER,LOAD_VIDEO_INFO,LOAD_HISTORY_LIST);

    }

    /**
     * Builds the rows off the screen's thread and sets the adapter on it in onPostExecute;
     * readArrayList starts it only after url_video_info_list has been assigned.
     */
    private class LoadListTask extends AsyncTask<Void, Void, Void>{

        @Override
        protected Void doInBackground(Void... params) {
            LoadArrayList();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            m_adapter = new VideoItemAdapter(fa, R.layout.favourite_video_list_row, m_item);
            setListAdapter(m_adapter);
        }

    }


    /**
     * Walks the files in listFiles order and looks each path up in the info map. For files
     * [/x/a.mp4, /x/b.mp4] where only a.mp4 has an entry, one row is added and a.mp4 gets position
     * 0. When the stored id is null, MediaStore is asked for the _ID whose DATA column equals the
     * path; with no matching row the id stays null.
     */
    private void LoadArrayList(){
        for(int i=0; i<files.length; i++){
            String vid_url = files[i].toString();
            ArrayList<String> url_title_list = url_video_info_list.get(vid_url);
            if(url_title_list==null){
                // a file that was not renamed into the folder is not listed
                continue;
            }

            url_array_list.add(url_title_list.get(0));
            title_array_list.add(url_title_list.get(1));
            // The id field is reassigned for every file, so a value from an earlier file never
            // carries over.
            id = url_title_list.get(2);
            if(id==null){
                String id_name[] = {MediaStore.Video.Media._ID};
                final Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id_name, MediaStore.Video.Media.DATA + "=?", new String[]{vid_url}, null);
                if(cursor.moveToFirst()){
                    id = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                }
                cursor.close();
            }
            id_array_list.add(id);
            duration_array_list.add(url_title_list.get(3));
            m_item.add(new VideoItem(url_title_list.get(0), url_title_list.get(1),id,url_title_list.get(3)));
        }
    }


    /**
     * Files are deleted before the folder because File.delete fails on a directory that is not
     * empty. The folder list without this title is then written in the background, the media scan
     * is asked to rescan external storage so removed videos drop out of the media store, and the
     * main list is opened.
     */
    public void deleteFolderAction() {
        for(int i=0; i<files.length; i++){
            files[i].delete();
        }
        folder.delete();
        folder_list.remove(title);
        new WriteDataTask().execute(LOAD_FOLDER);
        // Below KitKat the whole storage is rescanned through a media-mounted broadcast; from
        // KitKat on a scan-file request for the storage root is sent instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            final Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED,
                    Uri.parse("file://"
                            + Environment.getExternalStorageDirectory()));
            sendBroadcast(intent);
        } else {
            final Intent intent = new Intent(
                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.parse("file://"
                    + Environment.getExternalStorageDirectory()));
            sendBroadcast(intent);
        }
        Toast.makeText(this,"The entire folder has been removed!",Toast.LENGTH_LONG).show();
        i = new Intent(this,PurePlayerMainList.class);
        startActivity(i);
    }

    /**
     * The long-pressed view is the title TextView; its parent RelativeLayout holds sibling
     * TextViews with the duration, path and media id, copied into fields here so the chosen menu
     * action and the dialogs' later calls act on this row.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        inflater = getMenuInflater();
        inflater.inflate(R.menu.sub_video_list_menu, menu);
        video_title = ((TextView)v).getText().toString();
        video_duration = ((TextView)((RelativeLayout)v.getParent()).findViewById(R.id.duration)).getText().toString();
        vid_url = ((TextView)((RelativeLayout)v.getParent()).findViewById(R.id.data_url)).getText().toString();
        video_id = ((TextView)((RelativeLayout)v.getParent()).findViewById(R.id.video_id)).getText().toString();
        // Computed now, while vid_url names this row, so the player starts at the matching index
        // of the parallel lists.
        iterator_count = videoPosition();
        menu.setHeaderTitle("Pick Action");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.change_file_name:
                fm = getFragmentManager();
                bundle = new Bundle();
                bundle.putString("video_title", video_title);
                bundle.putString("video_duration", video_duration);
                // The keys "video url" and "video id" contain spaces; whoever reads the arguments
                // must use the same strings.
                bundle.putString("video url", vid_url);
                bundle.putString("video id", video_id);
                rename_file_fragment = new RenameFileDialogFragment2();
                rename_file_fragment.setArguments(bundle);
                rename_file_fragment.show(fm, "Rename File");
                return true;

            case R.id.play_video_list:
                i = new Intent(this,SurfaceVideoViewActivity.class);
                // The player gets the full parallel lists plus the start position, so it can move
                // on through the folder's videos.
                i.putStringArrayListExtra("url_array_list", url_array_list);
                i.putStringArrayListExtra("duration_array_list", duration_array_list);
                i.putStringArrayListExtra("title_array_list", title_array_list);
                i.putStringArrayListExtra("id_array_list",id_array_list);
                i.putExtra("video url", vid_url);
                i.putExtra("video position", iterator_count);
                i.putExtra("folder_title", title);
                i.putExtra("from_folder", "from_folder");
                startActivity(i);
                return true;

            case R.id.play_video_at_background:
                if(musicBound){
                    // the connection of the video played before
                    unbindService(videoConnection);
                    musicBound = false;
                }
                // A fresh connection per request, so the bound flag and service reference always
                // belong to the latest binding.
                videoConnection = new ServiceConnection() {

                    @Override
                    public void onServiceConnected(ComponentName name, IBinder iBinder) {
                        binder = (PurityPlayerVideoService.VideoBinder) iBinder;
                        musicSrv = binder.getService();
                        musicBound = true;
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        musicBound = false;
                    }

                };
                // Both branches give the service the same extras; the second first stops the
                // service that is playing. Binding and then starting keeps the service running
                // after this activity unbinds.
                if(playIntent==null){
                    playIntent = new Intent(this,PurityPlayerVideoService.class);
                    playIntent.putExtra("video_title", video_title);
                    playIntent.putExtra("video_duration", video_duration);
                    playIntent.putExtra("video_url", vid_url);
                    playIntent.putExtra("folder", folder_path);
                    playIntent.putExtra("title", title);
                    bindService(playIntent, videoConnection, Context.BIND_AUTO_CREATE);
                    startService(playIntent);
                }else{
                    stopService(playIntent);
                    playIntent = new Intent(this,PurityPlayerVideoService.class);
                    playIntent.putExtra("video_title", video_title);
                    playIntent.putExtra("video_duration", video_duration);
                    playIntent.putExtra("video_url", vid_url);
                    playIntent.putExtra("folder", folder_path);
                    playIntent.putExtra("title", title);
                    bindService(playIntent, videoConnection, Context.BIND_AUTO_CREATE);
                    startService(playIntent);
                }

                return true;

            case R.id.delete_video_list:
                fm = getFragmentManager();
                delete_video_fragment = new DeleteVideoDialogFragment2();
                // The target of the deletion is the row saved in onCreateContextMenu; delete uses
                // vid_url.
                delete_video_fragment.show(fm,"Delete Video");
                return true;


            default:
                return super.onContextItemSelected(item);

        }
    }

    /**
     * Deletes the selected video file and its entries in both maps, then saves both maps, since
     * writeArrayList with LOAD_VIDEO_INFO writes the video info and history files together. A
     * media rescan and a jump to the main list follow.
     */
    public void delete() {
        File video_file = new File(vid_url);
        video_file.delete();
        url_video_info_list.remove(vid_url);
        history_to_startTime_list.remove(vid_url);
        new WriteDataTask().execute(LOAD_VIDEO_INFO);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            final Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED,
                    Uri.parse("file://"
                            + Environment.getExternalStorageDirectory()));
            sendBroadcast(intent);
        } else {
            final Intent intent = new Intent(
                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.parse("file://"
                    + Environment.getExternalStorageDirectory()));
            sendBroadcast(intent);
        }
        Toast.makeText(this,"Video has been deleted!",Toast.LENGTH_SHORT).show();
        i = new Intent(this,PurePlayerMainList.class);
        startActivity(i);
    }

    @Override
    protected void onDestroy() {
        // unbindService throws for a connection that is not bound, hence the check.
        if(musicBound){
            unbindService(videoConnection);
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.f_main,menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.action_manage:
                i = new Intent(this,PurePlayerMainList.class);
                startActivity(i);
                return true;

            case R.id.action_delete:
                fm = getFragmentManager();
                delete_folder_fragment = new DeleteVideoFolderDialogFragment2();
                delete_folder_fragment.show(fm,"Delete Folder");
                return true;

            default:
                return super.onContextItemSelected(item);

        }
    }

    /**
     * Linear scan for the first entry equal to vid_url. For [a, b, c], b gives 1; a path not in
     * the list gives the list's size, 3.
     */
    public int videoPosition(){
        video_url_iterator = url_array_list.iterator();
        int count = 0;
        while(video_url_iterator.hasNext()){
            video_url = video_url_iterator.next();
            if(video_url.equals(vid_url)){
                return count;
            }else{
                count++;
            }
        }
        return count;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.keyboardHidden !=
                Configuration.KEYBOARDHIDDEN_YES) {
            if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            }else if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            }
        }

    }

    /**
     * Reads one serialized map, chosen by the selector, from private storage. A missing file makes
     * openFileInput throw FileNotFoundException, handled below by closing streams and starting
     * with an empty map. A readObject failure is ignored and leaves the field as it was.
     */
    @SuppressWarnings("unchecked")
    private void readArrayList(int whichArrayList) throws IOException {
        try{
            switch (whichArrayList){
                case LOAD_FOLDER:
                    inputFileStream = openFileInput(folderListFile);
                    break;
                case LOAD_VIDEO_INFO:
                    inputFileStream = openFileInput(video_info);
                    break;
                case LOAD_HISTORY_LIST:
                    inputFileStream = openFileInput(historyTimeFile);
                    break;
                default :

                    break;
            }
            try {
                // The constructor reads the stream header at once, so an empty or truncated file
                // fails here rather than in readObject.
                ois = new ObjectInputStream(inputFileStream);
            } catch (IOException e) {
                // an empty or unreadable file holds nothing: as if it were not there
                inputFileStream.close();
                throw new FileNotFoundException(e.getMessage());
            }
            switch (whichArrayList){
                case LOAD_FOLDER:
                    // the folder list is followed by a read of the video info map from the same stream
                    try {
                        folder_list = (HashMap<CharSequence, File>) ois.readObject();
                        url_video_info_list = (HashMap<String, ArrayList<String>>) ois.readObject();
                        // LoadListTask is started only after the map it looks up has been
                        // assigned.
                        new LoadListTask().execute();
                    } catch (ClassNotFoundException e) {
                    } catch (IOException e) {
                    }
                    break;
                case LOAD_VIDEO_INFO:
                    try {
                        url_video_info_list = (HashMap<String, ArrayList<String>>) ois.readObject();
                        new LoadListTask().execute();
                    } catch (ClassNotFoundException e) {
                    } catch (IOException e) {
                    }
                    break;
                case LOAD_HISTORY_LIST:
                    try {
                        history_to_startTime_list = (HashMap<String, Integer>) ois.readObject();
                        if (history_to_startTime_list == null) {
                            // history was cleared, start with an empty map
                            history_to_startTime_list = new HashMap<String, Integer>();
                        }
                    } catch (ClassNotFoundException e) {
                    } catch (IOException e) {
                    }
                    break;
            }
            try {
                ois.close();
            } catch (IOException e) {
            }
            try {
                inputFileStream.close();
            } catch (IOException e) {
            }
        }catch(FileNotFoundException e){
            try {
                if (ois != null) {
                    ois.close();
                }
                if (inputFileStream != null) {
                    inputFileStream.close();
                }
            } catch (IOException e1) {
            }

            switch (whichArrayList){
                case LOAD_FOLDER:
                    folder_list = new HashMap<CharSequence, File>();
                    break;
                case LOAD_VIDEO_INFO:
                    url_video_info_list = new HashMap<String, ArrayList<String>>();
                    new LoadListTask().execute();
                    break;
                case LOAD_HISTORY_LIST:
                    history_to_startTime_list = new HashMap<String, Integer>();
                    break;
            }
        }
    }

    /**
     * Opening with MODE_PRIVATE truncates the file, so each write replaces the stored map.
     * LOAD_FOLDER writes the folder map; LOAD_VIDEO_INFO writes the video info map and then the
     * history map to their own files. Any other selector writes nothing.
     */
    private void writeArrayList(int whichArrayList) throws IOException {
        switch (whichArrayList){
            case LOAD_FOLDER:
                outputFileStream = openFileOutput(folderListFile, Context.MODE_PRIVATE);
                oos = new ObjectOutputStream(outputFileStream);
                oos.writeObject(folder_list);
                oos.close();
                outputFileStream.close();
                break;
            case LOAD_VIDEO_INFO:
                outputFileStream = openFileOutput(video_info, Context.MODE_PRIVATE);
                outputHistoryStream = openFileOutput(historyTimeFile, Context.MODE_PRIVATE);
                try{
                    oos = new ObjectOutputStream(outputFileStream);
                    oos.writeObject(url_video_info_list);
                    oos.close();
                    outputFileStream.close();
                    historyOutput = new ObjectOutputStream(outputHistoryStream);
                    historyOutput.writeObject(history_to_startTime_list);
                    historyOutput.close();
                    outputHistoryStream.close();
                } catch (StreamCorruptedException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
        }

    }

    /**
     * Expects three selectors; an IOException that escapes one read skips the reads after it.
     */
    private class ReadDataTask extends AsyncTask<Integer, Void, Void> {

        @Override
        protected Void doInBackground(Integer... params) {
            try {
                readArrayList(params[0]);
                readArrayList(params[1]);
                readArrayList(params[2]);
            } catch (IOException e) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Writes the one selected map off the screen's thread; a failure to open or write the file is
     * dropped.
     */
    private class WriteDataTask extends AsyncTask<Integer, Void, Void> {

        @Override
        protected Void doInBackground(Integer... params) {
            try {
                writeArrayList(params[0]);
            } catch (IOException e) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Only taps on a row's title open the context menu, whose handler reads the row from that
     * view's siblings.
     */
    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.title){
            openContextMenu(v);
        }

    }

    /**
     * filename is the new base name without extension, and it must be a String, because
     * createFile2 casts it; the other arguments describe the video being renamed.
     */
    public void setFile2(CharSequence filename, String vid_title, String fileduration, String video_url, String video_id){
        createFile2(filename,vid_title,fileduration,video_url,video_id);
    }

    private void createFile2(CharSequence filename, String vid_title, String fileduration, String video_url, String video_id){
        new_file = (String) filename;
        video_title = vid_title;
        vid_duration = fileduration;
        vid_video_url = video_url;
        this.video_id = video_id;
        // The selector passed here is not what drives the work: doInBackground calls
        // createNewFile2, which reads the fields just set.
        new ReadArrayListDataTask().execute(LOAD_VIDEO_INFO);
    }

    /**
     * Runs the rename in the background and hands any IOException to onPostExecute, which on the
     * screen's thread reports success and opens the main list, or reports that the file could not
     * be renamed.
     */
    private class ReadArrayListDataTask extends AsyncTask<Integer, Void, IOException> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Toast.makeText(FolderActivity.this,"updating...",Toast.LENGTH_LONG).show();
        }

        @Override
        protected IOException doInBackground(Integer... params) {
            // the file is copied here, off the screen's thread
            try{
                createNewFile2();
            }catch(IOException e){
                return e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(IOException e) {
            super.onPostExecute(e);
            if(e==null){
                Toast.makeText(FolderActivity.this,"Selected file has been renamed!",Toast.LENGTH_LONG).show();
                i = new Intent(FolderActivity.this,PurePlayerMainList.class);
                startActivity(i);
            }else{
                Toast.makeText(FolderActivity.this,"Cannot rename file",Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The display name lies between the last separator and the last dot, so the path must contain
     * a dot after its last separator. For /sdcard/F/clip.mp4 and new_file "movie": display name
     * "clip", parent "/sdcard/F/", key "/sdcard/F/movie.mp4". An unchanged name does nothing, yet
     * the caller still reports success.
     */
    public void createNewFile2() throws IOException{
        String display_name = vid_video_url.substring(vid_video_url.lastIndexOf(File.separator)+1,vid_video_url.lastIndexOf("."));
        if(display_name.equals(new_file)){

        }else {
            String parent_url = vid_video_url.substring(0,vid_video_url.lastIndexOf(File.separator)+1);
            key = parent_url+new_file+vid_video_url.substring(vid_video_url.lastIndexOf("."));
            // Built in the order path, title, id, duration, matching the indexes LoadArrayList
            // reads.
            rename_video_info_list = new ArrayList<String>();
            rename_video_info_list.add(key);
            rename_video_info_list.add(video_title);
            rename_video_info_list.add(video_id);
            rename_video_info_list.add(vid_duration);

            // copy the old file to the new name, then delete the old one
            File oldFile = new File(vid_video_url);
            File newFile = new File(key);
            int fileSize;
            InputStream in = new FileInputStream(oldFile);
            OutputStream out = new FileOutputStream(newFile);
            byte[] buffer = new byte[1024];

            // read returns -1 at end of stream, which ends the loop; each pass writes exactly the
            // bytes just read.
            while ((fileSize = in.read(buffer)) > 0) {
                try {
                    out.write(buffer, 0, fileSize);
                } catch (IOException e) {
                    // the copy is not whole: the old file stays
                    in.close();
                    out.close();
                    throw e;
                }
            }

            try {
                in.close();
                out.close();
            } catch (IOException e) {

            }
            // the new name is recorded once the copy is whole
            url_video_info_list.put(key,rename_video_info_list);
            url_video_info_list.remove(vid_video_url);
            // Written here directly because this already runs on a background thread; only the
            // video info file is rewritten, not the history file.
            outputFileStream = openFileOutput(video_info, Context.MODE_PRIVATE);
            try{
                oos = new ObjectOutputStream(outputFileStream);
                oos.writeObject(url_video_info_list);
                // The old file is deleted only after the map has been written to the stream.
                oldFile.delete();
                oos.close();
                outputFileStream.close();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
                    final Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory()));
                    // Below KitKat a sticky media-mounted broadcast triggers a rescan of the whole
                    // storage.
                    sendStickyBroadcast(intent);
                } else {
            final Intent mediaScanIntent = new Intent
                    (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            mediaScanIntent.setData(Uri.parse("file://" + Environment.getExternalStorageDirectory().getPath()));
                    sendBroadcast(mediaScanIntent);
                }

            }catch(IOException e){
                // the video info is not recorded: the rename is not done
                outputFileStream.close();
                throw e;
            }
        }

    }

}
