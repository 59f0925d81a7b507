package com.music.ammyvirksongs;

import android.content.Context;

/**
 * Player preferences.
 */
final class PodcastPreferences {

    /**
     * Remote audio is streamed; this app offers no other player type.
     */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
