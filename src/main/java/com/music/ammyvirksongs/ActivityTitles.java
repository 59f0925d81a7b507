package com.music.ammyvirksongs;

import android.content.Context;

/**
 * Titles of the activities listed in activity_000_classes, in the same order.
 */
final class ActivityTitles {

    private static final int[] titles = {R.string.Audio477996_activity_title};

    static String get(Context context, int index) {
        return (index >= 0 && index < titles.length) ? context.getString(titles[index]) : "";
    }
}
