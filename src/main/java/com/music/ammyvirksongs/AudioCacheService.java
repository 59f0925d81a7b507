/*
 * Runs an Android service that owns the in-memory audio cache map, starts audio downloads, saves
 * and loads the map through helper services, and reports every outcome as a local broadcast.
 * Requests arrive through the binder or as onStartCommand actions. Downloads go to FileDownloader,
 * and its broadcasts come back through FileDownloaderReceiver, which updates item states, keeps
 * the pending-URI set and the active-download counter, and leaves foreground when the counter
 * reaches zero. savingFileName and loadingFileName hold the save or load in flight, so repeat
 * requests for the same name are dropped. lastChangeTime and lastSaveTime decide whether a save is
 * needed, and a static registry keyed by file name holds cache maps for getCache.
 */
package com.music.ammyvirksongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each CacheController call is passed to whichever AudioCacheMap is current in cacheMap. That map
 * is replaced when a different cache file is loaded or merged in, and it is dropped in onDestroy.
 */
public class AudioCacheService extends Service implements CacheController
{
    /**
     * Goes, through getDefaultCacheSize, as the first constructor argument of every AudioCacheMap
     * this class creates.
     */
    private static final int cachedAudioLimit = 1024;
    static int getDefaultCacheSize() { return cachedAudioLimit; }

    public AudioCacheService()
    {
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new binder that wraps this instance, so bound clients call the
        // service's methods directly.
        return new AudioServiceBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Every broadcast and receiver registration below goes through this manager, so it must be
        // set before the receivers and before internalListener can fire.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        //  Android 8.0+ requires a notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id "audio_cache" must match the channel id used in getNotificationBuilder. Low
            // importance, a secret lock-screen view, and no badge, lights or vibration keep the
            // repeated progress updates silent.
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has already built a map. It is replaced only when it is null or
        // the EMPTY sentinel. Either way internalListener is attached next, so item state changes
        // are stamped and broadcast.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        cacheMap.listener = internalListener;

        // The null checks register each receiver once per instance. onDestroy unregisters each one
        // and sets it back to null.
        if (downloaderReceiver == null) {
            // The five FileDownloader actions in this filter are the ones handled by
            // FileDownloaderReceiver.
            IntentFilter filter = new IntentFilter("com.music.ammyvirksongs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.music.ammyvirksongs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.music.ammyvirksongs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.music.ammyvirksongs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.music.ammyvirksongs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.music.ammyvirksongs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.music.ammyvirksongs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.music.ammyvirksongs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // An empty name means no save is in flight. startSaver compares new requests
                // against this value.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.music.ammyvirksongs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.music.ammyvirksongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.music.ammyvirksongs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.music.ammyvirksongs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // An empty name means no load is in flight. load and the LOADED, CANCELLED and
                // ERROR handlers compare against this value.
                loadingFileName = "";
            }
        }

        // The updater reports results for downloads that finished for a cache file other than the
        // current one. FileDownloaderReceiver starts those jobs.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.music.ammyvirksongs.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.music.ammyvirksongs.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.music.ammyvirksongs.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // The receivers are unregistered before the final save, so no result broadcast can change
        // state while the service shuts down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // savingFileName is cleared before saveIfChanged runs. Otherwise, if a save of
            // currentFileName were already in flight, startSaver would reject this last save as a
            // duplicate.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // startSaver puts the map in the static registry under currentFileName. The map therefore
        // stays reachable through getCache after this instance drops its reference below.
        saveIfChanged();

        // The listeners are detached, so a map that is still held in the registry stops calling
        // back into this destroyed service.
        if (cacheMap != null) {
            cacheMap.listener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Static, so it outlives any one service instance. It is created on the first registration.
     * ConcurrentHashMap rejects null keys and values, which is why registerCache screens both.
     */
    private static Map<String, AudioCacheMap> caches = null;

    /**
     * A null or empty name is ignored. A null map removes the entry for that name, and any other
     * map replaces whatever was stored under it.
     */
    public static void registerCache(String fileName, AudioCacheMap map)
    {
        if (fileName != null && fileName.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null)
            {
                if (map != null) {
                    caches.put(fileName, map);
                } else {
                    caches.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is stored
     * under that name.
     */
    public static AudioCacheMap getCache(String fileName)
    {
        if (fileName != null && fileName.length() > 0 && caches != null) {
            return caches.get(fileName);
        } else {
            return null;
        }
    }

    /**
     * Attached to every map this service adopts. A successful delete becomes a DELETED broadcast,
     * and a failed one becomes an ERROR broadcast with a formatted message naming the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String fileName, String pathName, boolean result)
        {
            if (result) {
                broadcastDeleted(fileName, pathName);
            } else {
                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, pathName));
            }
        }
    };

    /**
     * The map that every item operation acts on. selectCache and the merge branch of the loader
     * receiver replace it, and onDestroy sets it to null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    /**
     * The name under which cacheMap is saved, and the AUDIO_CACHE_FILENAME sent with each
     * download. While it is empty, saveIfChanged does nothing, because startSaver requires a
     * non-empty name.
     */
    String currentFileName = "";

    private String loadingFileName;
    private String savingFileName;
    /**
     * When it is non-empty, the saver receiver calls load with it once the current save ends. load
     * and the LOADED handler clear it when that name is being loaded.
     */
    private String queuedFileName = "";

    /**
     * hasChanges is lastChangeTime > lastSaveTime. For example, a change at 1000 after a save at
     * 900 makes it true. A SAVED broadcast at 1100 makes it false until the next change.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * URIs whose download results this service still waits for. The set is set back to null
     * whenever it empties. activeDownloads is raised in showForeground and lowered as downloads
     * end. It is clamped at zero, and zero triggers a save and stopForeground.
     */
    private Set<String> pendingDownloads;
    private int activeDownloads;

    private CacheController.StatusListener externalListener;

    /**
     * Installed on every adopted map. It marks the cache as changed, broadcasts STATUS_CHANGE with
     * the state's enum name and the item key, and then forwards the event to externalListener when
     * one is set.
     */
    private CacheController.StatusListener internalListener = new CacheController.StatusListener() {
        @Override
        public void onStatusChanged(String fileName, CacheItem.State state)
        {
            // This timestamp makes hasChanges true, so the next saveIfChanged writes the map.
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.music.ammyvirksongs.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.music.ammyvirksongs.extra.STATUS", state.name());
            intent.putExtra("com.music.ammyvirksongs.extra.FILE", fileName);
            broadcastManager.sendBroadcast(intent);

            if (externalListener != null) {
                externalListener.onStatusChanged(fileName, state);
            }
        }
    };

    /**
     * Only results for the save in flight (savingFileName) are handled, and other names are
     * ignored. Every outcome clears savingFileName and then starts any queued load, so a load
     * waits until the save has finished.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.music.ammyvirksongs.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String fileName = intent.getStringExtra("com.music.ammyvirksongs.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Only SAVED moves lastSaveTime. A cancelled or failed save leaves hasChanges
                    // true, so a later saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        load(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else
            if ("com.music.ammyvirksongs.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.music.ammyvirksongs.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        load(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else
            if ("com.music.ammyvirksongs.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.music.ammyvirksongs.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        load(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Results are keyed by the KEY extra, which holds the download's source URI. Only SAVED
     * broadcasts DOWNLOADED. CANCELLED and ERROR only release the pending slot, and only for URIs
     * in pendingDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.music.ammyvirksongs.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.music.ammyvirksongs.extra.KEY");
                if (fromUri != null && fromUri.length() > 0)
                {
                    String toPath = intent.getStringExtra("com.music.ammyvirksongs.extra.PATH");
                    // The autoplay PendingIntent is fired before the bookkeeping. A
                    // CanceledException means its target is gone, and it is ignored so the rest
                    // still runs.
                    if (intent.getBooleanExtra("com.music.ammyvirksongs.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.music.ammyvirksongs.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null)
                        {
                            try {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // A pending URI is removed from the set and counts down activeDownloads. A URI
                    // that is not pending only gets the DOWNLOADED broadcast.
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;
                        // Clamped so that extra decrements cannot push the counter below zero.
                        // Reaching zero saves any changes and removes the foreground notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }
            else
            if ("com.music.ammyvirksongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.music.ammyvirksongs.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri))
                {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else
            if ("com.music.ammyvirksongs.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.music.ammyvirksongs.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri))
                {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * isForCurrent is true when the download was started for the cache file in use. Otherwise a
     * broadcast is handled only for URIs that the current map tracks, except that DOWNLOADED
     * results for other cache files are handed on to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.music.ammyvirksongs.extra.AUDIO_CACHE_FILENAME");
            // The comparison is against currentFileName at arrival time. If selectCache switched
            // files after the download started, the result is treated as belonging to another
            // cache.
            boolean isForCurrent = filename != null && filename.equals(currentFileName);

            // Only one action string can match, so this separate if behaves like the else chain
            // below it.
            if ("com.music.ammyvirksongs.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.music.ammyvirksongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isForCurrent || cacheMap.isTracked(fromUri)))
                {
                    String toPath = intent.getStringExtra("com.music.ammyvirksongs.extra.TO_PATH");
                    cacheMap.setState(fromUri, CacheItem.State.DOWNLOADING);
                    // Downloads first seen here are tracked as pending but do not raise
                    // activeDownloads. When they end, the extra decrement is absorbed by the clamp
                    // at zero.
                    trackDownload(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }

            if ("com.music.ammyvirksongs.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.music.ammyvirksongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isForCurrent || cacheMap.isTracked(fromUri))
                    {
                        String toPath = intent.getStringExtra("com.music.ammyvirksongs.extra.TO_PATH");
                        // The downloaded flag is set before the state, so listeners that react to
                        // DOWNLOADED already see the item flagged.
                        cacheMap.setFlag(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.State.DOWNLOADED);
                        if (intent.getBooleanExtra("com.music.ammyvirksongs.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.music.ammyvirksongs.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null)
                            {
                                try {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before the URI is removed from the set below. Afterwards
                        // isPendingDownload would return false.
                        boolean isPending = isForCurrent || isPendingDownload(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (isPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                // Runs even when the block above did not, for a result tagged with a different
                // cache file. It starts AudioCacheUpdater as a foreground service with all the
                // original extras (AUTOPLAY included), plus that file name, KEY set to the URI and
                // PATH set to the destination.
                if (!isForCurrent)
                {
                    String toPath = intent.getStringExtra("com.music.ammyvirksongs.extra.TO_PATH");
                    // All three values are required. A broadcast without a cache file name, source
                    // URI or destination path is not forwarded.
                    if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                        Intent updateIntent = new Intent("com.music.ammyvirksongs.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            updateIntent.putExtras(intent.getExtras());
                        }
                        updateIntent.putExtra("com.music.ammyvirksongs.extra.AUDIO_CACHE_FILENAME", filename);
                        updateIntent.putExtra("com.music.ammyvirksongs.extra.KEY", fromUri);
                        updateIntent.putExtra("com.music.ammyvirksongs.extra.PATH", toPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    }
                }
            }
            else
            if ("com.music.ammyvirksongs.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.music.ammyvirksongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isForCurrent || cacheMap.isTracked(fromUri)))
                {
                    long offset = intent.getLongExtra("com.music.ammyvirksongs.extra.PROGRESS_BYTES", 0L);
                    long length = intent.getLongExtra("com.music.ammyvirksongs.extra.TOTAL_BYTES", 0L);
                    String fileName = intent.getStringExtra("com.music.ammyvirksongs.extra.TO_PATH");
                    String name = "";
                    if (fileName != null) {
                        // The display name is whatever follows the last '/' or, failing that, the
                        // last '\'. For example "/x/cache/a.mp3" gives "a.mp3", "c\b.mp3" gives
                        // "b.mp3", and "a.mp3" with no separator is used whole.
                        int i = fileName.lastIndexOf('/');
                        if (i < 0) {
                            i = fileName.lastIndexOf('\\');
                        }
                        if (i >= 0) {
                            i++;
                            name = fileName.substring(i);
                        } else {
                            name = fileName;
                        }
                    }
                    // The shared builder and the same id as startForeground are used, so each
                    // update replaces the foreground notification in place. Byte counts are
                    // narrowed to int because setProgress takes ints.
                    Notification notification = getNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int)length, (int)offset, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else
            if ("com.music.ammyvirksongs.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.music.ammyvirksongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isForCurrent || cacheMap.isTracked(fromUri)))
                {
                    // The state is set to CANCELLED for any handled URI. The pending slot and
                    // counter change only for current-cache or pending downloads.
                    cacheMap.setState(fromUri, CacheItem.State.CANCELLED);
                    if (isForCurrent || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else
            if ("com.music.ammyvirksongs.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.music.ammyvirksongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isForCurrent || cacheMap.isTracked(fromUri)))
                {
                    cacheMap.setState(fromUri, CacheItem.State.ERROR);
                    // The downloader's own message is broadcast when present. Otherwise the
                    // generic error with an empty FILE is sent.
                    String errorMessage = intent.getStringExtra("com.music.ammyvirksongs.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastError(errorMessage);
                    } else {
                        broadcastError();
                    }
                    if (isForCurrent || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * LOADED with MERGE_AND_DELETE folds another cache file into the current one and deletes that
     * file. A plain LOADED finishes the load in flight. Errors during merge loads are not
     * reported.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.music.ammyvirksongs.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.music.ammyvirksongs.extra.FILENAME");
                if (fileName != null && fileName.length() > 0)
                {
                    if (intent.getBooleanExtra("com.music.ammyvirksongs.extra.MERGE_AND_DELETE", false))
                    {
                        boolean merged = false;
                        // The merge needs a map already registered under the loaded name, and that
                        // name must differ from the current file. Otherwise merged stays false and
                        // nothing is broadcast.
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            AudioCacheMap map = AudioCacheService.getCache(fileName);
                            if (map != null) {
                                map.deleteListener = deleteListener;
                                map.listener = internalListener;
                                if (map != cacheMap && cacheMap != null) {
                                    // merge is called on the loaded map with the current map as
                                    // its argument, and the loaded map then becomes cacheMap.
                                    map.merge(cacheMap);
                                }
                                cacheMap = map;
                                // The result is registered under the current name, so later saves
                                // write the merged map to the current file and not to the one
                                // being deleted.
                                registerCache(currentFileName, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The deletion runs in a FileDeleter, which
                                // reports only failures, as an ERROR broadcast.
                                File file = getFileStreamPath(fileName);
                                final String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                            if (!success) {
                                                broadcastErrorMessage(filePath, getString(R.string.unable_to_delete_file, filePath));
                                            }
                                        }
                                    });
                                    fileDeleter.execute(filePath);
                                }
                                // The name is marked in preferences and dropped from the registry,
                                // so isMarkedNotFound reports it from now on and getCache no
                                // longer returns its map.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0) {
                                    if (caches != null) {
                                        caches.remove(fileName);
                                    }
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // The merged map differs from what is on disk, so it is marked changed
                            // for the next save.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    else
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        // With useOldCache true, the map loaded from disk takes in the entries of
                        // the map that was current until now.
                        selectCache(fileName, true);
                        if (fileName.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            }
            else
            if ("com.music.ammyvirksongs.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.music.ammyvirksongs.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            else
            if ("com.music.ammyvirksongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String fileName = intent.getStringExtra("com.music.ammyvirksongs.extra.FILENAME");
                // For a merge load, a missing file is recorded in preferences without any error
                // broadcast. For the load in flight, it is reported as a generic error.
                if (intent.getBooleanExtra("com.music.ammyvirksongs.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else
            if ("com.music.ammyvirksongs.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.music.ammyvirksongs.extra.FILENAME");
                if (!intent.getBooleanExtra("com.music.ammyvirksongs.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Preference keys are this prefix plus the cache file name. For example "songs.cache" is
     * stored as "notfound_songs.cache".
     */
    static private final String NOTFOUND_PREFIX = "notfound_";

    /**
     * Reads the flag from the private "AudioCacheService" preferences. It returns false for an
     * empty name or a name that was never marked.
     */
    static boolean isMarkedNotFound(Context context, String fileName)
    {
        boolean flag = false;
        if (fileName.length() > 0)
        {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                flag = sharedPreferences.getBoolean(NOTFOUND_PREFIX.concat(fileName), false);
            }
        }
        return flag;
    }

    /**
     * Written with apply, which returns at once. The change is in memory before it reaches disk.
     */
    private static void markNotFound(Context context, String fileName)
    {
        if (fileName != null && fileName.length() > 0)
        {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean(NOTFOUND_PREFIX.concat(fileName), true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Saves under currentFileName only when something has changed since the last successful save.
     */
    private void saveIfChanged()
    {
        if (hasChanges()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Nothing happens for an empty name, a null map, or a name that is already being saved. The
     * saver intent carries only the name, so the map is registered under that same name first.
     */
    private void startSaver(String fileName, AudioCacheMap map)
    {
        if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(savingFileName)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            registerCache(fileName, map);
            saverIntent.putExtra("com.music.ammyvirksongs.extra.FILENAME", fileName);
            // Any later request for this name is dropped until a SAVED, CANCELLED or ERROR
            // broadcast for it clears this field.
            savingFileName = fileName;
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    private NotificationManager notificationManager;

    /**
     * Dispatches on the intent's action. START and SET_ITEM do nothing beyond getting the service
     * started. SAVE_CACHE and LOAD_CACHE fall back to currentFileName when no FILENAME is given.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();

        if (action.equals("com.music.ammyvirksongs.AudioCache.action.START"))
        {
        }
        else
        if (action.equals("com.music.ammyvirksongs.AudioCache.action.SAVE_CACHE"))
        {
            String fileName = intent.getStringExtra("com.music.ammyvirksongs.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            // With ONLY_IF_CHANGED the save is skipped when hasChanges is false. Without it the
            // save is forced, subject to startSaver's own checks.
            boolean onlyIfChanged = intent.getBooleanExtra("com.music.ammyvirksongs.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanges()) {
                saveCache(fileName);
            }
        }
        else
        if (action.equals("com.music.ammyvirksongs.AudioCache.action.LOAD_CACHE"))
        {
            String fileName = intent.getStringExtra("com.music.ammyvirksongs.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            load(fileName);
        }
        else
        if (action.equals("com.music.ammyvirksongs.AudioCache.action.SET_ITEM"))
        {
        }
        else
        if (action.equals("com.music.ammyvirksongs.AudioCache.action.DOWNLOAD"))
        {
            String fromUri = intent.getStringExtra("com.music.ammyvirksongs.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.music.ammyvirksongs.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.music.ammyvirksongs.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.music.ammyvirksongs.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, pendingIntent);
        }
        else
        if (action.equals("com.music.ammyvirksongs.AudioCache.action.DELETE"))
        {
            String fromUri = intent.getStringExtra("com.music.ammyvirksongs.extra.FROM_URI");
            deleteFile(fromUri);
        }

        // START_NOT_STICKY: if the system kills the service, it is not restarted to redeliver
        // these commands.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind, not onBind, when clients bind again.
        return true;
    }

    //  broadcasts

    LocalBroadcastManager broadcastManager;

    /**
     * Sends an ERROR with an empty FILE extra and no message, for failures with nothing more
     * specific to report.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.music.ammyvirksongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.ammyvirksongs.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String file)
    {
        Intent intent = new Intent();
        intent.setAction("com.music.ammyvirksongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.ammyvirksongs.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The same ERROR action as broadcastError, but it also carries an ERROR_MESSAGE that listeners
     * can show.
     */
    final void broadcastErrorMessage(String fileName, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.music.ammyvirksongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.ammyvirksongs.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.music.ammyvirksongs.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.music.ammyvirksongs.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.ammyvirksongs.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by download when the file already exists and overwrite is false, in place of starting a
     * download.
     */
    private void broadcastAlreadyCached(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.music.ammyvirksongs.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.ammyvirksongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.music.ammyvirksongs.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.music.ammyvirksongs.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.ammyvirksongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.music.ammyvirksongs.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.music.ammyvirksongs.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.ammyvirksongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.music.ammyvirksongs.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.music.ammyvirksongs.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.ammyvirksongs.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.music.ammyvirksongs.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.ammyvirksongs.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.music.ammyvirksongs.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.ammyvirksongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.music.ammyvirksongs.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    //  api

    final void saveCache(String fileName)
    {
        startSaver(fileName, cacheMap);
    }

    /**
     * Nothing happens for an empty name or a name already being loaded. AudioCacheLoader is
     * started with a plain startService, and its result comes back to AudioCacheLoaderReceiver.
     */
    final void load(String fileName)
    {
        if (fileName != null && fileName.length() > 0)
        {
            if (!fileName.equals(loadingFileName)) {
                Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.music.ammyvirksongs.extra.FILENAME", fileName);
                loadingFileName = fileName;
                startService(loaderIntent);
                // A queued name that is now being loaded is cleared, so the saver receiver will
                // not load it a second time.
                if (fileName.equals(queuedFileName)) {
                    queuedFileName = "";
                }
            }
        }
    }

    /**
     * Switches to the cache for fileName. A map already registered under that name is adopted.
     * Otherwise a new empty map is registered and a load is started. From the LOADED handler,
     * loadingFileName still equals fileName here, so that load call is skipped.
     */
    final void selectCache(String fileName, boolean useOldCache)
    {
        AudioCacheMap cache = getCache(fileName);
        if (cache == null) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cacheMap.listener = internalListener;
            registerCache(fileName, cacheMap);
            load(fileName);
        } else {
            cache.deleteListener = deleteListener;
            cache.listener = internalListener;
            // Only with useOldCache, and only when the two maps differ, is the registered map
            // asked to merge in the outgoing one.
            if (useOldCache && cacheMap != null && cache != cacheMap) {
                cache.merge(cacheMap);
            }
            cacheMap = cache;
        }
        // Set last, so everything after this point (downloads, saves, isForCurrent checks) refers
        // to the new file.
        currentFileName = fileName;
    }

    private boolean hasChanges()
    {
        return  lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder notificationBuilder;

    /**
     * Built once and reused. Callers only change the content text and progress, so every download
     * shares one title, icon and channel.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each download that reaches this point adds one to activeDownloads, and that count decides
     * when stopForeground runs.
     */
    private void showForeground(Notification notification)
    {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * The ArraySet is created on first use. Adding a URI that is already present changes nothing.
     */
    private void trackDownload(String fromUri)
    {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * False for a null URI or an empty set, which is held as null.
     */
    final boolean isPendingDownload(String fromUri)
    {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * These CacheController setters forward to cacheMap and do nothing when it is null, as it is
     * after onDestroy.
     */
    @Override
    final public void setItemSize(String fileName, int size)
    {
        if (cacheMap != null) {
            cacheMap.setSize(fileName, size);
        }
    }

    @Override
    final public void setItemFlag(String fileName, boolean flag)
    {
        if (cacheMap != null) {
            cacheMap.setFlag(fileName, flag);
        }
    }

    @Override
    final public void setItemState(String fileName, CacheItem.State state)
    {
        if (cacheMap != null) {
            cacheMap.setState(fileName, state);
        }
    }

    @Override
    final public void setItemStateWithSize(String fileName, int size, CacheItem.State state)
    {
        if (cacheMap != null) {
            cacheMap.setStateWithSize(fileName, size, state);
        }
    }

    /**
     * With no map, this returns CacheItem.empty() and not null, so callers need no null check.
     */
    @Override
    final public CacheItem getItem(String fileName)
    {
        return (cacheMap != null) ? cacheMap.getItem(fileName) : CacheItem.empty();
    }

    @Override
    final public boolean isTracked(String fileName)
    {
        return cacheMap != null && cacheMap.isTracked(fileName);
    }

    @Override
    final public boolean isCached(String fileName)
    {
        return cacheMap != null && cacheMap.isCached(fileName);
    }

    final public boolean downloadNow(String fromUri)
    {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, when the cached file already exists, or when a
     * download has been started. It returns false with no map, with an empty URI, or when
     * CacheUtils.isAvailable is false.
     */
    final public boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent)
    {
        boolean result;

        if (isPendingDownload(fromUri)) {
            return true;
        }

        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                // A cached entry is trusted only if its file still exists. If the file is gone,
                // the code goes on to a new download.
                if (!overwrite && cacheMap.isCached(fromUri)) {
                    String toPath = cacheMap.getFilePath(fromUri);
                    if (new File(toPath).exists()) {
                        cacheMap.setState(fromUri, CacheItem.State.READY);
                        broadcastAlreadyCached(fromUri, toPath);
                        return true;
                    }
                }
                if (CacheUtils.isAvailable()) {
                    // The service enters foreground, and activeDownloads is raised, before
                    // FileDownloader is started.
                    showForeground(
                            getNotificationBuilder()
                                    .setContentText("")
                                    .build()
                    );
                    // QUEUED lasts until the DOWNLOADING broadcast moves the item on.
                    cacheMap.setState(fromUri, CacheItem.State.QUEUED);
                    File file = new File(cacheMap.getDirectory());
                    // Creates the cache directory if it does not exist, before the destination
                    // path is built.
                    file.mkdirs();
                    // A destination file name is made and stored for the URI first, so getFilePath
                    // returns the final path for TO_PATH.
                    String fileName = cacheMap.createFileName(fromUri);
                    cacheMap.setFileName(fromUri, fileName);
                    final Intent downloaderIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                    downloaderIntent.putExtra("com.music.ammyvirksongs.extra.FROM_URI", fromUri);
                    downloaderIntent.putExtra("com.music.ammyvirksongs.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                    downloaderIntent.putExtra("com.music.ammyvirksongs.extra.ACCEPT_HEADER", "audio/*");
                    downloaderIntent.putExtra("com.music.ammyvirksongs.extra.AUTOPLAY", autoplay);
                    // Echoed back in every downloader broadcast. FileDownloaderReceiver compares
                    // it with currentFileName to decide whether the result belongs to the current
                    // cache.
                    downloaderIntent.putExtra("com.music.ammyvirksongs.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    downloaderIntent.putExtra("com.music.ammyvirksongs.extra.TIMESTAMP", System.currentTimeMillis());
                    if (pendingIntent != null) {
                        downloaderIntent.putExtra("com.music.ammyvirksongs.extra.AUTOPLAY_INTENT", pendingIntent);
                    }
                    downloaderIntent.putExtra("com.music.ammyvirksongs.extra.OVERWRITE", false);
                    ArrayList<String> strings = new ArrayList<>();
                    strings.add("text/html");
                    // Responses of type text/html are listed as unacceptable to FileDownloader.
                    downloaderIntent.putStringArrayListExtra("com.music.ammyvirksongs.extra.UNACCEPTABLE_MIME_TYPES", strings);
                    startService(downloaderIntent);

                    // Tracked after the downloader starts, so the isPendingDownload check at the
                    // top turns repeat requests into an immediate true.
                    trackDownload(fromUri);
                    result = true;
                } else {
                    result = false;
                }
            } else {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    @Override
    final public String getFilePath(String fileName)
    {
        return (cacheMap != null) ? cacheMap.getFilePath(fileName) : "";
    }

    @Override
    final public String getFileName(String fromUri)
    {
        return (cacheMap != null) ? cacheMap.getFileName(fromUri) : "";
    }

    @Override
    final public boolean deleteFile(final String fromUri)
    {
        boolean result;

        if (cacheMap != null && fromUri != null && fromUri.length() > 0 && CacheUtils.isAvailable() && cacheMap.isCached(fromUri))
        {
            final String toPath = cacheMap.getFilePath(fromUri);
            if (toPath != null && toPath.length() > 0) {
                if (new File(toPath).exists()) {
                    FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onResult(boolean result) {
                            if (result) {
                                // After a successful delete, the item stays in the map but is
                                // unflagged and back in the READY state.
                                cacheMap.setFlag(fromUri, false);
                                cacheMap.setState(fromUri, CacheItem.State.READY);
                                broadcastDeleted(fromUri, toPath);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                            }
                        }
                    });
                    fileDeleter.execute(toPath);
                } else {
                    cacheMap.setFlag(fromUri, false);
                    cacheMap.setState(fromUri, CacheItem.State.READY);
                }
            }
            result = true;
        }
        else {
            result = false;
        }
        return result;
    }

    final public String getCachePath()
    {
        return (cacheMap != null) ? cacheMap.getDirectory() : "";
    }

    /**
     * A plain concatenation with no separator added, so the result depends on whether getDirectory
     * ends with one. With no map, only fileName is returned.
     */
    final public String getCachePath(String fileName)
    {
        return getCachePath() + fileName;
    }

    /**
     * Stores the playback position for the URI in the current map. It does nothing when cacheMap
     * is null.
     */
    final public void setPlaybackPosition(String fromUri, int position)
    {
        if (cacheMap != null) {
            cacheMap.setPosition(fromUri, position);
        }
    }

}
