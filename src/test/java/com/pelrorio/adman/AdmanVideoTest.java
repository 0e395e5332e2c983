/*
 * Checks dialog_video ads end to end. setUp serves an HLS playlist and five segments from test
 * resources on the local ad server, and builds an Adman for site 3 against it. Each test serves a
 * VAST whose media file is that playlist at a chosen width and height. It grants or withholds
 * RECORD_AUDIO, starts Adman, and watches the Recorder, the tracking urls the server logged,
 * Adman's player and the PROGRESS events on its dispatcher. ExoPlayer and timers work on other
 * threads, so the waits both idle the main looper and sleep in real time.
 */
package com.pelrorio.adman;

import static com.pelrorio.adman.AdmanTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import android.Manifest;

import com.pelrorio.adman.event.AdmanEvent.Type;
import com.pelrorio.adman.event.ModuleEvent;
import com.pelrorio.adman.event.PlayerEvent;
import com.pelrorio.player.IAudioPlayer;
import com.pelrorio.player.VideoPlayer;
import com.pelrorio.vast.VASTVideoPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AdmanVideoTest {
    private AdServer server;
    private Adman adman;
    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() throws Exception {
        server = new AdServer();
        // The playlist and segments the ad's MediaFile points at, served under the same /hls/
        // paths they have as test resources.
        for (String file : new String[]{"ad.m3u8", "ad0.ts", "ad1.ts", "ad2.ts", "ad3.ts", "ad4.ts"}) {
            server.serve("/hls/" + file, resource("/hls/" + file));
        }
        adman = new Adman(app(), new AdmanRequest.Builder().setSiteId(3).setServer(server.url()).build());
        adman.addListener(recorder);
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    /**
     * Reads a classpath resource fully into memory; a missing resource gives a null stream and the
     * read throws.
     */
    private static byte[] resource(String name) throws Exception {
        InputStream is = AdmanVideoTest.class.getResourceAsStream(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Stops at end of stream, where read returns -1.
        for (int n; (n = is.read(buffer)) > 0; ) out.write(buffer, 0, n);
        is.close();
        return out.toByteArray();
    }

    /** A dialog_video ad whose HLS stream is on the ad server, at the given size. */
    private void serveVideoAd(int width, int height) {
        // Impression, start, quartile and complete tracking urls all point back at this server, so
        // tests can find them in its request log; width and height feed the orientation check.
        server.serve("/vast/3", vast(ad("video", " type=\"dialog_video\"", "<Impression>" + server.url() + "/track/impression</Impression>"
                + "<Creatives>" + linear("", "00:00:04", "<TrackingEvents>" + server.track("start") + server.track("firstQuartile")
                + server.track("midpoint") + server.track("thirdQuartile") + server.track("complete") + "</TrackingEvents>"
                + "<MediaFiles><MediaFile type=\"application/x-mpegURL\" width=\"" + width + "\" height=\"" + height + "\">"
                + server.url() + "/hls/ad.m3u8</MediaFile></MediaFiles>") + "</Creatives>")));
    }

    /** The PROGRESS events that the dispatcher sends from now on. */
    private List<PlayerEvent.Type> recordProgress() {
        final List<PlayerEvent.Type> progress = Collections.synchronizedList(new ArrayList<PlayerEvent.Type>());
        // Listens on Adman's dispatcher, so it sees only events sent after this call.
        adman.getDispatcher().addListener(PlayerEvent.TYPE, new PlayerEvent.Listener() {
            @Override
            public void onPlayerEvent(PlayerEvent event) {
                // Only PROGRESS is kept, so an empty list means the player reported no progress.
                if (event.getType() == PlayerEvent.Type.PROGRESS) progress.add(event.getType());
            }
        });
        return progress;
    }

    @Test
    public void aVideoAdPlaysThroughExoPlayerAndEndsOnAdmanComplete() {
        // A video ad needs the microphone; withoutTheMicrophoneAVideoAdIsDropped shows the failure
        // without it.
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        serveVideoAd(360, 640);
        final List<PlayerEvent.Type> progress = recordProgress();

        adman.start();

        waitFor(recorder, Type.STARTED);
        assertTrue(adman.getPlayer() instanceof VASTVideoPlayer);
        // A 10 ms step keeps the looper idling finely while the stream plays through and every
        // tracking url is hit.
        waitFor("the tracking of the whole stream", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (String event : new String[]{"impression", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete"}) {
                    if (server.requested("/track/" + event).isEmpty()) return false;
                }
                return true;
            }
        }, 10);
        assertFalse(progress.isEmpty());
        // Reaching the complete tracking url does not end the ad; only the ADMAN_COMPLETE module
        // event below does.
        assertFalse(recorder.has(Type.COMPLETED));

        adman.getDispatcher().dispatch(new ModuleEvent(ModuleEvent.Type.ADMAN_COMPLETE, "video"));

        // COMPLETED is the last event and is already recorded when dispatch returns, with no
        // idling.
        assertEquals(Type.COMPLETED, recorder.list().get(recorder.list().size() - 1));
    }

    /** Runs the main looper for ms of real time, while ExoPlayer's and the timers' threads work. */
    private static void settle(int ms) {
        // The condition ignores Adman entirely and passes only once ms of wall-clock time have
        // gone, while the looper idles in 10 ms steps.
        final long end = System.currentTimeMillis() + ms;
        waitFor(ms + " ms", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return System.currentTimeMillis() > end;
            }
        }, 10);
    }

    @Test
    public void aPausedVideoStaysPausedThroughASeekAndSendsNoProgress() {
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        serveVideoAd(360, 640);
        final List<PlayerEvent.Type> progress = recordProgress();
        adman.start();
        waitFor(recorder, Type.STARTED);
        VideoPlayer player = (VideoPlayer) adman.getPlayer();

        // toStart(true) and rewind are called right before pause; 1500 ms later the player must
        // still report PAUSED.
        player.toStart(true);
        player.rewind();
        adman.pause();
        settle(1500);

        assertEquals(IAudioPlayer.State.PAUSED, player.getState());
        // Progress from before the check is dropped, so the next 1200 ms are measured alone.
        progress.clear();
        settle(1200);
        assertTrue(progress.isEmpty());
    }

    @Test
    public void aVideoAdResetBeforeItsPlayerPreparesEndsQuietly() {
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        serveVideoAd(360, 640);
        adman.start();
        // Waits only until a player exists, not for STARTED, so reset can come before the player
        // is ready.
        waitFor("the video player", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return adman.getPlayer() != null;
            }
        }, 10);

        adman.reset();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2000));

        // Two seconds after reset, no STARTED may have arrived.
        assertFalse(recorder.has(Type.STARTED));
    }

    @Test
    public void skipEndsAVideoAdAsSkipped() {
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        serveVideoAd(360, 640);
        adman.start();
        waitFor(recorder, Type.STARTED);

        adman.skip();

        waitFor(recorder, Type.SKIPPED);
        // A skipped ad must not also report COMPLETED.
        assertFalse(recorder.has(Type.COMPLETED));
    }

    @Test
    public void withoutTheMicrophoneAVideoAdIsDropped() {
        // Unlike the other tests, RECORD_AUDIO is not granted here.
        serveVideoAd(360, 640);

        adman.start();

        waitFor(recorder, Type.FAILED);
        assertNull(adman.getCurrentAd());
    }

    @Test
    public void aLandscapeOnlyVideoFailsOnAPortraitScreen() {
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Width 640 by height 360 is landscape; on the test's portrait screen the ad fails and no
        // player is kept.
        serveVideoAd(640, 360);

        adman.start();

        waitFor(recorder, Type.FAILED);
        assertNull(adman.getPlayer());
        assertFalse(recorder.has(Type.STARTED));
    }
}
