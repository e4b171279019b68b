package net.mivorio.dev24266.app186185;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from themes.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour a theme attribute gives, 0 if none. */
    static int getThemeColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    /** The text colour of a themed context, such as the toolbar theme's. */
    static int getTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, 0);
    }

    /** The theme's dimmed (secondary) text colour, or the given colour if the theme has none. */
    static int getInactiveColor(Context context, int color) {
        return getColor(context, android.R.attr.textColorSecondary, color);
    }

    /**
     * Reads the attribute from the context's own theme, so a themed wrapper gives its theme's
     * colour.
     */
    private static int getColor(Context context, int attr, int fallback) {
        TypedArray typedArray = context.obtainStyledAttributes(new int[] {attr});
        int color = typedArray.getColor(0, fallback);
        // The array goes back to the pool here and must not be read after, so the colour is taken
        // first.
        typedArray.recycle();
        return color;
    }

    /** The resource id a theme attribute refers to, 0 if unset. */
    static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute pointing at another attribute yields
        // the final resource id.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * The context in the theme the manifest gives the named activity (or the app's theme).
     */
    static Context getThemeForActivity(Context context, String className) {
        try {
            // getThemeResource gives the activity's own theme, or the application's when the
            // activity sets none.
            int theme = context.getPackageManager().getActivityInfo(new ComponentName(context, className), 0).getThemeResource();
            return getThemedContext(context, theme);
        } catch (PackageManager.NameNotFoundException e) {
            // A class the manifest does not list keeps the caller's context and theme.
            return context;
        }
    }
}
