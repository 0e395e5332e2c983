/*
 * Robolectric tests that drive an Adman instance against a local AdServer. They check playback
 * controls, tracking requests, skip and close notices, turn-by-turn playback of several ads, the
 * silence player, audio focus and metadata. Each test builds VAST XML with the shared helpers ad,
 * linear, mediaFile and vast, feeds it through setVASTBytes, then waits on the Recorder for Adman
 * events or on the server for tracking paths. A PlayerEvent listener collects player events so
 * tests can check their order and count.
 */
package com.pelrorio.adman;

import static com.pelrorio.adman.AdmanTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;

import com.pelrorio.adman.event.AdmanEvent;
import com.pelrorio.adman.event.AdmanEvent.Type;
import com.pelrorio.adman.event.ControlEvent;
import com.pelrorio.adman.event.PlayerEvent;
import com.pelrorio.player.IAudioPlayer;
import com.pelrorio.vast.VASTPlayerSilence;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdmanControlTest {
    private static final String MEDIA = "http://media.test/control.mp3";
    private static final String CLICK_THROUGH = "http://click.test/landing";

    private AdServer server;
    private Adman adman;
    private final Recorder recorder = new Recorder();
    private final List<PlayerEvent.Type> playerEvents = Collections.synchronizedList(new ArrayList<PlayerEvent.Type>());

    @Before
    public void setUp() {
        server = new AdServer();
        media(MEDIA, 5000);
        adman = new Adman(app(), new AdmanRequest.Builder().setSiteId(1).setServer(server.url()).build());
        adman.addListener(recorder);
        adman.getDispatcher().addListener(PlayerEvent.TYPE, new PlayerEvent.Listener() {
            @Override
            public void onPlayerEvent(PlayerEvent event) {
                playerEvents.add(event.getType());
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        // Each test gets its own server, closed here.
        server.close();
    }

    /** An audio ad whose every tracking url is on the ad server. */
    private String trackedAd(String id, String linearAttributes, String media, String clickThrough) {
        // Offset "00:00:02" parses to 2000 ms, so the dispatcher requests /track/progress2 once
        // playback crosses second 2.
        String events = "<TrackingEvents>" + server.track("start") + server.track("firstQuartile")
                + server.track("midpoint") + server.track("thirdQuartile") + server.track("complete")
                + server.track("pause") + server.track("resume") + server.track("skip")
                + "<Tracking event=\"progress\" offset=\"00:00:02\">" + server.url() + "/track/progress2</Tracking>"
                + "</TrackingEvents>";
        // A null clickThrough leaves out ClickThrough, while ClickTracking is always present.
        String clicks = "<VideoClicks>" + (clickThrough == null ? "" : "<ClickThrough>" + clickThrough + "</ClickThrough>")
                + "<ClickTracking>" + server.url() + "/track/click</ClickTracking></VideoClicks>";
        // The Duration "00:00:05" is 5000 ms. Impression and error urls also point at the server,
        // so every request is observable.
        return ad(id, "", "<Impression>" + server.url() + "/track/impression</Impression>"
                + "<Error>" + server.url() + "/track/error</Error><Creatives>"
                + linear(linearAttributes, "00:00:05", events + clicks + mediaFile(media)) + "</Creatives>");
    }

    private void playTrackedAd() {
        adman.setVASTBytes(vast(trackedAd("c1", "", MEDIA, CLICK_THROUGH)), true);
        // Blocks until Adman reports STARTED, so callers act on a playing ad.
        waitFor(recorder, Type.STARTED);
    }

    @Test
    public void pauseThenPlay() {
        playTrackedAd();

        adman.pause();
        assertEquals(IAudioPlayer.State.PAUSED, adman.getPlayer().getState());
        adman.play();

        assertEquals(IAudioPlayer.State.PLAYING, adman.getPlayer().getState());
        // PAUSE must come before PLAY among the recorded player events.
        assertTrue(playerEvents.indexOf(PlayerEvent.Type.PAUSE) < playerEvents.indexOf(PlayerEvent.Type.PLAY));
        // PLAYING to PAUSED sends the pause urls, and PAUSED to PLAYING sends resume, per
        // VASTPlayer.onChangeState.
        server.waitFor("/track/pause");
        server.waitFor("/track/resume");
    }

    @Test
    public void skipEndsAsSkipped() {
        playTrackedAd();

        adman.skip();

        waitFor(recorder, Type.SKIPPED);
        // A skipped ad ends as SKIPPED and never reports COMPLETED.
        assertFalse(recorder.has(Type.COMPLETED));
        server.waitFor("/track/skip");
    }

    @Test
    public void restartCloseAndClick() {
        playTrackedAd();
        // Advances the main looper by 2 s of virtual time, so the position should reach at least
        // 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(adman.getPlayer().getPosition() >= 2000);

        adman.getDispatcher().dispatch(new ControlEvent(ControlEvent.Type.RESTART));
        shadowOf(Looper.getMainLooper()).idle();
        // RESTART is expected to bring the position back under 1 s.
        assertTrue(adman.getPlayer().getPosition() < 1000);

        adman.pause();
        adman.getDispatcher().dispatch(new ControlEvent(ControlEvent.Type.CLOSE));
        // After CLOSE on a paused ad, the player is expected to be PLAYING.
        assertEquals(IAudioPlayer.State.PLAYING, adman.getPlayer().getState());

        adman.getDispatcher().dispatch(new ControlEvent(ControlEvent.Type.CLICK, ControlEvent.Modules.VOICE));
        // A CLICK from the VOICE module opens no activity.
        assertEquals(null, shadowOf(app()).getNextStartedActivity());
        adman.getDispatcher().dispatch(new ControlEvent(ControlEvent.Type.CLICK));
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // A plain CLICK opens the ClickThrough url with ACTION_VIEW and requests the click
        // tracking url.
        assertEquals(CLICK_THROUGH, intent.getDataString());
        server.waitFor("/track/click");
    }

    @Test
    public void clickWithoutClickThroughOpensTheCompanion() {
        String companion = "<Creative><CompanionAds><Companion width=\"300\" height=\"250\">"
                + "<StaticResource creativeType=\"image/png\">http://media.test/banner.png</StaticResource>"
                + "<CompanionClickThrough>http://click.test/companion</CompanionClickThrough></Companion></CompanionAds></Creative>";
        // The linear has no VideoClicks, so open() is expected to fall back to the companion's
        // CompanionClickThrough.
        adman.setVASTBytes(vast(ad("b1", "", "<Creatives>" + linear("", "00:00:05", mediaFile(MEDIA)) + companion + "</Creatives>")), false);

        adman.open();

        assertEquals("http://click.test/companion", shadowOf(app()).getNextStartedActivity().getDataString());
    }

    @Test
    public void trackingFollowsPlayback() {
        playTrackedAd();
        // READY to PLAYING sends both impression and start.
        server.waitFor("/track/impression");
        server.waitFor("/track/start");

        waitFor(recorder, Type.COMPLETED);

        // On the 5000 ms media, the quartiles fall at 25, 50 and 75 percent, progress2 at second 2
        // and complete at the end.
        for (String event : new String[]{"firstQuartile", "midpoint", "thirdQuartile", "progress2", "complete"}) {
            server.waitFor("/track/" + event);
        }
        // No error url may have been requested during normal playback.
        assertTrue(server.requested("/track/error").isEmpty());
    }

    @Test
    public void aMediaTheDeviceCannotPlaySendsTheErrorUrls() {
        // A 5000 ms media that raises an unsupported-media error at 1000 ms. The ERROR state sends
        // the error urls.
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(5000, 0);
        broken.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://media.test/broken.mp3"), broken);

        adman.setVASTBytes(vast(trackedAd("x1", "", "http://media.test/broken.mp3", null)), true);

        waitFor(recorder, Type.FAILED);
        server.waitFor("/track/error");
    }

    @Test
    public void noticesFollowTheSkipOffset() {
        adman.setVASTBytes(vast(trackedAd("n1", " skipoffset=\"50%\"", MEDIA, null)), false);
        // Progress is fed directly. 4000 of 10000 is 40 percent, below the 50% skipoffset. 5000
        // reaches it, since 5000 * 100 >= 50 * 10000.
        adman.onProgressChange(4000, 10000);
        assertFalse(playerEvents.contains(PlayerEvent.Type.SKIPPABLE));
        adman.onProgressChange(5000, 10000);
        adman.onProgressChange(8000, 10000);
        adman.onProgressChange(9000, 10000);
        // Later progress must not repeat SKIPPABLE, and ALMOST_COMPLETE appears once across 8000
        // and 9000.
        assertEquals(1, Collections.frequency(playerEvents, PlayerEvent.Type.SKIPPABLE));
        assertEquals(1, Collections.frequency(recorder.list(), Type.ALMOST_COMPLETE));

        // "00:00:03" is 3000 ms: 2999 falls short and 3000 reaches it, so SKIPPABLE rises to two.
        adman.setVASTBytes(vast(trackedAd("n2", " skipoffset=\"00:00:03\"", MEDIA, null)), false);
        adman.onStateChange(IAudioPlayer.State.PLAYING);
        adman.onProgressChange(2999, 60000);
        adman.onProgressChange(3000, 60000);
        assertEquals(2, Collections.frequency(playerEvents, PlayerEvent.Type.SKIPPABLE));

        adman.setVASTBytes(vast(trackedAd("n3", "", MEDIA, null)), false);
        adman.onStateChange(IAudioPlayer.State.PLAYING);
        // With no skipoffset, CLOSEABLE is expected at 5000 ms and not at 4999.
        adman.onProgressChange(4999, 60000);
        assertFalse(playerEvents.contains(PlayerEvent.Type.CLOSEABLE));
        adman.onProgressChange(5000, 60000);
        assertTrue(playerEvents.contains(PlayerEvent.Type.CLOSEABLE));
    }

    @Test
    public void inlineAdsPlayInTurnAndVoiceAdsNeedTheMicrophone() {
        media("http://media.test/second.mp3", 2000);
        final List<String> started = Collections.synchronizedList(new ArrayList<String>());
        adman.addListener(new AdmanEvent.Listener() {
            @Override
            public void onAdmanEvent(AdmanEvent event) {
                if (event.getType() == Type.STARTED) started.add(adman.getCurrentAd().id);
            }
        });

        // The voice ad comes first. The test grants no microphone permission, and only "first" and
        // then "second" are expected to start.
        adman.setVASTBytes(vast(ad("voice", " type=\"voice_mobile\"", "<Creatives>" + linear("", "00:00:02", mediaFile(MEDIA)) + "</Creatives>"),
                audioAd("first", "00:00:05", MEDIA), audioAd("second", "00:00:02", "http://media.test/second.mp3")), true);

        waitFor(recorder, Type.COMPLETED);
        assertEquals(Arrays.asList("first", "second"), started);
        assertEquals(Type.COMPLETED, recorder.list().get(recorder.list().size() - 1));
        // COMPLETED arrives once, after the last ad, not once per ad.
        assertEquals(1, Collections.frequency(recorder.list(), Type.COMPLETED));
    }

    @Test
    public void theSilencePlayerPlaysForTheVASTDuration() {
        Bundle parameters = new Bundle();
        // Turns on the silence player for the next ad.
        parameters.putBoolean("adman.need_silence_player", true);
        adman.setParameters(parameters);

        // Shortens the VAST Duration to 2 s, which the silence player plays for; midpoint then
        // falls at 1 s.
        adman.setVASTBytes(vast(trackedAd("s1", "", MEDIA, null).replace("00:00:05", "00:00:02")), true);

        waitFor(recorder, Type.STARTED);
        assertTrue(adman.getPlayer() instanceof VASTPlayerSilence);
        waitFor(recorder, Type.COMPLETED);
        server.waitFor("/track/midpoint");
        server.waitFor("/track/complete");
    }

    @Test
    public void volumeAndAudioFocus() {
        playTrackedAd();
        AudioManager audioManager = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        assertNotNull(shadowOf(audioManager).getLastAudioFocusRequest());

        adman.setVolume(0.3f);
        assertEquals(0.3f, adman.getPlayer().getVolume(), 0.001f);
        adman.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // A duckable transient loss sets the volume to 0.5 over the earlier 0.3.
        assertEquals(0.5f, adman.getPlayer().getVolume(), 0.001f);
        adman.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // A transient loss pauses. A later gain resumes playing at full volume 1.
        assertEquals(IAudioPlayer.State.PAUSED, adman.getPlayer().getState());
        adman.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(IAudioPlayer.State.PLAYING, adman.getPlayer().getState());
        assertEquals(1f, adman.getPlayer().getVolume(), 0.001f);

        // A permanent loss ends the ad as SKIPPED and abandons focus with adman as the listener.
        adman.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);

        waitFor(recorder, Type.SKIPPED);
        assertSame(adman, shadowOf(audioManager).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void metadataDescribesTheCurrentAd() {
        String companion = "<Creative><CompanionAds><Companion><StaticResource creativeType=\"image/png\">http://media.test/art.png</StaticResource></Companion></CompanionAds></Creative>";
        // The linkTxt CDATA " Visit us " is trimmed by the parser and becomes the TITLE "Visit
        // us".
        adman.setVASTBytes(vast(ad("m1", " type=\"audio\"", "<Creatives>"
                + linear("", "00:00:05", "<VideoClicks><ClickThrough>" + CLICK_THROUGH + "</ClickThrough></VideoClicks>" + mediaFile(MEDIA))
                + companion + "</Creatives><Extensions><Extension type=\"linkTxt\"><![CDATA[ Visit us ]]></Extension></Extensions>")), false);

        Bundle metadata = adman.getMetadata();

        assertEquals("Pelrorio", metadata.getString("android.media.metadata.MEDIA_ID"));
        assertEquals("Visit us", metadata.getString("android.media.metadata.TITLE"));
        assertEquals("http://media.test/art.png", metadata.getString("android.media.metadata.ALBUM_ART_URI"));
        assertEquals("m1", metadata.getString("adman.vast.ID"));
        assertEquals("audio", metadata.getString("adman.vast.TYPE"));
        // AD_SYSTEM carries the AdSystem text that the ad helper writes.
        assertEquals("Test", metadata.getString("adman.vast.AD_SYSTEM"));
        assertEquals(CLICK_THROUGH, metadata.getString("adman.vast.CLICK_THROUGH"));
    }
}
