package net.mivorio.dev24266.app186185;

import android.widget.Toast;

/**
 * Error path that only drops dialog 3 and tells the user no track info is available.
 */
final class Audio18058$19 implements Runnable {
    final Audio18058 outer;

    Audio18058$19(Audio18058 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
