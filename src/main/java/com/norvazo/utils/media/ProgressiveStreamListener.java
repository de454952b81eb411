/*
 * Hears buffering progress on the fill thread of ProgressiveStream; loadedAmount never exceeds
 * targetAmount.
 */
package com.norvazo.utils.media;

import java.io.InputStream;

public interface ProgressiveStreamListener {
    /**
     * Called while the stream buffers: loadedAmount bytes of the targetAmount it waits for are in.
     */
    void bufferStateChanged(InputStream sender, long targetAmount, long loadedAmount);
}
