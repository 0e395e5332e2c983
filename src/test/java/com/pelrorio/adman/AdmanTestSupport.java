package com.pelrorio.adman;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.pelrorio.adman.event.AdmanEvent;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shared test helpers: VAST documents, the device's media, an event recorder and a main-looper
 * wait.
 */
public class AdmanTestSupport {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** What the device's MediaPlayer finds at url: ms of audio. */
    public static void media(String url, int ms) {
        // MediaInfo takes the duration in ms and a preparation delay of 0, so prepare finishes
        // without waiting.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(ms, 0));
    }

    /**
     * attributes are pasted right after the tag name, so a non-empty value must begin with a
     * space, as in " type=\"...\"".
     */
    public static String linear(String attributes, String duration, String inside) {
        return "<Creative><Linear" + attributes + "><Duration>" + duration + "</Duration>" + inside + "</Linear></Creative>";
    }

    public static String mediaFile(String url) {
        return "<MediaFiles><MediaFile type=\"audio/mpeg\">" + url + "</MediaFile></MediaFiles>";
    }

    public static String ad(String id, String adAttributes, String inlineBody) {
        return "<Ad id=\"" + id + "\"" + adAttributes + "><InLine><AdSystem>Test</AdSystem>" + inlineBody + "</InLine></Ad>";
    }

    /** A VAST with one inline audio ad of the given duration at mediaUrl. */
    public static String audioAd(String id, String duration, String mediaUrl) {
        return ad(id, "", "<Creatives>" + linear("", duration, mediaFile(mediaUrl)) + "</Creatives>");
    }

    public static byte[] vast(String... ads) {
        // With no ads this builds an empty VAST, which Adman reports as NONE.
        StringBuilder sb = new StringBuilder("<VAST version=\"3.0\">");
        for (String ad : ads) sb.append(ad);
        return sb.append("</VAST>").toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Records the AdmanEvent types in the order they arrive, from any thread. */
    public static class Recorder implements AdmanEvent.Listener {
        /**
         * Listeners can be called from player and network threads, so the list is synchronized.
         */
        public final List<AdmanEvent.Type> types = Collections.synchronizedList(new ArrayList<AdmanEvent.Type>());

        @Override
        public void onAdmanEvent(AdmanEvent event) {
            types.add(event.getType());
        }

        public boolean has(AdmanEvent.Type type) {
            return types.contains(type);
        }

        public List<AdmanEvent.Type> list() {
            // A copy is taken under the list's own lock, because copying iterates the list.
            synchronized (types) {
                return new ArrayList<>(types);
            }
        }
    }

    public static void waitFor(String what, Callable<Boolean> condition) {
        waitFor(what, condition, 100);
    }

    /** Idles the main looper in steps of stepMs, with short real sleeps, until the condition holds. */
    public static void waitFor(String what, Callable<Boolean> condition, int stepMs) {
        // The 15 s limit is wall-clock time, whatever amount of looper time has been idled.
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!condition.call()) {
                // fail throws an AssertionError, which is not an Exception. It therefore passes
                // the catch below unchanged.
                if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
                // This advances the paused main looper's clock by stepMs and runs what falls due.
                // The real sleep lets background threads make progress.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs));
                Thread.sleep(10);
            }
        } catch (Exception e) {
            // An exception thrown by the condition becomes a test failure.
            throw new AssertionError(e);
        }
    }

    public static void waitFor(final Recorder recorder, final AdmanEvent.Type type) {
        waitFor(type.name(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return recorder.has(type);
            }
        });
    }

    /**
     * The ad server stand-in on 127.0.0.1: answers each path with what the test gave it (200 and
     * an empty body for any other path) and records every request.
     */
    public static class AdServer extends Dispatcher {
        private final MockWebServer server = new MockWebServer();
        /**
         * dispatch runs on MockWebServer's threads while tests call serve and answer, so these
         * maps are concurrent.
         */
        private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
        private final Map<String, Integer> codes = new ConcurrentHashMap<>();
        public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

        public AdServer() {
            server.setDispatcher(this);
            try {
                server.start();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }

        /** Base url, without the trailing slash: what a request's server is set to. */
        public String url() {
            String url = server.url("/").toString();
            // The trailing slash is dropped so that paths like "/vast/7" can be appended directly.
            return url.substring(0, url.length() - 1);
        }

        /** A Tracking element of the event whose url is this server's /track/event. */
        public String track(String event) {
            return "<Tracking event=\"" + event + "\">" + url() + "/track/" + event + "</Tracking>";
        }

        public AdServer serve(String path, byte[] body) {
            bodies.put(path, body);
            return this;
        }

        public AdServer answer(String path, int code) {
            codes.put(path, code);
            return this;
        }

        @Override
        public MockResponse dispatch(RecordedRequest request) {
            // getPath keeps the query, which is what tests compare against. Lookup uses the
            // encoded path only, so "/vast/7?user_id=..." still gets the "/vast/7" body.
            requests.add(request.getPath());
            String path = request.getRequestUrl().encodedPath();
            byte[] body = bodies.get(path);
            Integer code = codes.get(path);
            // Code and body are looked up independently. For example, answer("/vast/2", 500) alone
            // gives a 500 with an empty body.
            return new MockResponse().setResponseCode(code == null ? 200 : code)
                    .setBody(new Buffer().write(body == null ? new byte[0] : body));
        }

        /** The recorded requests whose path and query start with prefix. */
        public List<String> requested(String prefix) {
            List<String> found = new ArrayList<>();
            synchronized (requests) {
                for (String path : requests) if (path.startsWith(prefix)) found.add(path);
            }
            return found;
        }

        public void waitFor(final String prefix) {
            AdmanTestSupport.waitFor(prefix, new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return !requested(prefix).isEmpty();
                }
            });
        }

        public void close() throws Exception {
            server.shutdown();
        }
    }
}
