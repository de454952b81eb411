/*
 * Stages of ProxyServerCreator.createProxy: onCreated comes before onReady, and onFailure can
 * follow onCreated.
 */
package com.norvazo.utils.media;

public interface ProxyCreatorListener {
    /** The server exists and can be stopped, but is not serving yet. */
    void onCreated(ProxyServer server);

    /** The server accepts connections at server.getUrl(). */
    void onReady(ProxyServer server);

    void onFailure(Exception e);
}
