/*
 * Plays a video stream, whose URL arrives as the "url" intent extra, on a TextureView through one
 * MediaPlayer, with on-screen controls and touch gestures. onCreate sets the data source and
 * listeners, the player is prepared once the texture's surface exists, and onPrepared sizes the
 * view, starts playback and begins a 100 ms loop that refreshes the time labels and seek bar.
 * Buttons toggle keep-screen-on, pause and resume, cycle three view sizes, or return to the list;
 * vertical drags on the left or right third set window brightness or music volume. The field mp is
 * shared by the callbacks and is set to null whenever the player is released, which several
 * callbacks test before using it.
 */
package com.daldanix.purityplayer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.TextureView.SurfaceTextureListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

public class StreamVideoPlayer extends Activity implements
		SurfaceTextureListener, OnErrorListener, OnPreparedListener,
		OnCompletionListener, OnBufferingUpdateListener, OnInfoListener,
		OnSeekCompleteListener, OnVideoSizeChangedListener, OnClickListener,
		OnTouchListener {

	/**
	 * Shared by the callbacks below; set to null each time the player is released, so null means
	 * there is no usable player.
	 */
	public MediaPlayer mp; 

	private TextureView vidView;
	private Uri vidUri;
	private Intent video_intent, mainListIntent;
	private ProgressDialog pDialog;
	/**
	 * Length of the stream in milliseconds, used as the seek bar maximum; duration holds the same
	 * value for the time label.
	 */
	private double total_time = 0;
	/**
	 * Becomes 1 after the first onPrepared so the setup there runs once; a later prepare, such as
	 * the one from the file button, skips it.
	 */
	private int oneTimeOnly = 0;
	private TextView play_time, duration_time, volumnText, brightnessText;
	private SeekBar seek_bar;
	private Handler mediaHandler = new Handler();
	/**
	 * Last playback position in milliseconds, refreshed by UpdateVideoTime; it is 0 at first, so
	 * the first prepare seeks to the start.
	 */
	private int startTime = 0;
	private String single_video_uri;
	private double duration = 0;
	private ImageButton wake_lock, play_video, select_video, full_screen;
	/**
	 * play_video_control is true while paused or after completion, meaning the play button will
	 * resume; back_ward is set by the file button so the next onPrepared opens the list.
	 */
	private boolean wake_on = false, play_video_control = false,
			back_ward = false;
	private RelativeLayout control_layout, control_button_layout;
	private LinearLayout control_button_one_layout;
	private Surface surface;
	private int volumn, maxStreamVolumn, defaultStremVolumn;
	/**
	 * True while the controls are hidden; it starts false, so the first middle tap hides them.
	 */
	private boolean tab_once = false;
	private AudioManager audioManager;
	private int brightness_percent, volumn_percent;
	private String brightness_string, volumn_string;
	/**
	 * viewWidth and viewHeight are the current size of the video view in pixels, set by
	 * initVideoViewSize and updateTextureViewSize and used to split touches into thirds.
	 */
	private float brightness_level, viewWidth, viewHeight, viewWidthThird;
	private WindowManager.LayoutParams lp;
	private float scaleX, scaleY, video_Width, video_Height, pivotPointX,
			pivotPointY;
	private Matrix matrix = new Matrix();
	/**
	 * Index into video_size of the mode the size button picks next; starting at 1 makes the first
	 * press choose Vertical.
	 */
	private int size_does_matter = 1;
	private DisplayMetrics dm;
	private String select_video_size;
	private String[] video_size = { "Original", "Vertical", "Stretch" };
	private ViewGroup.LayoutParams layoutParams;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, so this comes first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		this.getWindow().setFormat(android.graphics.PixelFormat.UNKNOWN);

		// Kept so touch gestures can change screenBrightness and write it back with setAttributes.
		lp = this.getWindow().getAttributes();

		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

		maxStreamVolumn = audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		// Volume on entry, put back by reset when the player is torn down so gesture changes do
		// not outlast playback.
		defaultStremVolumn = audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);

		setContentView(R.layout.stream);

		vidView = (TextureView) findViewById(R.id.smoothVideo);

		vidView.setSurfaceTextureListener(this);

		vidView.setOnTouchListener(this);

		// Created before videoReady, which needs it to set the data source; preparing waits until
		// the texture surface is available.
		mp = new MediaPlayer();

		dm = getResources().getDisplayMetrics();

		video_intent = getIntent();

		// fetch stream url from extras bundle
		single_video_uri = video_intent.getStringExtra("url");

		// Shows the buffering dialog and configures the player; on failure mp becomes null and the
		// list opens.
		videoReady(single_video_uri);

		initButtons();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Only tears down when the activity is really ending; a plain pause leaves the player as
		// it is.
		if (this.isFinishing()) {
			if (mp != null) {
				// reset runs first so the screen flag and volume are restored before the player
				// goes away.
				reset();
				mp.stop();
				mp.release();
				mp = null;
			}
		}
	}
	
	private void videoReady(String uri) {
		createProgressDialog();
		vidUri = Uri.parse(uri);
		try {
			// A URI that cannot be opened throws here, skipping the listener setup below and going
			// straight to the catch.
			mp.setDataSource(this, vidUri);
			mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mp.setOnBufferingUpdateListener(this);
			mp.setOnCompletionListener(this);
			mp.setOnPreparedListener(this);
			mp.setOnErrorListener(this);
			mp.setLooping(false);

		} catch (Exception e) {
			Log.e("Error", String.valueOf(e.getMessage()));
			e.printStackTrace();
			// a stream that cannot be opened goes back to the list, as a playback error does
			mp.release();
			mp = null;
			pDialog.dismiss();
			mainListIntent = new Intent(StreamVideoPlayer.this,
					PurePlayerMainList.class);
			this.startActivity(mainListIntent);
		}

	}

	private void createProgressDialog() {
		pDialog = new ProgressDialog(StreamVideoPlayer.this);
		pDialog.setTitle("Streaming video...");
		pDialog.setMessage("Buffering...");
		pDialog.setIndeterminate(true);
		// Not cancelable, so the dialog stays until onPrepared or an error dismisses it.
		pDialog.setCancelable(false);
		pDialog.show();
	}

	public void initButtons() {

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

		seek_bar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only user drags seek, since the updates from UpdateVideoTime arrive with
				// fromUser false; progress is in milliseconds because the maximum is the duration.
				if (fromUser) {
					if (mp.isPlaying() || play_video_control) {
						mp.seekTo(progress);
					}
				}

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

	}

	/** Called when MediaPlayer has completed a seek */
	@Override
	public void onSeekComplete(MediaPlayer mp) {

	}

	/** Start time update for seekbar */
	private Runnable UpdateVideoTime = new Runnable() {
		// Runs on the main thread through mediaHandler and posts itself again every 100 ms while
		// mp is not null; releasing the player or any exception ends the loop.
		public void run() {
			try {
				if (mp != null) {
					startTime = mp.getCurrentPosition();

					// Splits milliseconds into minutes and leftover seconds, e.g. 125000 ms gives
					// 2 minutes and 125 - 120 = 5 seconds, shown as 02 : 05.
					play_time
							.setText(String
									.format("%02d : %02d",
											TimeUnit.MILLISECONDS.toMinutes(startTime),
											TimeUnit.MILLISECONDS
													.toSeconds(startTime)
													- TimeUnit.MINUTES
															.toSeconds(TimeUnit.MILLISECONDS
																	.toMinutes(startTime))));

					duration_time
							.setText(String
									.format("%02d : %02d",
											TimeUnit.MILLISECONDS.toMinutes((long) duration),
											TimeUnit.MILLISECONDS
													.toSeconds((long) duration)
													- TimeUnit.MINUTES
															.toSeconds(TimeUnit.MILLISECONDS
																	.toMinutes((long) duration))));

					seek_bar.setProgress(startTime);
					mediaHandler.postDelayed(this, 100);
				}
			} catch (Exception e) {
			}
		}
	};

	/** Called when MediaPlayer has completed playing video */
	@Override
	public void onCompletion(MediaPlayer mediaplayer) {
		// Marks the player as stopped so the next play button press calls start again.
		play_video_control = true;
		play_video.setImageResource(R.drawable.btn_play);

	}

	/** Called when MediaPlayer is ready */
	@Override
	public void onPrepared(MediaPlayer mediaplayer) {

		pDialog.dismiss();

		// First prepare only: size the view to the video, start playing and start the time loop.
		if (oneTimeOnly == 0) {
			initVideoViewSize();
			duration = mediaplayer.getDuration();
			// startTime is still 0 on the first prepare, so playback begins at the start.
			mediaplayer.seekTo(startTime);
			mediaplayer.start();
			play_video.setImageResource(R.drawable.btn_pause);

			total_time = mediaplayer.getDuration();
			seek_bar.setMax((int) total_time);
			oneTimeOnly = 1;

			mediaHandler.postDelayed(UpdateVideoTime, 100);
		}

		// Set by the file button, whose stop and prepareAsync lead back here; with oneTimeOnly
		// already 1 only this branch runs, opening the list.
		if (back_ward) {

			try {
				mainListIntent = new Intent(StreamVideoPlayer.this,
						PurePlayerMainList.class);
				this.startActivity(mainListIntent);
			} catch (Exception e) {
			}

		}
	}

	/** Called when MediaPlayer has indicated an error */
	@Override
	public boolean onError(MediaPlayer mediaplayer, int what, int extra) {
		pDialog.dismiss();
		mediaplayer.stop();
		mediaplayer.release();
		mp = null;
		mainListIntent = new Intent(StreamVideoPlayer.this,
				PurePlayerMainList.class);
		this.startActivity(mainListIntent);
		// Returning true reports the error as handled, so MediaPlayer does not go on to call
		// onCompletion.
		return true;
	}

	/** Called when MediaPlayer reports info or a warning */
	@Override
	public boolean onInfo(MediaPlayer mediaplayer, int whatInfo, int extra) {
		// false leaves info events unhandled.
		return false;
	}

	/** Called to update status in buffering a media stream */
	@Override
	public void onBufferingUpdate(MediaPlayer mediaplayer, int percent) {

	}

	@Override
	public void onClick(View button) {

		switch (button.getId()) {

		// Toggles FLAG_KEEP_SCREEN_ON on the window and swaps the lock icon to match.
		case R.id.btnWakeLock:

			if (!wake_on) {

				wake_lock.setImageResource(R.drawable.ic_lock_lock);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

				wake_on = true;

			} else {

				wake_lock.setImageResource(R.drawable.ic_lock_idle_lock);
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

				wake_on = false;
			}
			break;

		case R.id.btnPlay:

			// false means playing, so this press pauses; true means paused or finished, so it
			// resumes.
			if (!play_video_control) {
				mp.pause();

				play_video_control = true;

				play_video.setImageResource(R.drawable.ic_media_play);

			} else if (play_video_control) {

				mp.start();

				play_video_control = false;

				play_video.setImageResource(R.drawable.ic_media_pause);

			}
			break;

		case R.id.btnFile:

			// Stopping then preparing again makes onPrepared fire with back_ward set, which opens
			// the list.
			mp.stop();
			mp.prepareAsync();
			back_ward = true;
			break;

		case R.id.btnStretch:

			updateTextureViewSize();
			break;
		}
	}

	/**
	 * Restores what the gestures and wake button change: clears keep-screen-on and sets music
	 * volume back to its value at onCreate.
	 */
	private void reset() {

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
				defaultStremVolumn, 0);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		finish();
	}

	private void initVideoViewSize() {

		// Sizes the view to the video's own pixel size with an identity scale about its center;
		// scaleX and scaleY stay 1 and are reused by updateTextureViewSize.
		video_Width = mp.getVideoWidth();
		video_Height = mp.getVideoHeight();

		scaleX = 1.0f;
		scaleY = 1.0f;

		viewWidth = video_Width;
		viewHeight = video_Height;

		pivotPointX = viewWidth / 2;
		pivotPointY = viewHeight / 2;

		matrix.setScale(scaleX, scaleY, pivotPointX, pivotPointY);

		layoutParams = vidView.getLayoutParams();
		layoutParams.width = (int) viewWidth;
		layoutParams.height = (int) viewHeight;

		vidView.setTransform(matrix);
		vidView.setLayoutParams(layoutParams);


	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
			int height) {
		// The player can only render once it has this surface, so preparing starts here; mp is
		// null if videoReady failed.
		this.surface = new Surface(surface);
		if (mp != null) {
			mp.setSurface(this.surface);
			mp.prepareAsync();
		}
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
			int height) {

	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {

		// Returning true below lets the view release the SurfaceTexture itself; the Surface
		// wrapper is released here and the player is torn down since it has nowhere to draw.
		this.surface.release();
		if (mp != null) {

			reset();
			mp.stop();
			mp.release();
			mp = null;
		}
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {

	}

	@Override
	protected void onStop() {

		// Leaving the screen releases the player and finishes the activity, so playback neither
		// continues in the background nor resumes later.
		if (mp != null) {

			reset();
			mp.stop();
			mp.release();
			mp = null;
		}

		super.onStop();
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (newConfig.keyboardHidden == Configuration.KEYBOARDHIDDEN_YES
				|| newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Touches are split into thirds of the video view width: the left third sets brightness,
		// the right third sets volume, and middle taps toggle the controls.
		viewWidthThird = viewWidth / 3;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:

			break;
		case MotionEvent.ACTION_MOVE:

			// change brightness
			if (event.getX() <= viewWidthThird) {

				// Height above the touch as a fraction of the view, clamped to 0..1; e.g.
				// viewHeight 1000 and y 250 give 0.75, shown as 75%.
				brightness_level = (viewHeight - event.getY()) / viewHeight;

				if (brightness_level > 1) {
					brightness_level = 1;
				}
				if (brightness_level < 0) {
					brightness_level = 0;
				}

				brightness_percent = (int) (brightness_level * 100);

				brightness_string = "B : " + brightness_percent + "%";

				brightnessText.setText(brightness_string);
				brightnessText.setVisibility(View.VISIBLE);

				// Overrides brightness for this window only.
				lp.screenBrightness = brightness_level;
				getWindow().setAttributes(lp);

			}

			// change volume
			else if (event.getX() >= (viewWidthThird * 2)) {

				// Same mapping scaled to the stream maximum; e.g. maximum 15, viewHeight 1000 and
				// y 400 give 15 * 600 / 1000 = 9, and 100 * 9 / 15 = 60%.
				volumn = (int) ((maxStreamVolumn * (viewHeight - event.getY())) / viewHeight);

				if (volumn > maxStreamVolumn) {
					volumn = maxStreamVolumn;
				}
				if (volumn < 0) {
					volumn = 0;
				}

				volumn_percent = (100 * volumn) / maxStreamVolumn;

				volumn_string = "V : " + volumn_percent + "%";

				volumnText.setText(volumn_string);
				volumnText.setVisibility(View.VISIBLE);

				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumn,
						0);

			}
			break;
		case MotionEvent.ACTION_UP:

			// A tap ending in the middle third toggles the control layouts; ending elsewhere hides
			// the brightness and volume labels shown during the drag.
			if (event.getX() > viewWidthThird && event.getX() < viewWidthThird * 2) {
				// control visibility
				
				if (tab_once) {

					control_layout.setVisibility(View.VISIBLE);
					
					control_button_layout.setVisibility(View.VISIBLE);
					control_button_one_layout.setVisibility(View.VISIBLE);
					
					tab_once = false;

				} else {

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
		}
		
		// Consuming ACTION_DOWN keeps the following MOVE and UP events coming to this listener.
		return true;
	}

	private void updateTextureViewSize() {

		// Reads the mode at the current index, then advances the index with wrap-around, so
		// presses cycle Vertical, Stretch, Original.
		select_video_size = video_size[size_does_matter];
		size_does_matter = size_does_matter + 1;
		if (size_does_matter > video_size.length - 1) {
			size_does_matter = 0;
		}

		if (select_video_size.equals(video_size[0])) {

			viewWidth = video_Width;
			viewHeight = video_Height;

		} else if (select_video_size.equals(video_size[1])) {

			// Both sides derive from screen width; with widthPixels 1080 the view becomes 810 by
			// 526 after the int casts below.
			viewWidth = (float) (dm.widthPixels * 0.75);
			viewHeight = (float) (dm.widthPixels * 0.4875);

		} else if (select_video_size.equals(video_size[2])) {

			// Fills the whole display, ignoring the video's own proportions.
			viewWidth = dm.widthPixels;
			viewHeight = dm.heightPixels;

		}

		pivotPointX = viewWidth / 2;
		pivotPointY = viewHeight / 2;

		// The scale is still 1 from initVideoViewSize, so the layout size alone decides how large
		// the picture appears.
		matrix.reset();
		matrix.setScale(scaleX, scaleY, pivotPointX, pivotPointY);

		// layoutParams is the object fetched in initVideoViewSize, so this relies on the video
		// having been prepared first.
		layoutParams.width = (int) viewWidth;
		layoutParams.height = (int) viewHeight;

		vidView.setTransform(matrix);
		vidView.setLayoutParams(layoutParams);
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {

	}

}
