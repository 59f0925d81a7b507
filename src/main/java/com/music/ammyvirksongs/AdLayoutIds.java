package com.music.ammyvirksongs;

/**
 * Layouts of the ads: an interstitial of Facebook Audience Network brings its own, so there is none.
 */
final class AdLayoutIds {

    static final int interstitial = 0;
}
