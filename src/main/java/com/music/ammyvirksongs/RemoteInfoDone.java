/*
 * Receives a stream's parsed status together with the task that fetched it.
 */
package com.music.ammyvirksongs;

interface RemoteInfoDone {
    void onTrackMetadataDone(TrackMetadata metadata, RemoteInfoTask infoTask);
}
