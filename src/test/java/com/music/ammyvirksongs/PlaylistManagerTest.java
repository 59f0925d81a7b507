/*
 * Checks the playlist manager service's broadcasts when it loads, expands and saves the playlist
 * file. The first launch finds no saved file, so the bundled playlist is expanded and saved, and a
 * later launch loads the file written by AppHost.writePlaylist. setUp records every manager
 * broadcast as one string in results, so tests can compare whole sequences in arrival order. The
 * second test calls the service's handlers directly to reach its stale, error and cancelled
 * outcomes.
 */
package com.music.ammyvirksongs;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                String status = intent.getStringExtra("com.music.ammyvirksongs.PlaylistManager.extra.STATUS");
                // Keeps the text after the action's last dot and adds the STATUS extra when
                // present. For example, ERROR with status ERROR_SAVING becomes "ERROR
                // ERROR_SAVING", and PLAYLIST_SAVED with no status stays "PLAYLIST_SAVED".
                results.add(action.substring(action.lastIndexOf('.') + 1) + ((status != null) ? " " + status : ""));
            }
        };
        // One receiver serves all five actions, so results keeps their relative order.
        for (String result : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            AppHost.broadcasts().registerReceiver(receiver,
                    AppHost.filter("com.music.ammyvirksongs.Audio477996.PlaylistManager.broadcast." + result));
        }
    }

    /**
     * Replaces the file's content with the UTF-8 text. Try-with-resources closes the stream even
     * when writing fails.
     */
    private static void write(File file, String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    @Test
    public void firstStartExpandsAndSavesNextStartLoadsTheFile() throws Exception {
        // Gives the remote track's URL artist metadata, so expanding can fill in the artist
        // checked on item 3.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("https://example.com/audio/track4.mp3"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ammy Virk");
        Audio477996 activity = AppHost.launch().get();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), results);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The expanded bundled playlist holds five items. The fourth item, index 3, took its
        // artist from the metadata above.
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Ammy Virk", ((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(3)).artist);
        File file = app.getFileStreamPath("Audio477996_playlist.json");
        assertTrue(file.exists());

        // Refresh expands again. Index 3 is the first broadcast after the three sent during
        // launch.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        AppHost.runStartedServices();
        assertEquals("PLAYLIST_EXPANDED", results.get(3));

        results.clear();
        // Replaces the saved file with a one-item playlist, so the next launch loads it instead of
        // expanding.
        AppHost.writePlaylist("{\"url\": \"http://127.0.0.1:8080/song.mp3\", \"title\": \"My Song\", \"type\": \"REMOTE\"}");
        list = (RecyclerView) AppHost.launch().get().findViewById(R.id.recycler);
        assertEquals("PLAYLIST_LOADED", results.get(0));
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("http://127.0.0.1:8080/song.mp3", ((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(0)).url);
    }

    /**
     * Builds a manager intent whose action ends with the given name and which carries the file
     * name as an extra.
     */
    private Intent intent(String action, String filename) {
        return new Intent("com.music.ammyvirksongs.Audio477996.PlaylistManager.action." + action)
                .putExtra("com.music.ammyvirksongs.PlaylistManager.extra.FILENAME", filename);
    }

    @Test
    public void staleEmptyNameNothingToSaveAndCancelled() throws Exception {
        Audio477996_PlaylistManager manager = Robolectric.buildService(Audio477996_PlaylistManager.class).create().get();
        // A timestamp two days old, written straight to the saved playlist file.
        write(app.getFileStreamPath("Audio477996_playlist.json"), "{\"timestamp\": " + (System.currentTimeMillis() - 2 * 86400000L) + "}");

        // With a one-day maximum age the two-day-old file is reported STALE and not loaded.
        manager.onHandleIntent(intent("LOAD", "Audio477996_playlist.json")
                .putExtra("com.music.ammyvirksongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L));
        // An empty file name fails as ERROR_LOADING.
        manager.onHandleIntent(intent("LOAD", ""));
        Audio477996_PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist set, saving has nothing to write and reports ERROR_SAVING.
        manager.onHandleIntent(intent("SAVE", "Audio477996_playlist.json"));
        Audio477996_PlaylistManager.setCurrentPlaylist(new Playlist.Builder(app) {{ name = "Audio477996/playlist_0"; }}.build());
        // Cancelling through onStartCommand before the expand request makes that expansion report
        // CANCELLED_EXPANDING.
        manager.onStartCommand(new Intent(Audio477996_PlaylistManager.ACTION_CANCEL), 0, 1);
        manager.onHandleIntent(intent("EXPAND", "Audio477996_playlist.json"));
        shadowOf(Looper.getMainLooper()).idle();

        // Only the first four broadcasts are compared.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "ERROR ERROR_LOADING", "ERROR ERROR_SAVING", "ERROR CANCELLED_EXPANDING"),
                results.subList(0, 4));
    }
}
