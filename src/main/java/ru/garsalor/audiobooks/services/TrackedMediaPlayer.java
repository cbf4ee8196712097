package ru.garsalor.audiobooks.services;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Remembers the last path passed to setDataSource(String), which reset() keeps, and whether
 * pause() was called since the last start().
 */
class TrackedMediaPlayer extends MediaPlayer {

    String url = "";
    private boolean paused;

    public String getUrl() {
        return url;
    }

    @Override
    public void setDataSource(String path) throws IOException {
        super.setDataSource(path);
        url = path;
    }

    public boolean isPaused() {
        return paused;
    }

    @Override
    public void pause() {
        super.pause();
        paused = true;
    }

    @Override
    public void start() {
        super.start();
        paused = false;
    }
}
