/*
 * Runs one HTTP request inside the task HelperFactory builds. doCall opens the connection, sends
 * the form body for a POST, checks the status and converts the body. doRelease disconnects, and
 * onSuccess or onFail forward to the caller's callback.
 */
package com.pelrorio.core.net;

import com.pelrorio.core.async.IAsyncTaskContent;
import com.pelrorio.core.net.helper.HelperFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * HTTP request on the task HelperFactory builds. A non-2xx answer is a failure; the body is
 * handed to convert(), which by default gives the raw bytes, so a plain Loader is a
 * Loader&lt;byte[]&gt;.
 */
public class Loader<D> implements ILoader<D> {
    /**
     * Static, so one value is shared by every Loader. It starts from the "http.agent" system
     * property and may be null.
     */
    private static String userAgent = System.getProperty("http.agent");

    public static String getUserAgent() {
        return userAgent;
    }

    public static void setUserAgent(String value) {
        userAgent = value;
    }

    @Override
    public void GET(String url, ICallback<D> callback) {
        request(url, RequestMethod.GET, null, callback);
    }

    @Override
    public void POST(String url, Map<String, String> data, ICallback<D> callback) {
        request(url, RequestMethod.POST, data, callback);
    }

    @Override
    public void request(final String url, final RequestMethod method, final Map<String, String> data, final ICallback<D> callback) {
        HelperFactory.<D>buildHelper().buildConnectionTask(new IAsyncTaskContent<D>() {
            // Kept in a field so that doRelease can disconnect the connection doCall opened.
            private HttpURLConnection connection;

            @Override
            public D doCall() throws Exception {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod(method.name());
                // With a null agent, the connection's own default header is left in place.
                if (userAgent != null) {
                    connection.setRequestProperty("User-Agent", userAgent);
                }

                // A POST with null data is sent with no body.
                if (method == RequestMethod.POST && data != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream os = connection.getOutputStream();
                    os.write(formEncode(data).getBytes("UTF-8"));
                    os.close();
                }

                int code = connection.getResponseCode();
                // Any status from 200 to 299 passes, including 204 with an empty body. Other
                // statuses throw, and no body is read.
                if (code < 200 || code > 299) {
                    throw new IOException("HTTP " + code + " for " + url);
                }

                InputStream is = connection.getInputStream();
                try {
                    // The finally closes the stream even when convert throws.
                    return convert(readAll(is));
                } finally {
                    is.close();
                }
            }

            @Override
            public void doRelease() {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            @Override
            public void onSuccess(D result) {
                // With a null callback, the result and any error are dropped.
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onFail(Throwable e) {
                if (callback != null) {
                    callback.onFail(e);
                }
            }
        }).execute();
    }

    /**
     * Turns the body into D; subclasses override it for their type.
     */
    @SuppressWarnings("unchecked")
    protected D convert(byte[] body) throws Exception {
        // Correct as-is only for Loader<byte[]>; subclasses with another D, such as BitmapLoader
        // and XmlLoader, override it.
        return (D) body;
    }

    /**
     * "a=1&amp;b=2", names and values url-encoded.
     */
    public static String formEncode(Map<String, String> data) {
        // Pairs follow the map's iteration order, which a LinkedHashMap keeps as insertion order.
        // For example, {a: "x y", b: null} gives "a=x+y&b=", because a null value becomes empty
        // and URLEncoder turns a space into "+". An empty map gives "".
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> item : data.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(item.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(item.getValue() == null ? "" : item.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this exception cannot occur in practice.
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    /**
     * Reads until end of stream in 8 KB chunks, leaving the stream open for the caller to close.
     */
    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = is.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }
}
