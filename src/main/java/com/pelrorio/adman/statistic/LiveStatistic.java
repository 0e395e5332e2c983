/*
 * Sends a GET to the ad server's "/stat/<action>" path with the site and user ids. Because it
 * listens to no event types, binding registers nothing, and the actions are sent only when onLoad
 * or sendAction is called directly. The result is only logged.
 */
package com.pelrorio.adman.statistic;

import android.util.Log;

import com.pelrorio.adman.AdmanRequest;
import com.pelrorio.adman.event.EventType;
import com.pelrorio.adman.module.BaseAdmanModule;
import com.pelrorio.core.net.ICallback;
import com.pelrorio.core.net.Loader;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reports actions such as "load" and "can_show" to the ad server's statistics.
 */
public class LiveStatistic extends BaseAdmanModule {
    public static final String ID = "statistic";
    private static final String TAG = "Adman." + LiveStatistic.class.getSimpleName();

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public EventType[] eventTypes() {
        // Empty, so bind adds no listeners to the dispatcher.
        return new EventType[]{};
    }

    /**
     * A new Adman has loaded: "load" for its current request.
     */
    public void onLoad() {
        AdmanRequest request = getAdman().getRequest();
        // With no current request there is no server to report to, and nothing is sent.
        if (request != null) {
            sendAction(request, "load");
        }
    }

    public void sendAction(AdmanRequest request, final String action) {
        Map<String, String> query = new LinkedHashMap<>();
        // A null siteId is sent as the text "null".
        query.put("site_id", String.valueOf(request.siteId));
        query.put("user_id", String.valueOf(getAdman().getUser()));
        final String url = request.server + "/stat/" + action + "?" + Loader.formEncode(query);

        new Loader<byte[]>().GET(url, new ICallback<byte[]>() {
            @Override
            public void onSuccess(byte[] response) {
                Log.d(TAG, "sent " + action);
            }

            @Override
            public void onFail(Throwable error) {
                // A failure is logged and not retried.
                Log.w(TAG, "Statistic " + action + " failed: " + url, error);
            }
        });
    }
}
