/*
 * Declares a recording screen that only shows the video_recording layout; its listener callbacks
 * take no action and no recorder or camera is opened.
 */
package com.daldanix.purityplayer;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.TextureView;
import android.view.View;

public class VideoCamRecorder extends Activity implements
		TextureView.SurfaceTextureListener, MediaRecorder.OnErrorListener,
		View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.video_recording);
	}

	@Override
	public void onError(MediaRecorder mr, int what, int extra) {

	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
			int height) {

	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		// Returning false tells the view not to release the SurfaceTexture, leaving its release to
		// the app.
		return false;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
			int height) {

	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {

	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Both orientation branches do nothing, so a configuration change only runs the base
		// handling.
		super.onConfigurationChanged(newConfig);

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

		}
	}

}
