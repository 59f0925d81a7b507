/*
 * Reads a remote track's title, artist, album and year in the background and passes them to the
 * callback on the UI thread, or an empty TrackInfo if reading fails.
 */
package com.music.ammyvirksongs;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the details of a remote audio file.
 */
final class StreamInfoTask extends TrackInfoTask<String, TrackInfo> {

    private final TrackInfoDone done;

    StreamInfoTask(TrackInfoDone done) {
        this.done = done;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return TrackInfo.read(retriever);
        } catch (IOException | RuntimeException e) {
            // TrackInfo.read releases the retriever on success, so it is released here only on
            // failure; an error from release is ignored because the empty result is returned
            // either way.
            try {
                retriever.release();
            } catch (IOException releaseException) {
            }
            return new TrackInfo();
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        done.onTrackInfoDone(info, this);
    }
}
