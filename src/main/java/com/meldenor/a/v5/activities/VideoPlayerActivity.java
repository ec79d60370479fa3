/*
 * Plays one video full-screen from the "path" intent extra and closes when playback ends or setup
 * fails. onCreate only registers the activity as the surface's callback; the MediaPlayer is built
 * in surfaceCreated, once the surface exists for setDisplay. Paths under the asset prefix are read
 * through an asset file descriptor, and any other path is parsed as a URI. onPause releases the
 * player, and onCompletion finishes the activity.
 */
package com.meldenor.a.v5.activities;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.meldenor.a.v5.utils.MeldenorLog;
import com.meldenor.a.viewer.R;

public class VideoPlayerActivity extends Activity implements SurfaceHolder.Callback, MediaPlayer.OnCompletionListener {

	static final String assetPrefix = "file:///android_asset/";
	MediaPlayer player;
	String path;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_player_activity);
		path = getIntent().getStringExtra("path");
		SurfaceHolder holder = ((SurfaceView) findViewById(R.id.surface)).getHolder();
		holder.addCallback(this);
		// Needed on older Android versions for a MediaPlayer to draw on the surface; later
		// versions set this type themselves and ignore the call.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		try {
			player = new MediaPlayer();
			// A missing extra leaves path null, which throws here and falls into the catch, which
			// logs and finishes.
			if (path.startsWith(assetPrefix)) {
				AssetFileDescriptor fd = getAssets().openFd(path.substring(assetPrefix.length()));
				try {
					// The offset and length pick the asset's bytes out of the packaged file; the
					// caller still owns the descriptor, so the finally closes it whether or not
					// this call succeeds.
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				} finally {
					fd.close();
				}
			} else {
				player.setDataSource(this, Uri.parse(path));
			}
			player.setDisplay(holder);
			player.setOnCompletionListener(this);
			// Synchronous prepare, so the main thread waits until the media is ready.
			player.prepare();
			player.start();
		} catch (Exception e) {
			MeldenorLog.Log("e", "VideoPlayerActivity", "surfaceCreated", this, e);
			finish();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	public void onCompletion(MediaPlayer mp) {
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Null when surfaceCreated never ran or the player was already released; a resume does not
		// rebuild it unless the surface is created again.
		if (player != null) {
			player.release();
			player = null;
		}
	}
}
