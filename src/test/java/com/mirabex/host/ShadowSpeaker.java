/*
 * Counts the 16-bit samples the app writes to any AudioTrack, and how many of them are loud, in
 * static totals that tests zero with reset and read after playback.
 */
package com.mirabex.host;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Host part, the device's speaker: Robolectric's AudioTrack takes bytes but not 16-bit samples,
 * which the app's WavePlayer writes. This one takes them and counts the non-silent ones.
 */
@Implements(AudioTrack.class)
public class ShadowSpeaker extends ShadowAudioTrack {
    /**
     * Volatile, so a test reading on another thread sees the latest totals.
     */
    private static volatile long samplesWritten;
    private static volatile long loudSamples;

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        long loud = 0;
        for (int i = offset; i < offset + size; i++) {
            // Loud means an absolute value above 64: of 0, 100, -65 and 64, only 100 and -65
            // count.
            if (Math.abs(data[i]) > 64) {
                loud++;
            }
        }
        samplesWritten += size;
        loudSamples += loud;
        return size;
    }

    public static long samplesWritten() {
        return samplesWritten;
    }

    public static long loudSamples() {
        return loudSamples;
    }

    public static void reset() {
        samplesWritten = 0;
        loudSamples = 0;
    }
}
