/*
 * A ring buffer with one producer, sitting between a source and a reader. The thread from start()
 * runs fill(), which reads chunks from the source outside the lock and appends them at the tail,
 * while read() takes bytes from the head. The shared fields are guarded by the instance monitor,
 * and each side wakes the other with notifyAll. read() blocks until start() has supplied data, the
 * source ends, or close() is called.
 */
package com.norvazo.utils.media;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Reads its source ahead on a thread of its own into a buffer of SETTING_TOTAL_BUFFER bytes,
 * SETTING_READ_CHUNK bytes at a time. Reading waits until SETTING_START_BUFFER bytes are in;
 * when the buffer runs below SETTING_PAUSE_WHEN_LESS it waits again until it holds
 * SETTING_RESTART_WHEN_MORE. While it waits, listeners hear how far the buffer has got.
 */
public class ProgressiveStream extends InputStream {
    private static final int DEFAULT_TOTAL_BUFFER = 256000;
    private static final int DEFAULT_READ_CHUNK = 4096;

    private final InputStream source;
    /**
     * Holds count unread bytes starting at head, wrapping past the end of the array.
     */
    private final byte[] buffer;
    private final int restartWhenMore;
    private final int pauseWhenLess;
    private final int readChunk;
    private final boolean notifyState;
    private final List<ProgressiveStreamListener> listeners = new CopyOnWriteArrayList<ProgressiveStreamListener>();

    private int head = 0;
    private int count = 0;
    // the amount reading waits for; 0 while not buffering
    private int target;
    private boolean ended = false;
    private IOException error = null;
    private boolean closed = false;

    public ProgressiveStream(InputStream source, Map<String, Integer> settings) {
        this.source = source;
        buffer = new byte[setting(settings, MediaSettings.SETTING_TOTAL_BUFFER, DEFAULT_TOTAL_BUFFER)];
        target = Math.min(setting(settings, MediaSettings.SETTING_START_BUFFER, 0), buffer.length);
        // Clamped to the buffer size because fill stops at a full buffer, so a larger level could
        // never be reached. Example: totalBuffer 1000 with startBuffer 5000 gives 1000.
        restartWhenMore = Math.min(setting(settings, MediaSettings.SETTING_RESTART_WHEN_MORE, target), buffer.length);
        // Not clamped; 0 turns rebuffering off, since count < 0 never holds.
        pauseWhenLess = setting(settings, MediaSettings.SETTING_PAUSE_WHEN_LESS, 0);
        // At least 1, so every source read asks for one byte or more.
        readChunk = Math.max(1, setting(settings, MediaSettings.SETTING_READ_CHUNK, DEFAULT_READ_CHUNK));
        notifyState = setting(settings, MediaSettings.SETTING_BUFFER_STATE_CHANGE_NOTIFICATION, 0) == 1;
    }

    private static int setting(Map<String, Integer> settings, String key, int defaultValue) {
        Integer value = settings.get(key);
        return value != null ? value : defaultValue;
    }

    public void addListener(ProgressiveStreamListener listener) {
        listeners.add(listener);
    }

    /**
     * Starts filling the buffer.
     */
    public void start() {
        new Thread(new Runnable() {
            public void run() {
                fill();
            }
        }, "ProgressiveStream").start();
    }

    private void fill() {
        byte[] chunk = new byte[readChunk];
        try {
            while (true) {
                int room;
                synchronized (this) {
                    while (!closed && count == buffer.length) {
                        wait();
                    }
                    if (closed) {
                        return;
                    }
                    // Never more than the free space, so unread bytes are not overwritten.
                    // Example: length 10 and count 7 give room 3.
                    room = Math.min(chunk.length, buffer.length - count);
                }
                // Runs outside the lock, so a slow source does not hold up read() and close().
                int read = source.read(chunk, 0, room);
                long reportTarget = 0;
                long reportLoaded = 0;
                synchronized (this) {
                    if (read < 0) {
                        ended = true;
                        notifyAll();
                        return;
                    }
                    // Example: length 10, head 2, count 5 and 4 bytes read give tail 7; three
                    // bytes go to 7..9 and one goes to 0.
                    int tail = (head + count) % buffer.length;
                    int first = Math.min(read, buffer.length - tail);
                    System.arraycopy(chunk, 0, buffer, tail, first);
                    System.arraycopy(chunk, first, buffer, 0, read - first);
                    count += read;
                    // Progress is reported only while a pause is in force. Example: with target
                    // 1000, count 600 reports (1000, 600), and count 1200 reports (1000, 1000),
                    // clears target and releases read().
                    if (target > 0) {
                        reportTarget = target;
                        reportLoaded = Math.min(count, target);
                        if (count >= target) {
                            target = 0;
                        }
                    }
                    notifyAll();
                }
                // Listeners run outside the monitor, with values captured inside it.
                if (reportTarget > 0 && notifyState) {
                    for (ProgressiveStreamListener listener : listeners) {
                        listener.bufferStateChanged(this, reportTarget, reportLoaded);
                    }
                }
            }
        } catch (IOException e) {
            synchronized (this) {
                // Kept for read(), which throws it only after the buffered bytes are gone.
                error = e;
                ended = true;
                notifyAll();
            }
        } catch (InterruptedException e) {
            synchronized (this) {
                ended = true;
                notifyAll();
            }
        }
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        // Masking maps a signed byte into 0..255, so -1 becomes 255 and -1 stays free to mean end
        // of stream.
        return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
    }

    @Override
    public synchronized int read(byte[] b, int offset, int length) throws IOException {
        if (length == 0) {
            return 0;
        }
        try {
            // After the end, target is ignored, so a tail shorter than the start buffer still
            // comes out. With startBuffer 1000 and a 300-byte source, read gets the 300 bytes and
            // then -1.
            while (!closed && !ended && (target > 0 || count == 0)) {
                wait();
            }
        } catch (InterruptedException e) {
            throw new InterruptedIOException();
        }
        // A close takes priority over any bytes still buffered.
        if (closed) {
            throw new IOException("stream closed");
        }
        if (count == 0) {
            if (error != null) {
                throw error;
            }
            return -1;
        }
        // Example: length 10, head 8, count 5 and 4 bytes asked copy bytes 8..9 and then 0..1,
        // leaving head 2 and count 1.
        int n = Math.min(length, count);
        int first = Math.min(n, buffer.length - head);
        System.arraycopy(buffer, head, b, offset, first);
        System.arraycopy(buffer, 0, b, offset + first, n - first);
        head = (head + n) % buffer.length;
        count -= n;
        // Example: with pauseWhenLess 1000 and restartWhenMore 5000, a read that leaves 800 bytes
        // sets target 5000, and the next read waits for that level or for the end.
        if (count < pauseWhenLess && !ended) {
            target = restartWhenMore;
        }
        notifyAll();
        return n;
    }

    @Override
    public void close() throws IOException {
        synchronized (this) {
            closed = true;
            notifyAll();
        }
        source.close();
    }
}
