/*
 * Builds GET or form POST requests, adds cookies as a single Cookie header and runs the requests
 * on a shared cached thread pool created on first use. Each task remembers the generation counter
 * at submit time. stopProccessingAllRequest raises the counter and shuts the pool down, so earlier
 * tasks either never run or finish without calling back. perform is the one place that talks to
 * the network: it uses a new client per request and turns any status outside 200-299 into an
 * exception after reading the body.
 */
package com.norvazo.utils;

import com.norvazo.api.IAsyncCallback;
import com.norvazo.logging.LogFactory;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * HTTP requests. The async methods run the request on a worker thread and call the callback
 * there: onResult(body) on a 2xx answer, onError(text, e) on any other status or failure. Bodies
 * without a charset are read as UTF-8.
 */
public class HttpUtils {

    private static final String CHARSET = "UTF-8";

    /**
     * Guarded by the class lock; null before the first request and after a stop.
     */
    private static ExecutorService executor;

    /**
     * Raised by stopProccessingAllRequest; requests started before it keep no callback.
     */
    private static int generation;

    public static void executeRequestAsync(String url, IAsyncCallback callback) {
        execute(new HttpGet(url), callback);
    }

    public static void executeRequestAsync(String url, IAsyncCallback callback, Cookie[] cookies) {
        HttpGet get = new HttpGet(url);
        addCookies(get, cookies);
        execute(get, callback);
    }

    /**
     * GET of baseUrl?name1=value1&..., names and values paired by index; values are URL-encoded
     * and a null value is sent empty.
     */
    public static void executeRequestAsync(String baseUrl, String[] names, String[] values,
            IAsyncCallback callback) {
        // The ? is always added, so an empty values array requests baseUrl followed by a bare ?.
        StringBuilder url = new StringBuilder(baseUrl).append('?');
        try {
            // Loops over values, so names must be at least as long; extra names are ignored.
            for (int i = 0; i < values.length; i++) {
                if (i > 0) {
                    url.append('&');
                }
                // Names go in as given, without encoding.
                url.append(names[i]).append('=')
                        .append(URLEncoder.encode(values[i] == null ? "" : values[i], CHARSET));
            }
        } catch (IOException e) {
            // Here the callback runs on the calling thread, before anything is queued.
            callback.onError("Can't encode parameters", e);
            return;
        }
        execute(new HttpGet(url.toString()), callback);
    }

    /**
     * POST of a form built from names and values (paired by index).
     */
    public static void executeHttpPostRequestAsync(String url, String[] names, String[] values,
            Cookie[] cookies, IAsyncCallback callback) {
        HttpPost post = new HttpPost(url);
        List<NameValuePair> form = new ArrayList<NameValuePair>();
        for (int i = 0; i < values.length; i++) {
            // Null values become empty fields, as in the GET variant.
            form.add(new BasicNameValuePair(names[i], values[i] == null ? "" : values[i]));
        }
        try {
            post.setEntity(new UrlEncodedFormEntity(form, CHARSET));
        } catch (IOException e) {
            callback.onError("Can't encode parameters", e);
            return;
        }
        addCookies(post, cookies);
        execute(post, callback);
    }

    /**
     * Synchronous GET; returns the body, throws on failure or a non-2xx status.
     */
    public static String executeRequest(String url) throws IOException {
        return perform(new HttpGet(url));
    }

    /**
     * Drops queued requests and the callbacks of running ones. Later requests work as usual.
     */
    public static synchronized void stopProccessingAllRequest() {
        // Read by isCurrent under the same lock, so every task started earlier sees the change.
        generation++;
        if (executor != null) {
            // shutdownNow interrupts running tasks, but a blocking HTTP call may still finish; the
            // generation check is what keeps their callbacks from firing.
            executor.shutdownNow();
            executor = null;
        }
    }

    private static void addCookies(HttpUriRequest request, Cookie[] cookies) {
        // e.g. cookies a=1 and b=2 give the header a=1; b=2; null entries are skipped, and no
        // header is added when none are left.
        StringBuilder header = new StringBuilder();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (cookie != null) {
                    if (header.length() > 0) {
                        header.append("; ");
                    }
                    // Name and value go in raw, without quoting or encoding.
                    header.append(cookie.getName()).append('=').append(cookie.getValue());
                }
            }
        }
        if (header.length() > 0) {
            request.addHeader("Cookie", header.toString());
        }
    }

    private static synchronized void execute(final HttpUriRequest request, final IAsyncCallback callback) {
        // Read under the same lock as stopProccessingAllRequest, so it matches the pool the task
        // is submitted to.
        final int startGeneration = generation;
        if (executor == null) {
            executor = Executors.newCachedThreadPool();
        }
        executor.execute(new Runnable() {
            public void run() {
                String body;
                try {
                    body = perform(request);
                } catch (Exception e) {
                    // A failure after a stop is neither logged nor reported.
                    if (isCurrent(startGeneration)) {
                        LogFactory.get().e(HttpUtils.class, "Request failed: " + request.getURI(), e);
                        // The error text is the exception's toString, e.g. the status message
                        // built in perform.
                        callback.onError(e.toString(), e);
                    }
                    return;
                }
                if (isCurrent(startGeneration)) {
                    callback.onResult(body);
                }
            }
        });
    }

    /**
     * Synchronized so the read sees the latest value written by a stop.
     */
    private static synchronized boolean isCurrent(int startGeneration) {
        return startGeneration == generation;
    }

    private static String perform(HttpUriRequest request) throws IOException {
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            HttpResponse response = client.execute(request);
            int status = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            // The body is read before the status check, and a missing entity gives an empty
            // string.
            String body = entity == null ? "" : EntityUtils.toString(entity, CHARSET);
            if (status < 200 || status >= 300) {
                // HttpResponseException keeps the status code; e.g. a 404 gives HTTP 404 Not
                // Found: followed by the URL.
                throw new HttpResponseException(status, "HTTP " + status + " "
                        + response.getStatusLine().getReasonPhrase() + ": " + request.getURI());
            }
            return body;
        } finally {
            // Shutting the manager down closes this client's connections; since each request gets
            // a new client, nothing is reused between calls.
            client.getConnectionManager().shutdown();
        }
    }
}
