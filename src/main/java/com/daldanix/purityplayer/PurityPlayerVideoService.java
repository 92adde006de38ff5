/*
 * Plays a video file given by its path through a MediaPlayer in a Service and posts an ongoing
 * notification with its thumbnail, title and duration. Each onStartCommand reads the extras,
 * releases any previous player and prepares a new one asynchronously; onPrepared starts playback.
 * Tapping the notification opens FolderActivity when a folder title was passed, and
 * PurePlayerMainList otherwise. Completion or destruction cancels the notification and releases
 * the player.
 */
package com.daldanix.purityplayer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;

public class PurityPlayerVideoService  extends Service implements MediaPlayer.OnPreparedListener,MediaPlayer.OnErrorListener,MediaPlayer.OnCompletionListener {

	private MediaPlayer player;
	private Bitmap curThumb;
    /**
     * Returned to every client that binds; getService gives them this service instance.
     */
    private final IBinder videoBind = new VideoBinder();
    private String title,url,folder_path,title_folder,duration;
    private Uri uri;
    private NotificationManager notificationManager;
    /**
     * The same id is used to post and cancel the notification and as the PendingIntent request
     * code.
     */
    private int NOTIFY_ID=0;
    private Intent notIntent;

	@SuppressLint("NewApi") @TargetApi(Build.VERSION_CODES.HONEYCOMB) @Override
	public void onCreate() {
		//create the service
		super.onCreate();
	}
	
	
	private void initMusicPlayer(){
		if (player != null) {
			// a new video replaces the one playing
			player.release();
		}
		player = new MediaPlayer();	
		try {
			player.setDataSource(this, uri);
		} catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
			// a video that cannot be opened is not played: the service ends
			e.printStackTrace();
			stopSelf();
			return;
		}
		// A partial wake lock keeps the CPU running during playback while the screen is off.
		player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		// Returns at once; playback starts only when onPrepared is called.
		player.prepareAsync();
	}
	

	//binder
	public class VideoBinder extends Binder {
		PurityPlayerVideoService getService() { 
			return PurityPlayerVideoService.this;
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return videoBind;
	}
	
	//activity will bind to service 
	@Override
	public boolean onUnbind(Intent intent){
		// False means onRebind is not called when clients bind again.
		return false;
	}


	@Override
	public void onCompletion(MediaPlayer mp) {
		notificationManager.cancel(NOTIFY_ID);
		stopSelf();
		player.pause();
		player.stop();
		player.release();
		// released; onDestroy must not touch it again
		player = null;

	}


	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning false makes MediaPlayer call onCompletion, which cancels the notification and
		// stops the service.
		return false;
	}


	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		

		// retrieve the value
		title = intent.getStringExtra("video_title");
		duration = intent.getStringExtra("video_duration");
		url = intent.getStringExtra("video_url");
		// May return null when no frame can be taken; the notification is then built with a null
		// large icon.
		curThumb = ThumbnailUtils.createVideoThumbnail(url, MediaStore.Images.Thumbnails.MICRO_KIND);
		uri=Uri.parse(new File(url).toString());
		folder_path=intent.getStringExtra("folder");
		title_folder=intent.getStringExtra("title");
		notIntent = new Intent(this, PurePlayerMainList.class);
		initMusicPlayer();	 
		// The manager is looked up once and reused on later starts.
		if (notificationManager == null) {
            notificationManager =(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		}
		
		if(title_folder!=null){
			notIntent = new Intent(this,FolderActivity.class);
			notIntent.putExtra("title", title_folder);
			notIntent.putExtra("folder", folder_path);
		}

		notIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    // FLAG_CANCEL_CURRENT replaces any earlier pending intent with this id, so the
	    // notification carries the newest folder extras.
	    PendingIntent pendInt = PendingIntent.getActivity(this, NOTIFY_ID,
	    notIntent, PendingIntent.FLAG_CANCEL_CURRENT);
	    
		Notification.Builder builder = new Notification.Builder(this);
		  
		builder.setContentIntent(pendInt)
		.setSmallIcon(R.drawable.ic_launcher,0)
		.setLargeIcon(curThumb)
		.setTicker(title)
		.setOngoing(true)
		.setContentTitle(title)
		.setContentText(duration);
		
		Notification not = builder.build();
		
		notificationManager.notify(NOTIFY_ID, not);
		
		// After the process is killed, the service is not restarted until it is started again.
		return Service.START_NOT_STICKY;
	}
	
	@Override 
	  public void onDestroy() { 
	    super.onDestroy();
	    notificationManager.cancel(NOTIFY_ID);
		stopSelf();
		// Checked because onCompletion already released the player and set it to null.
		if (player != null) {
			player.pause();
			player.stop();
			player.release();
		}
	  } 
	
}
