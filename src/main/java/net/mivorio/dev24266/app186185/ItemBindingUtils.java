package net.mivorio.dev24266.app186185;

import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.ViewGroup;

/**
 * Makes the views of one dashboard item and shows an item's title and image in them.
 */
public interface ItemBindingUtils {

    /**
     * Must not attach the view to parent, because the RecyclerView does that.
     */
    ViewDataBinding inflate(LayoutInflater inflater, ViewGroup parent);

    /**
     * The aspect ratio is given as "width:height", e.g. "16:9".
     */
    void bind(ViewDataBinding binding, String title, int imageRes, String aspectRatio);
}
