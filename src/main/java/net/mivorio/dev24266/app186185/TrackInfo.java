package net.mivorio.dev24266.app186185;

/** Media metadata of a track file; a field is null where the file has no such tag. */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    /**
     * All fields are final, so an instance never changes once built.
     */
    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
