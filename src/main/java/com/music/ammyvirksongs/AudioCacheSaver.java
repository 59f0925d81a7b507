/*
 * Saves the index registered with AudioCacheService under the FILENAME extra into the app's
 * private file of the same name. It then sends a SAVED or ERROR local broadcast with the request's
 * extras. The service runs in the foreground with a notification while it works, and
 * AudioCacheUpdater also uses its write and createNotification helpers.
 */
package com.music.ammyvirksongs;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the audio cache index registered under a file name to that file in the app's files folder.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started as a foreground service, it shows a notification while it works.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, createNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.music.ammyvirksongs.extra.FILENAME");
        String action;
        try {
            write(this, fileName, AudioCacheService.getCache(fileName));
            action = "com.music.ammyvirksongs.AudioCacheSaver.broadcast.SAVED";
        } catch (IOException e) {
            action = "com.music.ammyvirksongs.AudioCacheSaver.broadcast.ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.newBroadcast(action, intent));
    }

    static void write(Context context, String fileName, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any earlier content of the file, and the try-with-resources closes
        // the stream even when writing fails.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            map.write(out);
        }
    }

    static Notification createNotification(Context context) {
        // Builds a notification on the audio_cache channel id, titled from saving_audio_cache.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.saving_audio_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
    }
}
