/*
 * Plays a Playlist's tracks one at a time with a MediaPlayer, driven by action intents in
 * onStartCommand and by the player's prepared, completion and error callbacks. playTrack builds a
 * fresh player per track and calls prepareAsync; onPrepared starts it, onCompletion advances
 * through Playlist.next, and errors go to fail, which may skip ahead. Every state change passes
 * through setState, which copies the state into the playlist and broadcasts it locally. A static
 * reference to the running instance lets adoptPlaylist swap in a reloaded copy of the same
 * playlist.
 */
package com.music.ammyvirksongs;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist in the background, and tells the app what it does with local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared; isPrepared counts only Playing and
     * Paused, so position, duration and seeking are refused while Preparing or Stopped.
     */
    public enum State {
        Preparing, Stopped, Playing, Paused
    }

    /**
     * Unplayable tracks are skipped at most this many times in a row.
     */
    private static final int MAX_RETRIES = 3;

    /**
     * Set in onCreate and read by adoptPlaylist on the main thread; null when no instance is
     * running.
     */
    private static AudioService runningService;

    /**
     * Unplayable tracks skipped in a row.
     */
    public int retryCount;

    /**
     * True while the service moves on from track to track by itself.
     */
    private boolean autoAdvance;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private State state = State.Stopped;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        runningService = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Clears the reference only if it still points to this instance, so a newer instance
        // registered by its own onCreate is kept.
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new AudioServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null; the action is then null, and because every comparison calls
        // equals on a non-null constant, no branch matches.
        String action = (intent != null) ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // -1 means the request names no track.
            int index = intent.getIntExtra("com.music.ammyvirksongs.extra.TRACK_INDEX", -1);
            if (playlist != null) {
                // Resumes instead of restarting when paused and the request names no track or the
                // paused one: paused on track 2, PLAY with index 2 resumes, while index 3 starts
                // track 3.
                if (state == State.Paused && (index == -1 || AudioItem.isSame(playlist.getItem(index), currentItem))) {
                    resume();
                } else {
                    // With no index, restarts the current track, or track 0 when the current index
                    // is -1.
                    playTrack((index != -1) ? index : Math.max(0, playlist.getCurrentIndex()));
                }
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // MANUAL lets the user leave a track even when one track repeats; AUTOMATIC would keep
            // it in place.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                playTrack(playlist.getCurrentIndex());
            }
        } else if (getPrevAction().equals(action)) {
            if (playlist != null && playlist.previous()) {
                playTrack(playlist.getCurrentIndex());
            }
        } else if ("com.music.ammyvirksongs.audio.action.PAUSE_IF_PLAYING".equals(action)) {
            if (state == State.Playing) {
                pause();
                // The PAUSED broadcast carries the item, so a later PLAY_IF_PAUSED with that same
                // item can resume it, and only it.
                broadcastManager.sendBroadcast(newBroadcast("com.music.ammyvirksongs.broadcast.PAUSED")
                        .putExtra("com.music.ammyvirksongs.extra.AUDIO_ITEM", currentItem));
            }
        } else if ("com.music.ammyvirksongs.audio.action.PLAY_IF_PAUSED".equals(action)) {
            AudioItem item = intent.getParcelableExtra("com.music.ammyvirksongs.extra.AUDIO_ITEM");
            if (state == State.Paused && AudioItem.isSame(item, currentItem)) {
                resume();
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * The running service takes a new version of its playlist, keeping its current track and modes.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        adoptPlaylist(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        adoptPlaylist(playlist);
    }

    /**
     * Posts to the main looper so the swap runs on the thread onStartCommand runs on, and
     * runningService is read only when the post runs.
     */
    private static void adoptPlaylist(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = runningService;
                // A playlist with a different id is ignored, leaving the service's playlist
                // untouched.
                if (service != null && playlist.isSameAs(service.playlist)) {
                    // Points the new copy at the track now playing; if several items match, the
                    // last wins, and if none does, the copy keeps its own index.
                    for (int i = 0; i < playlist.size(); ++i) {
                        if (AudioItem.isSame(playlist.getItem(i), service.currentItem)) {
                            playlist.setCurrentIndex(i);
                        }
                    }
                    // Modes and player state come from the old copy, so the user's settings
                    // survive the reload.
                    playlist.shuffleMode = service.playlist.shuffleMode;
                    playlist.repeatMode = service.playlist.repeatMode;
                    playlist.playerState = service.state;
                    service.playlist = playlist;
                }
            }
        });
    }

    private void playTrack(int index) {
        // An index out of range gives a null item, and then nothing changes: no state, no
        // broadcast.
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = item;
        releasePlayer();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset tracks are read from the playlist's folder: folder "audio" and url "a.mp3"
                // give "audio/a.mp3".
                try (AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.url)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                player.setDataSource(item.url);
            }
            // State and track broadcasts go out before prepareAsync, so listeners learn of the new
            // track while it is still Preparing.
            setState(State.Preparing);
            broadcastManager.sendBroadcast(newBroadcast("com.music.ammyvirksongs.broadcast.TRACK_CHANGED"));
            broadcastManager.sendBroadcast(newBroadcast("com.music.ammyvirksongs.broadcast.NOW_PLAYING_TEXT_CHANGED")
                    .putExtra("com.music.ammyvirksongs.extra.NOW_PLAYING_TEXT", item.title));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    /**
     * Reports a track that cannot be played; while advancing by itself, skips it.
     */
    private void fail() {
        releasePlayer();
        setState(State.Stopped);
        broadcastManager.sendBroadcast(newBroadcast("com.music.ammyvirksongs.broadcast.ERROR")
                .putExtra("com.music.ammyvirksongs.extra.ERROR_MESSAGE", getString(R.string.error_playing_track, currentItem.title)));
        // Skips only while auto-advancing, which onCompletion or setAutoAdvance turn on;
        // retryCount resets in onPrepared, so with MAX_RETRIES 3, three failures in a row each
        // skip and a fourth leaves the service Stopped.
        if (autoAdvance && retryCount < MAX_RETRIES) {
            retryCount++;
            advance();
        }
    }

    private void advance() {
        // AUTOMATIC makes next return true without moving when one track repeats, so that track
        // plays again; at the end of the list without repeat, the service stops.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.AUTOMATIC)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        retryCount = 0;
        player.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        autoAdvance = true;
        advance();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void pause() {
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void resume() {
        // Callers check for Paused first, and Paused is only reached with a live player.
        player.start();
        setState(State.Playing);
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State state) {
        this.state = state;
        if (playlist != null) {
            // Mirrors the state into the playlist so its holders see it without asking the
            // service; the broadcast names the state by its enum name.
            playlist.playerState = state;
        }
        broadcastManager.sendBroadcast(newBroadcast("com.music.ammyvirksongs.broadcast.STATE_CHANGED")
                .putExtra("com.music.ammyvirksongs.extra.STATE", state.name())
                .putExtra("com.music.ammyvirksongs.extra.PLAYER_TYPE", 0));
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    void setAutoAdvance(boolean autoAdvance) {
        this.autoAdvance = autoAdvance;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        // Stored on the playlist so adoptPlaylist can copy it into a reloaded one; ignored while
        // there is no playlist.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    State getState() {
        return state;
    }

    boolean isPrepared() {
        return state == State.Playing || state == State.Paused;
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * @return true if a live stream is playing
     */
    boolean isStreaming() {
        // True only for a playing item whose type is a live stream; paused or preparing streams
        // give false.
        return state == State.Playing && currentItem != null && currentItem.type.isLiveStream();
    }

    String getNowPlayingText() {
        return (currentItem != null && state != State.Stopped) ? currentItem.title : getString(R.string.no_track);
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            broadcastManager.sendBroadcast(newBroadcast("com.music.ammyvirksongs.broadcast.POSITION_CHANGED")
                    .putExtra("com.music.ammyvirksongs.extra.SEEK_POSITION", position));
        }
    }

    String getPlayAction() {
        return "com.music.ammyvirksongs.audio.action.PLAY";
    }

    String getPauseAction() {
        return "com.music.ammyvirksongs.audio.action.PAUSE";
    }

    String getStopAction() {
        return "com.music.ammyvirksongs.audio.action.STOP";
    }

    String getNextAction() {
        return "com.music.ammyvirksongs.audio.action.NEXT";
    }

    String getPrevAction() {
        return "com.music.ammyvirksongs.audio.action.PREV";
    }
}
