/*
 * Stand-in for the native engine (libzplatform.so) hearing ZActivityVideo's events.
 */
package com.zalsario.zsystem.stubs;

import com.zalsario.zsystem.jni.ZActivityVideo;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ZActivityVideo.class)
public class ShadowZActivityVideo
{
    public static List<Integer> events = new ArrayList<>();

    public static void reset()
    {
        events.clear();
    }

    @Implementation
    protected boolean onVideoEvent(int eventID)
    {
        events.add(eventID);
        return true;
    }
}
