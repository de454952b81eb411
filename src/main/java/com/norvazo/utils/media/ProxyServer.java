package com.norvazo.utils.media;

/**
 * A local server that hands a remote stream on to a player.
 */
public interface ProxyServer {
    /** The url the player should open. */
    String getUrl();

    /** Stops serving and closes the source stream. */
    void stopServer();
}
