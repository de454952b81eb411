/*
 * Maps an integer type code to a new Decoder instance: FFMPEG_AAC and FFMPEG_MP3 pick the ffmpeg
 * package's AAC and MP3 decoders, and OPENCORE_AAC picks the opencore AAC decoder. Any other code
 * is logged as an error and null is returned, and StreamPlayer.play() calls init() on its decoder
 * at once.
 */
package com.mirabex.media.decoder;

import com.mirabex.media.decoder.ffmpeg.AACDecoder;
import com.mirabex.media.decoder.ffmpeg.MP3Decoder;
import com.norvazo.logging.LogFactory;

public class DecoderFactory {
	public static final int FFMPEG_AAC = 1;
	public static final int FFMPEG_MP3 = 2;
	public static final int OPENCORE_AAC = 3;
	
	public Decoder createDecoder(int decoderType) {
		Decoder result = null;
		switch (decoderType) {
			case FFMPEG_AAC: {
				LogFactory.get().i(DecoderFactory.class, "Creating ffmpeg AAC decoder");
				result = new AACDecoder();
				break;
			}
			case FFMPEG_MP3: {
				LogFactory.get().i(DecoderFactory.class, "Creating ffmpeg MP3 decoder");
				result = new MP3Decoder();
				break;
			}
			case OPENCORE_AAC: {
				LogFactory.get().i(DecoderFactory.class, "Creating OpenCore AAC decoder");
				result = new com.mirabex.media.decoder.opencore.AACDecoder();
				break;
			}
			default: {
				LogFactory.get().e(DecoderFactory.class, "Unknown decoderType=" + decoderType);
			}
		}
		
		return result;
	}
}
