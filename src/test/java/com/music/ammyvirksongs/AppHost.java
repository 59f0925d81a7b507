/*
 * Stands in for the Android system around the app in tests: it builds one instance each of the
 * audio, cache, playlist and downloader services per launch, connects bindService calls to the
 * audio and cache instances, and runs intents the app starts by calling each service's entry point
 * directly. Tests call launch, act on the activity, then call runStartedServices so the services
 * react. The instances live in static fields that each launch replaces. broadcasts must run before
 * a test registers receivers, so a later reset does not wipe them.
 */
package com.music.ammyvirksongs;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts Audio477996 the way Android does, with the real services bound to it.
 */
final class AppHost {

    static AudioService audioService;
    static AudioCacheService cacheService;
    static Audio477996_PlaylistManager playlistManager;
    static FileDownloader fileDownloader;

    private static Application lastApp;

    /**
     * @return the app's local broadcasts; a new test starts as a new process, without the receivers
     * and cache indexes of earlier tests
     */
    static LocalBroadcastManager broadcasts() {
        Application app = RuntimeEnvironment.getApplication();
        if (app != lastApp) {
            lastApp = app;
            // Robolectric gives each test a new Application, but static singletons survive between
            // tests; clearing them drops receivers and cache maps left by earlier tests. This runs
            // only on the first call for each application, so receivers registered after it stay.
            ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
            ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        }
        return LocalBroadcastManager.getInstance(app);
    }

    /**
     * Creates the app's services for this test, and lets the activity bind the audio and cache services.
     */
    static void startServices() {
        Application app = RuntimeEnvironment.getApplication();
        broadcasts();
        audioService = Robolectric.buildService(AudioService.class).create().get();
        // An intent with this action and component now binds to the instance built above, so the
        // activity and the test share one audio service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.music.ammyvirksongs.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audioService.onBind(null));
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.music.ammyvirksongs.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
        // These two are not bound; runStartedServices hands them their intents.
        playlistManager = Robolectric.buildService(Audio477996_PlaylistManager.class).create().get();
        fileDownloader = Robolectric.buildService(FileDownloader.class).create().get();
    }

    static ActivityController<Audio477996> launch() {
        startServices();
        // setup takes the activity through create, start, post-create, resume and visible; running
        // started services afterwards means the launch's own service work has finished on return.
        ActivityController<Audio477996> controller = Robolectric.buildActivity(Audio477996.class).setup();
        runStartedServices();
        return controller;
    }

    /**
     * Hands the services the intents started for them, as Android would, until no more are started.
     */
    static void runStartedServices() {
        Intent intent;
        // Idling first lets queued main-thread work start its services before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String className = intent.getComponent().getClassName();
            if (className.equals(AudioService.class.getName())) {
                // Bound services keep their single instance and get onStartCommand; the worker
                // services get onHandleIntent on this thread, so their work ends before the loop
                // goes on.
                audioService.onStartCommand(intent, 0, 1);
            } else if (className.equals(AudioCacheService.class.getName())) {
                cacheService.onStartCommand(intent, 0, 1);
            } else if (className.equals(Audio477996_PlaylistManager.class.getName())) {
                playlistManager.onHandleIntent(intent);
            } else if (className.equals(FileDownloader.class.getName())) {
                fileDownloader.onHandleIntent(intent);
            } else if (className.equals(AudioCacheLoader.class.getName())) {
                // A fresh loader, saver or updater is built with each intent and handles only that
                // intent.
                Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
            } else if (className.equals(AudioCacheSaver.class.getName())) {
                Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
            } else if (className.equals(AudioCacheUpdater.class.getName())) {
                Robolectric.buildService(AudioCacheUpdater.class, intent).create().get().onHandleIntent(intent);
            }
            // Idling after each intent lets broadcasts and posted work it caused start further
            // services, which the loop then picks up; intents for any other class are dropped.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static IntentFilter filter(String action) {
        IntentFilter filter = new IntentFilter(action);
        // A filter matches an intent only if it holds every category of that intent, so adding the
        // default category lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /**
     * Long-presses a row of the list and chooses an item of its context menu.
     */
    static void chooseFromContextMenu(Audio477996 activity, int position, int titleId) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.scrollToPosition(position);
        // The row must be laid out after scrolling, otherwise findViewHolderForAdapterPosition
        // returns null.
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); ++i) {
            // Items are matched by title text, so every item with that title is chosen, and none
            // if nothing matches.
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(titleId))) {
                activity.onContextItemSelected(menu.getItem(i));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Writes the playlist file that the next launch shows.
     */
    static void writePlaylist(String items) throws IOException {
        // Mode 0 is MODE_PRIVATE and replaces any existing file; items is inserted as raw array
        // content, so callers pass already formatted track objects separated by commas.
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("Audio477996_playlist.json", 0)) {
            out.write(("{\"timestamp\": " + System.currentTimeMillis() + ", \"id\": \"Audio477996/playlist_0\","
                    + " \"name\": \"Audio477996/playlist_0\", \"folder\": \"Audio477996\", \"current\": -1,"
                    + " \"items\": [" + items + "]}").getBytes("UTF-8"));
        }
    }
}
