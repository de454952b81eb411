/*
 * Plays 16-bit PCM through an Android AudioTrack in stream mode, fed by one background thread.
 * load() and that thread pass chunks through samples and samplesCount under this object's monitor.
 * load() waits until the slot is empty, the thread waits until it is filled, and each wakes the
 * other. stop() sets stopping, wakes a waiter and releases the track. Writes and release both lock
 * the track, so release does not run in the middle of a write.
 */
package com.mirabex.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.norvazo.logging.LogFactory;

public class WavePlayer {
	AudioTrack audioTrack;
	short[] samples;
	int samplesCount;
		
	private volatile boolean stopping;
	
	public WavePlayer(int sampleRate, int channels, int bufferSize) {
		// Any channel count other than 1 is treated as stereo; bufferSize is in bytes.
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channels==1?AudioFormat.CHANNEL_CONFIGURATION_MONO:AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
		audioTrack.play();
		startThread();
	}
	
	public void stop(){
		synchronized (this) {
			stopping = true;
			synchronized (this) {
				LogFactory.get().i(WavePlayer.class, "stopping: sending signal");
				notify();
				LogFactory.get().i(WavePlayer.class, "stopping: signal sent");
				if (audioTrack!=null) {
					LogFactory.get().i(WavePlayer.class, "releasing track");
					synchronized (audioTrack) {
						audioTrack.release();
					}
					LogFactory.get().i(WavePlayer.class, "track released");
				}
			}
		}
	}
	
	/**
	 * Hands a chunk of samples to the playback thread, waiting until the previous chunk has been taken.
	 */
	public synchronized void load(short[] audio, int count){
		LogFactory.get().i(WavePlayer.class, "Before load");
		
		// stopping ends the wait so a caller is not stuck once the player thread has exited.
		while (samples != null && !stopping) {
			try {
				wait();
			} catch (InterruptedException e) {
			}
		}
		
		samplesCount = count;
		samples = audio;
		notify();
		LogFactory.get().i(WavePlayer.class, "After load");
	}
	
	private void startThread() {
		Thread thread = new Thread(new Runnable(){
			public void run() {
				while (!stopping) {
					int count;
					short[] data;
					
					synchronized (WavePlayer.this) {
	
						while (samplesCount == 0 && !stopping) {
							try {
								WavePlayer.this.wait();
							} catch (InterruptedException e) {
							}
						}
						count = samplesCount;
						data = samples;
						// Emptying the slot and notifying lets a waiting load() hand over the next
						// chunk while this one is written.
						samples = null;
						samplesCount = 0;
						WavePlayer.this.notify();
					}
					
					if (stopping) {
						break;
					}
					
					int totalPlayed = 0;
					do {
						int writed = 0;
						if (totalPlayed!=0){
							try {
		                        Thread.sleep(50);
	                        } catch (InterruptedException e1) {
	                        }
						}
						int played = 0;
						int gcount = 0;
						// feed the track in pieces of at most maxbuf samples
						int maxbuf = 10000;
						do{
							int needcount = count-gcount;
							needcount = Math.min(needcount, maxbuf);
							synchronized (audioTrack) {
								writed = audioTrack.write(data, gcount, needcount);
							}
							
							if (stopping) {
								break;
							}
							played += writed;
							gcount += writed;
						} while (gcount < count);
						
						LogFactory.get().i(WavePlayer.class, "loaded " + played + " samples");
						// AudioTrack.write returns a negative error code on failure, which makes
						// the sum negative and ends the thread.
						if (played < 0) {
							LogFactory.get().e(WavePlayer.class, "can't play samples. Played = " + played);
							stopping = true;
							break;
						}
						totalPlayed += played;
					} while (totalPlayed < count && !stopping);
				}
			}
		});
		thread.start();
	}
}
