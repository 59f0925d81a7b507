/*
 * Robolectric tests of the ads: the banner appears only when the app was installed from the store
 * and is hidden when loading fails, and the interstitial shown on returning to the app pauses the
 * playing track until it is closed. Each test launches the app through AppHost, so the real audio
 * service handles the clicks, and services' started intents are run by hand with
 * AppHost.runStartedServices.
 */
package com.music.ammyvirksongs;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.facebook.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Stores the EULA as already accepted before any launch reads the preference.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("accepted_eula", true).commit();
        // Every data source the shadow player opens reports a 60000 ms duration and no preparation
        // delay, so playback can start at once.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    private void installFromStore() {
        // Records the store as the app's installer; the first launch in the banner test shows that
        // without it no ad view is inflated.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
    }

    @Test
    public void bannerShowsOnlyWhenInstalledFromTheStoreAndHidesOnError() {
        Audio477996 activity = AppHost.launch().get();
        assertNull(activity.findViewById(R.id.adView));

        installFromStore();
        ActivityController<Audio477996> controller = AppHost.launch();
        activity = controller.get();
        View adView = activity.findViewById(R.id.adView);
        assertTrue(adView instanceof AdView);
        assertEquals(1, ((AdView) adView).getChildCount());
        View header = (View) adView.getParent();
        assertEquals(R.id.adHeader, header.getId());
        assertEquals(View.VISIBLE, header.getVisibility());

        LinearLayout layout = (LinearLayout) activity.findViewById(R.id.contentAdLayout);
        // Loading a banner into the content layout and idling the main looper must leave the
        // layout's last child GONE.
        new FacebookBannerHelper("").load(activity, layout);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, layout.getChildAt(layout.getChildCount() - 1).getVisibility());

        controller.pause().stop().destroy();
        // Destroying the activity must empty the banner view.
        assertEquals(0, ((AdView) adView).getChildCount());
    }

    /**
     * Installs from the store, starts the first track, then pauses and stops the activity as if
     * the user left, and runs the services so they react to the activity stopping.
     */
    private ActivityController<Audio477996> playAndLeave() {
        installFromStore();
        ActivityController<Audio477996> controller = AppHost.launch();
        ((RecyclerView) controller.get().findViewById(R.id.recycler)).getChildAt(0).performClick();
        AppHost.runStartedServices();
        assertTrue(AppHost.audioService.isPlaying());
        controller.pause().stop();
        AppHost.runStartedServices();
        return controller;
    }

    @Test
    public void interstitialPausesTheTrackAndClosingResumesIt() {
        ActivityController<Audio477996> controller = playAndLeave();
        Dialog before = ShadowDialog.getLatestDialog();
        // Coming back restarts the activity, which must show a new dialog and pause the track.
        controller.restart();
        AppHost.runStartedServices();
        Dialog interstitial = ShadowDialog.getLatestDialog();
        assertTrue(interstitial != before && interstitial.isShowing());
        assertTrue(AppHost.audioService.isPaused());

        AudioItem paused = AppHost.audioService.getCurrentItem();
        interstitial.dismiss();
        AppHost.runStartedServices();
        assertTrue(AppHost.audioService.isPlaying());
        // Closing the interstitial resumes the very item that was paused, not a new one.
        assertSame(paused, AppHost.audioService.getCurrentItem());
    }

    @Test
    public void expiredInterstitialIsNotShown() {
        ActivityController<Audio477996> controller = playAndLeave();
        // An expiry time one second in the past makes the stored interstitial too old, so no
        // dialog appears and playback is not paused.
        app.getSharedPreferences("com.music.ammyvirksongs.fan_interstitial", 0).edit()
                .putLong("fanInterstitialAdExpiration", System.currentTimeMillis() - 1000L).commit();
        Dialog before = ShadowDialog.getLatestDialog();
        controller.restart();
        AppHost.runStartedServices();
        assertSame(before, ShadowDialog.getLatestDialog());
        assertFalse(AppHost.audioService.isPaused());
    }
}
