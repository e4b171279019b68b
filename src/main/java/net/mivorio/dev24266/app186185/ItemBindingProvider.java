package net.mivorio.dev24266.app186185;

import android.content.Context;

/**
 * Gives a dashboard adapter its items: how each is bound, and the activity class each opens.
 */
public interface ItemBindingProvider {

    ItemBindingUtils getItemBindingUtils();

    /**
     * The array's length is the dashboard's item count.
     */
    String[] getClassNamesArray(Context context);
}
