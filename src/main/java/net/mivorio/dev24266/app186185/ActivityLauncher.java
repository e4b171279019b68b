package net.mivorio.dev24266.app186185;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts a screen by its class name.
 */
public final class ActivityLauncher {

    private ActivityLauncher() {
    }

    /**
     * The title goes with the intent as Intent.EXTRA_TITLE.
     */
    static void launch(Activity activity, String className, String title) {
        // setClassName with a Context looks the class up in this app's own package.
        Intent intent = new Intent().setClassName(activity, className);
        intent.putExtra(Intent.EXTRA_TITLE, title);
        activity.startActivity(intent);
    }
}
