/*
 * Builds the dashboard's grid of items. The class names, titles and image ids are read only once
 * the adapter is attached to a RecyclerView. Each holder gets its views from the provider's
 * binding utils and hands taps to the listener. Binding passes the title and image at the holder's
 * position, together with the one aspect ratio given to the constructor.
 */
package net.mivorio.dev24266.app186185;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * One item for each activity class the provider names, with the title and image at the same
 * index of activity_000_titles and activity_000_images; the item id is its index.
 */
public class DashboardAdapter extends RecyclerView.Adapter<BindingViewHolder> {
    private final ItemBindingProvider provider;
    private final ItemClickListener listener;
    private final String aspectRatio;
    /**
     * Starts empty so that getItemCount is 0 before attachment; titles and images stay null until
     * then and are read only when binding.
     */
    private String[] classNames = new String[0];
    private String[] titles;
    private int[] images;

    public DashboardAdapter(ItemBindingProvider provider, ItemClickListener listener, String aspectRatio) {
        this.provider = provider;
        this.listener = listener;
        this.aspectRatio = aspectRatio;
        // Item ids equal positions, as getItemId returns, so RecyclerView can follow each item
        // across updates.
        setHasStableIds(true);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        Resources res = recyclerView.getResources();
        classNames = provider.getClassNamesArray(recyclerView.getContext());
        titles = res.getStringArray(R.array.activity_000_titles);
        TypedArray imageArray = res.obtainTypedArray(R.array.activity_000_images);
        images = new int[imageArray.length()];
        // Resource ids are copied out so the TypedArray can be recycled right after; an entry that
        // is not a resource gives 0.
        for (int i = 0; i < images.length; i++) {
            images[i] = imageArray.getResourceId(i, 0);
        }
        imageArray.recycle();
    }

    @Override
    public BindingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final BindingViewHolder holder = new BindingViewHolder(
                provider.getItemBindingUtils().inflate(LayoutInflater.from(parent.getContext()), parent));
        // The click listener is set once per holder rather than on every bind, and it receives the
        // holder so the listener can read which item was tapped.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(view, holder);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(BindingViewHolder holder, int position) {
        // titles and images must be at least as long as the class-name array, or a later position
        // is past their end.
        provider.getItemBindingUtils().bind(holder.binding, titles[position], images[position], aspectRatio);
    }

    @Override
    public int getItemCount() {
        return classNames.length;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
