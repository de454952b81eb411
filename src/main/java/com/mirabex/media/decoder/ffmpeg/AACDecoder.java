/*
 * Reads ADTS headers to tell FrameDecoder each frame's length, and hands each frame to a single
 * jcodec decoder created from the first frame and kept for the stream. After every frame, the
 * sample rate and channel count are taken from jcodec's output format. The samples are then read
 * into a short array in that format's byte order.
 */
package com.mirabex.media.decoder.ffmpeg;

import com.mirabex.media.decoder.FrameDecoder;

import org.jcodec.common.AudioFormat;
import org.jcodec.common.model.AudioBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * AAC / AAC+ decoder for ADTS streams. The native ffmpeg build it was made for is not available,
 * so the frames go to jcodec's pure-Java AAC decoder (LC, SBR and PS). The format is taken from
 * the decoded samples, which for SBR or PS differs from the ADTS header.
 */
public class AACDecoder extends FrameDecoder {
    private org.jcodec.codecs.aac.AACDecoder decoder;

    @Override
    protected int getFrameLength(byte[] b, int offset) {
        // sync and layer 0, a valid sample rate index
        if ((b[offset] & 0xFF) != 0xFF || (b[offset + 1] & 0xF6) != 0xF0 || ((b[offset + 2] >> 2) & 0xF) > 12) {
            return -1;
        }
        // The 13-bit frame length, header included, spread over bytes 3 to 5; e.g. 0x01, 0x7F,
        // 0xA0 give 2048 + 1016 + 5 = 3069.
        return ((b[offset + 3] & 3) << 11) | ((b[offset + 4] & 0xFF) << 3) | ((b[offset + 5] & 0xFF) >> 5);
    }

    @Override
    protected short[] decodeFrame(byte[] b, int offset, int length) throws Exception {
        ByteBuffer frame;
        // A protection-absent bit of 0 means a 2-byte CRC follows the 7-byte header, making the
        // header 9 bytes.
        if ((b[offset + 1] & 1) == 0) {
            // the decoder reads a 7-byte header, so the CRC that follows it is dropped
            byte[] withoutCrc = new byte[length - 2];
            System.arraycopy(b, offset, withoutCrc, 0, 7);
            // Copies the payload from byte 9 onward, so the rebuilt frame is length - 2 bytes.
            System.arraycopy(b, offset + 9, withoutCrc, 7, length - 9);
            frame = ByteBuffer.wrap(withoutCrc);
        } else {
            // slice puts the frame start at position 0 without copying the bytes.
            frame = ByteBuffer.wrap(b, offset, length).slice();
        }
        if (decoder == null) {
            // duplicate gives the constructor its own position for reading the first header,
            // leaving the position that decodeFrame reads from untouched.
            decoder = new org.jcodec.codecs.aac.AACDecoder(frame.duplicate());
        }
        AudioBuffer decoded = decoder.decodeFrame(frame, null);
        AudioFormat format = decoded.getFormat();
        sampleRate = format.getSampleRate();
        channels = format.getChannels();
        ShortBuffer pcm = decoded.getData().order(format.isBigEndian() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN)
                .asShortBuffer();
        short[] result = new short[pcm.remaining()];
        pcm.get(result);
        return result;
    }

    @Override
    protected void releaseFrameDecoder() {
        // With the decoder gone, the next frame sets up a new one.
        decoder = null;
    }
}
