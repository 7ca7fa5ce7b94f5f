package com.zalsario.zsystem.jni;

import android.os.Bundle;
import android.view.SurfaceView;

/** Starts the game once AllowGameStart() allows it: the native engine draws into
	a SurfaceView that becomes the content view.
*/
public class ZActivity extends ZPlatformActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (AllowGameStart())
			StartGame();
	}

	/**
	 * Subclasses override this to hold the start back; false leaves onCreate without a content
	 * view.
	 */
	protected boolean AllowGameStart()
	{
		return true;
	}

	protected void StartGame()
	{
		setContentView(new SurfaceView(this));
	}
}
