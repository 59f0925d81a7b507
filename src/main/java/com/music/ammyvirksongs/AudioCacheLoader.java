/*
 * Loads a saved audio cache index in the background. The file named by the FILENAME extra is read
 * from the app's private files folder into a new index with the default limit, which is then
 * registered under that name with AudioCacheService. Each request ends with a FILE_NOT_FOUND,
 * LOADED or ERROR local broadcast that carries the request's extras.
 */
package com.music.ammyvirksongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads an audio cache index from a file in the app's files folder, and registers it under that file's name.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.music.ammyvirksongs.extra.FILENAME");
        File file = getFileStreamPath(fileName);
        String action;
        if (!file.exists()) {
            action = "com.music.ammyvirksongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                map.read(CacheUtils.openFileStream(file.getPath(), 0));
                AudioCacheService.registerCache(fileName, map);
                action = "com.music.ammyvirksongs.AudioCacheLoader.broadcast.LOADED";
            } catch (IOException | IllegalArgumentException e) {
                action = "com.music.ammyvirksongs.AudioCacheLoader.broadcast.ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.newBroadcast(action, intent));
    }
}
