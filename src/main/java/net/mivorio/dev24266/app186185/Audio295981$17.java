package net.mivorio.dev24266.app186185;

// Shows the track info read from the media metadata.
final class Audio295981$17 implements InfoCallback {
	final Audio295981 audio;
	final AudioItem item;

	Audio295981$17(Audio295981 audio2, AudioItem audioItem) {
		audio = audio2;
		item = audioItem;
	}

	/**
	 * Dialog 3 is closed before dialog 2 opens. With no metadata, artist, album and year are
	 * blanked rather than keeping the previous track's values.
	 */
	@Override
	public final void onTrackInfo(TrackInfo result) {
		audio.removeDialog(3);
		Audio295981.stopRefreshAnimation(audio);
		audio.trackInfoTitle = item.title;
		if (result != null) {
			audio.trackInfoArtist = result.artist;
			audio.trackInfoAlbum = result.album;
			audio.trackInfoYear = result.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio295981.updateTrackInfoViews(audio);
		audio.showingTrackInfo = true;
		// Clears the selection before dialog 2 is shown.
		Audio295981.clearTrackInfoSelection(audio);
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
