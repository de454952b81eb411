/*
 * Callback through which a media server reports that it is serving or that it failed.
 */
package com.norvazo.utils.media;

public interface MediaServerListener {
    /** The server's port is bound and it is about to accept connections. */
    void onReady();

    void onFailure(Exception e);
}
