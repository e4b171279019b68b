package net.mivorio.dev24266.app186185;

/**
 * Fallback when the file descriptor cannot be read: shows the dialog with only the item's title
 * and description.
 */
final class Audio18058$18 implements Runnable {
    final Audio18058 outer;
    final AudioItem item;

    Audio18058$18(Audio18058 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio18058.clearTrackInfo(this.outer);
        // Visibility is updated here before the fields are filled, unlike the metadata path, which
        // updates it after the text.
        Audio18058.updateTrackInfoVisibility(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio18058.updateTrackInfoText(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
        AnalyticsManager.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
