/*
 * Describes one track by its URL, text fields and Type, and passes between components as a
 * Parcelable. Identity works in two ways. equals compares every field, while hashCode uses only
 * the URL; the two stay consistent because equal items share a URL. isSame is looser and matches
 * tracks by their trimmed URL without trailing slashes, ignoring case.
 */
package com.music.ammyvirksongs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A track of a playlist: an asset of the app, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    enum Type {
        ASSET, REMOTE, LIVE_STREAM;

        boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    String title;
    String album;
    String artist;
    String year;
    String url;
    String description;
    Type type;

    AudioItem(String url, String title, String description, Type type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    boolean isRemote() {
        return type != Type.ASSET;
    }

    boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Only remote files can be downloaded to the cache.
     */
    boolean isCacheable() {
        // A LIVE_STREAM is remote but not cacheable.
        return type == Type.REMOTE;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    /**
     * @return true if both items are the same track
     */
    static boolean isSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && b != null && a.url != null && b.url != null
                && normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url)));
    }

    static String normalizeUrl(String url) {
        url = url.trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) o;
        return ObjectUtils.equal(url, item.url) && ObjectUtils.equal(title, item.title)
                && ObjectUtils.equal(album, item.album) && ObjectUtils.equal(artist, item.artist)
                && ObjectUtils.equal(year, item.year) && ObjectUtils.equal(description, item.description)
                && type == item.type;
    }

    @Override
    public int hashCode() {
        return (url != null) ? url.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match createFromParcel: the first three strings and the type
        // name feed the constructor, then album, artist and year follow.
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(type.name());
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so url, title, description and type are
            // read in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
