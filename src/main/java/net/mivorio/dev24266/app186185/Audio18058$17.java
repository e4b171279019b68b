package net.mivorio.dev24266.app186185;

/**
 * Shows track info from media metadata for one audio item.
 */
final class Audio18058$17 implements InfoCallback {
    final Audio18058 outer;
    final AudioItem item;

    Audio18058$17(Audio18058 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, so the two are never shown together.
        this.outer.removeDialog(3);
        Audio18058.clearTrackInfo(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with blank artist, album and year and the item's
        // own title and description.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio18058.updateTrackInfoText(this.outer);
        this.outer.showingTrackInfo = true;
        Audio18058.updateTrackInfoVisibility(this.outer);
        this.outer.showDialog(2);
        // Tagged MediaMetadata so these are told apart from the error path's events.
        AnalyticsManager.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
