package net.mivorio.dev24266.app186185;

// Receives the result of a remote track info request.
final class Audio295981$16 implements RemoteTrackInfoTask.ItemCallback {
	final Audio295981 audio;
	final AudioItem item;

	Audio295981$16(Audio295981 audio2, AudioItem audioItem) {
		audio = audio2;
		item = audioItem;
	}

	@Override
	public final void onResult(String html, int statusCode) {
		// Only these two status codes keep the returned HTML on the activity; every other code
		// ignores it.
		if (statusCode == -3 || statusCode == -1) {
			audio.lastBadTrackInfoHtml = html;
		}
	}

	@Override
	public final void onStreamInfo(StreamInfo trackInfo) {
		Audio295981.access$3300(audio, item, trackInfo);
	}
}
