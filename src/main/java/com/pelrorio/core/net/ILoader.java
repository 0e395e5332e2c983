/*
 * Loads a URL by GET or POST and reports through an ICallback.
 */
package com.pelrorio.core.net;

import java.util.Map;

public interface ILoader<D> {
    void request(String url, RequestMethod method, Map<String, String> data, ICallback<D> callback);
    void GET(String url, ICallback<D> callback);
    void POST(String url, Map<String, String> data, ICallback<D> callback);
}
