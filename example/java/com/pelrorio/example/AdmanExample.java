package com.pelrorio.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/**
 * Runs ExampleActivity under Robolectric, the host here. It does the host's part and no more: the
 * ad server (a local MockWebServer serving one VAST with an audio ad at the VAST path and an empty
 * 200 at any other), the 3 s of audio the device finds at the ad's media url, and the Activity with
 * its main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class AdmanExample {
    /**
     * Must equal the url in the VAST below, so the player finds the 3 s of audio registered for
     * it.
     */
    private static final String MEDIA = "http://media.example/ad.mp3";

    @Test
    public void run() throws Exception {
        final String vast = "<VAST version=\"3.0\"><Ad id=\"1\"><InLine><AdSystem>Example</AdSystem>"
                + "<Creatives><Creative><Linear><Duration>00:00:03</Duration><MediaFiles>"
                + "<MediaFile type=\"audio/mpeg\">" + MEDIA + "</MediaFile></MediaFiles></Linear></Creative></Creatives>"
                + "</InLine></Ad></VAST>";
        MockWebServer server = new MockWebServer();
        // Answers by path: AdmanSource asks at "/vast/<site>" and LiveStatistic at
        // "/stat/<action>".
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The VAST for the ad request, an empty 200 for the statistics.
                return new MockResponse().setBody(request.getPath().startsWith("/vast/") ? vast : "");
            }
        });
        server.start();
        // 3000 ms long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MEDIA), new ShadowMediaPlayer.MediaInfo(3000, 0));

        String url = server.url("/").toString();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                .putExtra("server", url.substring(0, url.length() - 1));
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();

        // Waits for an ad-ending event, at most 20 s of wall time; either way the server is then
        // shut down.
        long end = System.currentTimeMillis() + 20000;
        while (!activity.finishedAd && System.currentTimeMillis() < end) {
            // Advances the paused main looper by 100 ms and runs what came due on it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Gives the loaders' own threads time to work between looper steps.
            Thread.sleep(10);
        }
        server.shutdown();
    }
}
