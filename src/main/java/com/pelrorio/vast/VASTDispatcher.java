/*
 * Turns playback events into HTTP GET requests to the tracking urls an AdSelector returns.
 * dispatch picks the url list for an event: impression, error and click lists come straight from
 * the selector, and any other event is matched by name against the selector's Tracking entries.
 * onProgress narrows "progress" entries to one second, and onProgressPercent maps 25, 50 and 75 to
 * the quartile events through dispatch. send issues one asynchronous request per url with no retry
 * and only logs failures.
 */
package com.pelrorio.vast;

import android.util.Log;

import com.pelrorio.core.net.ICallback;
import com.pelrorio.core.net.Loader;
import com.pelrorio.vast.model.VASTEvent;
import com.pelrorio.vast.model.VASTTrackingEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends the tracking requests of the selector's current ad.
 */
public class VASTDispatcher {
    private static final String TAG = "Adman." + VASTDispatcher.class.getSimpleName();

    /**
     * The dispatcher keeps no ad of its own and reads the selector on every call, so the urls sent
     * follow whatever the selector returns at the moment an event fires.
     */
    private final AdSelector selector;

    public VASTDispatcher(AdSelector selector) {
        this.selector = selector;
    }

    /**
     * impression, error and click have their own urls; any other event sends the tracking urls of
     * its name.
     */
    public void dispatch(VASTEvent event) {
        switch (event) {
            case impression:
                send(event, selector.getImpressions());
                break;
            case error:
                send(event, selector.getErrors());
                break;
            case click:
                send(event, selector.getVideoClickTracking());
                break;
            default:
                // -1 turns off the offset filter, so every Tracking entry named, say, "start" is
                // sent whatever its offset.
                send(event, trackingUrls(event.name(), -1));
                break;
        }
    }

    /**
     * The "progress" events whose offset is this second of playback.
     */
    public void onProgress(int second) {
        send(VASTEvent.progress, trackingUrls(VASTEvent.progress.name(), second));
    }

    /**
     * The quartiles at 25, 50 and 75 percent of playback.
     */
    public void onProgressPercent(int percent) {
        // The player calls this once per whole percent crossed, so other percents fall through and
        // send nothing.
        switch (percent) {
            case 25:
                dispatch(VASTEvent.firstQuartile);
                break;
            case 50:
                dispatch(VASTEvent.midpoint);
                break;
            case 75:
                dispatch(VASTEvent.thirdQuartile);
                break;
        }
    }

    /**
     * second -1 takes every offset.
     */
    private List<String> trackingUrls(String name, int second) {
        List<String> urls = new ArrayList<>();
        for (VASTTrackingEvent item : selector.getEvents()) {
            // offset is in ms and integer division drops the fraction: offset 2500 matches second
            // 2. A missing offset (-1) gives 0, so it matches second 0.
            if (name.equals(item.event) && (second < 0 || item.offset / 1000 == second)) {
                urls.add(item.url);
            }
        }
        return urls;
    }

    private void send(final VASTEvent event, List<String> urls) {
        for (final String url : urls) {
            Log.d(TAG, event + ": " + url);
            // Each url gets its own Loader and request. The response body is discarded, and an
            // empty list sends nothing.
            new Loader<byte[]>().GET(url, new ICallback<byte[]>() {
                @Override
                public void onSuccess(byte[] response) {
                }

                @Override
                public void onFail(Throwable error) {
                    // event and url are captured as finals so the callback can say which request
                    // failed.
                    Log.w(TAG, "Tracking " + event + " failed: " + url, error);
                }
            });
        }
    }
}
