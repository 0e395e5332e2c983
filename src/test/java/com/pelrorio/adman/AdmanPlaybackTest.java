/*
 * Drives Adman with VAST bytes handed to setVASTBytes rather than fetched from a server, and
 * checks the events that follow.
 */
package com.pelrorio.adman;

import static com.pelrorio.adman.AdmanTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelrorio.adman.event.AdmanEvent.Type;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AdmanPlaybackTest {

    @Test
    public void playsAnAppGivenVAST() {
        // Registers 5000 ms of audio at the ad's url so the shadow MediaPlayer can prepare it.
        media("http://media.test/a1.mp3", 5000);
        Adman adman = new Adman(app(), new AdmanRequest.Builder().setSiteId(1).build());
        Recorder recorder = new Recorder();
        adman.addListener(recorder);

        // With true Adman plays at once, without a play call; no server is set, so no PREPARE
        // appears below.
        adman.setVASTBytes(vast(audioAd("a1", "00:00:05", "http://media.test/a1.mp3")), true);

        waitFor(recorder, Type.STARTED);
        assertEquals("a1", adman.getCurrentAd().id);
        assertTrue(adman.isPlaying());
        waitFor(recorder, Type.COMPLETED);
        assertEquals(Arrays.asList(Type.READY, Type.STARTED, Type.ALMOST_COMPLETE, Type.COMPLETED), recorder.list());
        // Once COMPLETED arrives the current ad is cleared.
        assertNull(adman.getCurrentAd());
    }

    @Test
    public void bytesThatAreNotXmlFail() {
        Adman adman = new Adman(app(), new AdmanRequest.Builder().setSiteId(1).build());
        Recorder recorder = new Recorder();
        adman.addListener(recorder);

        adman.setVASTBytes("not xml".getBytes(), true);

        // FAILED alone, with no READY, is already in the list when setVASTBytes returns, without
        // idling the looper.
        assertEquals(Arrays.asList(Type.FAILED), recorder.list());
    }
}
