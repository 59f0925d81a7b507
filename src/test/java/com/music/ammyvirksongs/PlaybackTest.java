/*
 * Drives the audio playback service under Robolectric and checks the resulting state, titles and
 * views. It sends commands either through the activity's list and buttons or as start commands
 * sent straight to the service. Playback is faked by ShadowMediaPlayer. setUp gives every data
 * source a 3000 ms duration unless its asset file is in unplayable, in which case no media info is
 * returned and that source cannot be played. ERROR broadcasts are collected in errors so tests can
 * count reported failures. startService builds a fresh service over a three-track asset playlist
 * and starts one track, and endTrack lets the main looper run past that duration.
 */
package com.music.ammyvirksongs;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Application context used to open assets for their offsets and to build playlists.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Tracks whose data sources cannot be played, by asset file name.
     */
    private final Set<String> unplayable = new HashSet<>();
    /**
     * Message of each ERROR broadcast, in arrival order. JUnit makes a new instance per test, so
     * the list starts empty in every test.
     */
    private final List<String> errors = new ArrayList<>();

    @Before
    public void setUp() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Called for each data source the player is given. A match with an unplayable file returns
        // null, and anything else gets media info.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            for (String file : unplayable) {
                if (dataSource.equals(DataSource.toDataSource("asset@" + assetOffset(file)))) {
                    return null;
                }
            }
            // Duration 3000 ms with no preparation delay, so preparing finishes at once and a
            // track ends 3000 ms after it starts.
            return new ShadowMediaPlayer.MediaInfo(3000, 0);
        });
        AppHost.broadcasts().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra("com.music.ammyvirksongs.extra.ERROR_MESSAGE"));
            }
        }, AppHost.filter("com.music.ammyvirksongs.broadcast.ERROR"));
    }

    private long assetOffset(String file) {
        try {
            return app.getAssets().openFd("Audio477996/" + file).getStartOffset();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void tapPlaysAndControlsFollowTheService() {
        Audio477996 activity = AppHost.launch().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        TextView title = (TextView) activity.findViewById(R.id.track_title);
        View pause = activity.findViewById(R.id.pause);

        // Row 1 is the second track, as the title check shows. Each click is followed by
        // AppHost.runStartedServices before anything on the service is checked.
        list.getChildAt(1).performClick();
        AppHost.runStartedServices();
        assertEquals(AudioService.State.Playing, AppHost.audioService.getState());
        assertEquals("Track Two", title.getText().toString());
        assertEquals(View.VISIBLE, pause.getVisibility());
        // The seek bar's maximum matches the 3000 ms duration given by the media info provider.
        assertEquals(3000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());

        pause.performClick();
        AppHost.runStartedServices();
        assertEquals(AudioService.State.Paused, AppHost.audioService.getState());
        assertEquals(View.GONE, pause.getVisibility());

        // Next from the paused second track moves to the third and starts playing it.
        activity.findViewById(R.id.next).performClick();
        AppHost.runStartedServices();
        assertEquals("Track Three", title.getText().toString());
        assertEquals(AudioService.State.Playing, AppHost.audioService.getState());

        pause.performClick();
        AppHost.runStartedServices();
        // Choosing the first row while another track is paused switches track and plays it.
        list.getChildAt(0).performClick();
        AppHost.runStartedServices();
        assertEquals("Track One", AppHost.audioService.getNowPlayingText());
        assertEquals("Track One", title.getText().toString());
        assertEquals(AudioService.State.Playing, AppHost.audioService.getState());

        // Letting one second pass moves playback forward. Pausing and pressing play must then
        // resume the same track without rewinding, which the position of at least 1000 ms proves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        pause.performClick();
        AppHost.runStartedServices();
        activity.findViewById(R.id.play).performClick();
        AppHost.runStartedServices();
        assertEquals("Track One", AppHost.audioService.getNowPlayingText());
        assertTrue(AppHost.audioService.getCurrentPosition() >= 1000);
        assertEquals(AudioService.State.Playing, AppHost.audioService.getState());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        AppHost.runStartedServices();
        assertEquals(AudioService.State.Stopped, AppHost.audioService.getState());
        assertEquals(View.GONE, pause.getVisibility());
    }

    /**
     * Each call creates a new service instance, so earlier ones in the same test are left alone.
     * The playlist is set before the start command because TRACK_INDEX picks a track from it.
     * Idling runs the posted preparation, so the service is already playing, or stopped on
     * failure, when returned.
     */
    private AudioService startService(Playlist.RepeatMode repeatMode, int track) {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.name = "Audio477996/playlist_0";
        builder.setTracks(new String[]{"track1.wav", "track2.wav", "track3.wav"}, new String[]{"One", "Two", "Three"},
                new String[]{"", "", ""}, new String[]{"ASSET", "ASSET", "ASSET"});
        builder.repeatMode = repeatMode;
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(builder.build());
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra("com.music.ammyvirksongs.extra.TRACK_INDEX", track), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /**
     * 3100 ms is 100 ms past the faked 3000 ms duration, so the track's completion is handled.
     */
    private void endTrack() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
    }

    /**
     * Index 2 is the last track. With OFF playback stops, ONE_TRACK replays "Three", and
     * ALL_TRACKS wraps round to "One".
     */
    @Test
    public void endOfLastTrackFollowsTheRepeatMode() {
        AudioService service = startService(Playlist.RepeatMode.OFF, 2);
        endTrack();
        assertEquals(AudioService.State.Stopped, service.getState());

        service = startService(Playlist.RepeatMode.ONE_TRACK, 2);
        endTrack();
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Three", service.getNowPlayingText());

        service = startService(Playlist.RepeatMode.ALL_TRACKS, 2);
        endTrack();
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("One", service.getNowPlayingText());
    }

    @Test
    public void unplayableTrackIsReportedAndSkippedOnlyWhileAdvancingByItself() {
        unplayable.add("track2.wav");
        // Starting the unplayable track directly stops the service with a single error rather than
        // moving on.
        AudioService service = startService(Playlist.RepeatMode.OFF, 1);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(1, errors.size());

        // Starting at index 0 and letting it end tries index 1. That fails as the second error,
        // the service skips on to "Three", and retryCount is back at 0 afterwards.
        service = startService(Playlist.RepeatMode.OFF, 0);
        endTrack();
        assertEquals(2, errors.size());
        assertEquals("Three", service.getNowPlayingText());
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(0, service.retryCount);

        unplayable.add("track1.wav");
        unplayable.add("track3.wav");
        service = startService(Playlist.RepeatMode.ALL_TRACKS, 0);
        errors.clear();
        // Marks the following next command as the service advancing by itself, the case in which
        // unplayable tracks are skipped as above.
        service.setAutoAdvance(true);
        service.onStartCommand(new Intent(service.getNextAction()), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Skipping gives up after four reported errors and stops, rather than cycling through the
        // wrapped playlist for ever.
        assertEquals(4, errors.size());
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void pauseIfPlayingAndPlayIfPausedResumeTheSameTrack() {
        AudioService service = startService(Playlist.RepeatMode.OFF, 0);
        List<AudioItem> paused = new ArrayList<>();
        AppHost.broadcasts().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                paused.add(intent.getParcelableExtra("com.music.ammyvirksongs.extra.AUDIO_ITEM"));
            }
        }, AppHost.filter("com.music.ammyvirksongs.broadcast.PAUSED"));

        // Pausing broadcasts PAUSED carrying the very item the service holds as current.
        service.onStartCommand(new Intent("com.music.ammyvirksongs.audio.action.PAUSE_IF_PLAYING"), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioService.State.Paused, service.getState());
        assertSame(service.getCurrentItem(), paused.get(0));

        // A second PAUSE_IF_PLAYING while paused changes nothing. PLAY_IF_PAUSED naming a
        // different item leaves playback paused.
        service.onStartCommand(new Intent("com.music.ammyvirksongs.audio.action.PAUSE_IF_PLAYING"), 0, 1);
        service.onStartCommand(new Intent("com.music.ammyvirksongs.audio.action.PLAY_IF_PAUSED")
                .putExtra("com.music.ammyvirksongs.extra.AUDIO_ITEM", service.getPlaylist().getItem(1)), 0, 1);
        assertEquals(AudioService.State.Paused, service.getState());
        // Only PLAY_IF_PAUSED with the paused item resumes playback.
        service.onStartCommand(new Intent("com.music.ammyvirksongs.audio.action.PLAY_IF_PAUSED")
                .putExtra("com.music.ammyvirksongs.extra.AUDIO_ITEM", paused.get(0)), 0, 1);
        assertEquals(AudioService.State.Playing, service.getState());
        // Idling after resuming confirms that no further PAUSED broadcast was sent.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, paused.size());
    }
}
