/*
 * Pairs a response body with its content type; every read and every close goes straight to the
 * wrapped source.
 */
package com.norvazo.utils.media;

import java.io.IOException;
import java.io.InputStream;

/**
 * The body of an HTTP response together with its content type, as served by HTTPProxyServer.
 */
public class HttpStream extends InputStream {
    private final InputStream source;
    private final String contentType;

    public HttpStream(InputStream source, String contentType) {
        this.source = source;
        this.contentType = contentType;
    }

    public String getContentType() {
        return contentType;
    }

    @Override
    public int read() throws IOException {
        return source.read();
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        // Forwarding the bulk read keeps the source's block reads instead of the byte-by-byte
        // default of InputStream.
        return source.read(buffer, offset, length);
    }

    @Override
    public void close() throws IOException {
        source.close();
    }
}
