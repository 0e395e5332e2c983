/*
 * Exercises how Adman fetches VAST documents from a local ad server and turns them into playback
 * events. Each test gets a fresh AdServer and 5 seconds of device audio at MEDIA. It builds an
 * Adman over one or more requests aimed at that server and drives it with start, preload or play.
 * It then idles the main looper through waitFor until the shared Recorder sees a given event type.
 * Assertions compare the recorded event order, the paths the server logged and Adman's getters.
 */
package com.pelrorio.adman;

import static com.pelrorio.adman.AdmanTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.pelrorio.adman.event.AdmanEvent.Type;
import com.pelrorio.adman.variable.AdmanVariable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AdmanLoadTest {
    /**
     * The only media url the served ads point to; setUp gives it 5000 ms of audio so the shadow
     * MediaPlayer can prepare it.
     */
    private static final String MEDIA = "http://media.test/load.mp3";

    private AdServer server;
    /**
     * Shared by every Adman built through adman(), so events from all of them land in one list;
     * noAdsGiveNoneAndErrorsGiveFailed uses a second Recorder to keep its two runs apart.
     */
    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() {
        server = new AdServer();
        media(MEDIA, 5000);
    }

    @After
    public void tearDown() throws Exception {
        // A new server per test means each request log starts empty.
        server.close();
    }

    private AdmanRequest request(int siteId) {
        // Aims the request at this test's server; the tests serve site N's VAST at /vast/N and
        // expect it to be fetched there.
        return new AdmanRequest.Builder().setSiteId(siteId).setServer(server.url()).build();
    }

    private Adman adman(AdmanRequest... requests) {
        Adman adman = new Adman(app(), requests);
        adman.addListener(recorder);
        return adman;
    }

    @Test
    public void startLoadsFromTheServerAndPlays() {
        byte[] served = vast(audioAd("s1", "00:00:05", MEDIA));
        server.serve("/vast/7", served);
        Adman adman = adman(request(7));

        adman.start();

        waitFor(recorder, Type.COMPLETED);
        // PREPARE leads only because the VAST is fetched; AdmanPlaybackTest hands the bytes in
        // directly and expects the same list without it.
        assertEquals(Arrays.asList(Type.PREPARE, Type.READY, Type.STARTED, Type.ALMOST_COMPLETE, Type.COMPLETED), recorder.list());
        assertArrayEquals(served, adman.getVASTBytes());
        assertEquals(1, adman.getVASTHistory().size());
    }

    @Test
    public void preloadWaitsForPlay() {
        server.serve("/vast/7", vast(audioAd("p1", "00:00:05", MEDIA)));
        Adman adman = adman(request(7));

        adman.preload();
        waitFor(recorder, Type.READY);
        // A further second of idling shows that READY alone does not start playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(recorder.has(Type.STARTED));

        adman.play();
        waitFor(recorder, Type.STARTED);
        // play reuses the preloaded VAST, so the server logged just one /vast/ request.
        assertEquals(1, server.requested("/vast/").size());
    }

    @Test
    public void playAfterTheVASTExpiredLoadsAgain() {
        server.serve("/vast/7", vast(audioAd("e1", "00:00:05", MEDIA)));
        Adman adman = adman(request(7));
        Bundle parameters = new Bundle();
        // With the expiration set to 1 and two seconds idled before play, the test expects the
        // preloaded VAST to be dropped: a second fetch and a second PREPARE.
        parameters.putInt("adman.vast_expiration", 1);
        adman.setParameters(parameters);

        adman.preload();
        waitFor(recorder, Type.READY);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        adman.play();

        waitFor(recorder, Type.STARTED);
        assertEquals(2, server.requested("/vast/").size());
        assertEquals(2, Collections.frequency(recorder.list(), Type.PREPARE));
    }

    @Test
    public void theFirstRequestWithAnAdPlays() {
        // Site 1 answers with an empty VAST, so Adman has to move on to the second request to find
        // an ad.
        server.serve("/vast/1", vast()).serve("/vast/2", vast(audioAd("second", "00:00:05", MEDIA)));
        Adman adman = adman(request(1), request(2));

        adman.start();

        waitFor(recorder, Type.STARTED);
        assertEquals("second", adman.getCurrentAd().id);
        // getRequest reports the request that produced the ad, not the first one in the array.
        assertEquals(2, adman.getRequest().siteId.intValue());
    }

    @Test
    public void noAdsGiveNoneAndErrorsGiveFailed() {
        // Three outcomes: site 1 has no ads, site 2 answers 500, and site 3 sends HTML that is not
        // VAST.
        server.serve("/vast/1", vast()).answer("/vast/2", 500).serve("/vast/3", "<html/>".getBytes());

        adman(request(1), request(2)).start();
        // With one empty answer and one 500, the run ends as NONE and never as FAILED.
        waitFor(recorder, Type.NONE);
        assertFalse(recorder.has(Type.FAILED));

        Recorder failures = new Recorder();
        // Built directly with its own Recorder so the first run's events stay out of this check;
        // both of its requests fail, one with the 500 and one with the HTML body.
        Adman failing = new Adman(app(), new AdmanRequest[]{request(2), request(3)});
        failing.addListener(failures);
        failing.start();
        waitFor(failures, Type.FAILED);
        assertFalse(failures.has(Type.NONE));
        assertNull(failing.getCurrentAd());
    }

    @Test
    public void theVASTRequestCarriesTheTargeting() {
        server.serve("/vast/7", vast(audioAd("t1", "00:00:05", MEDIA)));
        AdmanRequest first = request(7);
        AdmanRequest second = new AdmanRequest.Builder().setSiteId(8).setServer(server.url()).setGender(Gender.MALE).build();
        Adman adman = adman(first, second);
        adman.bindModule(new AdmanVariable(Collections.singletonMap("genre", "jazz")));

        // With false the builder's gender is copied onto the existing requests while first keeps
        // site 7, so second's MALE becomes FEMALE.
        adman.updateRequest(new AdmanRequest.Builder().setGender(Gender.FEMALE), false);
        assertEquals(7, first.siteId.intValue());
        assertEquals(Gender.FEMALE, second.gender);

        adman.start();
        server.waitFor("/vast/7");
        // The query carries user_id, then gender F from the update, then genre from the bound
        // AdmanVariable, in that order.
        assertEquals("/vast/7?user_id=" + adman.getUser() + "&gender=F&genre=jazz", server.requested("/vast/7").get(0));

        // With true the current request takes only what this builder sets: site 9 and a null
        // server, and second's gender is cleared as well.
        adman.updateRequest(new AdmanRequest.Builder().setSiteId(9), true);
        assertEquals(9, adman.getRequest().siteId.intValue());
        assertNull(adman.getRequest().server);
        assertNull(second.gender);
    }

    @Test
    public void statisticsReportLoadAndCanShow() {
        adman(); // with no request, load sends nothing and does not throw
        Adman adman = adman(request(7), request(8));
        String user = adman.getUser().toString();
        // The first load statistic names site 7 and the same user that getUser returns.
        server.waitFor("/stat/load");
        assertEquals("/stat/load?site_id=7&user_id=" + user, server.requested("/stat/load").get(0));

        adman.sendCanShow();

        // Two requests, so two can_show hits are expected; the wait idles the looper until both
        // have arrived.
        waitFor("two can_show", new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.requested("/stat/can_show").size() == 2;
            }
        });
        // One of them must name site 8, the second request.
        assertTrue(server.requested("/stat/can_show?site_id=8&user_id=" + user).size() == 1);
    }

    @Test
    public void startWhilePlayingChangesNothing() {
        server.serve("/vast/7", vast(audioAd("w1", "00:00:05", MEDIA)));
        Adman adman = adman(request(7));
        adman.start();
        waitFor(recorder, Type.STARTED);

        // A second start during playback must not fetch, prepare or replace the current ad.
        adman.start();

        // Half a second of idling gives any new load time to appear before the counts are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, server.requested("/vast/").size());
        assertEquals(1, Collections.frequency(recorder.list(), Type.PREPARE));
        assertEquals("w1", adman.getCurrentAd().id);
    }
}
