/*
 * Plays a region of a file through ZActivityVideo inside a started ZActivity. Robolectric's
 * ShadowMediaPlayer stands in for the player, and ShadowZActivityVideo records each event id the
 * engine would receive. Setup writes a 64-byte temp file and gives media info, lasting 1000 ms,
 * only to the region at offset 16 with length 48. Every MediaPlayer created is collected, so
 * state() reads the newest one.
 */
package com.zalsario.zsystem.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.zalsario.zsystem.stubs.ShadowZActivityVideo;
import com.zalsario.zsystem.stubs.StubRunner;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(StubRunner.class)
public class ZActivityVideoTest
{
    private final List<MediaPlayer> players = new ArrayList<>();
    private ZActivityVideo video;
    private FileInputStream file;
    private FileDescriptor fd;

    @Before
    public void startGameAndOpenVideo() throws IOException
    {
        ZActivity activity = Robolectric.buildActivity(ZActivity.class).setup().get();
        // ZActivity's onCreate makes a SurfaceView the only content child, and its holder is
        // handed to ZActivityVideo.
        SurfaceView game = (SurfaceView)((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
        video = new ZActivityVideo(activity, game.getHolder());

        File movie = File.createTempFile("movie", ".mp4");
        try (FileOutputStream out = new FileOutputStream(movie))
        {
            out.write(new byte[64]);
        }
        file = new FileInputStream(movie);
        fd = file.getFD();
        // Media info is keyed on the exact descriptor, offset and length, so play(16, 48) finds
        // it. Any other region needs its own entry, as the failure test adds one for (0, 16).
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd, 16, 48), new MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After
    public void closeVideo() throws IOException
    {
        file.close();
    }

    private boolean play(int offset, int length)
    {
        boolean playing = video.play(fd, offset, length);
        // Anything play posted to the main looper runs before the caller checks events or state.
        shadowOf(Looper.getMainLooper()).idle();
        return playing;
    }

    private State state()
    {
        return shadowOf(players.get(players.size() - 1)).getState();
    }

    @Test
    public void playsToTheEndThenStops()
    {
        assertTrue(play(16, 48));
        assertEquals(Arrays.asList(1), ShadowZActivityVideo.events);
        assertEquals(State.STARTED, state());

        // 1100 ms passes the 1000 ms duration, so the shadow completes playback: id 3 is appended,
        // and END shows the player was released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(Arrays.asList(1, 3), ShadowZActivityVideo.events);
        assertEquals(State.END, state());

        // Stopping after completion still succeeds and reports 3 again.
        assertTrue(video.stop());
        assertEquals(Arrays.asList(1, 3, 3), ShadowZActivityVideo.events);
    }

    @Test
    public void failuresReachTheEngine()
    {
        ShadowMediaPlayer.addException(DataSource.toDataSource(fd, 0, 16), new IOException("unreadable"));
        // The registered exception makes loading fail: play returns false, no event is sent and
        // the player is already released.
        assertFalse(play(0, 16));
        assertEquals(Arrays.asList(), ShadowZActivityVideo.events);
        assertEquals(State.END, state());

        assertTrue(play(16, 48));
        MediaPlayer player = players.get(players.size() - 1);
        // The buffering listener is read from its private field and called directly with 50
        // percent, giving id 4. The error listener then gives 5, and the player ends released.
        ReflectionHelpers.<MediaPlayer.OnBufferingUpdateListener>getField(player, "mOnBufferingUpdateListener").onBufferingUpdate(player, 50);
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(Arrays.asList(1, 4, 5), ShadowZActivityVideo.events);
        assertEquals(State.END, state());
    }
}
