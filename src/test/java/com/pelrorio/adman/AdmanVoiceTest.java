/*
 * Covers voice_mobile ads and the positive intents they can produce. One test checks when intents
 * added to the action storage start an activity, depending on the auto-start parameter. The other
 * plays a dialog VAST whose root step asks a question from a 2 second media file. It then drives
 * recording and completion by hand through module events on Adman's dispatcher.
 */
package com.pelrorio.adman;

import static com.pelrorio.adman.AdmanTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.pelrorio.adman.event.AdmanEvent.Type;
import com.pelrorio.adman.event.ModuleEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AdmanVoiceTest {

    @Test
    public void positiveIntentsWaitUnlessAutoStarted() {
        Adman adman = new Adman(app(), new AdmanRequest.Builder().setSiteId(1).build());
        Intent call = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:100"));
        // With default parameters, adding an intent starts its activity straight away.
        adman.getStorageAction().add(call);
        assertSame(call, shadowOf(app()).getNextStartedActivity());

        Bundle parameters = new Bundle();
        // Turning auto start off makes add hold the intent instead of starting it.
        parameters.putBoolean("adman.auto_start_positive_intent", false);
        adman.setParameters(parameters);
        adman.getStorageAction().add(call);
        assertNull(shadowOf(app()).getNextStartedActivity());

        // startPositiveIntent starts the held intent once; the second call below has nothing left
        // to start.
        adman.startPositiveIntent(app());
        assertSame(call, shadowOf(app()).getNextStartedActivity());
        adman.startPositiveIntent(app());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void aVoiceAdPlaysItsDialogAndEndsOnAdmanComplete() {
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Only the question's media is registered; the Linear's unused.mp3 is never given any
        // audio.
        media("http://media.test/question.mp3", 2000);
        Adman adman = new Adman(app(), new AdmanRequest.Builder().setSiteId(1).build());
        Recorder recorder = new Recorder();
        adman.addListener(recorder);

        adman.setVASTBytes(vast(ad("voice", " type=\"voice_mobile\"", "<Creatives>" + linear("", "00:00:30", mediaFile("http://media.test/unused.mp3"))
                + "</Creatives><Extensions><Extension type=\"dialog\"><Step id=\"root\"><Values action=\"question\" type=\"audio\">"
                + "<Value type=\"media\"><Duration>00:00:02</Duration>" + mediaFile("http://media.test/question.mp3") + "</Value>"
                + "</Values></Step></Extension></Extensions>")), true);

        waitFor(recorder, Type.STARTED);
        // The duration comes from the dialog step's 2000 ms media, not the 30 second Linear.
        assertEquals(2000, adman.getPlayer().getDuration());
        // Three seconds runs past the question's end, yet the ad is not complete; it waits for the
        // module events.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(recorder.has(Type.COMPLETED));

        // RECORD_START and RECORD_STOP switch isVoiceRecording at once, with no looper idling.
        adman.getDispatcher().dispatch(new ModuleEvent(ModuleEvent.Type.RECORD_START, "voice"));
        assertTrue(adman.isVoiceRecording());
        adman.getDispatcher().dispatch(new ModuleEvent(ModuleEvent.Type.RECORD_STOP, "voice"));
        assertFalse(adman.isVoiceRecording());
        // ADMAN_COMPLETE from the voice module ends the ad, as it does for video.
        adman.getDispatcher().dispatch(new ModuleEvent(ModuleEvent.Type.ADMAN_COMPLETE, "voice"));

        assertEquals(Type.COMPLETED, recorder.list().get(recorder.list().size() - 1));
    }
}
