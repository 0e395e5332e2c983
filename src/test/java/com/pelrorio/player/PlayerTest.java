/*
 * Checks AudioPlayer and SilencePlayer under Robolectric through the IAudioPlayer state they
 * report. One test restarts a hand-stopped player from the start, one disposes a player while it
 * prepares, and one plays a SilencePlayer before it is ready. waitForState polls until getState
 * matches.
 */
package com.pelrorio.player;

import static com.pelrorio.adman.AdmanTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private static final String MEDIA = "http://media.test/player.mp3";

    private static void waitForState(final IAudioPlayer player, final IAudioPlayer.State state) {
        waitFor(state.name(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return player.getState() == state;
            }
        });
    }

    @Test
    public void anAudioPlayerStoppedByHandPlaysAgainFromTheStart() {
        media(MEDIA, 10000);
        AudioPlayer player = new AudioPlayer(app(), MEDIA, true);
        // EMULATE makes the shadow MediaPlayer act on calls made in a disallowed state as a device
        // would, instead of ignoring them, so the stop-then-restart sequence is checked against
        // real state rules.
        shadowOf(player.getMediaPlayer()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        waitForState(player, IAudioPlayer.State.PLAYING);
        player.stop();

        // After stop, toStart(true) must play again from the beginning: PLAYING, and under one
        // second in after 500 ms.
        player.toStart(true);

        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(IAudioPlayer.State.PLAYING, player.getState());
        assertTrue(player.getPosition() < 1000);
        player.dispose();
    }

    @Test
    public void anAudioPlayerDisposedAtOnceDoesNotCrashItsPrepareThread() throws Exception {
        // Catches exceptions that escape any thread, such as the player's prepare thread, while
        // the player is disposed straight after creation.
        final AtomicReference<Throwable> crash = new AtomicReference<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable error) {
                crash.set(error);
            }
        });
        try {
            media(MEDIA, 10000);
            new AudioPlayer(app(), MEDIA, false).dispose();
            // Gives the prepare thread time to fail before the handler is restored in finally.
            Thread.sleep(500);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        assertNull(crash.get());
    }

    @Test
    public void aSilencePlayerPlaysWhenAskedBeforeItIsReadyAndEndsItsTimerOnDispose() {
        // A 10000 ms silence player that is not started at once. play() is called before it is
        // ready and must still lead to PLAYING.
        SilencePlayer player = new SilencePlayer(10000, false);

        player.play();

        waitForState(player, IAudioPlayer.State.PLAYING);
        // The timer is kept before dispose. Scheduling on a cancelled java.util.Timer throws
        // IllegalStateException, so reaching the catch shows that dispose cancelled it.
        Timer timer = player.timer;
        player.dispose();
        try {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 0);
            throw new AssertionError("the timer still runs");
        } catch (IllegalStateException expected) {
        }
    }
}
