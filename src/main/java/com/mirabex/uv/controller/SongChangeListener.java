/*
 * Declares one callback that receives the Song when it changes.
 */
package com.mirabex.uv.controller;

import com.mirabex.uv.api.Song;

public interface SongChangeListener {
    void onSongChange(Song song);
}
