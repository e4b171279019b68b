package net.mivorio.dev24266.app186185;

// Shows the basic track info when the media metadata could not be read.
final class Audio295981$18 implements Runnable {
	final Audio295981 audio;
	final AudioItem item;

	Audio295981$18(Audio295981 audio2, AudioItem audioItem) {
		audio = audio2;
		item = audioItem;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio295981.stopRefreshAnimation(audio);
		Audio295981.clearTrackInfoSelection(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio295981.updateTrackInfoViews(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
