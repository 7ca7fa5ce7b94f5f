/*
 * Stand-in for the native engine (libzplatform.so) hearing the camera preview surface's events.
 */
package com.zalsario.zsystem.stubs;

import android.view.SurfaceHolder;

import com.zalsario.zsystem.jni.ZPlatformCamPreviewCallback;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ZPlatformCamPreviewCallback.class)
public class ShadowZPlatformCamPreviewCallback
{
    public static List<String> events = new ArrayList<>();

    public static void reset()
    {
        events.clear();
    }

    @Implementation
    protected void onSurfaceCreated(SurfaceHolder holder)
    {
        events.add("created");
    }

    @Implementation
    protected void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        events.add("changed " + format + " " + width + " " + height);
    }

    @Implementation
    protected void onSurfaceDestroyed()
    {
        events.add("destroyed");
    }
}
