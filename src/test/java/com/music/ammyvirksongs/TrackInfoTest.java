/*
 * Checks the track info dialog for an asset, a remote file and a live stream, and checks the
 * status page parser. setUp runs AsyncTasks inline and starts a local HTTP server on a free port
 * that serves a status page at /7.html, and stream is a URL on that server. The live stream's
 * expected dialog text is taken from that page's fields. Asset and remote details come from
 * metadata registered with ShadowMediaMetadataRetriever. The first test also recreates the
 * activity while an asset read is pending, to check that the dialog still appears afterwards.
 */
package com.music.ammyvirksongs;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private HttpServer server;
    private String stream;

    @Before
    public void setUp() throws Exception {
        // Runs each AsyncTask at once on the calling thread, so dialogs are filled before the
        // assertions read them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Comma-separated status fields: listeners, status, peak, max, unique listeners, bitrate,
        // then the song title, which itself holds a comma.
        server.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>5,1,10,100,4,128,Ammy Virk - Song, Part 2</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Reads the text of the dialog's TextView with the given id.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Robolectric prepares a managed dialog only when it creates it, so the next Track info creates it anew.
     */
    private static void closeTrackInfo(Audio477996 activity) {
        activity.removeDialog(2);
    }

    @Test
    public void showsDetailsOfAnAssetARemoteFileAndALiveStream() throws Exception {
        // The same offset transform as in playback, so asset metadata can be keyed by the asset's
        // start offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        String asset = "asset@" + RuntimeEnvironment.getApplication().getAssets().openFd("Audio477996/track1.wav").getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song One");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ammy Virk");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1/song.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");
        AppHost.writePlaylist("{\"url\": \"track1.wav\", \"title\": \"Track One\", \"type\": \"ASSET\"},"
                + " {\"url\": \"http://127.0.0.1/song.mp3\", \"title\": \"Remote\", \"type\": \"REMOTE\"},"
                + " {\"url\": \"" + stream + "\", \"title\": \"Live\", \"description\": \"On air\", \"type\": \"LIVE_STREAM\"}");
        ActivityController<Audio477996> controller = AppHost.launch();
        Audio477996 activity = controller.get();

        AppHost.chooseFromContextMenu(activity, 0, R.string.audio_context_menu_track_info);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Song One", text(dialog, R.id.title_text));
        assertEquals("Ammy Virk", text(dialog, R.id.artist_text));
        assertEquals("Album", text(dialog, R.id.album_text));
        assertEquals("2019", text(dialog, R.id.year_text));
        closeTrackInfo(activity);

        AppHost.chooseFromContextMenu(activity, 1, R.string.audio_context_menu_track_info);
        assertEquals("Remote Artist", text(ShadowDialog.getLatestDialog(), R.id.artist_text));
        closeTrackInfo(activity);

        AppHost.chooseFromContextMenu(activity, 2, R.string.audio_context_menu_track_info);
        dialog = ShadowDialog.getLatestDialog();
        String nl = System.getProperty("line.separator");
        // The item's title, a blank line, then the song title from the status page.
        assertEquals("Live" + nl + nl + "Ammy Virk - Song, Part 2", text(dialog, R.id.title_text));
        // Traced from the page: 5 listeners with 4 unique, 10 peak, 100 max and 128 kbps. Status 1
        // is shown as online.
        assertEquals("Stream is online" + nl + "Listeners: 5 (4 unique)" + nl + "Peak listeners: 10" + nl
                + "Max listeners: 100" + nl + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        assertEquals("On air", text(dialog, R.id.description_text));
        closeTrackInfo(activity);

        // Android recreates the screen while the asset's details are read, before the playlist is loaded again
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        // The executor now drops tasks, so this read never finishes before state is saved.
        AppHost.chooseFromContextMenu(activity, 0, R.string.audio_context_menu_track_info);
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // Robolectric keeps shown dialogs to itself; Android saves the showing progress dialog like this
        Bundle dialogs = new Bundle();
        dialogs.putIntArray("android:savedDialogIds", new int[]{3});
        dialogs.putBundle("android:dialog_3", new Bundle());
        state.putBundle("android:savedDialogs", dialogs);
        // Tasks run inline again, so the recreated activity's restarted read completes and fills
        // the dialog.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.buildActivity(Audio477996.class).setup(state);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Song One", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void unreadableDetailsStillShowTheTrack() throws Exception {
        // Binding and then closing the socket yields a port with nothing listening, so reading
        // that stream fails.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String unreachable = "http://127.0.0.1:" + closedPort + "/stream";
        AppHost.writePlaylist("{\"url\": \"missing.wav\", \"title\": \"Missing\", \"description\": \"Gone\", \"type\": \"ASSET\"},"
                + " {\"url\": \"" + unreachable + "\", \"title\": \"Off air\", \"type\": \"LIVE_STREAM\"},"
                + " {\"url\": \"" + stream + "\", \"title\": \"Live\", \"type\": \"LIVE_STREAM\"}");
        Audio477996 activity = AppHost.launch().get();

        AppHost.chooseFromContextMenu(activity, 0, R.string.audio_context_menu_track_info);
        // A missing asset still shows the playlist's title and description.
        assertEquals("Missing", text(ShadowDialog.getLatestDialog(), R.id.title_text));
        assertEquals("Gone", text(ShadowDialog.getLatestDialog(), R.id.description_text));
        closeTrackInfo(activity);

        AppHost.chooseFromContextMenu(activity, 1, R.string.audio_context_menu_track_info);
        assertEquals("Off air", text(ShadowDialog.getLatestDialog(), R.id.title_text));
        // The failed live stream's URL is recorded in lastBadHtml.
        assertEquals(unreachable, activity.lastBadHtml);
        closeTrackInfo(activity);

        AppHost.chooseFromContextMenu(activity, 2, R.string.audio_context_menu_track_info);
        // A successful status read leaves lastBadHtml null again.
        assertNull(activity.lastBadHtml);
    }

    @Test
    public void statusPageParser() {
        // Fields after the sixth comma are joined back into the title, giving "A, B, C". Status 0
        // and bitrate 64 come from the second and sixth fields.
        TrackMetadata metadata = TrackMetadata.parse("<html><body>1,0,2,3,4,64,A, B, C</body></html>");
        assertEquals("A, B, C", metadata.getSongTitle());
        assertEquals(0, metadata.status);
        assertEquals(64, metadata.bitrate);
        // Each rejected input returns the very instance TrackMetadata.empty() gives.
        assertSame(TrackMetadata.empty(), TrackMetadata.parse("<html><body>Not a status</body></html>"));
        assertSame(TrackMetadata.empty(), TrackMetadata.parse("x,1,2,3,4,5,title"));
    }
}
