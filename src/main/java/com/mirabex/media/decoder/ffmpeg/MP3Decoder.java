/*
 * Finds MPEG-1, 2 and 2.5 layer III frames by their 4-byte headers and decodes them one at a time
 * with a single jcodec Mp3Decoder into one reused output buffer, taking the format from each frame
 * header. At stream start, reservoir counts the main-data bytes the decoder has already been fed,
 * and frames that point further back than that are rewritten before decoding. Once a frame fits,
 * the counter goes to -1 and frames pass through unchanged. A decoding failure discards the
 * decoder, which restarts this start-up handling with the next frame.
 */
package com.mirabex.media.decoder.ffmpeg;

import com.mirabex.media.decoder.FrameDecoder;

import org.jcodec.codecs.mpa.Mp3Decoder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * MPEG audio layer III decoder. The native ffmpeg build it was made for is not available, so the
 * frames go to jcodec's pure-Java decoder.
 */
public class MP3Decoder extends FrameDecoder {
    /**
     * Indexed by the header's 2-bit rate field; value 3 is rejected before any lookup.
     */
    private static final int[] SAMPLE_RATES = { 44100, 48000, 32000 };
    /**
     * kbit/s by the 4-bit bitrate field, for MPEG-1 here and for MPEG-2/2.5 below; indexes 0 and
     * 15 are rejected before any lookup.
     */
    private static final int[] BITRATES_V1 = { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 };
    private static final int[] BITRATES_V2 = { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 };

    private Mp3Decoder decoder;
    private ByteBuffer output;
    // Bytes the decoder holds for the bit reservoir while it is being filled; -1 once it is full.
    private int reservoir;

    @Override
    protected int getFrameLength(byte[] b, int offset) {
        int b1 = b[offset + 1] & 0xFF;
        int b2 = b[offset + 2] & 0xFF;
        // Version field: 3 is MPEG-1, 2 is MPEG-2, 0 is MPEG-2.5; 1 is rejected.
        int version = (b1 >> 3) & 3;
        int bitrateIndex = b2 >> 4;
        int rateIndex = (b2 >> 2) & 3;
        // sync, layer III, no reserved version, bitrate or sample rate
        if ((b[offset] & 0xFF) != 0xFF || (b1 & 0xE6) != 0xE2 || version == 1
                || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
            return -1;
        }
        int padding = (b2 >> 1) & 1;
        if (version == 3) {
            // Layer III frame bytes = 144 * bit rate / sample rate + padding; e.g. 128 kbit/s at
            // 44100 Hz gives 18432000 / 44100 = 417, or 418 with padding.
            return 144000 * BITRATES_V1[bitrateIndex] / sampleRate(version, rateIndex) + padding;
        }
        // MPEG-2 and 2.5 frames hold half as many samples, hence 72000 in place of 144000; e.g. 64
        // kbit/s at 22050 Hz gives 4608000 / 22050 = 208.
        return 72000 * BITRATES_V2[bitrateIndex] / sampleRate(version, rateIndex) + padding;
    }

    private static int sampleRate(int version, int rateIndex) {
        // MPEG-1, MPEG-2 and MPEG-2.5 halve the rate in turn
        return SAMPLE_RATES[rateIndex] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
    }

    /**
     * A stream joined in the middle starts with frames whose data begins in earlier frames. Such
     * frames are given to the decoder as silent frames that keep all the data they carry, until
     * the first frame whose data is all there.
     */
    @Override
    protected short[] decodeFrame(byte[] b, int offset, int length) throws Exception {
        int version = (b[offset + 1] >> 3) & 3;
        sampleRate = sampleRate(version, (b[offset + 2] >> 2) & 3);
        // Channel mode 3 (both 0xC0 bits set) is mono; every other mode decodes to two channels.
        channels = (b[offset + 3] & 0xC0) == 0xC0 ? 1 : 2;
        if (decoder == null) {
            decoder = new Mp3Decoder();
            // Room for one 1152-sample frame, two channels, two bytes per sample.
            output = ByteBuffer.allocate(1152 * 2 * 2);
            reservoir = 0;
        }
        ByteBuffer frame = ByteBuffer.wrap(b, offset, length).slice();
        if (reservoir >= 0) {
            boolean mpeg1 = version == 3;
            // Side information size after the 4-byte header: 17 or 32 bytes for MPEG-1 mono or
            // stereo, 9 or 17 bytes for MPEG-2/2.5.
            int sideInfoSize = mpeg1 ? (channels == 1 ? 17 : 32) : (channels == 1 ? 9 : 17);
            // main_data_begin, the back-pointer into earlier frames: 9 bits starting at byte 4 for
            // MPEG-1, 8 bits otherwise.
            int mainDataBegin = mpeg1 ? ((b[offset + 4] & 0xFF) << 1) | ((b[offset + 5] & 0xFF) >> 7) : b[offset + 4] & 0xFF;
            // The frame needs more past bytes than the decoder has been fed, so its audio can't be
            // rebuilt.
            if (mainDataBegin > reservoir) {
                // The rewritten pointer may exceed neither what its field can hold (511 or 255)
                // nor the bytes already fed.
                int kept = Math.min(reservoir, mpeg1 ? 511 : 255);
                byte[] silent = new byte[length];
                System.arraycopy(b, offset, silent, 0, length);
                // Zeroed side information leaves no granule data to decode, while the frame's
                // bytes still reach the decoder's reservoir.
                java.util.Arrays.fill(silent, 4, 4 + sideInfoSize, (byte) 0);
                if (mpeg1) {
                    silent[4] = (byte) (kept >> 1);
                    silent[5] = (byte) (kept << 7);
                } else {
                    silent[4] = (byte) kept;
                }
                frame = ByteBuffer.wrap(silent);
                // Bytes now available: the kept part plus this frame's main data; e.g. a stereo
                // MPEG-1 417-byte frame starting from 0 gives 0 + 417 - 4 - 32 = 381.
                reservoir = kept + length - 4 - sideInfoSize;
            } else {
                // From here on the stream is in step, and frames go to the decoder untouched.
                reservoir = -1;
            }
        }
        output.clear();
        ShortBuffer pcm;
        try {
            // The decoder's output bytes are read as little-endian 16-bit samples.
            pcm = decoder.decodeFrame(frame, output).getData().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        } catch (Exception e) {
            // the decoder's state is lost; the next frame starts a new one
            decoder = null;
            throw e;
        }
        short[] result = new short[pcm.remaining()];
        pcm.get(result);
        return result;
    }

    @Override
    protected void releaseFrameDecoder() {
        // Both are rebuilt when the next frame arrives.
        decoder = null;
        output = null;
    }
}
