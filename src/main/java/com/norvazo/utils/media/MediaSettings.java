/*
 * Names the integer settings that ProgressiveStream and ProxyServerCreator read from a Map<String,
 * Integer>. The two flags are on only for the value 1. A missing key takes ProgressiveStream's
 * default, and for the restart level that default is the start buffer's value.
 */
package com.norvazo.utils.media;

/**
 * Keys of the settings map given to ProgressiveStream and ProxyServerCreator. Amounts are in bytes.
 */
public final class MediaSettings {
    /** 1 to report buffer progress to ProgressiveStreamListeners. */
    public static final String SETTING_BUFFER_STATE_CHANGE_NOTIFICATION = "bufferStateChangeNotification";
    /** 1 to read the source through a ProgressiveStream. */
    public static final String SETTING_USE_PROGRESSIVE_BUFFERING = "useProgressiveBuffering";
    /** Size of the buffer. */
    public static final String SETTING_TOTAL_BUFFER = "totalBuffer";
    /** Amount buffered before the first byte is handed out. */
    public static final String SETTING_START_BUFFER = "startBuffer";
    /** Amount buffered before reading goes on after a pause. */
    public static final String SETTING_RESTART_WHEN_MORE = "restartWhenMore";
    /** Level below which reading pauses to buffer again. */
    public static final String SETTING_PAUSE_WHEN_LESS = "pauseWhenLess";
    /** Size of each read from the source. */
    public static final String SETTING_READ_CHUNK = "readChunk";

    /**
     * No instances: the class only holds key names.
     */
    private MediaSettings() {
    }
}
