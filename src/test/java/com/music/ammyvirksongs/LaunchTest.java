package com.music.ammyvirksongs;

import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void opensWithTracksAndEulaThatAcceptIsRemembered() {
        // A first launch has no stored acceptance, so the EULA dialog shows.
        Audio477996 activity = AppHost.launch().get();

        assertEquals("Ammy Virk Songs", activity.getSupportActionBar().getTitle());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Five tracks. Child 1 is the second row.
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Track Two", ((TextView) list.getChildAt(1).findViewById(R.id.item_title)).getText().toString());

        AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(eula.isShowing());
        eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("accepted_eula", false));
        assertFalse(eula.isShowing());

        // Once accepted, a relaunch shows no new dialog, so the latest dialog is still the one
        // accepted above.
        AppHost.launch();
        assertSame(eula, ShadowDialog.getLatestDialog());
    }

    @Test
    public void declineClosesTheApp() {
        Audio477996 activity = AppHost.launch().get();
        AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
        eula.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void euCountryRule() {
        Audio477996 activity = AppHost.launch().get();
        EulaCountryCallback callback = new EulaCountryCallback(activity);
        // Only two-letter codes count, in either case. null and the three-letter "DEU" give false,
        // and each call overwrites the stored flag.
        String[] codes = {"DE", "gb", "US", null, "DEU"};
        boolean[] eu = {true, true, false, false, false};
        for (int i = 0; i < codes.length; ++i) {
            callback.onCountryCode(codes[i]);
            assertEquals(codes[i], eu[i], PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("eu_country", false));
        }
    }
}
