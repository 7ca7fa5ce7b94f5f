/*
 * Checks that ZPlatformCamPreviewSurfaceManager adds a preview container beside the game's
 * SurfaceView, forwards the preview surface's events to the engine, removes the container on pause
 * and pads it by display mode. init and doPause run on a separate thread because they wait on work
 * from the main looper, which the helper keeps idling. The shadow callback records each forwarded
 * event as text.
 */
package com.zalsario.zsystem.jni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.zalsario.zsystem.stubs.ShadowZPlatformCamPreviewCallback;
import com.zalsario.zsystem.stubs.StubRunner;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(StubRunner.class)
public class ZPlatformCamPreviewSurfaceManagerTest
{
    private final ZActivity activity = Robolectric.buildActivity(ZActivity.class).setup().get();
    private final ViewGroup content = activity.findViewById(android.R.id.content);
    private final ZPlatformCamPreviewSurfaceManager manager = new ZPlatformCamPreviewSurfaceManager(activity);

    /** Runs the call on the engine's own thread while the UI thread serves it. */
    private static void fromEngineThread(Runnable call) throws InterruptedException
    {
        Thread engine = new Thread(call);
        engine.start();
        // The loop runs up to 400 rounds of idling plus a 5 ms join, about two seconds, so work
        // posted after the call starts waiting is still served; a thread left alive fails the
        // test.
        for (int wait = 0; engine.isAlive() && wait < 400; wait++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            engine.join(5);
        }
        assertFalse("the engine's thread is still waiting", engine.isAlive());
    }

    private void init(int mode, int x, int y) throws InterruptedException
    {
        fromEngineThread(() -> manager.init(new ZPlatformCamPreviewCallback(), 200, 100, mode, 240, 160, x, y));
    }

    private int[] previewPadding()
    {
        View back = content.getChildAt(1);
        return new int[] {back.getPaddingLeft(), back.getPaddingTop(), back.getPaddingRight(), back.getPaddingBottom()};
    }

    @Test
    public void previewSitsBesideTheGameAndReportsItsSurface() throws InterruptedException
    {
        init(2, 10, 5);
        assertEquals(2, content.getChildCount());
        SurfaceView preview = (SurfaceView)((ViewGroup)content.getChildAt(1)).getChildAt(0);
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
        {
            callback.surfaceCreated(preview.getHolder());
            callback.surfaceChanged(preview.getHolder(), PixelFormat.RGBA_8888, 320, 414);
            callback.surfaceDestroyed(preview.getHolder());
        }
        // The surface reported RGBA_8888 at 320 by 414, yet the engine hears format 1 with 200 by
        // 100, the size given to init.
        assertEquals(Arrays.asList("created", "changed 1 200 100", "destroyed"), ShadowZPlatformCamPreviewCallback.events);

        fromEngineThread(manager::doPause);
        assertEquals(1, content.getChildCount());
        init(2, 10, 5);
        // A repeated init keeps one preview container holding one surface, and the game surface
        // stays first.
        init(2, 10, 5);
        assertEquals(2, content.getChildCount());
        assertTrue(content.getChildAt(0) instanceof SurfaceView);
        assertEquals(1, ((ViewGroup)content.getChildAt(1)).getChildCount());
    }

    @Test
    public void paddingFollowsTheDisplayMode() throws InterruptedException
    {
        // the decor is 320 x 470
        init(2, 10, 5);
        // Mode 2 centres the 200 by 100 size and shifts it by x and y. Across, 120 spare pixels
        // split 60 each give 70 left and 50 right; down, 370 give 190 top and 180 bottom.
        assertArrayEquals(new int[] {70, 190, 50, 180}, previewPadding());
        init(3, -4, 0);
        // Mode 3 does the same with 240 by 160: 40 minus 4 is 36 on the left, 40 plus 4 is 44 on
        // the right, and 155 goes top and bottom.
        assertArrayEquals(new int[] {36, 155, 44, 155}, previewPadding());
        init(0, 0, 0);
        // Mode 0 leaves a 1 by 1 pixel area on the bottom edge, 300 pixels from the left.
        assertArrayEquals(new int[] {300, 469, 19, 0}, previewPadding());
        init(1, 10, 5);
        // Mode 1 adds no padding, so the preview fills the decor.
        assertArrayEquals(new int[] {0, 0, 0, 0}, previewPadding());
    }
}
