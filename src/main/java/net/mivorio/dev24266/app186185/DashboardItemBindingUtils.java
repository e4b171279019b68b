/*
 * Inflates a dashboard_item and fills it: the title as text, the image's ratio on its constraint
 * parameters, and the image loaded by Glide.
 */
package net.mivorio.dev24266.app186185;

import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;

import net.mivorio.dev24266.app186185.databinding.DashboardItemBinding;

/**
 * Binds a dashboard_item: the title as text, the image loaded with Glide at the item's ratio.
 */
public class DashboardItemBindingUtils implements ItemBindingUtils {

    @Override
    public ViewDataBinding inflate(LayoutInflater inflater, ViewGroup parent) {
        // Not attached here; RecyclerView adds the item view to the parent itself.
        return DashboardItemBinding.inflate(inflater, parent, false);
    }

    @Override
    public void bind(ViewDataBinding binding, String title, int imageRes, String aspectRatio) {
        DashboardItemBinding item = (DashboardItemBinding) binding;
        item.itemTitle.setText(title);
        ((ConstraintLayout.LayoutParams) item.itemImage.getLayoutParams()).dimensionRatio = aspectRatio;
        Glide.with(item.itemImage.getContext()).load(imageRes).into(item.itemImage);
    }
}
