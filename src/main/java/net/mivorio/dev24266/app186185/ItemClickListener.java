package net.mivorio.dev24266.app186185;

import android.view.View;

/**
 * Told when an item of a dashboard adapter is tapped.
 */
public interface ItemClickListener {

    /**
     * view is the tapped item's root view.
     */
    void onItemClick(View view, BindingViewHolder holder);
}
