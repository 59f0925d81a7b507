/*
 * Receives a track's details together with the task that read them.
 */
package com.music.ammyvirksongs;

interface TrackInfoDone {
    void onTrackInfoDone(TrackInfo info, TrackInfoTask infoTask);
}
