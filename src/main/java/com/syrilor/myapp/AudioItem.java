/*
 * Describes one playable track and how it is told apart and passed between components. isRemote
 * and isAsset split tracks by type, and isSameTrack and areSame compare them by type and URL. The
 * Parcelable members write and read the fields in one fixed order.
 */
package com.syrilor.myapp;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: a packaged asset, a remote file, a live stream or a podcast feed.
 */
public class AudioItem implements Parcelable {

    /**
     * The words of the *_track_types arrays: asset, url, stream, podcast.
     */
    public enum TrackType {
        ASSET, URL, STREAM, PODCAST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static TrackType parse(String word) {
            // Case and surrounding spaces are ignored, e.g. " Stream " gives STREAM. A word
            // outside the four names makes valueOf throw IllegalArgumentException.
            return valueOf(word.trim().toUpperCase(Locale.US));
        }
    }

    /**
     * Every empty() call returns this one shared instance.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String title;
    public String description;
    /** The remote URL, or the asset's file name inside the playlist's folder. */
    public String url;
    public String artist, album, year;
    public TrackType type;

    public AudioItem(String title, String description, String url, TrackType type) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /** Fetched over the network rather than packaged. */
    public boolean isRemote() {
        return type != TrackType.ASSET;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isSameTrack(AudioItem other) {
        // Titles and the other fields are ignored. An empty or null URL never matches, so two
        // items without a URL are never the same track.
        return other != null && type == other.type && url != null && url.length() > 0 && url.equals(other.url);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null and a non-null never do.
        return a == b || (a != null && a.isSameTrack(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(url);
        // The type is written by name and read back with valueOf, and createFromParcel must read
        // the fields in this same order.
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
