package com.music.ammyvirksongs;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for pending intents, unique while the app runs.
 */
final class RequestCodes {

    private static final AtomicInteger counter = new AtomicInteger(1);

    static int next() {
        return counter.getAndIncrement();
    }
}
