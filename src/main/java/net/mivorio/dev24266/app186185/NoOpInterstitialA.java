/*
 * An interstitial helper whose availability, loaded state, load and show all answer false and
 * whose destroy does nothing, so it never loads or displays an ad.
 */
package net.mivorio.dev24266.app186185;

import android.app.Activity;

public final class NoOpInterstitialA extends InterstitialHelperBase {
    @Override protected final boolean isAvailable() {
        return false;
    }

    @Override protected final int getAdSlotId() {
        // Uses the same no-op slot constant from AdConstants as the other no-op interstitial
        // helpers.
        return AdConstants.NO_OP_INTERSTITIAL_ID;
    }

    @Override protected final boolean isLoaded() {
        return false;
    }

    @Override protected final void destroy() {

    }

    @Override protected final boolean load(Activity activity) {
        return false;
    }

    @Override protected final boolean show(Activity activity) {
        return false;
    }

}
