/*
 * Polls a song service on a repeating chain of one-shot timer tasks and tells registered listeners
 * when the playing song changes. start stores the URL, init swaps in a fresh Timer with reset
 * state, and internalStart schedules one request after requestInterval. Each answer sets the next
 * URL and interval, fires listeners on a change, and schedules the next request. The shared timer
 * field decides which chain may continue, so stop or a restart ends the older chain.
 */
package com.mirabex.uv.controller;

import com.mirabex.uv.api.MirabexHttpUtils;
import com.mirabex.uv.api.Song;
import com.norvazo.api.SingleAsyncCallback;
import com.norvazo.logging.LogFactory;
import com.norvazo.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AutomaticSongFetcher {

    /**
     * Fallback delay in milliseconds, used when the response gives no usable delay or a request
     * fails.
     */
    private static final long SONG_FETCH_INTERVAL = 5000L;
    private String url;
    private String currentSongId;
    private volatile Timer timer;
    private String currentStationId;
    private String currentArtistName;
    private String currentSongName;
    private long requestInterval;
    private List<SongChangeListener> listeners = new ArrayList<SongChangeListener>();
    
    public void start(String serviceUrl) {
        this.url=serviceUrl;
        init();
        internalStart();
    }
    private void internalStart() {
        // The answer polls on only while this timer is still the current one, so a stop or a
        // restart while the request is in flight ends this chain.
        final Timer owner = timer;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                MirabexHttpUtils.getCurrentPlayingSong(
                        url,
                        new SingleAsyncCallback<Song>(Song.template) {

                            @Override
                            public void onResult(Song song) {
                                // The response supplies the URL for the next poll, so each request
                                // follows from the previous answer.
                                url=song.getPollingUrl();
                                int delay = song.getDelay();
                                // The delay is taken as seconds and only 1 to 500 is accepted: 3
                                // becomes 3000 ms, while 0 or 600 falls back to 5000 ms.
                                if(delay > 0 && delay <= 500) {
                                    requestInterval = delay*1000; 
                                } else {
                                    requestInterval = SONG_FETCH_INTERVAL;
                                }
                                // Listeners fire only when the id, station, display title or
                                // artist differs from the last values seen, so polls that return
                                // the same song stay silent.
                                if (!StringUtils.equals(song.getSongId(),
                                                        currentSongId)
                                        || !StringUtils.equals(song.getStationId(),
                                                               currentStationId) 
                                        || !StringUtils.equals(currentSongName, song.getDisplaySong())
                                        || !StringUtils.equals(currentArtistName, song.getDisplayArtist())) {
                                    currentSongId = song.getSongId();
                                    currentStationId = song.getStationId();
                                    currentArtistName=song.getDisplayArtist();
                                    currentSongName=song.getDisplaySong();
                                    fireOnSongChanged(song);
                                }
                                if (owner == timer) {
                                    internalStart();
                                }
                            }

                            @Override
                            public void onError(String message, Throwable reason) {
                                LogFactory.get().e(getClass(), message, reason);
                                requestInterval = SONG_FETCH_INTERVAL;
                                if (owner == timer) {
                                    // start runs init, which cancels this timer and installs a new
                                    // one, so the owner check must come first; afterwards the old
                                    // chain can no longer continue.
                                    start(url);
                                }
                            }

                        });
            }

        }, requestInterval);
    }

    /**
     * Clearing the field makes an in-flight answer see a timer different from its owner, so no
     * further request is scheduled.
     */
    public void stop() {
        if(timer!=null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Resets the ids and interval but keeps the artist and song names. internalStart needs the
     * Timer created here.
     */
    public void init() {
        if(timer!=null) {
            stop();
            timer=null;
        }
        currentSongId = null;
        currentStationId = null;
        requestInterval = SONG_FETCH_INTERVAL;
        timer = new Timer();
    }
    
    public void addSongChangeListener(SongChangeListener listener) {
        listeners.add(listener);
    }

    public void removeSongChangeListener(SongChangeListener listener){
        listeners.remove(listener);
    }
    
    /**
     * Listeners run in registration order, and one added twice is called twice.
     */
    private void fireOnSongChanged(Song song) {
        for (SongChangeListener songChangeListener : listeners) {
            songChangeListener.onSongChange(song);
        }
    }
}
