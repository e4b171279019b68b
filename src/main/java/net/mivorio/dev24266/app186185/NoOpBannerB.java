/*
 * A banner helper that reports itself unavailable and unattachable; showIn returns false without
 * touching the container, so no banner is ever shown.
 */
package net.mivorio.dev24266.app186185;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoOpBannerB extends ViewHelperBase {

    @Override
    protected final boolean isAvailable() {
        return false;
    }

    @Override
    protected final boolean isAttachable(Activity activity, View container) {
        return false;
    }

    @Override
    public final boolean showIn(Activity activity, ViewGroup container, int delaySeconds) {
        return false;
    }

    @Override
    protected final int getAdSlotId() {
        // Slot id 0 goes with the false answers above.
        return 0;
    }
}
