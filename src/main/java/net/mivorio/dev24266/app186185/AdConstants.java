package net.mivorio.dev24266.app186185;

/**
 * Ad slot ids and timings.
 */
public final class AdConstants {
    static final int NO_OP_INTERSTITIAL_ID = 0;
    /** How long after a resume MivorioActivity.onDelayedAdLoad runs. */
    static final long DELAYED_AD_LOAD_MILLIS = 3000;

    /**
     * No instances: the class only holds constants.
     */
    private AdConstants() {
    }
}
