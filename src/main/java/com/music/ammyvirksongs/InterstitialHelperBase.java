/*
 * Base of the per-network interstitial helpers. Subclasses supply each network's steps, and this
 * class holds static state that every helper shares, plus a listener for failure and close events.
 * The pause receiver records the track named in the local PAUSED broadcast, but only after
 * pauseRequested has been set. broadcastManager must be assigned before registerPauseReceiver,
 * since registering on a null manager throws.
 */
package com.music.ammyvirksongs;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the interstitial ad helpers. While an interstitial shows, the playing track is paused;
 * the track that the audio service paused is kept here, to be resumed when the interstitial closes.
 */
abstract class InterstitialHelperBase {

    interface Listener {
        void onInterstitialFailed();

        void onInterstitialClosed();
    }

    /**
     * These fields are static, so one pause flag and one paused track exist across all networks
     * and all helper instances.
     */
    static Context interstitialContext;
    static boolean audioServiceExists;
    static AudioItem pausedAudioItem;
    static boolean pauseRequested;
    static LocalBroadcastManager broadcastManager;

    private static BroadcastReceiver pauseReceiver;

    Listener listener;

    protected abstract boolean isInterstitialEnabled();

    protected abstract boolean initializeInterstitial(Activity activity);

    protected abstract boolean isReadyToShowInterstitial(Context context);

    protected abstract int getInterstitialLayoutId();

    protected abstract boolean showInterstitial(Activity activity);

    protected abstract void destroyAd();

    protected abstract void onActivityDestroyed(Activity activity);

    public abstract String getNetworkName();

    /**
     * Registers at most once: while pauseReceiver is held, a second call does nothing.
     */
    static void registerPauseReceiver() {
        if (pauseReceiver == null) {
            pauseReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The flag is cleared after the first PAUSED broadcast, so later broadcasts
                    // leave pausedAudioItem unchanged until pauseRequested is set again.
                    if (pauseRequested) {
                        pausedAudioItem = intent.getParcelableExtra("com.music.ammyvirksongs.extra.AUDIO_ITEM");
                        pauseRequested = false;
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter("com.music.ammyvirksongs.broadcast.PAUSED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(pauseReceiver, intentFilter);
        }
    }

    static void unregisterPauseReceiver() {
        if (pauseReceiver != null) {
            broadcastManager.unregisterReceiver(pauseReceiver);
            // Cleared so that a later registerPauseReceiver creates and registers a fresh
            // receiver.
            pauseReceiver = null;
        }
    }

    /**
     * Both notify methods do nothing when no listener is set.
     */
    void notifyInterstitialFailed() {
        if (listener != null) {
            listener.onInterstitialFailed();
        }
    }

    void notifyInterstitialClosed() {
        if (listener != null) {
            listener.onInterstitialClosed();
        }
    }
}
