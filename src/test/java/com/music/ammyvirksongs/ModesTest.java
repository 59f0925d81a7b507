/*
 * Robolectric tests of the shuffle and repeat modes and of sharing: the mode buttons' drawables,
 * the saved preference and the options menu's checked items across a relaunch, the share intent
 * for the playing track, and Playlist's next and previous moves in plain and shuffled order at
 * both ends of the list under each repeat mode. The Playlist tests build a five-track list
 * directly and need no activity.
 */
package com.music.ammyvirksongs;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ModesTest {

    /**
     * The menu is created then prepared, as Android does before showing it, so its checked items
     * follow the current modes.
     */
    private static Menu preparedMenu(Audio477996 activity) {
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void modeButtonsAreSavedShownInTheMenuAndKeptOnRelaunch() {
        Audio477996 activity = AppHost.launch().get();
        activity.findViewById(R.id.indicator_shuffle).performClick();
        ImageView repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
        // Two clicks on repeat reach the all-tracks mode, as the menu check below confirms; the
        // drawable after each click is kept to compare.
        repeat.performClick();
        GradientDrawable one = (GradientDrawable) repeat.getDrawable();
        repeat.performClick();
        GradientDrawable all = (GradientDrawable) repeat.getDrawable();
        // The two repeat states differ in shape and both are drawn with a colour that is not fully
        // transparent.
        assertTrue(one.getShape() != all.getShape() && Color.alpha(one.getColor().getDefaultColor()) > 0
                && Color.alpha(all.getColor().getDefaultColor()) > 0);

        // The shuffle choice is stored under PLAYLIST_MODE in the activity's preferences.
        assertEquals("SHUFFLE", activity.getSharedPreferences("com.music.ammyvirksongs.AudioActivity", 0).getString("PLAYLIST_MODE", null));
        Menu menu = preparedMenu(activity);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_off));
        // A new launch must restore both modes: shuffle still on and repeat now off.
        menu = preparedMenu(AppHost.launch().get());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void shareSendsThePlayingTrack() {
        // Each track reports a three-second duration to the shadow player.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Audio477996 activity = AppHost.launch().get();
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(1).performClick();
        AppHost.runStartedServices();

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("Listening to Track Two", intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    private static Playlist playlist(Playlist.ShuffleMode shuffleMode, Playlist.RepeatMode repeatMode, int current) {
        // Five asset tracks named a to e, so indices run 0 to 4; the current index is set after
        // build.
        Playlist.Builder builder = new Playlist.Builder(null);
        builder.name = "Audio477996/playlist_0";
        String[] names = {"a", "b", "c", "d", "e"};
        builder.setTracks(names, names, names, new String[]{"ASSET", "ASSET", "ASSET", "ASSET", "ASSET"});
        builder.shuffleMode = shuffleMode;
        builder.repeatMode = repeatMode;
        Playlist playlist = builder.build();
        playlist.setCurrentIndex(current);
        return playlist;
    }

    @Test
    public void shuffledOrderHoldsEveryTrackOnceStartingWithTheCurrentOne() {
        Playlist playlist = playlist(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF, 3);
        // Shuffling with track 3 current must put 3 first and hold each index 0 to 4 exactly once.
        playlist.shuffle();
        assertEquals(3, (int) playlist.shuffleOrder.get(0));
        ArrayList<Integer> sorted = new ArrayList<>(playlist.shuffleOrder);
        Collections.sort(sorted);
        assertEquals(Arrays.asList(0, 1, 2, 3, 4), sorted);

        // A manual next steps along the shuffled order; after its fifth entry next fails with
        // repeat off, and previous goes back to the fourth entry.
        for (int position = 1; position < 5; ++position) {
            assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
            assertEquals(playlist.shuffleOrder.get(position), (Integer) playlist.getCurrentIndex());
        }
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertTrue(playlist.previous());
        assertEquals(playlist.shuffleOrder.get(3), (Integer) playlist.getCurrentIndex());
    }

    @Test
    public void nextAndPreviousAtBothEnds() {
        // Runs once per shuffle mode; in shuffle the ends are the first and last entries of the
        // shuffled order, otherwise indices 0 and 4.
        for (Playlist.ShuffleMode shuffleMode : Playlist.ShuffleMode.values()) {
            Playlist playlist = playlist(shuffleMode, Playlist.RepeatMode.OFF, 0);
            playlist.shuffle();
            int first = (shuffleMode == Playlist.ShuffleMode.SHUFFLE) ? playlist.shuffleOrder.get(0) : 0;
            int last = (shuffleMode == Playlist.ShuffleMode.SHUFFLE) ? playlist.shuffleOrder.get(4) : 4;

            playlist.setCurrentIndex(first);
            assertFalse(playlist.previous());
            playlist.setCurrentIndex(last);
            // With repeat off, next at the end fails and leaves the current index where it was.
            assertFalse(playlist.next(Playlist.AdvanceReason.AUTOMATIC));
            assertEquals(last, playlist.getCurrentIndex());

            playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
            // Repeating one track, an automatic advance replays the last track, but a manual next
            // still fails at the end.
            assertTrue(playlist.next(Playlist.AdvanceReason.AUTOMATIC));
            assertEquals(last, playlist.getCurrentIndex());
            assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));

            playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            // Repeating all tracks, next wraps from the last to the first and previous wraps back
            // to the last.
            assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
            assertEquals(first, playlist.getCurrentIndex());
            assertTrue(playlist.previous());
            assertEquals(last, playlist.getCurrentIndex());
        }
    }
}
