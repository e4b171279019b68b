/*
 * Configures the app's root dashboard screen for the inherited DashboardActivity: its layout
 * resource, grid sizing values, item decoration, adapter and item binding type. The adapter is
 * handed this activity twice, once as binding provider and once as click listener. A click travels
 * from the holder-based onItemClick to the position-based overload. That overload looks up a class
 * name and a title at the same index in two string arrays and starts that activity through
 * ActivityLauncher. It then clears DashboardState's pending-restore flag and saved position.
 */
package net.mivorio.dev24266.app186185;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.mivorio.dev24266.app186185.databinding.DashboardItemBinding;

public class Dashboard_000 extends DashboardActivity implements ItemBindingProvider, ItemClickListener {

    /**
     * Shared by all instances. It is only read in isParentReachable, where the true rootDashboard
     * short-circuits the && so isReachable is never reached from this class.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Makes isRootDashboard return true and, through it, isParentReachable return false.
     */
    private static final boolean rootDashboard = true;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Dashboard_000_activity_title);
    }

    @Override
    protected float getDecorationSize() {
        return 4;
    }

    @Override
    protected int getDecorationType() {
        return 1;
    }

    /**
     * Static, so a single instance created on the first getItemBindingUtils call is reused by
     * every Dashboard_000 instance afterwards.
     */
    private static DashboardItemBindingUtils itemBindingUtils;
    @Override
    public ItemBindingUtils getItemBindingUtils() {
        if (itemBindingUtils == null) {
            itemBindingUtils = new DashboardItemBindingUtils();
        }
        return itemBindingUtils;
    }

    public Class<DashboardItemBinding> getItemBindingClass() {
        return DashboardItemBinding.class;
    }
	
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, Dashboard_000.class);
        // With CLEAR_TOP, if a Dashboard_000 is already in the task, the activities above it are
        // finished instead of a second copy being stacked on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

	@Override
    protected void setContentView() {
        setContentView(R.layout.material_dashboard_vertical_main);
    }

    public DashboardItemBinding getBinding(ViewDataBinding dataBinding) {
        // Class.cast throws ClassCastException for a binding of any other type and returns null
        // for null.
        return DashboardItemBinding.class.cast(dataBinding);
    }

    @Override
    public String[] getClassNamesArray(Context context) {
        // Reads the same array as getParentClassNamesArray, but through the caller's Context
        // instead of this activity's resources.
        return context.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Dashboard_000_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
    protected int getLayoutStyle() {
        return 0;
    }
	
    @Override
    protected int getLayoutColumns() {
        return 4;
    }

	@Override
    protected boolean getLayoutMatchNaturalSpanSize() {
        return true;
    }

    @Override
    protected float getLayoutMinSpanSize() {
        return 180;
    }

    @Override
    protected float getLayoutMaxSpanSize() {
        return 0;
    }

    @Override
    protected int getLayoutMinSpans() {
        return 4;
    }

    @Override
    protected int getLayoutMaxSpansPortrait() {
        return 4;
    }

    @Override
    protected int getLayoutMaxSpansLandscape() {
        return 5;
    }

	@Override
    protected DashboardAdapter createAdapter() {
        // "16:9" is passed through unchanged; this activity serves as both the ItemBindingProvider
        // and the ItemClickListener the adapter takes.
        return new DashboardAdapter(this, this, "16:9");
    }

    @Override
    public void onItemClick(View view, BindingViewHolder holder) {
        int position = holder.getAdapterPosition();
        long id = holder.getItemId();
        // The holder's binding is passed on untyped; the other overload casts it to
        // DashboardItemBinding when transitions are on.
        ViewDataBinding dataBinding = holder.binding;
		onItemClick(view, position, id, dataBinding);
    }
	
    /**
     * Titles and class names are parallel arrays indexed by adapter position. A position outside
     * activity_000_classes, such as NO_POSITION, launches nothing.
     */
    public void onItemClick(View view, int position, long id, ViewDataBinding viewDataBinding) {

        Resources res = getResources();
        String[] itemTitles = res.getStringArray(R.array.activity_000_titles);
        String[] classNames = res.getStringArray(R.array.activity_000_classes);

        String className;
        String activityTitle;

        // With three class names, positions 0 to 2 launch and -1 or 3 do nothing. The titles array
        // is read at the same index, so it must be at least as long as the classes array, or this
        // throws ArrayIndexOutOfBoundsException.
        if (position >= 0 && position < classNames.length) {
            if (useTransitions) {
                // The target activity's theme, resolved from its class name, decides which app bar
                // layout it uses, and that choice picks the transition names below.
                int appBarLayout = ThemeUtils.getAttributeResourceId(ThemeUtils.getThemeForActivity(this, classNames[position]), R.attr.app_bar_layout);
                boolean collapseLayout = appBarLayout == R.layout.collapsing_app_bar_no_image || appBarLayout ==  R.layout.collapsing_app_bar_with_image;
                // For example, standard_app_bar_no_image gives collapseLayout false and
                // appBarWithImage false, while collapsing_app_bar_with_image gives both true.
                boolean appBarWithImage = appBarLayout !=  R.layout.collapsing_app_bar_no_image && appBarLayout !=  R.layout.standard_app_bar_no_image;

                DashboardItemBinding dataBinding = (DashboardItemBinding) viewDataBinding;

                ConstraintLayout mItemRootLayoutView = dataBinding.itemRoot;
                if (mItemRootLayoutView != null) {
                    // Suffixing the item id gives each row's views distinct names, for example id
                    // 7 gives "item_root_7".
                    String nameRoot = "item_root_" + String.valueOf(id);
                    android.support.v4.view.ViewCompat.setTransitionName(mItemRootLayoutView, nameRoot);
                }

                ImageView mImageView = dataBinding.itemImage;
                if (mImageView != null) {
                    String nameImage = "item_image_" + String.valueOf(id);
                    android.support.v4.view.ViewCompat.setTransitionName(mImageView, nameImage);
                }

                View statusBackgroundView = findViewById(android.R.id.statusBarBackground);
                View navBackgroundView = findViewById(android.R.id.navigationBarBackground);

                final List<Pair> sharedElements = new ArrayList<>(8);

                if (mImageView != null) {
                    // A plain ColorDrawable, or a target without an image app bar, pairs the image
                    // with "app_bar_layout" instead of "activity_image".
                    boolean imageTransition = !(mImageView.getDrawable() instanceof ColorDrawable) && appBarWithImage;
                    Pair pair =
                            Pair.create(mImageView, imageTransition ? "activity_image" : "app_bar_layout");
                    sharedElements.add(pair);
                }
                TextView mTitleView = dataBinding.itemTitle;
                if (mTitleView != null) {
                    String nameTitle = "item_title_" + String.valueOf(id);
                    android.support.v4.view.ViewCompat.setTransitionName(mTitleView, nameTitle);
                    // The title maps to the collapsing toolbar only when the target uses one of
                    // the two collapsing layouts.
                    Pair pair = Pair.create(mTitleView, collapseLayout ? "collapsing_toolbar" : "toolbar");
                    sharedElements.add(pair);
                }
                Pair pair = Pair.create(statusBackgroundView, "android:status:background");
                sharedElements.add(pair);
                pair = Pair.create(navBackgroundView, "android:navigation:background");
                sharedElements.add(pair);
                // toolbar is the inherited toolbar field of this activity.
                pair = Pair.create(toolbar, "toolbar");
                sharedElements.add(pair);
                className = classNames[position];
                activityTitle = itemTitles[position];

                // Copies the pairs into an array of exactly their count, in insertion order:
                // image, title, status bar, navigation bar, toolbar.
                Pair[] s = new Pair[sharedElements.size()];
                sharedElements.toArray(s);
            } else {
                className = classNames[position];
                activityTitle = itemTitles[position];
            }
            // Both branches reach this launch; the DashboardState reset only happens once a valid
            // position has launched.
            ActivityLauncher.launch(this, className, activityTitle);
			DashboardState.restorePending = false;
			DashboardState.savedPosition = 0;
        }

    }

    @Override
    protected boolean isRootDashboard() {
        return rootDashboard;
    }

    @Override
    protected boolean isParentReachable() {
        // Always false here, because rootDashboard is true.
        return !isRootDashboard() && parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isShareActionEnabled() {
        return true;
    }

    @Override
    protected boolean isHiddenActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

	@Override
    protected boolean getShowAdsOnDashboard() {
        return true;
    }

    @Override
    protected boolean getBackgroundImageEnabled() {
        return false;
    }

    @Override
    protected int getBackgroundImageDrawableId() {
        return 0;
    }

    /**
     * Walks the view tree depth first and clears each background drawable's callback, so the
     * drawable no longer holds the view. Each group's children are visited before removeAllViews;
     * removing first would make getChildCount return 0 and skip the walk.
     */
    private void unbindDrawables(View view) {
        if (view == null) return;
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

}
