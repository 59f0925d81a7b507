/*
 * Runs a music player screen that lists one playlist's tracks and mirrors a bound playback service
 * in a seek bar, play and pause buttons, time labels and a title line. When the playlist is not
 * expandable it is built directly from resource string arrays. Otherwise a playlist manager
 * service loads, expands or saves it and reports back by local broadcast to
 * PlaylistManagerReceiver, which then hands the result to the service through syncServicePlaylist.
 * onStart binds the playback and cache services and registers receivers, and onStop undoes all of
 * it. Context-menu actions set system sounds (after the write-settings and storage permission
 * steps), share text, fetch track info through dialog 3 into dialog 2, and control downloads and
 * playback. Shuffle and repeat modes persist in shared preferences and are copied into both the
 * local and the service playlist.
 */
package com.music.ammyvirksongs;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class Audio477996 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemLongClickListener {
    /**
     * Position of this class within the activity_000_classes array, found in onCreate by comparing
     * full class names. It stays -1 when no entry matches, and it is passed to ActivityTitles.get
     * to build fallback share text.
     */
    int activityIndex = -1;

    /**
     * Preferences for a shuffle mode.
     */
    private final static String PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Preferences for a repeat mode.
     */
    private final static String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Request code for a permission request to write to external storage.
     */
    private int permissionRequestCode = -1;

    /**
     * Index for an item that is waiting for a permission grant.
     */
    private int permissionItemIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * "Singleton"-type toast that can be re-used.
     */
    private Toast toast = null;

    /**
     * Current color for primary text.
     */
    private int primaryColor = -536870913;

    /**
     * Current color for secondary text.
     */
    private int secondaryColor = -536870913;

    /**
     * Toolbar color
     */
    private int toolbarColor;

    /**
     * Service instance taken from the binder in playerConnection. It is null until the connection
     * arrives and again after onDestroy, so every use is guarded by a null check.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until disconnection or onStop; playTrackAt checks it to decide
     * whether it must bind again.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called and cleared after unbindService in onStop. It keeps
     * onStart from binding twice and decides whether onStop must unbind.
     */
    private boolean bindRequested = false;

    /**
     * Playlist shown in the list. It can become the very same object the service holds when
     * playerConnection adopts the service's copy, and PlaylistManagerReceiver replaces it after
     * each load or expand.
     */
    private Playlist playlist;
    private CacheController playlistLoader;

    /**
     * Switches for the context-menu entries. onCreateItemContextMenu checks them when building the
     * menu and onContextItemSelected checks them again, so turning one off removes both the entry
     * and its action.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar; when false, the item is
     * removed from the menu.
     */
    private boolean shareActionVisible = true;

    private static boolean firstRun = true;

    /**
     * Static and therefore shared by every instance; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private TextView titleView;

    private SeekBar seekBar;

    private TextView currentTimeView;
    /**
     * Visibility that the blinker's next run applies to the current-time label. The runnable flips
     * it after each run.
     */
    private boolean blinkVisible = false;

    private TextView totalTimeView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private MenuItem refreshMenuItem;
    /**
     * Records a refresh spinner request made before the options menu existed. onCreateOptionsMenu
     * honours it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the playlist comes from the playlist manager service instead of the resource
     * arrays. It controls saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu. It is set when the playlist is expandable and
     * restored from saved state.
     */
    private boolean needRefreshAction;

    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Requests playback of track 0 once both the playlist and the service are ready.
     * playerConnection and refreshPlaylistAdapter consume it and clear it.
     */
    private boolean autoPlayPending;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra; -1 means no track was
     * requested. It takes priority over autoPlayPending and is reset to -1 once it has been acted
     * on.
     */
    private int autoPlayTrack = -1;

    private int lastRotation = -1;

    private final Handler handler = new Handler();

    /**
     * Non-null only while a cache check is running. startCacheSync uses it to allow one task at a
     * time, and onPostExecute clears it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Toggles the visibility of the current time while playback is paused.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each run applies blinkVisible and then inverts it, so consecutive runs alternate the
            // label between shown and hidden. Without a label the run does nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Track info:
     */
    boolean showingTrackInfo;
    /**
     * Body of dialog 2, inflated in onCreateDialog and kept here so onPrepareDialog can fill it
     * and onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    /**
     * URL of the last live stream whose metadata fetch came back empty. Dialog 3 compares against
     * it and skips a new fetch for the same URL. It is saved across recreation under the
     * LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * Task currently fetching track info. Callbacks drop any result whose task is no longer this
     * one, so cancelling or replacing it makes late results harmless.
     */
    TrackInfoTask infoTask;

    /**
     * Last text put on the title line, kept so that it survives recreation and can be compared
     * against the no_track placeholder.
     */
    private String statusText;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio477996_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts as
     * none. The result hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Creates one Toast lazily with empty text, then reuses it with new text, so successive
     * messages share a single Toast object. A null or empty message shows nothing.
     */
    private void showToast(final String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio477996.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Only from API 23 is write access to system settings a separate grant that
     * Settings.System.canWrite reports; on older releases this always returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Maps the three RingtoneManager types to user-facing names used in error toasts. Any other
     * value throws IllegalArgumentException, and callers here only pass those three.
     */
    private String getSoundTypeName(int soundType) {
        String result;
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + Integer.toString(soundType));
        }

        return result;
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. The cancel
     * listener covers dismissal by back press or outside touch, which neither button sees.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The request code and item index are stored in fields because the permission callback returns
     * only the request code. Codes 1, 2 and 3 stand for ringtone, notification and alarm. For
     * example, code 2 with index 5 and storage permission already granted calls setAsSound(5,
     * TYPE_NOTIFICATION) at once and then resets both fields to -1.
     */
    private void requestSetSound(final int requestCode, final int index) {
        permissionRequestCode = requestCode;
        permissionItemIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the user has denied before, a rationale dialog comes first and the system
            // request is made only on OK; cancel and Cancel drop the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio477996.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener ocl_c = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), ocl, ocl_c);
            } else {
                // No rationale is needed, so the system prompt appears directly; the outcome
                // arrives in onRequestPermissionsResult under the same request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }

            // The pending fields stay set here because the permission callback still needs the
            // index.
            return;
        }

        switch (requestCode) {
            case 1:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
        }

        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

    /**
     * Asks the user to grant write access to system settings before a sound can be set. On OK the
     * system settings page opens with request code 50, and onActivityResult then resumes through
     * requestSetSound with the stored code and index.
     */
    private void requestWriteSettings(final int requestCode, final int index) {
        permissionRequestCode = requestCode;
        permissionItemIndex = index;
        DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens this app's own entry on the settings page instead
                        // of the full list.
                        intent.setData(Uri.parse("package:com.music.ammyvirksongs"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener ocl_c = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), ocl, ocl_c);
    }

    /**
     * Only code 50, the return from the write-settings page, is handled here. Everything else goes
     * to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // Resumes the pending sound request only if both fields are still set. If the
                    // grant is still missing, the pending request is dropped.
                    if (permissionRequestCode != -1 && permissionItemIndex != -1) {
                        requestSetSound(permissionRequestCode, permissionItemIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionItemIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The item index comes from permissionItemIndex because the callback carries only the request
     * code. An empty grantResults array, as when the request is interrupted, counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, final String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending state is cleared after every result, including unrelated codes passed to the
        // superclass, so a stale index cannot be reused.
        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream, and that a ringtone is only set with phone
     * service. Each failed check shows a toast and stops. When all pass, the work goes to
     * SetRingtoneService with the item, the playlist folder and the sound type.
     */
    private void setAsSound(final int index, final int type) {
        String msg;
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(Audio477996.this, msg, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio477996.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(Audio477996.this, SetRingtoneService.class);
                    intent.putExtra("com.music.ammyvirksongs.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.music.ammyvirksongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.music.ammyvirksongs.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(Audio477996.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio477996.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(Audio477996.this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the mode on the local playlist and the service playlist separately, because they may be
     * different objects. It then updates the icon, saves the mode and shows an optional message.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist svcPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean reuseOrder = false;
                if (playlist != null) {
                    // Gives the service the same shuffle order as the local list when the service
                    // list is empty or of equal size, so both step through tracks alike. For
                    // example, a local order of 12 entries with 12 service items is copied; with
                    // 15 service items the service shuffles on its own.
                    if (playlist.shuffleOrder != null &&
                            (svcPlaylist.items == null || svcPlaylist.items.size() == 0 || playlist.shuffleOrder.size() == svcPlaylist.items.size())) {
                        svcPlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        reuseOrder = true;
                    }
                }

                if (!reuseOrder) {
                    svcPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());

                // commit writes synchronously, so the mode is stored before getSavedShuffleMode
                // can read it back.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL resets the drawable and uses the secondary tint; SHUFFLE keeps the current
     * drawable with the primary tint. The default branch sets its own tint and returns early, so
     * it skips the shared tint line.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
        ImageButton modeIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (modeIcon != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    modeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    modeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    modeIcon.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }

            modeIcon.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service when bound and on the local playlist, then updates the icon,
     * saves the enum name with commit and shows an optional message.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon with the secondary tint, ONE_TRACK shows the repeat-one icon
     * with the primary tint, and ALL_TRACKS shows the plain icon with the primary tint. OFF and
     * ALL_TRACKS therefore differ only in tint.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode mode) {
        ImageView modeIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (modeIcon != null) {
            int color;
            switch (mode) {
                case OFF:
                    modeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;

                case ONE_TRACK:
                    modeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    modeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    modeIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                default:
                    modeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    modeIcon.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }

            modeIcon.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Fixed preference file holding the shuffle and repeat modes. It is separate from the
     * per-activity file that getPreferences uses for list scroll state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.music.ammyvirksongs.AudioActivity", MODE_PRIVATE);
    }

    /**
     * getSavedRepeatMode falls back to OFF whenever preferences exist, so the playlist and service
     * fallbacks below apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            // valueOf throws IllegalArgumentException if the stored text is not the name of a
            // RepeatMode constant.
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    /**
     * Same pattern as getSavedRepeatMode, with SEQUENTIAL as the default when nothing has been
     * saved.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    /**
     * Builds share text from item metadata. For example, title Song, no album, artist A and year
     * 2001 give "Song (A, 2001)"; a remote item then gets a space and its URL appended. An item
     * without a title uses its URL alone. The result is always passed through the listening_to
     * format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Details go in parentheses, joined by commas, in the order album, artist, year,
                // and only for fields that are not empty.
                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) {
                            title += ", " + artist;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveArtist) {
                        title += artist;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
                nowPlaying += title;
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.url;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Inflates the toolbar menu, then shows or removes the share and refresh items according to
     * the activity's flags.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept only when the refresh item is needed, so expandRefreshAction and
        // collapseRefreshAction do nothing once it is removed.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // An expand began before the menu existed, so the spinner is shown as soon as the item
            // is available.
            if (startProgressWhenReady) {
                expandRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles toolbar and overflow items. The result is ORed with the superclass result so that
     * unhandled items still reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first because the expanded playlist replaces the
                // adapter contents, and refreshPlaylistAdapter later restores it.
                saveListScroll();
                startPlaylistExpand();
                handled = true;
                break;

            // The three repeat items act only when a playlist exists; otherwise they report the
            // item as unhandled.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            // Share text comes from the service's now-playing text when the service is prepared,
            // ignoring the no_track placeholder, with a remote item's URL appended. Otherwise it
            // comes from the local current item, and finally from the activity title.
            case R.id.share: {
                String nowPlaying = "";
                if (audioService != null && audioService.isPrepared()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, text);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + current.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, ActivityTitles.get(this, activityIndex));
                }
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sharingIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // Stop is sent as an intent to the service class rather than a direct call, using the
            // action name the service supplies.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Fills dialogs just before they are shown: dialog 2 with the collected track info, and dialog
     * 3 by starting the fetch that later produces dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View textView;
                    View lineView;
                    TextView descriptiveText;
                    textView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    descriptiveText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each of the artist, album, year, shoutcast and description rows has a
                    // heading, a divider and a text view. All three are shown when the value is
                    // not empty and set to GONE otherwise, so empty rows take no space.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (textView != null) {
                            textView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptiveText != null) {
                            descriptiveText.setText(trackInfoArtist);
                            descriptiveText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (descriptiveText != null) {
                            descriptiveText.setVisibility(View.GONE);
                        }
                    }

                    textView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    descriptiveText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (textView != null) {
                            textView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptiveText != null) {
                            descriptiveText.setText(trackInfoAlbum);
                            descriptiveText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (descriptiveText != null) {
                            descriptiveText.setVisibility(View.GONE);
                        }
                    }

                    textView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    descriptiveText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (textView != null) {
                            textView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptiveText != null) {
                            descriptiveText.setText(trackInfoYear);
                            descriptiveText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (descriptiveText != null) {
                            descriptiveText.setVisibility(View.GONE);
                        }
                    }

                    textView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    descriptiveText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (textView != null) {
                            textView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptiveText != null) {
                            descriptiveText.setText(trackInfoShoutcast);
                            descriptiveText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (descriptiveText != null) {
                            descriptiveText.setVisibility(View.GONE);
                        }
                    }

                    textView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    descriptiveText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (textView != null) {
                            textView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptiveText != null) {
                            descriptiveText.setText(trackInfoDescription);
                            descriptiveText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the text has been laid
                                // out. That restores the offset saved across recreation, which
                                // would otherwise be lost while the content still has no height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (descriptiveText != null) {
                            descriptiveText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Chooses a fetch by item kind: live streams use RemoteInfoTask on the URL, assets use
            // TrackInfoAssetTask on an asset file descriptor, and all other items use
            // StreamInfoTask. infoTask records the running task so that stale callbacks can
            // recognise themselves.
            case 3:
                if (trackInfoItem != null) {
                    final AudioItem item = trackInfoItem;
                    if (item.type.isLiveStream()) {
                        // A URL whose last metadata fetch came back empty is not fetched again;
                        // the dialog is shown at once with empty metadata.
                        if (isDifferentFromLastBad(item.url)) {
                            RemoteInfoCallback callback = new RemoteInfoCallback(this, item);
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            infoTask = task;
                            task.execute(new String[]{item.url});
                        } else {
                            showTrackInfoDialog(item, TrackMetadata.empty());
                        }
                    } else {
                        TrackInfoCallback callback = new TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            TrackInfoAssetTask task = new TrackInfoAssetTask(callback);
                            infoTask = task;
                            try {
                                String uri = item.url;
                                // Asset paths are the playlist folder joined to the item URL with
                                // a slash, for example folder music and URL a.mp3 give
                                // music/a.mp3. The class name is the fallback folder when there is
                                // no playlist.
                                String filePath = (playlist != null) ? playlist.folder : "Audio477996";
                                if (filePath != null && !"".equals(filePath)) {
                                    uri = filePath + "/" + uri;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            } catch (IOException ioe) {
                                ioe.printStackTrace();

                                infoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new TrackInfoFailureRunnable(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(callback);
                            infoTask = task;
                            task.execute(new String[]{item.url});
                        }
                    }
                } else {
                    // With no item to look up, closing the progress dialog is posted rather than
                    // done inside this preparation call.
                    if (handler != null) {
                        handler.post(new InfoDoneRunnable(this));
                    }
                }

                break;
        }
    }

    /**
     * Dialog 3 is an indeterminate progress dialog shown while info is fetched; dialog 2 is the
     * track info view. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the task and clears both fetch fields, so
                // a late result finds infoTask changed and is dropped. removeDialog discards the
                // dialog instance.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            Audio477996.this.removeDialog(3);
                        }
                    }
                });

                return progress;

            case 2:
                // The inflated view is kept in a field so onPrepareDialog can fill it on every
                // showing.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                return builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so onSaveInstanceState stops
                                // recording the dialog as showing.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
        }

        return super.onCreateDialog(id);
    }

    /**
     * Each time the menu opens, it checks the shuffle and repeat radio items that match the
     * current modes, read through getShuffleMode and getRepeatMode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                int resId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Sets up the controls, list and restored state, then either builds the playlist from
     * resources, starts a load through the manager, or just reflects a load or expand already in
     * progress.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all three receivers on this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio477996_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout instead of taking
            // one from the stub.
            stub.setInflatedId(View.NO_ID);
            View stubInflated = stub.inflate();
            if (stubInflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(Audio477996.this);
        recyclerView.setLayoutManager(layoutManager);

        // For example, with classes array [Main, Audio477996] and a matching package prefix,
        // activityIndex becomes 1. The search stops at the first match.
        if (activityIndex == -1) {
            String[] classesList = getResources().getStringArray(R.array.activity_000_classes);
            String currentName = getClass().getName();
            String packageName = getPackageName() + ".";
            for (int i = 0, listSize = classesList.length; i < listSize; ++i) {
                if (currentName.equals(packageName + classesList[i])) {
                    activityIndex = i;
                    break;
                }
            }
        }

        // True when the track info dialog was showing or a fetch was in flight at save time; in
        // that case the playlist load below is started with a maximum age of 0 instead of one day.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Puts the last title back on screen before any service state arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent incomingIntent = getIntent();
        if (incomingIntent != null) {
            autoPlayTrack = incomingIntent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;

        // If the manager is already loading or expanding, no second request starts; its broadcast
        // will supply the playlist.
        if (!Audio477996_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;

                startPlaylistLoad((!showingTrackInfo && !restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Non-expandable playlists are built synchronously from four parallel resource
                // arrays with the saved modes, and the adapter is attached at once.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio477996/playlist_0";
                builder.source = Playlist.Builder.Source.RESOURCES;

                Resources res = getResources();
                builder.setTracks(res.getStringArray(R.array.Audio477996_track_files),
                        res.getStringArray(R.array.Audio477996_track_titles),
                        res.getStringArray(R.array.Audio477996_track_descriptions),
                        res.getStringArray(R.array.Audio477996_track_types));
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;

                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClass = this.getClass().getName();

                playlist = builder.build();

                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start the flags are derived here; after recreation the saved values above
            // are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            if (Audio477996_PlaylistManager.isExpanding(this)) {
                expandRefreshAction();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null) {
            lastRotation = disp.getRotation();
        }

        // -1 makes applyToolbarColors take its colours from the toolbar theme until a palette
        // swatch arrives.
        applyToolbarColors(-1);
    }

    /**
     * Connection to the playback service. It syncs the controls, reconciles the local and service
     * playlists, and runs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AudioServiceBinder binder = (AudioServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            updateSeekAndControls();
            // When the service is paused on this playlist, the time label starts blinking at once.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused) {
                startBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist playingPlaylist = audioService.getPlaylist();
                // An empty service receives the local playlist. If the service already holds the
                // same playlist, the local field and the adapter adopt the service's instance, so
                // both share one current index. A different playlist in the service is left
                // untouched.
                if (playingPlaylist == null || playingPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoAdvance(false);
                } else if (playlist.isSameAs(playingPlaylist)) {
                    playlist = playingPlaylist;

                    audioService.retryCount = 0;
                    audioService.setAutoAdvance(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playingPlaylist);
                    }
                }

                // An explicit autoplay index wins over a pending request for track 0. Both are
                // consumed here only when both the playlist and the service exist; otherwise
                // refreshPlaylistAdapter handles them later.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the flag lets playTrackAt bind again if the service drops.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. It makes audio_cache.dat the active cache, merges this
     * screen's cache file once, and starts a cache sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AudioServiceBinder binder = (AudioServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            AudioCacheService svc = audioCacheService;
            // If another cache file is active, it is registered and saved before switching, so its
            // entries are not lost. With no current name the shared file is simply selected.
            if (svc.cacheMap != null) {
                if (!"audio_cache.dat".equals(svc.currentFileName)) {
                    if (svc.currentFileName == null || svc.currentFileName.length() <= 0) {
                        svc.selectCache("audio_cache.dat", true);
                    } else {
                        AudioCacheService.registerCache(svc.currentFileName, svc.cacheMap);
                        svc.saveCache(svc.currentFileName);
                        svc.selectCache("audio_cache.dat", false);
                    }
                }
            } else {
                svc.selectCache("audio_cache.dat", false);
            }

            // Merges this screen's cache file into the active one through AudioCacheLoader with
            // merge-and-delete. This is skipped when the file is marked not found or is already
            // the active file.
            if (!AudioCacheService.isMarkedNotFound(svc, "Audio477996_cache.dat") && !"Audio477996_cache.dat".equals(svc.currentFileName)) {
                Intent intent = new Intent(svc, AudioCacheLoader.class);
                intent.putExtra("com.music.ammyvirksongs.extra.FILENAME", "Audio477996_cache.dat");
                intent.putExtra("com.music.ammyvirksongs.extra.MERGE_AND_DELETE", true);

                svc.startService(intent);
            }

            // Runs here as well as in refreshPlaylistAdapter because the sync needs both the
            // playlist and this service, whichever arrives last.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Updates the seek bar and current-time label, then reposts itself one second later only while
     * the service is playing. It stops by itself on pause or stop, and updateSeekAndControls
     * restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 is shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The label is looked up lazily and cached. Because onStop clears some cached views, each
     * helper searches again when its field is null.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Also stores the text in statusText so it is saved with the instance state and can be checked
     * against the no_track placeholder.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Moves the seek bar to 0 and resets the current-time label to 0:00.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * The seek bar is looked up on every call because onStop clears the field. The controls are
     * enabled only while the service plays this activity's playlist; otherwise everything returns
     * to an idle state.
     */
    private void updateSeekAndControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // Replaces the title only when nothing meaningful is shown, so an error
                    // message or broadcast text is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Position and duration of -1 both display as 0:00.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    position = audioService.getDuration();
                    if (position != -1) {
                        setTotalTimeText(TimeFormatter.format(position));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the one-second progress loop only while playing; a paused track keeps
                    // a static position.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A user drag seeks the service only when it is playing this playlist, but the
                // time label follows the thumb in every case. Changes made by code are ignored
                // because fromUser is false.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int newProgress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(newProgress);
                            }

                            setCurrentTimeText(TimeFormatter.format(newProgress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Idle state: the bar is disabled at 0, play is shown, both times read 0:00, the
                // title shows no_track, blinking stops and the list is redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                resetBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Exactly one of the play and pause buttons is visible. Pause shows only when playing is
     * reported and the service holds this activity's playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = (isPlaying && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(ImageView.GONE);
            } else {
                playButton.setVisibility(ImageView.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(ImageView.VISIBLE);
            } else {
                pauseButton.setVisibility(ImageView.GONE);
            }
        }
    }

    /**
     * Posts the blinker's runnable after its interval and marks it running, so a second call while
     * it runs adds no extra post.
     */
    private void startBlink() {
        if (blinker != null) {
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.runnable, blinker.interval);
                blinker.running = true;
            }
        }
    }

    /**
     * Stops the blinker and forces the label visible, so a blink that ended mid-cycle cannot leave
     * the time hidden. Without a label nothing happens.
     */
    private void resetBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Handles the music control buttons. Play, pause and stop go to the service as intents; prev
     * and next depend on whether the service holds this playlist; the two indicators cycle the
     * modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        // Play hands the local playlist to the service and starts the play action at the
        // playlist's current index, or 0 without a playlist, with player type 0.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.music.ammyvirksongs.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.music.ammyvirksongs.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service is on this playlist it steps tracks itself; otherwise only the
            // local selection moves and the list is redrawn, without starting playback.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio477996.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio477996.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Tapping cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
            // OFF, each with a toast.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Negative positions are ignored; any other tap plays that track through playTrackAt.
     */
    @Override
    public void onItemClick(int itemNum) {
        if (itemNum < 0) {
            return;
        }

        playTrackAt(itemNum);
    }

    /**
     * The menu group id encodes the action and the item id carries the track index, which
     * onContextItemSelected reads back. Track info appears only when the item exists, and the
     * ringtone entry also needs phone service.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int itemNum) {
        if (playlist != null && playlist.isValidIndex(itemNum)) {
            AudioItem item = playlist.getItem(itemNum);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, itemNum, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, itemNum, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, itemNum, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, itemNum, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, itemNum, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id set when the menu was built, with the item id as the track index.
     * Handled groups return true even when a precondition stops the action; unknown groups and an
     * id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemNum = item.getItemId();
        if (itemNum != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Sound groups first obtain the write-settings grant if needed, then storage
                // permission, using the group number as the request code that later selects the
                // sound type.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSetSound(1, itemNum);
                        } else {
                            requestWriteSettings(1, itemNum);
                        }
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSetSound(2, itemNum);
                        } else {
                            requestWriteSettings(2, itemNum);
                        }
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSetSound(3, itemNum);
                        } else {
                            requestWriteSettings(3, itemNum);
                        }
                    }
                    break;

                case 4:
                    if (shareMenuEnabled) {
                        Intent sharingIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemNum);
                            if (audioItem != null) {
                                String nowPlaying = buildNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, ActivityTitles.get(this, activityIndex));
                                }

                                sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(Audio477996.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio477996.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sharingIntent != null) {
                            startActivity(sharingIntent);
                        }
                    }
                    break;

                // Stores the item and shows progress dialog 3; its onPrepareDialog starts the
                // actual fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemNum);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;

                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    // download the track and play it once it is cached
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemNum);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Every PendingIntent gets a fresh request code from RequestCodes, so
                            // requests for different tracks do not collapse into one
                            // PendingIntent.
                            int requestCode = RequestCodes.next();

                            String title = audioItem.title;
                            Intent intent = new Intent("com.music.ammyvirksongs.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.music.ammyvirksongs.extra.TRACK_INDEX", itemNum);
                            intent.putExtra("com.music.ammyvirksongs.extra.PLAYER_TYPE", 0);
                            intent.putExtra("com.music.ammyvirksongs.extra.PLAYLIST_ID", playlist.id);
                            intent.putExtra("com.music.ammyvirksongs.extra.PLAYLIST_MANAGER_PREFIX", Audio477996_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.music.ammyvirksongs.extra.TITLE", title);
                            }
                            // The play intent also carries the playlist id, the manager prefix and
                            // a PendingIntent that reloads the playlist file, alongside the track
                            // index and title.
                            Intent plIntent = Audio477996_PlaylistManager.createLoadIntent(this, "Audio477996_playlist.json");
                            intent.putExtra("com.music.ammyvirksongs.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), plIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, intent, 0);

                            if (autoplayIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // download is sent as an intent to AudioCacheService.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.url, false, true, autoplayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.music.ammyvirksongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.music.ammyvirksongs.extra.FROM_URI", audioItem.url);
                                    downloadIntent.putExtra("com.music.ammyvirksongs.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.music.ammyvirksongs.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(downloadIntent);
                                }
                            } else {
                                Toast.makeText(Audio477996.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Downloads a cacheable, non-live item without autoplay, directly or by intent
                // depending on whether the cache service is bound.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemNum);
                        if (audioItem != null) {
                            if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadNow(audioItem.url);
                                } else {
                                    Intent intent = new Intent("com.music.ammyvirksongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.music.ammyvirksongs.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.music.ammyvirksongs.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                // Cancels only downloads in the QUEUED or DOWNLOADING state, by sending a cancel
                // intent with the URL, a timestamp and the active cache file name to
                // FileDownloader. This needs a bound cache service.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemNum);
                        if (audioItem != null) {
                            AudioCacheService svc = audioCacheService;
                            String url = audioItem.url;
                            if (svc.cacheMap != null && url != null && url.length() > 0) {
                                CacheItem.State downloadState = svc.cacheMap.getState(url);
                                if (downloadState == CacheItem.State.QUEUED ||
                                        downloadState == CacheItem.State.DOWNLOADING) {
                                    Intent intent = new Intent("com.music.ammyvirksongs.FileDownloader.action.CANCEL", null, svc.getApplicationContext(), FileDownloader.class);
                                    intent.putExtra("com.music.ammyvirksongs.extra.FROM_URI", url);
                                    intent.putExtra("com.music.ammyvirksongs.extra.TIMESTAMP", System.currentTimeMillis());
                                    intent.putExtra("com.music.ammyvirksongs.extra.AUDIO_CACHE_FILENAME", svc.currentFileName);
                                    svc.startService(intent);
                                }
                            }
                        }
                    }
                    break;

                case 14:
                case 15:
                    playTrackAt(itemNum);
                    break;

                // Pause acts only when the item is the current track of the service's playlist,
                // and it resets the retry count and auto-advance first.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemNum)) {
                        audioService.retryCount = 0;
                        audioService.setAutoAdvance(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemNum)) {
                        audioService.retryCount = 0;
                        audioService.setAutoAdvance(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // For the current track the service seeks to 0 and the saved position is reset;
                // for any other track only the saved position is reset, which needs the cache
                // service. The list is redrawn whenever a reset took place.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean update = false;

                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemNum)) {
                            audioService.retryCount = 0;
                            audioService.setAutoAdvance(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(playlist.getItemUrl(itemNum), 0);
                            }
                            update = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(playlist.getItemUrl(itemNum), 0);
                                update = true;
                            }
                        }

                        if (update) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the item's cached file, directly or through a DELETE intent when the
                // cache service is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemNum);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.url);
                            } else {
                                Intent intent = new Intent("com.music.ammyvirksongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.music.ammyvirksongs.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the list position on every pause, so returning to the screen restores it.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListScroll();

        configChanging = false;
    }

    private boolean configChanging;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info state, the refresh flags and the title so that onCreate can rebuild the
     * screen after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // An in-flight item is saved so that onCreate treats the track info state as being
        // restored.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read only while the dialog is showing; otherwise the last stored
        // value is saved.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch; callbacks also check infoTask, so a result that still arrives is
     * dropped.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with an intent carrying the START action and player type 0. bindRequested prevents
        // a second bind before the first completes.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.music.ammyvirksongs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.music.ammyvirksongs.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // cacheBound is set right away rather than waiting for the callback, so repeated onStart
        // calls do not bind twice.
        if (!cacheBound) {
            bindService(new Intent("com.music.ammyvirksongs.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBound = true;
        }

        // Each receiver is registered only if its field is null, matching the unregister-and-null
        // steps in onStop.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.music.ammyvirksongs.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.music.ammyvirksongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.music.ammyvirksongs.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.music.ammyvirksongs.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.music.ammyvirksongs.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.music.ammyvirksongs.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.music.ammyvirksongs.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.music.ammyvirksongs.Audio477996.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.music.ammyvirksongs.Audio477996.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.music.ammyvirksongs.Audio477996.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.music.ammyvirksongs.Audio477996.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.music.ammyvirksongs.Audio477996.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Brings the controls in line with the service when it is already bound; otherwise they
        // show the idle state until it connects.
        updateSeekAndControls();
    }

    /**
     * Saves an expandable playlist, cancels the cache sync, unbinds both services, unregisters the
     * receivers and clears cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding, so two writes to the same file do not
        // overlap.
        if (playlistExpandable && !Audio477996_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so helpers look them up again after restart; updateSeekAndControls and
        // setTrackTitle both handle a null field.
        titleView = null;
        seekBar = null;

        collapseRefreshAction();
    }

    /**
     * For expandable playlists it picks up what happened while stopped: an EXPANDED status runs
     * the expand again, and a SAVED status loads the file with a maximum age of one day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus playlistStatus = Audio477996_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * A swatch of -1 leaves the control background unchanged; the text colour is always applied.
     */
    @Override
    protected void onToolbarSwatchReady(int dominantSwatch, int textColor) {
        if (dominantSwatch != -1) {
            toolbarColor = dominantSwatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    /**
     * Applies the toolbar theme's text colors to the music controls.
     * @param color The primary color, or -1 to take it from the toolbar theme
     */
    private void applyToolbarColors(int color) {
        // With -1, the primary colour comes from the toolbar theme's primary text colour. If no
        // theme is set, primaryColor keeps its previous value.
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeContext(this, themeResId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        // The secondary colour starts equal to the primary one and is derived from the theme when
        // a theme exists. It tints the shuffle and repeat indicators in their off states.
        secondaryColor = primaryColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeContext(this, themeResId), primaryColor);
        }
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Asks the manager to build the playlist from the four resource arrays and save it to
     * Audio477996_playlist.json. The result arrives as PLAYLIST_EXPANDED or ERROR in
     * PlaylistManagerReceiver.
     */
    private void startPlaylistExpand() {
        final Intent intent = new Intent("com.music.ammyvirksongs.Audio477996.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio477996_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio477996/playlist_0";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;

        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = this.getClass().getName();

        // An empty playlist carrying the name, load mode and modes is staged as the manager's
        // current playlist before the intent starts, so the manager has something to fill.
        Audio477996_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.music.ammyvirksongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio477996_track_files);
        intent.putExtra("com.music.ammyvirksongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio477996_track_titles);
        intent.putExtra("com.music.ammyvirksongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio477996_track_descriptions);
        intent.putExtra("com.music.ammyvirksongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio477996_track_types);

        intent.putExtra("com.music.ammyvirksongs.PlaylistManager.extra.FILENAME", "Audio477996_playlist.json");
        intent.putExtra("com.music.ammyvirksongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows the refresh spinner now, or records the request if the menu does not exist yet;
        // collapseRefreshAction ends it on success or on an expansion error.
        expandRefreshAction();
    }

    /**
     * Loads the saved playlist file through the manager with the given maximum age; the outcome
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.music.ammyvirksongs.Audio477996.PlaylistManager.action.LOAD", null, Audio477996.this, Audio477996_PlaylistManager.class);
        intent.putExtra("com.music.ammyvirksongs.PlaylistManager.extra.FILENAME", "Audio477996_playlist.json");
        intent.putExtra("com.music.ammyvirksongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.music.ammyvirksongs.Audio477996.PlaylistManager.action.SAVE", null, Audio477996.this, Audio477996_PlaylistManager.class);
        intent.putExtra("com.music.ammyvirksongs.PlaylistManager.extra.FILENAME", "Audio477996_playlist.json");
        // The playlist to save is handed over through the manager's static current playlist, which
        // must be set before the service runs.
        Audio477996_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Sets the current index locally, then plays only when the adapter returns an item for that
     * index and the service is bound; otherwise nothing starts.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoAdvance(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.music.ammyvirksongs.extra.TRACK_INDEX", index);
                startService(intent);

                // Cleared so the next title update looks the view up again.
                titleView = null;

                // If the connection has dropped, the same play intent is used to bind again, so
                // playerConnection will sync the controls; otherwise they are refreshed now.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekAndControls();
                }
            }
        }
    }

    /**
     * True when the service's playlist counts as the same as the local one under isSameAs, whether
     * or not anything is playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Reads listIndex from the per-activity preferences, defaulting to 0, and scrolls the list to
     * it.
     */
    private void restoreListScroll() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListScroll() {
        if (layoutManager != null) {
            // Stores the first fully visible row; when no row is fully visible, NO_POSITION is
            // saved as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    // Also records the playlist's player state name and current index alongside
                    // the list position.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter once and later only swaps its playlist. It then restores the scroll,
     * starts a cache sync and handles any pending autoplay.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        startCacheSync();

        if (playlist != null && audioService != null) {
            boolean isCurrentTrack = false;
            // Autoplay starts only when the service is stopped, or paused on another playlist, so
            // a paused track of this playlist is not restarted. For example, autoPlayTrack 3 with
            // the service paused elsewhere plays track 3; either way the index is then reset to
            // -1.
            if (autoPlayTrack >= 0) {
                Playlist svcPlaylist = audioService.getPlaylist();
                isCurrentTrack = playlist.isSameAs(svcPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentTrack)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending request the method returns here, leaving autoPlayPending
                // unchanged.
                if (!autoPlayPending) {
                    return;
                }
                Playlist svcPlaylist = audioService.getPlaylist();
                isCurrentTrack = playlist.isSameAs(svcPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentTrack)) {
                    playTrackAt(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Hands a freshly loaded playlist to the service, keeping the service's current track selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a newly loaded playlist to the service, keeping its current track selected where
        // that can be found, then copies the service state into it.
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist myPlaylist = playlist;
                boolean samePlaylist = true;
                // The same reference counts as the same playlist. Otherwise every listed field
                // must be equal under ObjectUtils.equal, including the items and the shuffle
                // order.
                if (myPlaylist != svcPlaylist) {
                    if (myPlaylist instanceof Playlist) {
                        if (!ObjectUtils.equal(svcPlaylist.name, myPlaylist.name) ||
                                !ObjectUtils.equal(svcPlaylist.id, myPlaylist.id) ||
                                !ObjectUtils.equal(svcPlaylist.source, myPlaylist.source) ||
                                !ObjectUtils.equal(svcPlaylist.folder, myPlaylist.folder) ||
                                !ObjectUtils.equal(svcPlaylist.shuffleMode, myPlaylist.shuffleMode) ||
                                !ObjectUtils.equal(svcPlaylist.description, myPlaylist.description) ||
                                !ObjectUtils.equal(svcPlaylist.repeatMode, myPlaylist.repeatMode) ||
                                !ObjectUtils.equal(svcPlaylist.version, myPlaylist.version) ||
                                !ObjectUtils.equal(svcPlaylist.items, myPlaylist.items) ||
                                !ObjectUtils.equal(svcPlaylist.shuffleOrder, myPlaylist.shuffleOrder)) {
                            samePlaylist = false;
                        }
                    } else {
                        samePlaylist = false;
                    }
                }

                // When the local playlist differs from the service's, a service playlist that is
                // not the same as the new one is left alone and the method returns without handing
                // anything over.
                if (!samePlaylist) {
                    if (!svcPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = svcPlaylist.getCurrentIndex();
                    // The service's index is kept when it points at the item the service is
                    // actually playing. Otherwise the playing item is searched in the new list,
                    // first by equals and then by case-insensitive URL. For example, A.MP3 playing
                    // and a.mp3 at position 4 gives index 4.
                    if (index == -1 || !AudioItem.isSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem toFind = audioService.getCurrentItem();
                        index = -1;
                        if (toFind != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; ++i) {
                                    if (toFind.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String serviceUrl = toFind.url;
                                if (newPlaylist.items != null && serviceUrl != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; ++i) {
                                        if (serviceUrl.equalsIgnoreCase(newPlaylist.items.get(i).url)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // A -1 or out-of-range index leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copies the service's playback state into the new playlist before the service
                // receives it.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Corrects the cache index against the files on disk, once the playlist and the cache service are both there.
     */
    private void startCacheSync() {
        // Starts a check only when none is running and both the playlist and the cache service are
        // available; the field is cleared again in onPostExecute.
        if (cacheSyncTask == null && playlist != null && audioCacheService != null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise it checks
     * the file at the service's cache path.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Handles the manager's results: load and expand results replace the local playlist and sync
     * the service, a failed load falls back to expanding, and an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.music.ammyvirksongs.Audio477996.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced. It is true when a service exists
                // and either holds no playlist or holds the current local one.
                boolean wasOnCurrentTrack = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    wasOnCurrentTrack = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded playlist comes from the manager's static field and receives the
                // persisted modes, because saved preferences outrank whatever the file contained.
                Playlist loaded = Audio477996_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // After a load the playlist is written back through the manager.
                    savePlaylist();

                    // audioService is non-null here because wasOnCurrentTrack needs it; the
                    // service receives the new object it was already following.
                    if (wasOnCurrentTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateSeekAndControls();

                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.music.ammyvirksongs.Audio477996.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the playlist is rebuilt from the resource arrays.
                startPlaylistExpand();
            } else if ("com.music.ammyvirksongs.Audio477996.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasOnCurrentTrack = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    wasOnCurrentTrack = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio477996_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (wasOnCurrentTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The spinner stops even if the manager returned no playlist.
                collapseRefreshAction();
            } else if ("com.music.ammyvirksongs.Audio477996.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.music.ammyvirksongs.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status that is not a
                    // PlaylistStatus name; only ERROR_EXPANDING has an effect here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            collapseRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.music.ammyvirksongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.music.ammyvirksongs.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playback broadcasts to the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored while the service holds another playlist, so this screen
            // never reflects foreign playback.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.music.ammyvirksongs.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.music.ammyvirksongs.extra.STATE");

                // valueOf throws IllegalArgumentException for an unknown name, and a missing extra
                // passes null to valueOf.
                AudioService.State audioState = AudioService.State.valueOf(state);

                switch (audioState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets the bar and buttons and blanks the title unless it already
                    // shows the placeholder.
                    case Stopped:
                        resetSeekBar();

                        updatePlayPauseButtons(false);
                        resetBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateSeekAndControls();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;

                    default:
                        break;
                }

                // The list is redrawn after every state change so row indicators follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.music.ammyvirksongs.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.music.ammyvirksongs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.music.ammyvirksongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String str = intent.getStringExtra("com.music.ammyvirksongs.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder. When the service is stopped and a real title
                // is showing, the title is blanked instead of taking the new text.
                if (str == null || str.length() == 0) {
                    str = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            str = "";
                        }
                    }
                }
                setTrackTitle(str);
            } else if ("com.music.ammyvirksongs.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.music.ammyvirksongs.broadcast.ERROR".equals(action)) {
                String errMsg = intent.getStringExtra("com.music.ammyvirksongs.extra.ERROR_MESSAGE");
                if (errMsg != null) {
                    setTrackTitle(errMsg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * If the refresh item does not exist yet, the request is kept in startProgressWhenReady for
     * onCreateOptionsMenu; otherwise the action view expands now and the flag is cleared.
     */
    private void expandRefreshAction() {
        startProgressWhenReady = true;
        if (refreshMenuItem != null) {
            startProgressWhenReady = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Collapses the spinner when the item exists and always clears the pending request.
     */
    private void collapseRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Reconciles the cache service's records with the files on disk and with the current playback,
     * off the main thread. It reads the activity's fields directly and reports whether any record
     * changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio477996 activity;

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean storageAvailable = false;
                String state = Environment.getExternalStorageState();
                // Read-only storage still counts as available, because existing files only need to
                // be found, not written.
                if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    storageAvailable = true;
                }

                boolean autoDownload = CacheUtils.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // isCurrentTrack means the service is on this playlist. When it is not, an
                    // empty item stands in so no row matches as current.
                    boolean isCurrentTrack = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem audioItem = (isCurrentTrack) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.url;

                            boolean isCurrentItem = false;
                            // URLs are compared after normalizeUrl and without regard to case.
                            if (audioItem != null && item.url != null && audioItem.url != null) {
                                isCurrentItem = AudioItem.normalizeUrl(item.url).equalsIgnoreCase(AudioItem.normalizeUrl(audioItem.url));
                            }

                            if (activity.audioCacheService.isTracked(itemUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
                                // A cached flag is cleared when its file is missing or storage is
                                // unavailable. A DOWNLOADED entry without the flag gets the flag
                                // when the file exists, and otherwise falls back to NONE.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(itemUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(itemUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemState(itemUrl, CacheItem.State.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.State downloadState = cacheItem.state;
                                // With auto-download on, a queued item that is cacheable and not
                                // live is downloaded right away.
                                if (autoDownload && downloadState == CacheItem.State.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadNow(item.url);
                                    }
                                } else if ((downloadState == CacheItem.State.PLAYING || downloadState == CacheItem.State.STREAMING)
                                        && (!isCurrentTrack || !isCurrentItem)) {
                                    activity.audioCacheService.setItemState(itemUrl, CacheItem.State.STOPPED);
                                    changed = true;
                                }
                            }

                            // The row the service is actually on is marked STREAMING or PLAYING
                            // while playing, and PAUSED while paused. Rows wrongly marked PLAYING
                            // or STREAMING were set to STOPPED above.
                            if (isCurrentTrack && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(itemUrl, CacheItem.State.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(itemUrl, CacheItem.State.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(itemUrl, CacheItem.State.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service, only the file consistency checks run.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.url;

                            if (activity.audioCacheService.isTracked(itemUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(itemUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(itemUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemState(itemUrl, CacheItem.State.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Clearing the field lets startCacheSync run again later. The list is redrawn only
            // when a record changed and the task was not cancelled.
            activity.cacheSyncTask = null;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Posted when dialog 3 was prepared without an item, so the progress dialog closes right after
     * preparation.
     */
    private static final class InfoDoneRunnable implements Runnable {
        Audio477996 activity;

        InfoDoneRunnable(Audio477996 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.removeDialog(3);
        }
    }

    /**
     * Clears the fetch state at once, then builds and shows dialog 2 in a runnable posted to the
     * handler, which was created with the activity on the main thread.
     */
    private void showTrackInfoDialog(final AudioItem item, final TrackMetadata metadata) {
        infoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // Empty metadata leaves only the item title. Otherwise the song title follows
                    // after a blank line, so Radio with song Tune gives Radio, an empty line, then
                    // Tune. The shoutcast text lists online status, current and unique listeners,
                    // peak, maximum and bitrate, one per line.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String nl = System.getProperty("line.separator");
                        trackInfoTitle = (metadata.getSongTitle().length() > 0) ? item.title + nl + nl + metadata.getSongTitle() : item.title;
                        trackInfoShoutcast = getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast += nl + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        trackInfoShoutcast += nl + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        trackInfoShoutcast += nl + getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        trackInfoShoutcast += nl + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);
                }
            });
        }
    }

    /**
     * A null URL counts as not different, so dialog 3 does not fetch remote info for it.
     */
    private boolean isDifferentFromLastBad(String metadataURL) {
        return (metadataURL != null && !metadataURL.equals(lastBadHtml));
    }

    /**
     * Receives results for local and asset tracks. A weak reference keeps a finished activity from
     * being held by the running task.
     */
    static final class TrackInfoCallback implements TrackInfoDone {
        private WeakReference<Audio477996> weakRef;
        private AudioItem item;

        TrackInfoCallback(Audio477996 activity, AudioItem item) {
            this.weakRef = new WeakReference<Audio477996>(activity);
            this.item = item;
        }

        @Override
        public void onTrackInfoDone(final TrackInfo info, final TrackInfoTask infoTask) {
            if (weakRef == null) {
                return;
            }
            final Audio477996 activity = weakRef.get();
            // Results are dropped when the activity is gone or finishing, or when infoTask no
            // longer matches this task because it was cancelled or replaced.
            if (activity == null || activity.isFinishing() || activity.infoTask != infoTask) {
                return;
            }

            // Cleared before posting so the saved state no longer reports a fetch in progress.
            activity.infoTask = null;
            activity.trackInfoItem = null;

            if (activity.handler != null) {
                activity.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        activity.removeDialog(3);

                        activity.trackInfoTitle = info.title;
                        activity.trackInfoArtist = info.artist;
                        activity.trackInfoAlbum = info.album;
                        activity.trackInfoYear = info.year;
                        activity.trackInfoShoutcast = "";
                        activity.trackInfoDescription = item.description;
                        activity.trackInfoScrollY = 0;
                        activity.showingTrackInfo = true;

                        activity.showDialog(2);
                    }
                });
            }
        }
    }

    /**
     * Shows dialog 2 with only the item's title and description when the track's details cannot be
     * read.
     */
    static final class TrackInfoFailureRunnable implements Runnable {
        Audio477996 activity;
        AudioItem item;

        TrackInfoFailureRunnable(Audio477996 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            activity.removeDialog(3);

            if (item != null) {
                activity.trackInfoTitle = item.title;
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
                activity.trackInfoShoutcast = "";
                activity.trackInfoDescription = item.description;
                activity.trackInfoScrollY = 0;
                activity.showingTrackInfo = true;

                activity.showDialog(2);
            }
        }
    }

    /**
     * Receives live stream metadata. An empty result records the URL in lastBadHtml so the next
     * request for it skips the network, and a real result clears it.
     */
    static final class RemoteInfoCallback implements RemoteInfoDone {
        private WeakReference<Audio477996> weakRef;
        private AudioItem item;

        RemoteInfoCallback(Audio477996 activity, AudioItem item) {
            this.weakRef = new WeakReference<Audio477996>(activity);
            this.item = item;
        }

        @Override
        public void onTrackMetadataDone(final TrackMetadata metadata, final RemoteInfoTask infoTask) {
            if (weakRef == null) {
                return;
            }
            Audio477996 activity = weakRef.get();
            if (activity == null || activity.isFinishing() || activity.infoTask != infoTask) {
                return;
            }

            if (metadata == null || metadata == TrackMetadata.empty()) {
                activity.lastBadHtml = item.url;
            } else {
                activity.lastBadHtml = null;
            }
            activity.showTrackInfoDialog(item, metadata);
        }
    }

    /**
     * A non-null field means the receiver is registered; onStart registers and onStop unregisters
     * and nulls each one.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager localBroadcastManager;
}
