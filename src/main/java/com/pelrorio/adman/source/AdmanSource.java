/*
 * Tries the requests one after another. Before each attempt it dispatches LOAD so that modules can
 * add query parameters, then GETs the VAST and parses it. An empty VAST or a failure moves on to
 * the next request. The first request with ads produces SUCCESS, which this module also hears as a
 * listener and records with a timestamp. When the requests run out, it dispatches NONE if any
 * server answered with an empty VAST, and FAILED otherwise.
 */
package com.pelrorio.adman.source;

import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.pelrorio.adman.AdmanRequest;
import com.pelrorio.adman.Gender;
import com.pelrorio.adman.event.EventType;
import com.pelrorio.adman.event.RequestEvent;
import com.pelrorio.adman.module.BaseAdmanModule;
import com.pelrorio.core.android.net.XmlLoader;
import com.pelrorio.core.net.ICallback;
import com.pelrorio.core.net.Loader;
import com.pelrorio.vast.VASTParser;
import com.pelrorio.vast.model.VAST;
import com.pelrorio.vast.model.VASTAd;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads VAST from the ad server: the requests are tried in order until one answers with ads, and
 * every SUCCESS, its own or one given to Adman, goes into the history.
 */
public class AdmanSource extends BaseAdmanModule implements RequestEvent.Listener {
    public static final String ID = "source";
    private static final String TAG = "Adman." + AdmanSource.class.getSimpleName();
    /**
     * In seconds; 600 s is ten minutes.
     */
    private static final int DEFAULT_EXPIRATION = 600;

    private final List<VAST> history = new ArrayList<>();
    private long expirationMs = DEFAULT_EXPIRATION * 1000L;
    /**
     * -1 until the first SUCCESS; hasValidVAST is false until then.
     */
    private long successTime = -1;

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public EventType[] eventTypes() {
        return new EventType[]{
                RequestEvent.TYPE
        };
    }

    @Override
    public void onRequestEvent(RequestEvent event) {
        // Records every SUCCESS on the dispatcher, whether this module produced it or another
        // sender did.
        if (event.getType() == RequestEvent.Type.SUCCESS) {
            // The history lock also guards successTime, so the list and the timestamp change
            // together.
            synchronized (history) {
                history.add(new VAST(event.ads, event.byteArray));
                successTime = SystemClock.elapsedRealtime();
            }
        }
    }

    /**
     * Whether the last SUCCESS is younger than the VAST lifetime.
     */
    public boolean hasValidVAST() {
        synchronized (history) {
            // Measured on the elapsed-realtime clock. For example, a success at 1000 ms with the
            // default lifetime stays valid until just before 601000 ms.
            return successTime >= 0 && SystemClock.elapsedRealtime() - successTime < expirationMs;
        }
    }

    /**
     * The loaded VASTs, oldest first.
     */
    public List<VAST> getHistory() {
        synchronized (history) {
            return new ArrayList<>(history);
        }
    }

    /**
     * Reads the VAST lifetime in seconds from "adman.vast_expiration".
     */
    public void setParameters(Bundle parameters) {
        // Multiplying by 1000L does the arithmetic in long. A missing key keeps 600 s, and 0 makes
        // every VAST expired at once.
        expirationMs = parameters.getInt("adman.vast_expiration", DEFAULT_EXPIRATION) * 1000L;
    }

    public void load(AdmanRequest[] requests) {
        load(requests, 0, false);
    }

    /**
     * answered: an earlier request got a VAST without ads, so the end is NONE rather than FAILED.
     */
    private void load(final AdmanRequest[] requests, final int index, final boolean answered) {
        // With two requests where the first returns an empty VAST and the second fails, answered
        // is true, so the result is NONE. With an empty array, the result is FAILED with a null
        // request.
        if (index >= requests.length) {
            AdmanRequest last = requests.length > 0 ? requests[requests.length - 1] : null;
            getAdman().getDispatcher().dispatch(new RequestEvent(last, answered ? RequestEvent.Type.NONE : RequestEvent.Type.FAILED));
            return;
        }

        final AdmanRequest request = requests[index];
        final RequestEvent loadEvent = new RequestEvent(request, RequestEvent.Type.LOAD);
        // Dispatch calls the listeners before it returns, so any parameters they add to
        // loadEvent.params are in place when the url is built.
        getAdman().getDispatcher().dispatch(loadEvent);

        final String url = buildUrl(request, loadEvent.params);
        Log.d(TAG, "load: " + url);
        new Loader<byte[]>().GET(url, new ICallback<byte[]>() {
            @Override
            public void onSuccess(byte[] response) {
                List<VASTAd> ads;
                try {
                    // A body that is not parseable VAST goes down the same path as a network
                    // failure, keeping answered unchanged.
                    ads = VASTParser.parseDocument(XmlLoader.extractDocument(new ByteArrayInputStream(response)));
                } catch (Exception e) {
                    onFail(e);
                    return;
                }

                if (ads.isEmpty()) {
                    Log.d(TAG, "No ads: " + url);
                    // An empty VAST still counts as an answer, so the chain ends in NONE rather
                    // than FAILED.
                    load(requests, index + 1, true);
                } else {
                    // SUCCESS ends the chain; the requests after this one are not tried.
                    getAdman().getDispatcher().dispatch(new RequestEvent(request, RequestEvent.Type.SUCCESS, ads, response));
                }
            }

            @Override
            public void onFail(Throwable error) {
                Log.w(TAG, "Load failed: " + url, error);
                load(requests, index + 1, answered);
            }
        });
    }

    private String buildUrl(AdmanRequest request, Map<String, String> params) {
        Map<String, String> query = new LinkedHashMap<>();
        query.put("user_id", String.valueOf(getAdman().getUser()));
        // A request without a gender is sent with Gender.NONE's id.
        query.put("gender", (request.gender == null ? Gender.NONE : request.gender).id);
        // Added last, so a module's parameter with the same name replaces user_id or gender.
        query.putAll(params);
        return request.server + "/vast/" + request.siteId + "?" + Loader.formEncode(query);
    }
}
