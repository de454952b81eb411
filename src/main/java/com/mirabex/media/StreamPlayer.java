/*
 * Decodes an InputStream through a Decoder and hands the 16-bit PCM chunks to a WavePlayer on the
 * thread that calls play(), which blocks until the run ends. play() first waits for any earlier
 * run to finish. It then reads input sized by the decoder's refill needs and retries prepare
 * several times, reopening or skipping stream data between tries. After that it loops decode and
 * load until stopping is set. stop(), called from another thread, raises stopping, stops the
 * WavePlayer so a blocked load returns, and waits on this object's monitor until play() sets
 * stopped and notifies.
 */
package com.mirabex.media;

import com.mirabex.media.decoder.Decoder;
import com.norvazo.logging.LogFactory;

import java.io.IOException;
import java.io.InputStream;

public class StreamPlayer {
	private WavePlayer wavePlayer;
	private InputStream inputStream;
	private Runnable onAudioStarted;
	private Runnable onAudioStoppedOnPrepare;
	private Runnable reopenStream;
	private boolean debugMode = true;
	private volatile boolean stopping = false;
	/**
	 * Starts true so the first play() passes waitStopped() at once; play() clears it and every
	 * exit path sets it again before notifying.
	 */
	private volatile boolean stopped = true;
	// counts down loaded chunks; onAudioStarted fires when it reaches zero
	private int onAudioStartedCounter;

	public void play(InputStream stream, Decoder decoder) throws Exception {
		this.inputStream = stream;

		waitStopped();

		// With 3, onAudioStarted runs after the third chunk is loaded; -1 afterwards keeps it from
		// running again.
		onAudioStartedCounter = 3;
		stopping = false;
		stopped = false;
		if (decoder.init()) {
			wavePlayer = null;

			int inputBufferSize = decoder.getInputBufferSize();
			byte[] inputBuffer = new byte[inputBufferSize];
			boolean prepared = false;
			// Decremented before each attempt, so at most five prepare calls: failures at 4, 3, 2
			// and 1 remaining retry, and the failure at 0 gives up.
			int triesCount = 5;
			do {
				triesCount--;
				int readed = 0;
				try {
					readed = readBuffer(inputStream, inputBuffer, decoder,
							inputBufferSize);
				} catch (IOException e) {
					// A stream that fails before it is prepared is not retried; the run ends
					// below as a failed prepare.
					LogFactory.get().e(StreamPlayer.class, e.toString(), e);
					// readed stays 0, so prepare below still runs once on whatever the buffer
					// holds.
					triesCount = 0;
				}
				prepared = decoder.prepare(inputBuffer, readed);

				// A stop() during preparing ends the run without the failure callback, releasing
				// the decoder and waking the waiting stop().
				if (stopping) {
					stopping = false;
					decoder.release();
					stopped = true;
					synchronized (StreamPlayer.this) {
						notify();
					}
					return;
				}
				if (!prepared) {
					if (triesCount > 0) {
						if (reopenStream != null) {
							LogFactory.get().w(StreamPlayer.class,
									"trying reopen stream");
							
							try {
								Thread.sleep(500);
							} catch (Exception e) {
								LogFactory.get().e(StreamPlayer.class, e.getMessage(), e);
							}
							
							// Runs on this thread; later reads use the inputStream field, so a
							// stream set through setInputStream in the callback is picked up.
							reopenStream.run();
						} else {
							// skip some data and try again
							byte[] tempBuf = new byte[10000];
							inputStream.read(tempBuf, 0, tempBuf.length);
						}
						LogFactory.get().w(StreamPlayer.class,
								"trying reinit decoder");
						decoder.release();
						if (!decoder.init()) {
							notifyStopped();
							if (onAudioStoppedOnPrepare!=null) {
								onAudioStoppedOnPrepare.run();
							}
							LogFactory.get().e(StreamPlayer.class,
									"can't re-init AACDecoder ("
											+ decoder.getClass() + ")");
							return;
						}
					} else {
						if (!stopping) {
							decoder.release();
							notifyStopped();
							if (onAudioStoppedOnPrepare != null) {
								onAudioStoppedOnPrepare.run();
							}
							LogFactory.get().e(StreamPlayer.class,
									"can't prepare Decoder ("
											+ decoder.getClass() + ")");
							return;
						} else {
							stopping = false;
							decoder.release();
							stopped = true;
							synchronized (StreamPlayer.this) {
								notify();
							}
							return;
						}
					}
				}
			} while (!prepared);

			LogFactory.get().i(StreamPlayer.class,
					"prepared Decoder (" + decoder.getClass() + ")");

			try {
				final int pcmChunkCount = 3;
				// Passed to WavePlayer as the AudioTrack buffer size in bytes; the three pcma
				// slots are reused in turn as curPcm cycles 0, 1, 2.
				final int pcmChunkSize = 300000;
				int srate = decoder.getSamplerate();
				int channels = decoder.getChannelsCount();


				{
					LogFactory.get().i(StreamPlayer.class, "sampleRate=" + srate + " channels=" + channels);
				}
				
				if (channels > 2) {
					// Caught below, so the finally block still releases the decoder and marks the
					// run stopped.
					throw new RuntimeException("Too many channels ("
							+ decoder.getChannelsCount() + ")");
				}

				short[][] pcma = new short[pcmChunkCount][];
				

				int curPcm = 0;

				wavePlayer = new WavePlayer(srate, channels, pcmChunkSize);
				do {
					int count = readBuffer(inputStream, inputBuffer, decoder,
							inputBufferSize);
					pcma[curPcm] = decoder.decode(inputBuffer, count);

					short[] data = pcma[curPcm];
					
					// Checked after decode so a chunk decoded after stop() is not handed to the
					// released player.
					if (stopping) {
						break;
					}
					// Blocks until the player thread has taken the previous chunk, which paces
					// decoding to playback.
					wavePlayer.load(data, data.length);
					if (onAudioStartedCounter>0) {
						onAudioStartedCounter--;
					}
					if (onAudioStartedCounter==0) {
						onAudioStartedCounter = -1;
						if (onAudioStarted != null) {
							onAudioStarted.run();
						}
					}
					if (stopping) {
						break;
					}
					
					curPcm = (curPcm+1)%pcmChunkCount;

					Thread.yield();
				} while (!stopping);
			} catch (Throwable e) {
				LogFactory.get().e(StreamPlayer.class,
						decoder.getClass().toString(), e);
			} finally {
				// Runs on every exit from the playback loop; stopped is set last and notify wakes
				// stop() or a following play() waiting in waitStopped().
				stopping = false;
				if (wavePlayer != null) {
					wavePlayer.stop();
				}
				decoder.release();
				stopped = true;
				synchronized (StreamPlayer.this) {
					notify();
				}
			}
		} else {
			// A decoder that fails its first init never touches the stream; the failure callback
			// runs after the run is marked stopped.
			notifyStopped();
			if (onAudioStoppedOnPrepare!=null) {
				onAudioStoppedOnPrepare.run();
			}
			LogFactory.get().e(StreamPlayer.class,
					"can't init AACDecoder (" + decoder.getClass() + ")");
		}
	}

	private void waitStopped() {
		// The flag is checked under the monitor that notifies it, so a notify between the check and
		// wait() is not lost. Interrupts are ignored, so only stopped ends the wait.
		synchronized (this) {
			while (!stopped) {
				try {
					wait();
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * Marks a run that failed before playing as stopped and wakes a waiting stop(). It comes before
	 * the failure callback, which may need a lock that the caller of stop() holds.
	 */
	private void notifyStopped() {
		stopped = true;
		synchronized (this) {
			notify();
		}
	}

	/**
	 * Reads from the stream the bytes the decoder needs to refill its buffer.
	 * @return number of bytes read, or 0 if no refill is needed
	 */
	private int readBuffer(InputStream is, byte[] buffer, Decoder decoder,
			int inputBufferSize) throws IOException {
		// Reads into the start of the buffer until exactly needBytes are in; with a 4096-byte
		// buffer and 1000 bytes left, it loops over short reads until 3096 bytes are read. A read
		// of -1 throws.
		int readed = 0;

		int leftBytes = decoder.getLeftBytesAfterLastDecode();
		int needBytes = inputBufferSize - leftBytes;
		if (decoder.isNeedRefillBufferAfterLastDecode()) {
			if (debugMode) {
				LogFactory.get().i(StreamPlayer.class,
						"need refill "+needBytes + " rest " + leftBytes);
			}
			do {
				int read = is.read(buffer, readed, needBytes - readed);
				if (read < 0) {
					throw new IOException("end of stream");
				}
				readed += read;
				if (debugMode) {
					LogFactory.get().i(StreamPlayer.class,
							"needBytes: " + needBytes + " read: " + readed);
				}
			} while (readed < needBytes);
		} else {
			if (debugMode) {
				LogFactory.get().i(StreamPlayer.class,
						"not need refill "+needBytes + " rest " + leftBytes);
			}
			needBytes = 0;
		}

		// Equals the bytes read when a refill happened, otherwise 0, which is what decode() and
		// prepare() receive as the fresh input size.
		return needBytes;
	}

	public void stop() {
		LogFactory.get().i(StreamPlayer.class, "stopping");
		stopping = true;
		{
			if (wavePlayer!=null) {
				// Releasing the player also wakes a load() blocked in play(), so play() can see
				// stopping and finish.
				wavePlayer.stop();
			}
		}
		LogFactory.get().i(StreamPlayer.class, "wavePlayer stopped");
		waitStopped();
		LogFactory.get().i(StreamPlayer.class, "stopped");
	}

	public void setOnAudioStarted(Runnable onAudioStarted) {
		this.onAudioStarted = onAudioStarted;
	}

	public Runnable getOnAudioStoppedOnError() {
		return onAudioStoppedOnPrepare;
	}

	/**
	 * The callback only runs when init, re-init or prepare fails; errors during playback do not
	 * run it.
	 */
	public void setOnAudioStoppedOnError(Runnable onAudioStoppedOnError) {
		this.onAudioStoppedOnPrepare = onAudioStoppedOnError;
	}

	public void setReopenStream(Runnable reopenStream) {
		this.reopenStream = reopenStream;
	}
	
	public void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}
}
