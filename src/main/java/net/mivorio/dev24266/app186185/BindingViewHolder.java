/*
 * Keeps an item's data binding together with its root view, so an adapter can fill the same views
 * again on each bind.
 */
package net.mivorio.dev24266.app186185;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;

/**
 * Holds the binding of one item's views.
 */
public class BindingViewHolder extends RecyclerView.ViewHolder {
    final ViewDataBinding binding;

    BindingViewHolder(ViewDataBinding binding) {
        super(binding.getRoot());
        this.binding = binding;
    }
}
