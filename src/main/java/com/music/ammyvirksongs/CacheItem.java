package com.music.ammyvirksongs;

/**
 * A track in the audio cache's index.
 */
final class CacheItem {

    enum State {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED
    }

    private static final CacheItem EMPTY = new CacheItem();

    /**
     * True if the track's file is in the cache.
     */
    boolean cached;
    String fileName = "";
    State state = State.NONE;
    int size;
    int position;

    /**
     * When the item last changed.
     */
    long time;

    static CacheItem empty() {
        return EMPTY;
    }
}
