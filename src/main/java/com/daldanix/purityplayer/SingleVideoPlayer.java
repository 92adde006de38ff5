/*
 * Plays one video picked through the launching intent's content URI. onCreate resolves the URI to
 * a file path through MediaStore, sets it as the MediaPlayer's data source and shows a blocking
 * progress dialog. Preparation only starts once the TextureView's surface exists, and onPrepared
 * then sizes the view, starts playback and launches a 100 ms timer that drives the time labels and
 * seek bar. Touch drags on the left or right third change view alpha or music volume, a tap in the
 * middle third toggles the controls, and buttons toggle keep-screen-on, play and pause, cycle view
 * sizes and return to the list. Every teardown path restores the screen flag and the launch
 * volume, releases the player and sets mp to null, which the other callbacks check before using
 * it.
 */
package com.daldanix.purityplayer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class SingleVideoPlayer extends Activity implements 
	TextureView.SurfaceTextureListener, MediaPlayer.OnErrorListener, 
	MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
	MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnInfoListener,
	MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener,
	View.OnClickListener, View.OnTouchListener{
	
	
	static final int REQUEST_VIDEO_CAPTURE = 1;
	private Intent intent;
	
	/**
	 * Null after any release; the surface callback, timer and teardown paths check for null before
	 * using it.
	 */
	public MediaPlayer mp;
	
	private double total_time = 0.0;
	/**
	 * Keeps the first-prepare setup in onPrepared to a single run; the later prepare triggered by
	 * the file button skips it.
	 */
	private int oneTimeOnly = 0;
	private Handler mediaHandler = new Handler();
	/**
	 * Playback position in ms, refreshed by the timer; it is still 0 at the first prepare, so
	 * playback starts at the beginning.
	 */
	protected int startTime = 0;
	private double duration = 0.0;
	
	private boolean wake_on = false;
	
	private Surface surface;
	private Intent video_intent;
	
	private TextureView vidView;
	private Uri vidUri;
	
	private ImageButton play_video, select_video, full_screen;
	private ImageButton wake_lock;
	private RelativeLayout control_button_layout;
	private LinearLayout control_button_one_layout;
	private RelativeLayout control_layout;
	
	/**
	 * True while paused by the user or after playback completes; it decides whether the play
	 * button starts or pauses, and it allows seeking while not playing.
	 */
	private boolean play_video_control = false;
	
	private String URL;
	private Uri single_video_uri;
	private ProgressDialog pDialog;
	/**
	 * True while the controls are hidden.
	 */
	private boolean tab_once = false;
	
	private Matrix matrix = new Matrix();
	/**
	 * Index of the next size mode; it starts at 1 because the view begins at the video's own size,
	 * so the first press selects "Vertical".
	 */
	private int size_does_matter = 1;
	private String select_video_size;
	private String[] video_size = new String[]{"Original", "Vertical", "Stretch"};
	
	private DisplayMetrics dm;
	
	private float scaleX, scaleY;
	private float video_Width, video_Height;
	/**
	 * Current view size in pixels; onTouch splits viewWidth into thirds and scales vertical drags
	 * against viewHeight.
	 */
	private float viewWidth, viewHeight, viewWidthThird;
	private float pivotPointX, pivotPointY;
	private ViewGroup.LayoutParams layoutParams;
	
	private WindowManager.LayoutParams lp;
	
	private AudioManager audioManager;
	private int maxStreamVolumn;
	/**
	 * Volume at launch, restored by reset so that swipe changes do not outlive the activity.
	 */
	private int defaultStremVolumn;
	
	private TextView volumnText, brightnessText;
	
	private int volumn, volumn_percent, brightness_percent;
	private float brightness_level;
	private String volumn_string, brightness_string;
	
	private TextView play_time, duration_time;
	private SeekBar seek_bar;
	
	/**
	 * Set by the file button so the next onPrepared opens the list activity.
	 */
	private boolean back_ward;
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.getWindow().setFormat(PixelFormat.UNKNOWN);
		
		lp = this.getWindow().getAttributes();
		
		audioManager = (AudioManager) this.getSystemService(AUDIO_SERVICE);
		maxStreamVolumn = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		defaultStremVolumn = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		
		setContentView(R.layout.single_main);
		
		vidView = (TextureView) findViewById(R.id.smoothVideo);
		
		// Playback cannot start until this listener reports an available surface.
		vidView.setSurfaceTextureListener(this);
		vidView.setOnTouchListener(this);
		
		mp = new MediaPlayer();
		
		dm = getResources().getDisplayMetrics();
		
		video_intent = getIntent();
		single_video_uri = video_intent.getData();
		
		// The path from MediaStore becomes the data source, so the URI must resolve to a
		// MediaStore video row.
		URL = getRealPathFromURI(single_video_uri);
		
		videoReady(URL);
		
		initButtons();
	}

	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Releases only when the activity is really finishing; onStop covers the other cases.
		if(this.isFinishing()) {
			if(mp != null) {
				reset();
				mp.stop();
				mp.release();
				mp = null;
			}
		}	
	}

	/**
	 * The progress dialog shown here stays up until onPrepared or onError dismisses it. On failure
	 * the player is released and nulled, which keeps onSurfaceTextureAvailable from preparing it,
	 * and the list activity is opened.
	 */
	private void videoReady(String url) {
		
		createProgressDialog();
		
		vidUri = Uri.parse(new File(url).toString());
		
		try {	
			mp.setDataSource(this, vidUri);
			mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
			
			mp.setOnBufferingUpdateListener(this);
			mp.setOnCompletionListener(this);
			mp.setOnPreparedListener(this);
			mp.setOnErrorListener(this);
			
			// Without looping, onCompletion fires at the end of the video.
			mp.setLooping(false);	
		} catch (Exception e) {
			Log.e("Error", String.valueOf(e.getMessage()));
			e.printStackTrace();
			// a video that cannot be opened goes back to the list, as a playback error does
			mp.release();
			mp = null;
			pDialog.dismiss();
			intent = new Intent(this, PurePlayerMainList.class);
			startActivity(intent);
		}
	}
	
	/**
	 * Returns the DATA column of the first row the content resolver yields for the URI, which is
	 * the file path MediaStore records for that video. The cursor is closed before returning.
	 */
	protected String getRealPathFromURI(Uri uri) {
		
	    String[] proj = { MediaStore.Video.Media.DATA};
	    Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
	    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
	    cursor.moveToFirst();
	    String path = cursor.getString(column_index);
	    cursor.close();
	    return path;
	}
	
	private void createProgressDialog() {
		
		pDialog = new ProgressDialog(this);
        pDialog.setTitle("Prepare video...");
        pDialog.setMessage("Buffering...");
        pDialog.setIndeterminate(true);
        pDialog.setCancelable(false);
        // Cannot be cancelled by the user, so only the player callbacks close it.
        pDialog.show();	
	}
	
	public void initButtons()
    {    	  	
		volumnText = (TextView) findViewById(R.id.volumnText);
    	brightnessText = (TextView) findViewById(R.id.brightnessText);
    	
    	play_time = (TextView) findViewById(R.id.play_time);
    	duration_time = (TextView) findViewById(R.id.duration_time);
    	seek_bar = (SeekBar) findViewById(R.id.videoSeekBar);
    	
    	control_layout = (RelativeLayout) findViewById(R.id.control_container); 	
    	control_button_layout = (RelativeLayout) findViewById(R.id.imageButtonContainer); 
    	control_button_one_layout = (LinearLayout) findViewById(R.id.imageButtonContainerOne); 
    	
    	wake_lock = (ImageButton) findViewById(R.id.btnWakeLock);
    	wake_lock.setOnClickListener(this);
    	
    	play_video = (ImageButton) findViewById(R.id.btnPlay);
    	play_video.setOnClickListener(this);
    	
    	select_video = (ImageButton) findViewById(R.id.btnFile);
    	select_video.setOnClickListener(this);
    	
    	full_screen = (ImageButton) findViewById(R.id.btnStretch);
    	full_screen.setOnClickListener(this);
 
   	    seek_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}		
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}	
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				
				// Ignores the timer's own setProgress calls, which would otherwise seek the player
				// every 100 ms.
				if(fromUser) {
					// Progress is in ms because setMax uses the duration, so it maps directly to a
					// player position.
					if (mp.isPlaying() || play_video_control) {
						mp.seekTo(progress);
					}
				}
			}
		});
    }
	  	
	public void onCompletion(MediaPlayer _mediaPlayer)
    {
		 play_video_control = true;
		 play_video.setImageResource(R.drawable.btn_play);	 		
    }

	public void onPrepared(MediaPlayer player)
	{		
		// Runs on every prepare, including the one started by the file button.
		pDialog.dismiss();
		
		if (oneTimeOnly == 0) 
		{
			initVideoViewSize();
			
			duration = player.getDuration();
			
			player.seekTo(startTime);
			player.start();
			
			play_video.setImageResource(R.drawable.btn_pause);
	
			total_time = player.getDuration();   
						
			// The seek bar max is the duration in ms, e.g. a 95 s video gives 95000, so each
			// progress step is 1 ms.
			seek_bar.setMax((int) total_time);
			
			oneTimeOnly = 1;
			
			mediaHandler.postDelayed(UpdateVideoTime, 100);
		}
		
		// After the file button's re-prepare, opens the list; the resulting onStop then releases
		// the player and finishes this activity. A failed launch is ignored.
		if(back_ward) {
			try {
				this.startActivity(getListIntent());				
			} catch (Exception e) {
			}
		}
	}
	
	protected Intent getListIntent() {
		return new Intent(this, PurePlayerMainList.class);
	}

	/**
	 * Reposts itself every 100 ms while mp is non-null. Once mp is nulled, or any exception is
	 * thrown, the repost is not reached and the loop ends.
	 */
	private Runnable UpdateVideoTime = new Runnable()
	{
		public void run()
		{
			try {
				if (mp != null){
					startTime = mp.getCurrentPosition();
				
					// Minutes, then leftover seconds: 125000 ms gives 2 minutes and 125 − 120 = 5
					// seconds, shown as "02 : 05".
					play_time.setText(String.format("%02d : %02d",
							TimeUnit.MILLISECONDS.toMinutes(startTime),
							TimeUnit.MILLISECONDS.toSeconds(startTime) -
							TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(startTime))));

					duration_time.setText(String.format("%02d : %02d",
							TimeUnit.MILLISECONDS.toMinutes((long) duration),
							TimeUnit.MILLISECONDS.toSeconds((long) duration) -
							TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) duration))));

					seek_bar.setProgress(startTime);
					mediaHandler.postDelayed(this, 100);
				}
			} catch (Exception e) {
			}
		}
	};

	public void onBufferingUpdate(MediaPlayer mediaplayer, int percent)
	{	
	}
	
	/**
	 * Gives the TextureView the video's own pixel size with an identity scale about its center,
	 * e.g. 640x360 for a 640x360 video. It also stores the layout params that
	 * updateTextureViewSize reuses.
	 */
	private void initVideoViewSize(){
		
		video_Width = mp.getVideoWidth();
		video_Height = mp.getVideoHeight();
		
		scaleX = 1.0f;
		scaleY = 1.0f;
		
		viewWidth = video_Width;
		viewHeight = video_Height;
	
		pivotPointX = video_Width/2;
		pivotPointY = video_Height/2;
		
		matrix.setScale(scaleX, scaleY, pivotPointX, pivotPointY);
		
		layoutParams = vidView.getLayoutParams();
		
		layoutParams.width = (int) viewWidth;
		layoutParams.height = (int) viewHeight;
		
		vidView.setTransform(matrix);
		vidView.setLayoutParams(layoutParams);
	}

	/**
	 * Returning true marks the error handled, so MediaPlayer does not go on to call onCompletion.
	 * The user is sent back to the list.
	 */
	public boolean onError(MediaPlayer mediaplayer, int what, int extra)
	{
		pDialog.dismiss();
		mediaplayer.stop();
		mediaplayer.release();
		
		intent = new Intent(this, PurePlayerMainList.class);
		startActivity(intent);
		
		return true;
	}
	
	public void onClick(View v)
	{
		switch(v.getId()){			
			case R.id.btnWakeLock: {
				if(!wake_on) {
					wake_lock.setImageResource(R.drawable.ic_lock_lock);	
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					wake_on = true;
				}else {
					wake_lock.setImageResource(R.drawable.ic_lock_idle_lock);	
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					wake_on = false;
				}
			}
			break;
			
			// stop leaves the player in the stopped state, where it must be prepared again; the
			// prepared callback then sees back_ward and opens the list. That callback arrives
			// later on the main thread, so setting the flag after prepareAsync still takes effect.
			case R.id.btnFile: {
				mp.stop();
				mp.prepareAsync();
				
				back_ward = true;
			}
			break;
			
			case R.id.btnPlay:{
				// False means playing, so this press pauses.
				if(!play_video_control) {
					mp.pause();
					play_video_control = true;
					play_video.setImageResource(R.drawable.ic_media_play);
					
				}else if(play_video_control) {
					mp.start();
					play_video_control = false;
					play_video.setImageResource(R.drawable.ic_media_pause);	
				}	
			}
			break;
			
			case R.id.btnStretch:{				
				updateTextureViewSize();		
			}
			break;	
		}	
	}
	
	/**
	 * Runs before each release: clears keep-screen-on and puts the music stream back to the launch
	 * volume.
	 */
	private void reset() {
		
	    this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, defaultStremVolumn, 0);
	}


	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		return false;
	}


	public void onSeekComplete(MediaPlayer mp) {
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		finish();
	}


	/**
	 * Binds the player to the new surface and starts asynchronous preparation, which ends in
	 * onPrepared or onError. Nothing is prepared if videoReady already released the player.
	 */
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {

		this.surface = new Surface(surface);
		
		if(mp != null) {
			mp.setSurface(this.surface);	
			mp.prepareAsync();
		}
		
	}


	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
			int height) {
		
	}


	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		
		this.surface.release();
		if(mp != null) {
			reset();
			mp.stop();
			mp.release();
			mp = null;
		}
		
		// Returning true lets the TextureView release the SurfaceTexture itself.
		return true;
	}


	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		
	}


	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		
	}

	/**
	 * Leaving the screen for any reason ends playback: the player is released and the activity
	 * finishes.
	 */
	@Override
	protected void onStop() {
	
		if(mp != null) {
			reset();
			mp.stop();
			mp.release();
			mp = null;		
		}	
		
		super.onStop();
		
		finish();
	}

	
	/* (non-Javadoc)
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		if (newConfig.keyboardHidden == Configuration.KEYBOARDHIDDEN_YES 
				|| newConfig.orientation == 
				Configuration.ORIENTATION_LANDSCAPE) {
			
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			
		}
	}


	/**
	 * Zones are thirds of viewWidth, the view's current width, not the screen's. Returning true
	 * consumes every event, so the view keeps receiving the MOVE and UP events of a gesture.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		 
		viewWidthThird = viewWidth/3;
		int action = event.getAction();
        switch (action) {   
        	case MotionEvent.ACTION_UP:        	    		
        		// Strict bounds: a tap exactly on a third boundary hides the level labels instead
        		// of toggling the controls.
        		if(event.getX() > viewWidthThird && event.getX() < viewWidthThird * 2) {      		        		
        			if(tab_once) {
        				control_layout.setVisibility(View.VISIBLE);
        				control_button_layout.setVisibility(View.VISIBLE);
        		    	control_button_one_layout.setVisibility(View.VISIBLE);
            			tab_once = false;
            		}else{           			
            			control_layout.setVisibility(View.GONE);
            			control_button_layout.setVisibility(View.GONE);
        		    	control_button_one_layout.setVisibility(View.GONE);
            			tab_once = true;
            		}
        		} else {    			
        			brightnessText.setVisibility(View.GONE);
                	volumnText.setVisibility(View.GONE);
        		}
        		break;  

	        case MotionEvent.ACTION_MOVE:
	        	if(event.getX() <= viewWidthThird) {         		
	            	
	            	// The height above the touch point as a fraction of viewHeight, e.g.
	            	// viewHeight 360 and y 90 give 0.75, shown as "B : 75%". It is applied as view
	            	// alpha, which dims the video rather than the screen.
	            	brightness_level = (viewHeight-event.getY())/viewHeight;           	
	            	
	            	if(brightness_level > 1.0f) {
	            		brightness_level = 1.0f;
	            	}
	            	        	
	            	if(brightness_level < 0.0f) {
	            		brightness_level = 0.0f;
	            	}
	            		
	            	brightness_percent = (int) (brightness_level * 100);
	            	brightness_string = "B : " + brightness_percent + "%";
	            	
	            	brightnessText.setText(brightness_string);
	            	brightnessText.setVisibility(View.VISIBLE);
	            	
	            	vidView.setAlpha(brightness_level);
		            
	            }else if(event.getX() >= 2*viewWidthThird) {
	            	// With max 15, viewHeight 360 and y 90: 15·270/360 = 11.25, truncated to 11,
	            	// shown as 1100/15 = "V : 73%".
	            	volumn = (int) (maxStreamVolumn*(viewHeight-event.getY())/viewHeight);               	
	            	if(volumn > maxStreamVolumn) {
	               		volumn = maxStreamVolumn;
	               	}
	            		
	               	if(volumn < 0) {
	               		volumn = 0;
	               	}
	            		
	               	// Relies on a nonzero maximum stream volume.
	               	volumn_percent = (volumn*100)/maxStreamVolumn;  	   
					volumn_string = "V : " + volumn_percent + "%";
					
					volumnText.setText(volumn_string);
					volumnText.setVisibility(View.VISIBLE);		            	
			    	audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumn, 0);
	            }
		    break;
        }        
        return true;
	}
	
	/**
	 * Cycles Vertical, Stretch, Original: the index goes 1→2, 2→3, which wraps to 0, then 0→1.
	 * Vertical uses 0.75 of the screen width, with a height of 0.65 of that width (e.g. 1080 gives
	 * 810x526). Stretch fills the display metrics. The scale stays 1, so only the layout size
	 * changes, and this depends on initVideoViewSize having set layoutParams first.
	 */
	private void updateTextureViewSize(){

		select_video_size = video_size[size_does_matter++];
		
		if(size_does_matter > video_size.length-1) {
			size_does_matter = 0;
		}
		
		if(select_video_size.equals("Original")){
			
			viewWidth = video_Width;
			viewHeight = video_Height;
			
		}else if(select_video_size.equals("Vertical")){
			viewWidth = (float) (dm.widthPixels*0.75);
			viewHeight = (float) (dm.widthPixels*0.4875);
		}else if(select_video_size.equals("Stretch")){
			
			viewWidth = dm.widthPixels;
			viewHeight = dm.heightPixels;
		}
			
		pivotPointX = viewWidth/2;
		pivotPointY = viewHeight/2;
	
		matrix.reset();  
		matrix.setScale(scaleX, scaleY, pivotPointX, pivotPointY);  
			
		layoutParams.width = (int) viewWidth;
		layoutParams.height = (int) viewHeight;
	
		vidView.setTransform(matrix);			
		vidView.setLayoutParams(layoutParams);
	}
}
