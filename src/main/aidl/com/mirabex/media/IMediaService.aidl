package com.mirabex.media;

/**
 * Binder interface of MediaPlayerService, used through MediaServiceAccessor.
 */
interface IMediaService {
    void createPlayer(String context, String url);
    int state();
    void stop();
    void playNative(String context, String url, int pos);
    void stopNative();
    void notifySongChanged(String songTitle);
    String getUrl();
    void pause();
    void resume();
    int getNativePosition();
    int getDuration();
    void seek(int msec);
    void playCLib(String context, String url, int decoderType);
    void stopCLib();
    int getType();
}
