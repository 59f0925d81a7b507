package com.music.ammyvirksongs;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Details of a track, read from its file.
 */
final class TrackInfo {

    String title;
    String artist;
    String album;
    String year;

    /**
     * Reads the details of the retriever's data source, then releases the retriever.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) throws IOException {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        retriever.release();
        return info;
    }
}
