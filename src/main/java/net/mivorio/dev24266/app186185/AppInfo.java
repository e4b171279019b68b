package net.mivorio.dev24266.app186185;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Facts about the installed app.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /** The version name the manifest gives. */
    static String getVersionName(Context context) {
        try {
            // Flags 0: only the basic package info is needed to read versionName.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed.
            throw new IllegalStateException(e);
        }
    }
}
