package com.mirabex.media.decoder.opencore;

/**
 * The low-quality-mode AAC decoder. The native OpenCore build it was made for is not available,
 * so it decodes with the same pure-Java decoder as the high-quality mode.
 */
public class AACDecoder extends com.mirabex.media.decoder.ffmpeg.AACDecoder {
}
