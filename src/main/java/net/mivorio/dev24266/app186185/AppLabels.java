package net.mivorio.dev24266.app186185;

import android.content.Context;

/**
 * The app's label, which screens name in their share texts.
 */
public final class AppLabels {

    private AppLabels() {
    }

    /** The string resource of the app's label. */
    static int getDefaultTitleRes(Context context) {
        // labelRes is 0 when the manifest gives the label as plain text rather than a resource.
        return context.getApplicationInfo().labelRes;
    }

    static String getTitle(Context context, int titleRes) {
        return context.getString(titleRes);
    }
}
