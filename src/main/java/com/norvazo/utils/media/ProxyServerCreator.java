/*
 * Builds local proxies for remote media. createProxy connects on the caller's thread, optionally
 * wraps the response in a started ProgressiveStream, packs the result with its content type into
 * an HttpStream and hands that to a MediaProxyServer. The single shared instance owns the listener
 * list. One forwarder is added to every ProgressiveStream, so listeners added later still hear
 * proxies that are already running.
 */
package com.norvazo.utils.media;

import com.norvazo.logging.LogFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Opens a remote stream and serves it on a local HTTPProxyServer, reading it through a
 * ProgressiveStream when the settings ask for one. The listeners added here hear the buffer
 * progress of every proxy.
 */
public class ProxyServerCreator {
    private static final ProxyServerCreator instance = new ProxyServerCreator();
    private static final int COPY_BUFFER_SIZE = 4096;

    /**
     * Copy-on-write, so listeners can be added or removed while a fill thread iterates over them.
     */
    private final List<ProgressiveStreamListener> listeners = new CopyOnWriteArrayList<ProgressiveStreamListener>();

    private final ProgressiveStreamListener forwarder = new ProgressiveStreamListener() {
        public void bufferStateChanged(InputStream sender, long targetAmount, long loadedAmount) {
            for (ProgressiveStreamListener listener : listeners) {
                listener.bufferStateChanged(sender, targetAmount, loadedAmount);
            }
        }
    };

    public static ProxyServerCreator get() {
        return instance;
    }

    public void addListener(ProgressiveStreamListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ProgressiveStreamListener listener) {
        listeners.remove(listener);
    }

    /**
     * Runs on the caller's thread: opens url, then reports onCreated and, once the server is
     * bound, onReady. Any failure is reported through onFailure.
     */
    public void createProxy(String url, Map<String, Integer> settings, final ProxyCreatorListener listener) {
        try {
            URLConnection connection = new URL(url).openConnection();
            // Connecting blocks, so createProxy must not run on the UI thread.
            connection.connect();
            InputStream source = connection.getInputStream();
            Integer progressive = settings.get(MediaSettings.SETTING_USE_PROGRESSIVE_BUFFERING);
            if (progressive != null && progressive == 1) {
                ProgressiveStream stream = new ProgressiveStream(source, settings);
                stream.addListener(forwarder);
                // Started before the server, so the buffer fills while the server starts.
                stream.start();
                source = stream;
            }
            // The content type comes from the remote response and is what every client is told.
            final HttpStream media = new HttpStream(source, connection.getContentType());
            final MediaProxyServer server = new MediaProxyServer();
            // Reported before startServer, so the listener can stop the server even if it never
            // becomes ready.
            listener.onCreated(server);
            server.startServer(0, new MediaServerListener() {
                public void onReady() {
                    listener.onReady(server);
                }

                public void onFailure(Exception e) {
                    listener.onFailure(e);
                }
            }, media);
        } catch (Exception e) {
            // Every exception lands here, including one thrown by a listener callback.
            listener.onFailure(e);
        }
    }

    /**
     * Answers every request with the whole stream.
     */
    private static class MediaProxyServer extends HTTPProxyServer {
        @Override
        protected void handleRequest(InputStream is, OutputStream os) {
            try {
                // The request line and headers are read and dropped, so path and range play no
                // part.
                skipRequestHeaders(is);
                HttpStream media = getMediaStream();
                // a live stream has no length; the largest one stands for it
                writeHttpHeaders(os, 0, "200 OK", false, media.getContentType(), Integer.MAX_VALUE);
                copy(media, os, COPY_BUFFER_SIZE);
            } catch (IOException e) {
                // A read or write failure ends this response and is only logged.
                LogFactory.get().e(getClass(), "", e);
            }
        }

        private static void skipRequestHeaders(InputStream is) throws IOException {
            int last = 0;
            int c;
            // up to the empty line that ends the headers
            while ((c = is.read()) >= 0) {
                // Carriage returns are not recorded, so both \n\n and \r\n\r\n end the headers. In
                // "Host: x\r\n\r\n", last is '\n' when the second '\n' arrives. The end of input
                // also stops the loop.
                if (c == '\n' && last == '\n') {
                    break;
                }
                if (c != '\r') {
                    last = c;
                }
            }
        }
    }
}
