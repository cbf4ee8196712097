package ru.garsalor.audiobooks.services;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Remembers the last path passed to setDataSource(String); reset() keeps it.
 */
class TrackedMediaPlayer extends MediaPlayer {

    String url = "";

    public String getUrl() {
        return url;
    }

    @Override
    public void setDataSource(String path) throws IOException {
        super.setDataSource(path);
        url = path;
    }
}
