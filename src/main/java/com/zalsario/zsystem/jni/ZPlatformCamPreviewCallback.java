package com.zalsario.zsystem.jni;

import android.view.SurfaceHolder;

/** Hands the camera preview surface's events to the native engine.
*/
public class ZPlatformCamPreviewCallback
{
	/**
	 * These are native, so calling them before the engine's library is loaded throws
	 * UnsatisfiedLinkError.
	 */
	public native void onSurfaceCreated(SurfaceHolder holder);

	public native void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height);

	public native void onSurfaceDestroyed();
}
