/*
 * Buffers pushed bytes in one fixed 4096-byte array and cuts it into whole frames for a subclass
 * to decode. prepare runs first: it appends input, finds a frame confirmed by a following header,
 * and decodes it to learn sampleRate and channels, keeping those samples for the first decode.
 * decode then appends more input, walks frames from the start of the buffer, joins their PCM and
 * shifts the unfinished tail to the front, with left telling the caller how much of the buffer is
 * still taken. release drops the buffer, so init has to run again before the decoder is reused.
 */
package com.mirabex.media.decoder;

import com.norvazo.logging.LogFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Decoder for streams made of self-delimiting frames (MPEG audio, ADTS). The bytes StreamPlayer
 * pushes are kept here until a whole frame is present; the tail of an unfinished frame is
 * reported as left so the next read fills only the rest of the buffer. Subclasses find frames
 * and decode one frame at a time.
 */
public abstract class FrameDecoder implements Decoder {
    private static final int INPUT_BUFFER_SIZE = 4096;
    /**
     * Bytes needed to read a frame header; a frame must be longer than this, and a following
     * header must fit after it before a frame is trusted.
     */
    private static final int HEADER_SIZE = 7;

    private byte[] data;
    /**
     * Number of valid bytes at the front of data, from 0 up to INPUT_BUFFER_SIZE.
     */
    private int left;
    /**
     * Samples of the frame decoded by prepare, handed out once by the next decode and then
     * cleared.
     */
    private short[] preparedPcm;
    protected int sampleRate;
    protected int channels;

    /**
     * @return the length of the frame whose header starts at offset, or -1 if there is none
     */
    protected abstract int getFrameLength(byte[] buffer, int offset);

    /**
     * Decodes one whole frame to interleaved PCM16 and sets sampleRate and channels.
     */
    protected abstract short[] decodeFrame(byte[] buffer, int offset, int length) throws Exception;

    protected abstract void releaseFrameDecoder();

    public boolean init() {
        data = new byte[INPUT_BUFFER_SIZE];
        left = 0;
        preparedPcm = null;
        sampleRate = 0;
        channels = 0;
        return true;
    }

    public int getInputBufferSize() {
        return INPUT_BUFFER_SIZE;
    }

    public int getLeftBytesAfterLastDecode() {
        return left;
    }

    public boolean isNeedRefillBufferAfterLastDecode() {
        // True while the buffer has room; once left reaches 4096, no more input can be appended.
        return left < INPUT_BUFFER_SIZE;
    }

    /**
     * Looks for two frames in a row and decodes the first one, which gives the format. Its
     * samples are returned by the first decode.
     */
    public boolean prepare(byte[] input, int size) {
        append(input, size);
        // Scans byte by byte, and a frame counts only if another valid header starts right where
        // it ends; e.g. a 417-byte frame at 10 needs a header at 427, so at least 434 bytes must
        // be held.
        for (int pos = 0; pos + HEADER_SIZE <= left; pos++) {
            int length = frameLengthAt(pos);
            if (length > 0 && pos + length + HEADER_SIZE <= left && frameLengthAt(pos + length) > 0) {
                try {
                    preparedPcm = decodeFrame(data, pos, length);
                } catch (Exception e) {
                    LogFactory.get().w(getClass(), "can't decode first frame", e);
                    continue;
                }
                // A frame that decodes but reports no format is passed over, and the scan goes on.
                if (sampleRate > 0 && channels > 0) {
                    // Drops everything up to the end of that frame, including junk before it,
                    // since its samples are already in preparedPcm.
                    consume(pos + length);
                    return true;
                }
            }
        }
        // Nothing is consumed on failure, so the held bytes stay for the next call.
        return false;
    }

    public int getSamplerate() {
        return sampleRate;
    }

    public int getChannelsCount() {
        return channels;
    }

    /**
     * Decodes every whole frame held. Bytes that start no frame are skipped. Never returns an
     * empty array: with no frame decoded it gives one silent sample per channel.
     */
    public short[] decode(byte[] input, int inputSize) {
        append(input, inputSize);
        List<short[]> chunks = new ArrayList<short[]>();
        int total = 0;
        if (preparedPcm != null) {
            chunks.add(preparedPcm);
            total += preparedPcm.length;
            preparedPcm = null;
        }
        int pos = 0;
        while (pos + HEADER_SIZE <= left) {
            int length = frameLengthAt(pos);
            // a header followed by something other than the next frame is taken as a false sync
            if (length < 0 || (pos + length + HEADER_SIZE <= left && frameLengthAt(pos + length) < 0)) {
                pos++;
                continue;
            }
            // When the next header can't be checked yet, the header is trusted; if its frame isn't
            // all held, it waits for more bytes.
            if (pos + length > left) {
                break;
            }
            try {
                short[] pcm = decodeFrame(data, pos, length);
                chunks.add(pcm);
                total += pcm.length;
            } catch (Exception e) {
                // A frame that fails to decode is still stepped over, so one bad frame costs only
                // its own samples.
                LogFactory.get().w(getClass(), "frame skipped", e);
            }
            pos += length;
        }
        // Shifts the unread tail to the front; e.g. with left 4096 and pos 3900, the 196 remaining
        // bytes move to 0 and left becomes 196.
        consume(pos);
        // total counts the shorts across all chunks, so the copy below fills result exactly
        // whenever any frame was decoded.
        short[] result = new short[Math.max(total, channels)];
        int offset = 0;
        for (short[] chunk : chunks) {
            System.arraycopy(chunk, 0, result, offset, chunk.length);
            offset += chunk.length;
        }
        return result;
    }

    public void release() {
        releaseFrameDecoder();
        data = null;
        left = 0;
        preparedPcm = null;
    }

    private int frameLengthAt(int pos) {
        int length = getFrameLength(data, pos);
        // Keeps a subclass's length within (7, 4096], so a garbage header can't stall the walk or
        // ask for a frame bigger than the buffer.
        return length > HEADER_SIZE && length <= data.length ? length : -1;
    }

    private void append(byte[] input, int size) {
        // Input beyond the free space is cut off; e.g. with 4000 bytes held, only 96 bytes of a
        // 4096-byte push are kept.
        size = Math.min(size, data.length - left);
        System.arraycopy(input, 0, data, left, size);
        left += size;
    }

    private void consume(int count) {
        // count must lie between 0 and left; the tail is copied within the same array, which
        // arraycopy handles for overlapping ranges.
        System.arraycopy(data, count, data, 0, left - count);
        left -= count;
    }
}
