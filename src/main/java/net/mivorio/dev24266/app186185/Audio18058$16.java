package net.mivorio.dev24266.app186185;

/**
 * Callback for a remote track info request on an audio item.
 */
final class Audio18058$16 implements RemoteTrackInfoTask.ItemCallback {
    final Audio18058 outer;
    final AudioItem item;

    Audio18058$16(Audio18058 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTokenReceived(String str, int i) {
        // For codes -3 and -1 the received text is kept on the outer activity as its last bad
        // HTML; other codes are ignored.
        if (i == -3 || i == -1) {
            outer.lastBadHtml = str;
        }
    }

    @Override
    public final void onTrackLoaded(StreamInfo streamInfo) {
        Audio18058.showTrackInfo(this.outer, this.item, streamInfo);
    }
}
