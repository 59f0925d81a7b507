/*
 * Contract through which callers read and update cache records by key, resolve their file names
 * and paths, and delete cached files. StatusListener receives a key and its new state whenever a
 * record changes.
 */
package com.music.ammyvirksongs;

/**
 * The index of the audio cache, as its users see it.
 */
interface CacheController {

    interface StatusListener {
        void onStatusChanged(String fileName, CacheItem.State state);
    }

    void setItemSize(String fileName, int size);

    void setItemFlag(String fileName, boolean flag);

    void setItemState(String fileName, CacheItem.State state);

    void setItemStateWithSize(String fileName, int size, CacheItem.State state);

    CacheItem getItem(String fileName);

    boolean isTracked(String fileName);

    boolean isCached(String fileName);

    String getFilePath(String fileName);

    String getFileName(String fromUri);

    boolean deleteFile(String fromUri);
}
