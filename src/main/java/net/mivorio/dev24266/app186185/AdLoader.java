package net.mivorio.dev24266.app186185;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Fills the screens' ad containers: each banner service is offered the container in turn, and the
 * first that shows a banner keeps it; with none, the container is hidden.
 */
public final class AdLoader {
    /**
     * Order matters: earlier services get the container first and keep it when they show. The set
     * below has weak keys, so containers of finished screens can be collected without a reset.
     */
    private static final ViewHelperBase[] BANNERS = {
            new NoOpBannerA(), new NoOpBannerB(), new NoOpBannerC(), new NoOpBannerD()
    };
    /** Containers showing a banner; loading them again leaves the banner until reset. */
    private static final Set<View> filled = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());

    private AdLoader() {
    }

    static void load(Activity activity, LinearLayout container) {
        load(activity, container, AdConfig.Placement.CONTENT);
    }

    static void load(Activity activity, LinearLayout container, AdConfig.Placement placement) {
        // A filled container keeps its banner, and a null one has nothing to fill.
        if (container == null || filled.contains(container)) {
            return;
        }
        // Drops whatever the container held before, so each service is offered an empty container.
        container.removeAllViews();
        container.setGravity(placement == AdConfig.Placement.BOTTOM
                ? Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL : Gravity.CENTER_HORIZONTAL);
        for (ViewHelperBase banner : BANNERS) {
            if (banner.isAvailable() && banner.isAttachable(activity, container)) {
                // A service that can attach but fails to show counts as a failed ad, and the next
                // service is tried.
                if (banner.showIn(activity, container, 0)) {
                    filled.add(container);
                    container.setVisibility(View.VISIBLE);
                    Analytics.onAdReceived();
                    return;
                }
                Analytics.onAdFailed();
            }
        }
        // Hidden only when no service showed a banner; a later load tries them all again.
        container.setVisibility(View.GONE);
    }

    /**
     * Forgets the banners shown, so the next load fills each container anew.
     */
    static void reset() {
        filled.clear();
    }
}
