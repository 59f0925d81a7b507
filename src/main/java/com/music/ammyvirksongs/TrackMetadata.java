/*
 * Holds the status fields of a Shoutcast stream. parse strips HTML tags and splits the remaining
 * text, and a page that is short or has non-numeric fields yields the single shared EMPTY
 * instance.
 */
package com.music.ammyvirksongs;

/**
 * Status of a Shoutcast live stream.
 */
final class TrackMetadata {

    /**
     * Its numbers are 0 and its title is empty; its fields are not final, so a change to it would
     * show in every empty result.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata();

    int currentListeners;
    int status;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    private String songTitle = "";

    static TrackMetadata empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses the body of a 7.html page:
     * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle
     *
     * @return the status, or {@link #empty()} if the page holds none
     */
    static TrackMetadata parse(String html) {
        // The limit of 7 keeps commas inside the song title, so "3,1,5,100,2,128,A, B" gives the
        // title "A, B".
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return EMPTY;
        }
        try {
            TrackMetadata metadata = new TrackMetadata();
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            metadata.songTitle = fields[6].trim();
            return metadata;
        } catch (NumberFormatException e) {
            return EMPTY;
        }
    }
}
