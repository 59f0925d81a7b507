package com.music.ammyvirksongs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound service to its clients in this process.
 */
public class AudioServiceBinder<T> extends Binder {

    final WeakReference<T> serviceRef;

    AudioServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
