package com.music.ammyvirksongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, saves, and expands playlists in the background.
 * A playlist that is loaded or expanded becomes the <i>current playlist</i>.
 */
public class Audio477996_PlaylistManager extends IntentService {
    /**
     * Action prefix for intents this service listens for.
     */
    private static final String     ACTION_PREFIX =
            "com.music.ammyvirksongs.Audio477996.PlaylistManager.action.";

    /**
     * Action (prefix) for broadcast intents this service will send.
     */
    private static final String BROADCAST_ACTION =
            "com.music.ammyvirksongs.Audio477996.PlaylistManager.broadcast.";

    /**
     * Name of the shared preferences holding the playlist status.
     */
    private static final String PLAYLIST_AUDIO_MANAGER_PREFERENCES =
            "com.music.ammyvirksongs.Audio477996.PlaylistManager";

    /**
     * Intent to load a playlist from file.
     * <p>
     * Extra parameter: Filename of playlist to load.
     * </p>
     */
    private static final String   ACTION_LOAD = ACTION_PREFIX   + "LOAD";

    /**
     * Intent to expand the current playlist.
     * <p>
     * Bundle of extra parameters:
     * </p>
     * <ul>
     *     <li>Track metadata resource IDs</li>
     *     <li>Filename to use to save the playlist</li>
     * </ul>
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX   + "EXPAND";

    /**
     * Intent to save the current playlist to the specified file.
     * <p>
     * Extra parameter: Filename of where to save the current play list.
     * </p>
     */
    private static final String   ACTION_SAVE = ACTION_PREFIX   + "SAVE";

    /**
     * This action is handled in onStartCommand. onHandleIntent gets it only later and does nothing
     * with it.
     */
    static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    /**
     * Broadcast intent
     * that a playlist has loaded successfully.
     * <br>
     * Extra parameters: The playlist filename and the playlist unique ID.
     */
    static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_ACTION + "PLAYLIST_LOADED";

    /**
     * Broadcast intent
     * that a playlist could not be loaded successfully.
     * <br>
     * Extra parameters:
     * <ul>
     *     <li>PlaylistStatus that describes the problem</li>
     *     <li>File name</li>
     * </ul>
     */
    static final String  BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_ACTION + "PLAYLIST_NOT_LOADED";

    /**
     * Broadcast intent
     * that a playlist has expanded successfully.
     * <br>
     * Extra parameter: The playlist unique ID.
     */
    static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_ACTION + "PLAYLIST_EXPANDED";

    /**
     * Broadcast intent
     * that a playlist has saved successfully.
     * <br>
     * Extra parameter: The playlist filename.
     */
    static final String  BROADCAST_PLAYLIST_SAVED =
            BROADCAST_ACTION + "PLAYLIST_SAVED";

    /**
     * Broadcast intent
     * that a playlist could not be loaded/expanded/saved successfully.
     * <br>
     * Extra parameters:
     * <ul>
     *     <li>PlaylistStatus that describes the problem</li>
     *     <li>(Optional) File name (for loading/saving)</li>
     *     <li>(Optional) Playlist ID (for expanding)</li>
     * </ul>
     */
    static final String  BROADCAST_ERROR =
            BROADCAST_ACTION + "ERROR";

    /**
     * Extra parameter for loading/saving/expanding playlist:
     * The playlist filename.
     */
    static final String      EXTRA_FILENAME =
            "com.music.ammyvirksongs.PlaylistManager.extra.FILENAME";

    /**
     * Extra parameter for expanding playlist:
     * Set to 'true' to save the expanded playlist.
     */
    static final String      EXTRA_SAVE_AFTER_EXPANDING =
            "com.music.ammyvirksongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Extra parameter: Playlist status.
     */
    static final String      EXTRA_STATUS =
            "com.music.ammyvirksongs.PlaylistManager.extra.STATUS";

    /**
     * Extra parameter: Playlist ID name.
     */
    static final String      EXTRA_PLAYLIST_ID =
            "com.music.ammyvirksongs.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Extra parameter: Maximum file age (for loading playlist)
     */
    static final String       EXTRA_MAX_AGE_MILLISECS =
            "com.music.ammyvirksongs.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Extra parameter for expanding playlist:
     * Resource Id of the string array of track files.
     */
    static final String  EXTRA_FILES_RES_ID =
            "com.music.ammyvirksongs.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Extra parameter for expanding playlist:
     * Resource Id containing item titles.
     */
    static final String  EXTRA_TITLES_RES_ID =
            "com.music.ammyvirksongs.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Extra parameter for expanding playlist:
     * Resource Id containing item descriptions.
     */
    static final String  EXTRA_DESCRIPTIONS_RES_ID =
            "com.music.ammyvirksongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Extra parameter for expanding playlist:
     * Resource Id containing item track types.
     */
    static final String  EXTRA_TRACK_TYPES_RES_ID =
            "com.music.ammyvirksongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Play list successfully loaded or expanded.
     */
    private static volatile Playlist  currentPlaylist;

    /**
     * Flag to cancel all actions.
     */
    private volatile boolean                cancelled;

    /**
     * reads and writes {@link Playlist} file data.
     */
    private volatile Playlist.PlaylistFile loader;

    /**
     * expands a {@link Playlist}'s data.
     */
    private volatile Playlist.Expander expander;

    /**
     * Load/save/expand result
     */
    private volatile PlaylistStatus          status = PlaylistStatus.UNKNOWN;

    /**
     * Status marker used between calls
     */
    private static final String   PLAYLIST_STATUS_KEY = "STATUS";

    /**
     * Sends broadcast intents within this app.
     */
    private          LocalBroadcastManager  broadcaster;

    /**
     * Init.
     */
    public Audio477996_PlaylistManager() {
        // This name is given to the worker thread that runs onHandleIntent. Intents are handled on
        // it one at a time, in arrival order.
        super ("Audio477996_PlaylistManager");
    }

    /**
     * @param filename name of a file containing playlist info that can be parsed.
     * @return An intent to load a playlist from file
     */
    static Intent createLoadIntent (final Context context, final String filename) {
        Intent intent =
                new Intent (ACTION_LOAD, null, context, Audio477996_PlaylistManager.class);
        intent.putExtra (Audio477996_PlaylistManager.EXTRA_FILENAME, filename);
        // 0 turns off the age check in loadPlaylist. onHandleIntent uses the one-day default only
        // when this extra is missing altogether.
        intent.putExtra (Audio477996_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist from file.
     *
     * @param filename contains playlist data to load
     * @param maxAgeMillisecs maximum age of the data; 0 or less accepts any age
     *
     * @return success as a {@link Playlist} object.
     * <br>
     * Else: {@code null}.
     */
    private Playlist loadPlaylist (final String filename,
                                 final long maxAgeMillisecs) {
        Playlist    playlist = null;
        if ((loader = new Playlist.PlaylistFile()) != null) {
            try {
                long    now = System.currentTimeMillis();

                // Read playlist and the time it was written
                loader.load (this, filename);

                // If loading was cancelled and did not fail, no status is set here. It stays
                // LOADING and null is returned.
                if (!loader.isCancelled() &&
                        loader.state != Playlist.PlaylistFile.State.FAILED) {
                    // Check age: stale data is not used.
                    long    playlistAgeMillisecs = now - loader.timestamp;
                    // A limit of 0 or less accepts any age. A timestamp in the future gives a
                    // negative age, which also counts as stale. Example: with a one-day limit of
                    // 86,400,000 ms, a file written 25 hours ago is 90,000,000 ms old and is
                    // reported STALE.
                    if (maxAgeMillisecs > 0 &&
                            (playlistAgeMillisecs < 0 ||
                            playlistAgeMillisecs > maxAgeMillisecs)) {
                        playlist = null;
                        this.setStatus (PlaylistStatus.STALE);
                    }
                    else {
                        // Read the playlist data!
                        playlist = new Playlist(loader, this);
                        this.setStatus (PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded (playlist);
                    }
                }
                else if (loader.state == Playlist.PlaylistFile.State.FAILED) {
                    setStatus (PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) { setStatus(PlaylistStatus.NOT_FOUND); }
            catch (IOException e) {
                e.printStackTrace ();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * This reads the persisted status rather than the field, so callers outside the service see
     * the last recorded state. It stays in place after the service stops, until the next
     * setStatus.
     */
    static PlaylistStatus readStatus (final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
            contextWrapper.getSharedPreferences (PLAYLIST_AUDIO_MANAGER_PREFERENCES,
                                                 Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains (PLAYLIST_STATUS_KEY)) {
            // The stored value must be a PlaylistStatus constant name. valueOf throws
            // IllegalArgumentException for any other string.
            status = PlaylistStatus.valueOf
                    (prefs.getString (PLAYLIST_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * @return string to prepend to actions for this service
     */
    public static String getActionPrefix() {
        // This is shorter than ACTION_PREFIX and BROADCAST_ACTION and is the start of both, so it
        // matches this service's actions and its broadcasts alike.
        return "com.music.ammyvirksongs.Audio477996.PlaylistManager.";
    }

    /**
     * Set the current playlist.
     *
     * @param playlist
     */
    static void setCurrentPlaylist (final Playlist playlist) {
        // The field is volatile and static, so the worker thread and other components share a
        // single current playlist.
        currentPlaylist = playlist;
    }

    /**
     * Save playlist to the given file.
     *
     * @param playlist to save
     * @param filename where to save playlist to
     */
    private void savePlaylist (final Playlist playlist,
                               final String   filename) {
        // Empty and null filenames fail alike. The error broadcast then carries no filename extra
        // when the name is null.
        if (playlist == null || filename == null || "".equals (filename)) {
            setStatus (PlaylistStatus.ERROR_SAVING);
            broadcastError (filename, null);
        }
        else {
            setStatus (PlaylistStatus.SAVING);
            // This replaces the loader field, so a later cancel or onDestroy acts on this writer
            // rather than on an earlier reader.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.save (this, filename);
                    this.setStatus (PlaylistStatus.SAVED);
                    broadcastPlaylistSaved (filename);
                }
                catch (IOException e) {
                    e.printStackTrace ();
                    setStatus (PlaylistStatus.ERROR_SAVING);
                    broadcastError (filename, null);
                }
            }
        }
    }

    /**
     * Every status change is both kept in memory and written to shared preferences. broadcastError
     * reads this field, so setStatus must run before it.
     */
    private void setStatus (final PlaylistStatus status) {
        this.status = status;
        writeStatus (PLAYLIST_STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved (final String filename) {
        Intent  intent = new Intent();

        if (intent != null) {
            intent.setAction (Audio477996_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
            intent.addCategory (Intent.CATEGORY_DEFAULT);
            intent.putExtra (EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast (intent);
        }
    }

    /**
     * Writes the given key/value pair.
     * @param key pair identifier
     * @param status value to write.
     */
    private void writeStatus (final String key,
                              final PlaylistStatus status) {
        SharedPreferences prefs =
            this.getSharedPreferences (PLAYLIST_AUDIO_MANAGER_PREFERENCES,
                                       Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit ();
            if (editor != null) {
                editor.putString (key, status.name());
                // commit writes synchronously on the worker thread, so a readStatus call made
                // right after this returns sees the new value.
                editor.commit ();
            }
        }
    }

    /**
     * Notify others of a problem.
     *
     * @param filename (optional) unable to load, save or expand
     * @param playlistId (optional) unique playlist ID
     */
    private void broadcastError (final String filename,
                                 final String playlistId) {
        Intent  intent = new Intent();

        if (intent != null) {
            intent.setAction (BROADCAST_ERROR);
            intent.addCategory (Intent.CATEGORY_DEFAULT);
            // The status name, not the enum, is sent. Receivers must use PlaylistStatus.valueOf to
            // get it back.
            intent.putExtra (EXTRA_STATUS, this.status.name());
            if (filename != null) intent.putExtra (EXTRA_FILENAME, filename);
            if (playlistId != null) intent.putExtra (EXTRA_PLAYLIST_ID, playlistId);
            broadcaster.sendBroadcast (intent);
        }
    }

    /**
     * @return the data-loaded playlist, if any
     */
    static Playlist getCurrentPlaylist () {
        return currentPlaylist;
    }

    /**
     * @param contextWrapper needed to get shared preferences
     * @return true if expanding a playlist
     */
    static boolean isExpanding (final ContextWrapper contextWrapper) {
        // The result comes from shared preferences, so it can be true even when no expansion is
        // running in this process.
        return readStatus (contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * @param contextWrapper needed to get shared preferences
     * @return true if loading OR expanding a playlist
     */
    static boolean isLoadingOrExpanding (final ContextWrapper contextWrapper) {
        PlaylistStatus  readStatus = readStatus (contextWrapper);
        return readStatus == PlaylistStatus.LOADING ||
                readStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * @param contextWrapper needed to get shared preferences
     * @return true if saving OR expanding a playlist
     */
    static boolean isSavingOrExpanding (final ContextWrapper contextWrapper) {
        PlaylistStatus  readStatus = readStatus (contextWrapper);
        return readStatus == PlaylistStatus.SAVING ||
                readStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Nothing to do on creation except get the local broadcaster.
     */
    @Override
    public void onCreate() {
        super.onCreate ();
        broadcaster = LocalBroadcastManager.getInstance (this);
    }

    /**
     * Cancel any running load or expansion.
     */
    @Override
    public void onDestroy() {
        // A save in progress also sets loader, so the status check keeps shutdown from marking the
        // writer cancelled in the middle of a save.
        if (status != PlaylistStatus.SAVING &&
                loader != null &&
                (loader.state == Playlist.PlaylistFile.State.PENDING ||
                        loader.state == Playlist.PlaylistFile.State.RUNNING)) {
            // Cancel loading right now
            loader.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if (expander != null && (expander.state == Playlist.Expander.State.PENDING ||
                expander.state == Playlist.Expander.State.RUNNING)) {
            expander.cancel ();
        }
        super.onDestroy ();
    }

    /**
     * Do actual work of load, expand or save of playlist.
     * <br>
     * Broadcast result.
     * @param intent may be {@code null}; its action selects the work
     */
    @Override
    protected void onHandleIntent (final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals (action)) {
                Playlist playlist;

                // The status is recorded before the filename is validated. A missing filename then
                // moves it straight to ERROR_LOADING.
                setStatus (PlaylistStatus.LOADING);
                String filename =
                        intent.getStringExtra (EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent. createLoadIntent
                // always sends 0, which means any age.
                long maxAgeMillisecs =
                        intent.getLongExtra (EXTRA_MAX_AGE_MILLISECS,
                                DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals (filename)) {
                    setStatus (PlaylistStatus.ERROR_LOADING);
                    broadcastError (filename, null);
                }
                else {
                    playlist = loadPlaylist (filename, maxAgeMillisecs);
                    // Any of the three can show cancellation. The flag and the loader state are
                    // set from onStartCommand on the main thread.
                    if (!cancelled &&
                            (loader == null || !loader.isCancelled ()) &&
                            (expander == null || !expander.isCancelled ())) {
                        if (playlist != null) {
                            Intent intentToBroadcast;
                            if ((intentToBroadcast = new Intent()) != null) {
                                intentToBroadcast.setAction (BROADCAST_PLAYLIST_LOADED);
                                intentToBroadcast.addCategory (Intent.CATEGORY_DEFAULT);
                                // Assigned before the broadcast, so receivers that call
                                // getCurrentPlaylist get the new playlist.
                                currentPlaylist = playlist;
                                intentToBroadcast.putExtra (EXTRA_FILENAME, filename);
                                intentToBroadcast.putExtra (EXTRA_PLAYLIST_ID,
                                        playlist.id);
                                broadcaster.sendBroadcast (intentToBroadcast);
                            }
                        }
                        else {
                            Intent intentToBroadcast;
                            if ((intentToBroadcast = new Intent()) != null) {
                                intentToBroadcast.setAction (BROADCAST_PLAYLIST_NOT_LOADED);
                                intentToBroadcast.addCategory (Intent.CATEGORY_DEFAULT);
                                intentToBroadcast.putExtra (EXTRA_STATUS, status.name());
                                intentToBroadcast.putExtra (EXTRA_FILENAME, filename);
                                broadcaster.sendBroadcast (intentToBroadcast);
                            }
                        }
                    }
                    else {
                        setStatus (PlaylistStatus.CANCELLED_LOADING);
                        broadcastError (filename, null);
                    }
                }
            }
            else if (ACTION_EXPAND.equals (action)) {
                String[] files, titles, descriptions, trackTypes;
                Playlist playlist = null, playlistToExpand;
                String  playlistId;

                // The status is recorded before the null check, so isExpanding reports true even
                // for a request that fails at once.
                setStatus (PlaylistStatus.EXPANDING);
                if ((playlistToExpand =
                        currentPlaylist) == null) {
                    setStatus (PlaylistStatus.ERROR_EXPANDING);
                    broadcastError (null, null);
                }
                else {
                    // The ID is kept so the error broadcasts below can name the playlist even when
                    // no expanded playlist is built.
                    playlistId = playlistToExpand.id;
                    // A missing extra gives 0, which is not a valid resource ID. getStringArray
                    // throws Resources.NotFoundException for it, so all four IDs must be supplied.
                    int filesResourceId =
                            intent.getIntExtra (EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId =
                            intent.getIntExtra (EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId =
                            intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId =
                            intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename =
                            intent.getStringExtra (EXTRA_FILENAME);
                    // Only an empty string turns saving off. A null filename with the flag true
                    // still calls savePlaylist, which then records ERROR_SAVING and broadcasts an
                    // error.
                    boolean saveExpandedPlaylist =
                            "".equals (filename) == false &&
                                    intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, false);
                    Resources resources;

                    // This is checked before the expander exists. A cancel that arrives during
                    // expansion is caught through expander.isCancelled() below.
                    if (cancelled) {
                        setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError (null, playlistToExpand.id);
                    } else if (
                            playlistToExpand != null &&
                                    (resources = getResources()) != null &&
                                    (expander = new Playlist.Expander (playlistToExpand.id,
                                            playlistToExpand.name
                                    )) != null) {
                        files = resources.getStringArray(filesResourceId);
                        titles = resources.getStringArray(titlesResourceId);
                        descriptions = resources.getStringArray(descriptionsResourceId);
                        trackTypes = resources.getStringArray(trackTypesResourceId);
                        // Carry the current playlist's values over to the expanded one
                        expander.settings = playlistToExpand.settings;
                        expander.extras = playlistToExpand.extras;
                        expander.metadata = playlistToExpand.metadata;
                        expander.options = playlistToExpand.options;
                        playlist =
                                expander.expand (files, titles, descriptions, trackTypes).build();
                    }
                    // expander is a field and is not cleared, so an expander left over from an
                    // earlier expansion in this instance is what gets checked when a new one was
                    // not built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError (null, playlistId);
                    }
                    else if (playlist != null) {
                        Intent intentToBroadcast;
                        setStatus (PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded (playlist);
                        if ((intentToBroadcast = new Intent()) != null) {
                            intentToBroadcast.setAction (BROADCAST_PLAYLIST_EXPANDED);
                            intentToBroadcast.addCategory (Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast, so receivers and a later save both see the
                            // expanded playlist.
                            currentPlaylist = playlist;
                            intentToBroadcast.putExtra (EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcaster.sendBroadcast (intentToBroadcast);
                        }
                        // Save the expanded playlist
                        if (saveExpandedPlaylist) {
                            // Status saving will be recorded.
                            savePlaylist (playlist, filename);
                        }
                    }
                    else {
                        setStatus (PlaylistStatus.ERROR_EXPANDING);
                        broadcastError (null, playlistId);
                    }
                }
            }
            else if (ACTION_SAVE.equals (action)) {
                String  filename;

                // savePlaylist sets SAVING again. Setting it here first covers the time before
                // that call, when the static isSavingOrExpanding checks may run.
                setStatus (PlaylistStatus.SAVING);
                filename =
                    intent.getStringExtra (EXTRA_FILENAME);
                // The save works on whatever playlist was last loaded or expanded. If there is
                // none, savePlaylist records ERROR_SAVING.
                savePlaylist (Audio477996_PlaylistManager.currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals (action)) {
                // Don't need to do anything here.
            }
        }
    }

    /**
     * Detect and cancel loading/expanding actions.
     *
     * @param intent may be {@code null}; its action is checked for cancelling
     * @return the result of the superclass
     */
    @Override
    public int onStartCommand (final Intent intent,
                               final int flags,
                               final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread while onHandleIntent may still be busy on the worker
            // thread, so a cancel takes effect right away instead of waiting in the queue behind
            // the load or expansion it targets.
            if (ACTION_CANCEL.equals (action)) {
                // The worker thread sees this flag because it is volatile. Nothing in this class
                // clears it, so it stays set for the rest of this service instance.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel ();
                }

                // Job done.
                stopSelf();
            }
        }

        // The cancel intent is still queued here. onHandleIntent ignores it when it reaches the
        // worker thread.
        return super.onStartCommand (intent, flags, startId);
    }
}
