/*
 * Robolectric tests of the audio cache: downloading into it and its result broadcasts, failed and
 * cancelled downloads, saving, loading and merging of the index file, and dropping the least
 * recently used track when the limit is reached. A local HTTP server serves a good track, an HTML
 * page and a slow track, while one receiver records the last part of each cache broadcast's action
 * in results. AsyncTasks run inline, so each command's work has finished when
 * AppHost.runStartedServices returns.
 */
package com.music.ammyvirksongs;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<>();
    /**
     * 20000 bytes, each 7, served as the track body and compared byte for byte with the cached
     * file.
     */
    private final byte[] song = new byte[20000];
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Executes each AsyncTask on the thread that starts it instead of an executor thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Cached files are written to external storage, which must be reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Arrays.fill(song, (byte) 7);
        // Port 0 lets the system pick a free port; base is built from the bound address after
        // start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, song.length);
            exchange.getResponseBody().write(song);
            exchange.close();
        });
        server.createContext("/page.mp3", exchange -> {
            // A 200 reply whose content type is not audio, which the cache must treat as an error.
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("<p/>".getBytes());
            exchange.close();
        });
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Twice the song's length is announced but only one copy is sent before the cancel, so
            // the download is still open when CANCEL reaches the downloader.
            exchange.sendResponseHeaders(200, song.length * 2);
            exchange.getResponseBody().write(song);
            exchange.getResponseBody().flush();
            // The user cancels while the download runs
            AppHost.fileDownloader.onStartCommand(new Intent("com.music.ammyvirksongs.FileDownloader.action.CANCEL")
                    .putExtra("com.music.ammyvirksongs.extra.FROM_URI", base + "/slow.mp3")
                    .putExtra("com.music.ammyvirksongs.extra.TIMESTAMP", System.currentTimeMillis()), 0, 2);
            // The rest is sent after the cancel, yet the download must still end CANCELLED with no
            // file left.
            exchange.getResponseBody().write(song);
            exchange.close();
        });
        server.start();
        // The handlers read base at request time, after it has been set here.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the text after the last dot, e.g.
                // com.music.ammyvirksongs.AudioCache.broadcast.DOWNLOADED gives DOWNLOADED.
                results.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        };
        for (String result : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED"}) {
            // Registered through AppHost.broadcasts, which clears the manager only for a new app;
            // launch calls it again for the same app, so these receivers stay.
            AppHost.broadcasts().registerReceiver(receiver, AppHost.filter("com.music.ammyvirksongs.AudioCache.broadcast." + result));
        }
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Starts the app; on a first start the index file is not found yet.
     */
    private void launch() {
        AppHost.launch();
        // Drops broadcasts sent during start-up so each test sees only its own commands' results.
        results.clear();
    }

    private void command(String action, String url) {
        // The command goes straight to the bound cache service instance; services it starts in
        // turn are then run.
        AppHost.cacheService.onStartCommand(new Intent("com.music.ammyvirksongs.AudioCache.action." + action)
                .putExtra("com.music.ammyvirksongs.extra.FROM_URI", url), 0, 1);
        AppHost.runStartedServices();
    }

    @Test
    public void downloadsIntoTheCacheSavesTheIndexAndDeletes() throws Exception {
        launch();
        AudioCacheService cache = AppHost.cacheService;
        String url = base + "/song.mp3";
        command("DOWNLOAD", url);

        File file = new File(cache.getFilePath(url));
        assertArrayEquals(song, Files.readAllBytes(file.toPath()));
        // A stream opened on the cached path must offer all 20000 bytes.
        assertEquals(song.length, CacheUtils.openFileStream(file.getPath(), 100).available());
        assertTrue(file.getParent().startsWith(Environment.getExternalStorageDirectory().getPath()));
        assertEquals(Arrays.asList("DOWNLOADED"), results);
        assertTrue(cache.isCached(url));
        // A download also saves the index into the app's files directory as audio_cache.dat.
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

        command("DOWNLOAD", url);
        // A second download of a cached URL only reports ALREADY_IN_CACHE; the service leaves the
        // foreground and starts no further service.
        assertEquals("ALREADY_IN_CACHE", results.get(1));
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertNull(shadowOf(app).getNextStartedService());

        command("DELETE", url);
        assertEquals("DELETED", results.get(2));
        assertFalse(file.exists());
        assertFalse(cache.isCached(url));
    }

    @Test
    public void failedAndCancelledDownloadsLeaveNoFile() {
        launch();
        AudioCacheService cache = AppHost.cacheService;
        for (String url : new String[]{base + "/missing.mp3", base + "/page.mp3"}) {
            // missing.mp3 has no handler, so the server answers 404; page.mp3 answers with HTML.
            // Each must end in ERROR with no file.
            command("DOWNLOAD", url);
            assertEquals(CacheItem.State.ERROR, cache.getItem(url).state);
            assertFalse(new File(cache.getFilePath(url)).exists());
        }
        assertEquals(Arrays.asList("ERROR", "ERROR"), results);

        String url = base + "/slow.mp3";
        command("DOWNLOAD", url);
        assertEquals(CacheItem.State.CANCELLED, cache.getItem(url).state);
        assertFalse(new File(cache.getFilePath(url)).exists());
    }

    @Test
    public void indexIsSavedLoadedUpdatedAndAnOldOneMerged() throws Exception {
        // An index under the old file name, holding one cached track, that the first launch must
        // pick up.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setFileName("http://old/track.mp3", "old.mp3");
        old.setFlag("http://old/track.mp3", true);
        try (FileOutputStream out = app.openFileOutput("Audio477996_cache.dat", 0)) {
            old.write(out);
        }
        launch();
        AudioCacheService cache = AppHost.cacheService;
        assertEquals("audio_cache.dat", cache.currentFileName);
        assertTrue(cache.isCached("http://old/track.mp3"));
        assertEquals("old.mp3", cache.getFileName("http://old/track.mp3"));
        // After the merge the old index file is deleted and audio_cache.dat is the current index.
        assertFalse(app.getFileStreamPath("Audio477996_cache.dat").exists());

        // Registering the live map under copy.dat lets SAVE_CACHE write it to that file;
        // unregistering it then makes LOAD_CACHE read the file back into a new map.
        AudioCacheService.registerCache("copy.dat", cache.cacheMap);
        AppHost.cacheService.onStartCommand(new Intent("com.music.ammyvirksongs.AudioCache.action.SAVE_CACHE")
                .putExtra("com.music.ammyvirksongs.extra.FILENAME", "copy.dat"), 0, 1);
        AppHost.runStartedServices();
        AudioCacheService.registerCache("copy.dat", null);
        AppHost.cacheService.onStartCommand(new Intent("com.music.ammyvirksongs.AudioCache.action.LOAD_CACHE")
                .putExtra("com.music.ammyvirksongs.extra.FILENAME", "copy.dat"), 0, 1);
        AppHost.runStartedServices();
        assertEquals("copy.dat", cache.currentFileName);
        AudioCacheMap copy = AudioCacheService.getCache("copy.dat");
        assertTrue(copy.isCached("http://old/track.mp3"));
        assertEquals("old.mp3", copy.getFileName("http://old/track.mp3"));

        // With nothing registered under copy.dat, the updater must read the file, add the new
        // track and write it back.
        AudioCacheService.registerCache("copy.dat", null);
        Intent update = new Intent("com.music.ammyvirksongs.AudioCacheUpdater.action.SET_DOWNLOADED", null, app, AudioCacheUpdater.class)
                .putExtra("com.music.ammyvirksongs.extra.AUDIO_CACHE_FILENAME", "copy.dat")
                .putExtra("com.music.ammyvirksongs.extra.KEY", "http://new/track.mp3")
                .putExtra("com.music.ammyvirksongs.extra.PATH", "/cache/new.mp3");
        app.startService(update);
        AppHost.runStartedServices();
        // Index 0 because launch cleared results and saving and loading sent none of the four
        // recorded broadcasts.
        assertEquals("DOWNLOADED", results.get(0));
        // Reading the file afresh shows the new entry was added and the old one kept.
        AudioCacheMap updated = new AudioCacheMap(10, null);
        updated.read(CacheUtils.openFileStream(app.getFileStreamPath("copy.dat").getPath(), 0));
        assertTrue(updated.isCached("http://new/track.mp3"));
        assertTrue(updated.isCached("http://old/track.mp3"));
    }

    @Test
    public void limitDropsTheLeastRecentlyUsedTrackAndItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // A limit of two tracked keys; the listener records each deleted file name with its
        // result.
        AudioCacheMap map = new AudioCacheMap(2, (fileName, pathName, result) -> deleted.add(fileName + " " + result));
        new File(map.getDirectory()).mkdirs();
        File fileA = new File(map.getDirectory() + "a.mp3");
        File fileB = new File(map.getDirectory() + "b.mp3");
        fileA.createNewFile();
        fileB.createNewFile();
        map.setFileName("a", "a.mp3");
        map.setFlag("a", true);
        map.setFileName("b", "b.mp3");
        map.setFlag("b", true);
        // Reading a makes it the more recently used, so b is now the least recently used.
        map.getItem("a");
        // A third key goes over the limit of two, so b is dropped and its file deleted, reported
        // with result true, while a and its file stay.
        map.setState("c", CacheItem.State.QUEUED);

        assertEquals(Arrays.asList("b true"), deleted);
        assertFalse(fileB.exists());
        assertTrue(fileA.exists());
        assertTrue(map.isTracked("a"));
        assertFalse(map.isTracked("b"));
    }
}
