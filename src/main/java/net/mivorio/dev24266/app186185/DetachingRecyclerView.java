/*
 * A RecyclerView that, once detached from its window, swaps its adapter to null, removing and
 * recycling the views it currently shows.
 */
package net.mivorio.dev24266.app186185;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Runs after the superclass detach, so the adapter is dropped only once the view is
        // off-window.
        swapAdapter(null, true);
    }

}
