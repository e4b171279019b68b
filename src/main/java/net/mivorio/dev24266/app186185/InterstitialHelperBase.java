package net.mivorio.dev24266.app186185;

import android.app.Activity;

/**
 * A full-screen ad service: it loads an ad for an activity and shows it there.
 */
public abstract class InterstitialHelperBase {

    protected abstract boolean isAvailable();

    protected abstract int getAdSlotId();

    protected abstract boolean isLoaded();

    protected abstract void destroy();

    protected abstract boolean load(Activity activity);

    protected abstract boolean show(Activity activity);
}
