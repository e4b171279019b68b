package net.mivorio.dev24266.app186185;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

/**
 * Opens links outside the WebView: the app's own screens, messaging apps and the browser.
 */
public final class LinkLauncher {

    private LinkLauncher() {
    }

    /**
     * Opens the screen a mivorio: link names (mivorio:Website788678, the class's simple or full
     * name) as the dashboard does, with the dashboard's title for it; false when the dashboard
     * lists no such screen.
     */
    static boolean tryOpen(Activity activity, Uri uri) {
        // For mivorio:Website788678 this gives Website788678.
        String name = uri.getSchemeSpecificPart();
        Resources res = activity.getResources();
        String[] classNames = res.getStringArray(R.array.activity_000_classes);
        String[] titles = res.getStringArray(R.array.activity_000_titles);
        for (int i = 0; i < classNames.length; i++) {
            // Matching on "." + name keeps a name from matching a class whose simple name only
            // ends with it, e.g. "Site" does not match "a.b.WebSite".
            if (classNames[i].equals(name) || classNames[i].endsWith("." + name)) {
                ActivityLauncher.launch(activity, classNames[i], titles[i]);
                // The first matching class in the list wins.
                return true;
            }
        }
        return false;
    }

    /** An sms: link views the conversation; an smsto: link writes to the number. */
    static Intent createSmsIntent(Uri uri, String scheme) {
        return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }

    /** Throws ActivityNotFoundException when no app can view the URL. */
    static void openInBrowser(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
