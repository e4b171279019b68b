package net.mivorio.dev24266.app186185;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * A banner ad service: AdLoader offers it an ad container.
 */
public abstract class ViewHelperBase {

    /** Whether the service can serve banners at all. */
    protected abstract boolean isAvailable();

    /** Whether a banner of the service fits the container. */
    protected abstract boolean isAttachable(Activity activity, View container);

    /** Puts a banner into the container, shown after the delay; false if none could be had. */
    public abstract boolean showIn(Activity activity, ViewGroup container, int delaySeconds);

    /**
     * Each subclass gives its own slot id; this class does not read it.
     */
    protected abstract int getAdSlotId();
}
