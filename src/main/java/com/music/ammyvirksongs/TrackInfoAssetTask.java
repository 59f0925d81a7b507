/*
 * Reads the title, artist, album and year of a track bundled as an app asset in the background and
 * passes them to the callback on the UI thread, or an empty TrackInfo if reading fails.
 */
package com.music.ammyvirksongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the details of a track that is an asset of the app.
 */
final class TrackInfoAssetTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoDone done;

    TrackInfoAssetTask(TrackInfoDone done) {
        this.done = done;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // The try-with-resources closes the asset's descriptor whether reading succeeds or fails.
        try (AssetFileDescriptor file = files[0]) {
            // An asset descriptor can point into a larger file, so the start offset and length
            // pick out just this track's bytes.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return TrackInfo.read(retriever);
        } catch (IOException | RuntimeException e) {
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
