/*
 * Mutable track value that passes between screens and services as a Parcelable. Two items are the
 * same track when isSameTrack finds an equal source and uri; the tag fields play no part.
 * isCacheable, isAsset and isShareableUri all follow from source.
 */
package id.norlavan.gendingjawaoffline;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. uri is the asset file name (relative to the playlist folder) for
 * bundled tracks, and the URL for remote files and live streams.
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from; the names match the track type strings of the resources. */
    public enum Source {
        ASSET, REMOTE, STREAM, M3U;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static Source fromType(String type) {
            // Case and surrounding spaces are ignored, so " stream " gives STREAM, and Locale.ROOT
            // keeps the upper-casing independent of the device language. An unknown type throws
            // IllegalArgumentException, and a null one NullPointerException.
            return valueOf(type.trim().toUpperCase(Locale.ROOT));
        }
    }

    /**
     * Every call to empty() returns this same instance.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public String uri;
    public Source source;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    // A remote file or stream URL is worth appending to shared text; an asset name is not.
    public boolean isShareableUri() {
        return source != Source.ASSET && uri != null && uri.matches("(?i)^https?://.*");
    }

    public boolean isCacheable() {
        return source == Source.REMOTE;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    public boolean isSameTrack(AudioItem other) {
        // A null uri matches nothing, not even the same item, and an asset and a remote file with
        // the same uri string are different tracks.
        return other != null && source == other.source && uri != null && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // A null on either side gives false.
        return a != null && a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // source must not be null here, and CREATOR must read the fields in exactly this order.
        out.writeString(source.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the reads follow the write order:
            // uri, title, description, then source.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Source.valueOf(in.readString()));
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
