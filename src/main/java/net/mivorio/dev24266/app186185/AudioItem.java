package net.mivorio.dev24266.app186185;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist, keyed by its uri: the file name of an asset in the playlist's folder,
 * or the URL of a remote file or a live stream.
 */
public class AudioItem implements Parcelable {
    /** Where a track plays from; the screens' track type arrays name these in lower case. */
    public enum Source {
        /**
         * The names must stay as they are: createFromParcel and the screens' arrays read them back
         * by name.
         */
        ASSET, REMOTE, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    /**
     * One shared instance: every call to empty() returns it, so its public fields must not be
     * changed.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

    public String uri;
    public String title;
    public String description;
    /**
     * Filled from metadata after construction. They may be null and are parcelled as such.
     */
    public String artist, album, year;
    public Source source;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /** A stand-in that is the same as no track of any playlist. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** Only remote files may be downloaded into the cache. */
    public boolean isDownloadable() {
        return source == Source.REMOTE;
    }

    /** A URL means something outside the app, so it may go into a share text; an asset's name does not. */
    public boolean hasShareableLink() {
        return source != Source.ASSET;
    }

    /** The same track: the same uri. */
    public boolean isSameAs(AudioItem other) {
        // This item's uri must not be null; the other's uri may be.
        return other != null && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null and an item do not.
        return a == b || a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order must match createFromParcel. source goes by name, and the metadata goes
        // last.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(source.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so uri, title and description are read in
            // the order they were written.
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
