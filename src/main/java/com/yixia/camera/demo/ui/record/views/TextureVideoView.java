/*
 * Keeps one MediaPlayer tied to the view's surface: openVideo runs from both setVideoPath and
 * onSurfaceTextureAvailable and goes on only once both are set, so either may come first. The
 * prepared flag gates every query and command to the player, and startWhenPrepared holds a start()
 * that arrives before the prepared callback. Destroying the surface releases the player and the
 * surface, and a new surface opens the stored path again. The video's size, taken from the player,
 * feeds fitCenter.
 */
package com.yixia.camera.demo.ui.record.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

/**
 * Plays one video file on a TextureView through a MediaPlayer. The player opens once both the
 * path and the surface exist; start() before preparation plays as soon as it is prepared. Each
 * change between playing and not playing is reported to the play state listener.
 */
public class TextureVideoView extends TextureView implements TextureView.SurfaceTextureListener {

	public interface OnPlayStateListener {
		void onStateChanged(boolean isPlaying);
	}

	protected MediaPlayer mediaPlayer;
	private String videoPath;
	private Surface surface;
	private boolean prepared;
	private boolean startWhenPrepared;
	protected int videoWidth;
	protected int videoHeight;

	private MediaPlayer.OnPreparedListener onPreparedListener;
	private MediaPlayer.OnCompletionListener onCompletionListener;
	private OnPlayStateListener onPlayStateListener;

	public TextureVideoView(Context context) {
		super(context);
		setSurfaceTextureListener(this);
	}

	public TextureVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSurfaceTextureListener(this);
	}

	public TextureVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setSurfaceTextureListener(this);
	}

	public void setVideoPath(String path) {
		videoPath = path;
		openVideo();
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
		onPreparedListener = listener;
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
		onCompletionListener = listener;
	}

	public void setOnPlayStateListener(OnPlayStateListener listener) {
		onPlayStateListener = listener;
	}

	private void openVideo() {
		if (videoPath == null || surface == null) {
			return;
		}
		// Read before release, which clears prepared and would make isPlaying false; the old
		// player's stop is reported to the listener here.
		boolean wasPlaying = isPlaying();
		release();
		if (wasPlaying) {
			notifyState(false);
		}
		try {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					// Set before the listeners below run, so a start() from the caller's prepared
					// listener plays at once instead of being deferred again.
					prepared = true;
					videoWidth = mp.getVideoWidth();
					videoHeight = mp.getVideoHeight();
					if (onPreparedListener != null) {
						onPreparedListener.onPrepared(mp);
					}
					// A start requested during preparation runs after the caller's listener;
					// start() then clears the flag.
					if (startWhenPrepared) {
						start();
					}
				}
			});
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					notifyState(false);
					if (onCompletionListener != null) {
						onCompletionListener.onCompletion(mp);
					}
				}
			});
			mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
				@Override
				public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
					videoWidth = width;
					videoHeight = height;
				}
			});
			// Any failure from here through prepareAsync drops the new player through release,
			// leaving mediaPlayer null; no listener hears of the error.
			mediaPlayer.setDataSource(videoPath);
			mediaPlayer.setSurface(surface);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setScreenOnWhilePlaying(true);
			// Preparation ends asynchronously; until onPrepared runs, duration and position read 0
			// and seeks are ignored.
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
			release();
		}
	}

	private void release() {
		if (mediaPlayer != null) {
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		// Cleared on every release so a later player is not taken as prepared before its own
		// callback.
		prepared = false;
	}

	private void notifyState(boolean isPlaying) {
		if (onPlayStateListener != null) {
			onPlayStateListener.onStateChanged(isPlaying);
		}
	}

	public boolean isPlaying() {
		return prepared && mediaPlayer != null && mediaPlayer.isPlaying();
	}

	/** Plays now, or as soon as the video is prepared. */
	public void start() {
		if (prepared && mediaPlayer != null) {
			startWhenPrepared = false;
			mediaPlayer.start();
			notifyState(true);
		} else {
			// Only remembered; the prepared callback calls start() again, and the playing state is
			// reported then.
			startWhenPrepared = true;
		}
	}

	/** Pauses, and drops a start that still waits for preparation. */
	public void pauseClearDelayed() {
		startWhenPrepared = false;
		if (isPlaying()) {
			mediaPlayer.pause();
			notifyState(false);
		}
	}

	/** Length in ms, or 0 before preparation. */
	public int getDuration() {
		return prepared && mediaPlayer != null ? mediaPlayer.getDuration() : 0;
	}

	public int getCurrentPosition() {
		return prepared && mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
	}

	public void seekTo(int msec) {
		if (prepared && mediaPlayer != null) {
			mediaPlayer.seekTo(msec);
		}
	}

	/** Takes the video's size from the player and lays the view out again. */
	public void resize() {
		if (mediaPlayer != null && prepared) {
			videoWidth = mediaPlayer.getVideoWidth();
			videoHeight = mediaPlayer.getVideoHeight();
		}
		requestLayout();
	}

	/** Scales the picture to fit inside the view with its own aspect ratio, centred. */
	public void fitCenter() {
		int viewWidth = getWidth();
		int viewHeight = getHeight();
		if (videoWidth <= 0 || videoHeight <= 0 || viewWidth <= 0 || viewHeight <= 0) {
			return;
		}
		// Example: view 1080x1920, video 640x480 gives scale = min(1.6875, 4.0) = 1.6875, so sx =
		// 1.0 and sy = 810/1920 ≈ 0.42; the frame is stretched over the whole view, and this
		// shrinks it back to the video's ratio around the centre.
		float scale = Math.min((float) viewWidth / videoWidth, (float) viewHeight / videoHeight);
		float sx = videoWidth * scale / viewWidth;
		float sy = videoHeight * scale / viewHeight;
		Matrix matrix = new Matrix();
		matrix.setScale(sx, sy, viewWidth / 2f, viewHeight / 2f);
		setTransform(matrix);
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
		// If a path is already set, the video opens now on this surface.
		surface = new Surface(surfaceTexture);
		openVideo();
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
		fitCenter();
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
		boolean wasPlaying = isPlaying();
		release();
		if (wasPlaying) {
			notifyState(false);
		}
		if (surface != null) {
			surface.release();
			surface = null;
		}
		// Returning true lets the TextureView release the SurfaceTexture, since nothing here uses
		// it afterwards.
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
	}
}
