/*
 * Gives typed fields for the root, image and title views of the dashboard item layout, so a caller
 * reaches them without lookups. inflate builds the view tree and optionally attaches it. The
 * constructor then collects the id'd views into an array by the slots in sViewsWithIds and casts
 * each slot. The layout binds no variables, so the binding hooks return false or do nothing.
 */
package net.mivorio.dev24266.app186185.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.mivorio.dev24266.app186185.AspectRatioImageView;
import net.mivorio.dev24266.app186185.R;

/**
 * Binding of res/layout/dashboard_item.xml, as the data binding compiler makes it: the views with
 * ids as fields. The layout declares no variables, so there is nothing to bind.
 */
public class DashboardItemBinding extends ViewDataBinding {
    /**
     * Maps each view id to its slot in the array mapBindings returns. The constructor reads slots
     * 0, 1 and 2 by these numbers, so the two must change together.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        sViewsWithIds.put(R.id.item_root, 0);
        sViewsWithIds.put(R.id.item_image, 1);
        sViewsWithIds.put(R.id.item_title, 2);
    }

    public final ConstraintLayout itemRoot;
    public final AspectRatioImageView itemImage;
    public final TextView itemTitle;

    public DashboardItemBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // 3 is the array size, one slot per id'd view.
        Object[] bindings = mapBindings(bindingComponent, root, 3, null, sViewsWithIds);
        itemRoot = (ConstraintLayout) bindings[0];
        itemImage = (AspectRatioImageView) bindings[1];
        itemTitle = (TextView) bindings[2];
        // Stores the binding in the root view's tag, so the binding can be found from that view
        // later.
        setRootTag(root);
    }

    public static DashboardItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // Inflated unattached because inflate with attachToRoot true would return the parent
        // instead of the row. The row is attached by hand below.
        View view = inflater.inflate(R.layout.dashboard_item, root, false);
        if (attachToRoot) {
            root.addView(view);
        }
        return new DashboardItemBinding(null, view);
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // False tells the caller that this binding has no variable with that id.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }
}
