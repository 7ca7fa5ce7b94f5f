/*
 * Plays a video from a byte range of a file descriptor onto a given SurfaceHolder with
 * MediaPlayer, and reports player events to native code through onVideoEvent as integer ids. play
 * releases any earlier player, builds and configures a new one with this object as every listener,
 * and prepares it. onPrepared then starts playback if playWhenReady is still set. Completion,
 * errors and stop all clear playWhenReady and release the player.
 */
package com.zalsario.zsystem.jni;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.FileDescriptor;

public class ZActivityVideo implements
	MediaPlayer.OnBufferingUpdateListener,
	MediaPlayer.OnCompletionListener,
	MediaPlayer.OnErrorListener,
	MediaPlayer.OnInfoListener,
	MediaPlayer.OnPreparedListener,
	MediaPlayer.OnSeekCompleteListener,
	MediaPlayer.OnVideoSizeChangedListener
{

	private static String logTag = "Z-System video";

	private ZPlatformActivity platformActivity = null;
	private MediaPlayer mediaPlayer = null;
	private SurfaceHolder surfaceHolder = null;

	/**
	 * Set in play just before prepare, and cleared by completion, error, stop or a failed prepare.
	 * onPrepared starts playback only while it is true.
	 */
	private boolean playWhenReady = false;
	/**
	 * Records the range given to play; stop resets it.
	 */
	private FileDescriptor dataSource = null;
	private int dataOffset = 0;
	private int dataLength = 0;

	/**
	 * The last size reported by onVideoSizeChanged.
	 */
	private int videoWidth = 0;
	private int videoHeight = 0;

	public ZActivityVideo(ZPlatformActivity zPlatformActivity, SurfaceHolder holder)
	{
		platformActivity = zPlatformActivity;
		surfaceHolder = holder;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent)
	{
		final String funcName = "onBufferingUpdate";
		Log.i(logTag, funcName + " - " + percent);
		// Buffering progress is reported with event id 4, completion and stop with 3, errors with
		// 5 and preparation with 1.
		onVideoEvent(4);
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		final String funcName = "onCompletion";
		Log.i(logTag, funcName);

		playWhenReady = false;
		onVideoEvent(3);

		if (mediaPlayer != null)
		{
			mediaPlayer.release();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		final String funcName = "onError";
		Log.i(logTag, funcName + " - " + what + " - " + extra);

		playWhenReady = false;
		onVideoEvent(5);

		if (mediaPlayer != null)
		{
			mediaPlayer.release();
		}

		// Returning true tells MediaPlayer the error was handled, so onCompletion is not called
		// afterwards.
		return true;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra)
	{
		final String funcName = "onInfo";
		Log.i(logTag, funcName + " - " + what + " - " + extra);
		return true;
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		final String funcName = "onPrepared";
		Log.i(logTag, funcName);

		onVideoEvent(1);

		if (mediaPlayer != null && playWhenReady)
		{
			mediaPlayer.start();
		}
	}

	@Override
	public void onSeekComplete(MediaPlayer mp)
	{
		final String funcName = "onSeekComplete";
		Log.i(logTag, funcName);
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
	{
		final String funcName = "onVideoSizeChanged";
		Log.i(logTag, funcName + " - " + width + " - " + height);

		videoWidth = width;
		videoHeight = height;
	}

	public boolean play(FileDescriptor fd, int offset, int length)
	{
		final String funcName = "play";
		Log.i(logTag, funcName);

		dataSource = fd;
		dataOffset = offset;
		dataLength = length;

		// Any earlier player is released so that only one player draws to the surface.
		if (mediaPlayer != null)
		{
			mediaPlayer.release();
			mediaPlayer = null;
		}

		mediaPlayer = new MediaPlayer();
		mediaPlayer.setDisplay(surfaceHolder);
		mediaPlayer.setLooping(false);
	
		try
		{
			// If the data source is rejected, the new player is released and play returns false
			// before any listener is set.
			mediaPlayer.setDataSource(fd, offset, length);
		}
		catch (Exception e)
		{
			Log.e(logTag,"Exception caught: " + e.toString());
			mediaPlayer.release();
			mediaPlayer = null;
			return false;
		}

		mediaPlayer.setOnBufferingUpdateListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnInfoListener(this);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnSeekCompleteListener(this);
		mediaPlayer.setOnVideoSizeChangedListener(this);
		mediaPlayer.setScreenOnWhilePlaying(true);
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

		// Set before prepare so that onPrepared starts playback once the player is ready.
		playWhenReady = true;

		boolean result = true;

		try
		{
			// prepare blocks until the player is ready. On failure the flag is cleared and the
			// player is discarded, so play returns false.
			mediaPlayer.prepare();
		}
		catch (Exception e)
		{
			Log.e(logTag,"Exception caught: " + e.toString());
			playWhenReady = false;
			mediaPlayer.release();
			mediaPlayer = null;
			result = false;
		}

		return result;
	}

	public boolean stop()
	{
		final String funcName = "stop";
		Log.i(logTag, funcName);

		playWhenReady = false;
		// stop reports the same event id as natural completion.
		onVideoEvent(3);

		if (mediaPlayer != null)
		{
			mediaPlayer.release();
			mediaPlayer = null;
		}

		mediaPlayer = null;
		dataSource = null;
		dataOffset = 0;
		dataLength = 0;

		return true;
	}

	/**
	 * Implemented in native code, which receives every player event id sent by this class.
	 */
	public native boolean onVideoEvent(int eventID);
}
