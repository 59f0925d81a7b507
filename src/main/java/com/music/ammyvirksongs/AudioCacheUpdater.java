/*
 * Records a finished download in a named index. It uses the index registered with
 * AudioCacheService under the AUDIO_CACHE_FILENAME extra, or else reads that index from the app's
 * private file. It then marks the KEY entry as cached and DOWNLOADED, writes the whole index back
 * to the file, and reports the outcome with a SAVED or ERROR local broadcast.
 */
package com.music.ammyvirksongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Marks a finished download in an audio cache index that is not the current one, and saves that index.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Started as a foreground service, it shows a notification while it works.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.createNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.music.ammyvirksongs.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.music.ammyvirksongs.extra.KEY");
        String action;
        try {
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                // An index built here is not registered with AudioCacheService. When no file
                // exists it starts empty, so the saved file then holds only this entry.
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                File file = getFileStreamPath(fileName);
                if (file.exists()) {
                    map.read(CacheUtils.openFileStream(file.getPath(), 0));
                }
            }
            map.setFlag(key, true);
            map.setState(key, CacheItem.State.DOWNLOADED);
            AudioCacheSaver.write(this, fileName, map);
            action = "com.music.ammyvirksongs.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException | IllegalArgumentException e) {
            action = "com.music.ammyvirksongs.AudioCacheUpdater.broadcast.ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.newBroadcast(action, intent));
    }
}
