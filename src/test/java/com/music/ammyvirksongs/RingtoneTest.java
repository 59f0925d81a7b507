/*
 * Checks how a list item is set as a ringtone, notification or alarm sound. The activity's context
 * menu starts SetRingtoneService, and the test runs it by hand on the test thread. setUp mounts
 * external storage, grants write permission, installs a fake media store under the "media"
 * authority and records RINGTONE_SET and ERROR broadcasts in results. The cases cover an asset
 * copied and stored, a live stream refused with a toast, a missing asset reported as an error, and
 * write settings refused, which shows a permission dialog and starts no service.
 */
package com.music.ammyvirksongs;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<>();

    /**
     * The device's media store: it adds audio files and tells their type.
     */
    public static class MediaStoreProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Every insert returns the given URI with id 7 appended, so the stored setting ends in
            // /7.
            return ContentUris.withAppendedId(uri, 7);
        }

        @Override
        public String getType(Uri uri) {
            // Reports every URI as a WAV audio type.
            return "audio/x-wav";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowContentResolver.registerProviderInternal("media", new MediaStoreProvider());
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        };
        AppHost.broadcasts().registerReceiver(receiver, AppHost.filter("com.music.ammyvirksongs.SetRingtoneService.RINGTONE_SET"));
        AppHost.broadcasts().registerReceiver(receiver, AppHost.filter("com.music.ammyvirksongs.SetRingtoneService.ERROR"));
    }

    /**
     * Builds the service with the intent and calls onHandleIntent directly. Idling then delivers
     * the broadcasts it posts.
     */
    private void runSetRingtoneService(Intent intent) {
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setsAnAssetTrackAsNotificationSound() {
        Audio477996 activity = AppHost.launch().get();
        // Row 0 is the track1.wav asset.
        AppHost.chooseFromContextMenu(activity, 0, R.string.audio_context_menu_notification_sound);

        // Takes the intent the activity started and runs the service with it.
        runSetRingtoneService(shadowOf(app).getNextStartedService());
        // The asset is copied under its own file name into the public notifications folder.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "track1.wav");
        assertTrue(file.exists());
        assertEquals(844, file.length());
        // The setting holds the URI returned by the fake insert, id 7 under external audio media.
        assertEquals("content://media/external/audio/media/7", Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
        assertEquals("com.music.ammyvirksongs.SetRingtoneService.RINGTONE_SET", results.get(0));
    }

    @Test
    public void liveStreamMissingAssetAndNoWriteSettingsPermission() {
        Audio477996 activity = AppHost.launch().get();
        // Row 4 is a live stream, so the activity shows a toast and starts no service.
        AppHost.chooseFromContextMenu(activity, 4, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        // An intent built by hand for an asset that does not exist ends in an ERROR broadcast.
        runSetRingtoneService(new Intent(app, SetRingtoneService.class)
                .putExtra("com.music.ammyvirksongs.SetRingtoneService.AUDIO_ITEM", new AudioItem("missing.wav", "Missing", "", AudioItem.Type.ASSET))
                .putExtra("com.music.ammyvirksongs.SetRingtoneService.AUDIO_FOLDER", "Audio477996")
                .putExtra("com.music.ammyvirksongs.SetRingtoneService.RINGTONE_TYPE", 4));
        assertEquals("com.music.ammyvirksongs.SetRingtoneService.ERROR", results.get(0));

        // Refusing the write settings app-op makes the menu choice show the permission request
        // dialog instead of starting the service.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        AppHost.chooseFromContextMenu(activity, 0, R.string.audio_context_menu_ringtone);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
