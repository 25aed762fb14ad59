/*
 * Drives MusicPlayService through broadcasts with the shared ACTION prefix. It checks the
 * broadcasts the service sends back, along with its private MediaPlayer and worker thread, both
 * read by reflection. ShadowMediaPlayer supplies media by registering a duration and a preparation
 * delay for each path, so play, pause, seek, end and stop can be followed on the virtual clock.
 * send idles the main looper, so the service's receiver and anything it posts run before each
 * assert.
 */
package com.solvito.tiku.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayServiceTest {
    private static final String ACTION = "com.solvito.zikao.tiku.action.";
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<MusicPlayService> service;
    private MediaPlayer player;

    @Before
    public void setUp() throws Exception {
        service = Robolectric.buildService(MusicPlayService.class).create();
        // Reading the private player lets the test check playing state and position directly.
        player = ReflectionHelpers.getField(service.get(), "player");
        // as on a device, the worker is waiting before the first PLAY arrives
        Thread worker = ReflectionHelpers.getField(service.get(), "workThread");
        // Waits up to five seconds for the worker to reach WAITING. The loop ends either way, so a
        // worker that never waits is not caught here.
        for (int i = 0; i < 250 && worker.getState() != Thread.State.WAITING; i++) {
            Thread.sleep(20);
        }
    }

    @Test
    public void playsPausesResumesSeeksEndsAndStops() throws Exception {
        // Registers a 10000 ms track that prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/lessons/one.mp3"), new ShadowMediaPlayer.MediaInfo(10000, 0));
        send(new Intent(ACTION + "PLAY").putExtra("newmediapath", "/lessons/one.mp3"));
        Intent state = last("PLAY_STATE");
        // Right after a new path, the service reports playState 1 and the track's 10000 ms
        // duration.
        assertEquals(1, state.getIntExtra("playState", 0));
        assertEquals(10000, state.getIntExtra("playduration", 0));
        assertTrue(player.isPlaying());
        // Progress broadcasts come from the worker thread, so this polls instead of idling once.
        for (int i = 0; i < 250 && last("PLAY_UPDATE_PROGRESS") == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(last("PLAY_UPDATE_PROGRESS"));

        // Two seconds of virtual playback, so the resume below must continue from 2000 and not
        // restart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        send(new Intent(ACTION + "PAUSE"));
        assertFalse(player.isPlaying());
        // newmedia false resumes the current track instead of loading a path.
        send(new Intent(ACTION + "PLAY").putExtra("newmedia", false));
        assertTrue(player.isPlaying());
        assertEquals(2000, player.getCurrentPosition());

        // a seek while paused moves and resumes; one at the length is dropped
        send(new Intent(ACTION + "PAUSE"));
        // Seeking to 6000 while paused both moves the position and resumes playback.
        seek(6000);
        assertTrue(player.isPlaying());
        assertEquals(6000, player.getCurrentPosition());
        // 10000 equals the track length, so this seek is dropped and the position stays at 6000.
        seek(10000);
        assertEquals(6000, player.getCurrentPosition());

        // 4000 ms on from 6000 reaches the 10000 ms end, after which the last state broadcast
        // carries 4.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertEquals(4, last("PLAY_STATE").getIntExtra("playState", 0));
        send(new Intent(ACTION + "PLAY_STOP_SERVICE"));
        // PLAY_STOP_SERVICE makes the service stop itself rather than wait to be stopped.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    @Test
    public void analysisModeStartsAtTheOffsetAndBoundsSeeksByTheBufferedPart() {
        String path = "http://localhost/analysis.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(300000, 0));
        // In analysis mode the duration and start offset come from the intent, and playback begins
        // at the 30000 ms offset.
        send(new Intent(ACTION + "PLAY").putExtra("newmediapath", path).putExtra("fromanaly", true)
                .putExtra("playduration", 200000).putExtra("playstartmills", 30000));
        assertEquals(1, last("PLAY_STATE").getIntExtra("playState", 0));
        // In this mode the state broadcast carries no duration extra.
        assertFalse(last("PLAY_STATE").hasExtra("playduration"));
        assertEquals(30000, player.getCurrentPosition());

        seek(40000); // nothing is buffered yet
        assertEquals(30000, player.getCurrentPosition());
        // Robolectric's player never buffers: report 40% as the device's would
        ReflectionHelpers.<MediaPlayer.OnBufferingUpdateListener>getField(player, "mOnBufferingUpdateListener")
                .onBufferingUpdate(player, 40);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(40, last("CURRENT_MUSIC_CHANGED").getIntExtra("secondaryProgress", 0));
        seek(92000); // (200000 + 30000) * 40 / 100
        assertEquals(30000, player.getCurrentPosition());
        // One millisecond below the 92000 bound is accepted, so the bound itself is excluded.
        seek(91999);
        assertEquals(91999, player.getCurrentPosition());
        service.destroy();
    }

    @Test
    public void aSecureStreamPreparesAsynchronously() {
        String path = "https://localhost/one.mp3";
        // Registers a 500 ms preparation delay. The player must not start until that time passes,
        // so an https path is prepared asynchronously.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(10000, 500));
        send(new Intent(ACTION + "PLAY").putExtra("newmediapath", path));
        assertFalse(player.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(player.isPlaying());
        service.destroy();
    }

    @Test
    public void destroyingWhilePlayingEndsTheWorker() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/lessons/two.mp3"), new ShadowMediaPlayer.MediaInfo(10000, 0));
        send(new Intent(ACTION + "PLAY").putExtra("newmediapath", "/lessons/two.mp3"));
        // Waits until the worker is sending progress, so that destroy arrives in the middle of its
        // loop.
        for (int i = 0; i < 250 && last("PLAY_UPDATE_PROGRESS") == null; i++) {
            Thread.sleep(20);
        }
        service.destroy();
        Thread worker = ReflectionHelpers.getField(service.get(), "workThread");
        // join bounds the wait at three seconds; the worker must end on its own after destroy.
        worker.join(3000);
        assertFalse(worker.isAlive());
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void seek(int time) {
        // currentProgress carries the target position in milliseconds.
        send(new Intent(ACTION + "SEEKTO").putExtra("currentProgress", time));
    }

    /**
     * Returns the newest broadcast with the given action suffix, or null when none was sent; the
     * progress polls rely on that null.
     */
    private Intent last(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ((ACTION + action).equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }
}
