package com.mirabex.media.decoder;

public interface Decoder {
	/**
	 * Initializes the decoder.
	 * @return  true - if initialized successfully
	 * 			false - otherwise
	 */
	boolean init();
	
	/**
	 * @return buffer size that necessary for decoder to decode at once
	 */
	int getInputBufferSize();
	
	/**
	 * Returns count of bytes that left after last decoding.
	 * If count of left bytes isn't zero => we should fill buffer only on (bufferSize - leftBytes) 
	 */
	int getLeftBytesAfterLastDecode();
	
	/**
	 * Returns true if after decoding MUST refill buffer
	 */
	boolean isNeedRefillBufferAfterLastDecode();
	
	/**
	 * 
	 * Decodes stream to pcm16.
	 * @param input encoded stream
	 * @param inputSize number of freshly read bytes in input
	 * @return a buffer of decoded data in the format pcm16. Use getChannelsCount method, to determine amount of channels.
	 */
	short[] decode(byte[] input, int inputSize);
	
	/**
	 * Called with freshly read bytes until it returns true. Only after that are getSamplerate and
	 * getChannelsCount read.
	 */
	boolean prepare(byte[] input, int size);
	
	int getSamplerate();
	
	int getChannelsCount();
	
	/**
	 * StreamPlayer calls this after every successful init, including before each re-init.
	 */
	void release();
}
