package net.mivorio.dev24266.app186185;

import android.widget.Toast;

// Reports that the track info could not be obtained.
final class Audio295981$19 implements Runnable {
	final Audio295981 audio;

	Audio295981$19(Audio295981 audio2) {
		audio = audio2;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
