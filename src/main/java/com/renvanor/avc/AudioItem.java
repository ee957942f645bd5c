package com.renvanor.avc;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. url is an asset path for bundled tracks and an http(s) address for
 * remote files and live streams.
 */
public class AudioItem implements Parcelable {
    /**
     * Where a track comes from. The lower-case names are the track-type words of the playlist
     * resources ("asset", "remote", "stream").
     */
    public enum MediaType {
        ASSET,
        REMOTE,
        STREAM;

        public boolean isLive() {
            return this == STREAM;
        }

        /**
         * The type a track-type word names; an unknown word gives null.
         */
        static MediaType fromWord(String word) {
            for (MediaType type : values()) {
                // Matching ignores case, so "Stream" gives STREAM.
                if (type.name().equalsIgnoreCase(word)) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * Its url is empty, so isSameItem never matches it with anything.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", MediaType.ASSET);

    public String url;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public MediaType mediaType;

    public AudioItem(String url, String title, String description, MediaType mediaType) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.mediaType = mediaType;
    }

    protected AudioItem(Parcel in) {
        url = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        // Fields are read in the same order writeToParcel writes them. The type travels as its
        // exact enum name.
        mediaType = MediaType.valueOf(in.readString());
    }

    /**
     * The shared item that stands for "no track"; it is never the same track as a real one.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return mediaType == MediaType.ASSET;
    }

    /**
     * Remote files and streams; only these can be downloaded.
     */
    public boolean isRemote() {
        // True for both REMOTE and STREAM.
        return !isAsset();
    }

    /**
     * An address that means something to others, so it is added to shared text.
     */
    public boolean isShareable() {
        return isRemote() && url != null && url.length() > 0;
    }

    public static boolean isSameItem(AudioItem first, AudioItem second) {
        // Items are the same when they share a non-empty url. Titles and other fields are ignored,
        // and an empty or null first url never matches.
        return first != null && second != null && first.url != null && first.url.length() > 0
                && first.url.equals(second.url);
    }

    public boolean isSameAs(AudioItem other) {
        return isSameItem(this, other);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // mediaType must not be null here; the type is written as its name for valueOf on the
        // reading side.
        out.writeString(mediaType.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
