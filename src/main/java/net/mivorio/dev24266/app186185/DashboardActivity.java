package net.mivorio.dev24266.app186185;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Screen that lays the adapter's items out in a vertical grid, with columns, spacing and ads as
 * the subclass's layout hooks say.
 */
public abstract class DashboardActivity extends MivorioActivity {

    protected abstract float getDecorationSize();

    /** 1 spaces the items by getDecorationSize dp on every side; other types add nothing. */
    protected abstract int getDecorationType();

    protected abstract int getLayoutStyle();

    /** The number of columns, unless getLayoutMatchNaturalSpanSize asks for it to be worked out. */
    protected abstract int getLayoutColumns();

    protected abstract boolean getLayoutMatchNaturalSpanSize();

    /** The width in dp that items are sized toward. */
    protected abstract float getLayoutMinSpanSize();

    /** The widest an item may be, in dp; 0 means no limit. */
    protected abstract float getLayoutMaxSpanSize();

    protected abstract int getLayoutMinSpans();

    protected abstract int getLayoutMaxSpansPortrait();

    protected abstract int getLayoutMaxSpansLandscape();

    protected abstract DashboardAdapter createAdapter();

    protected abstract boolean isRootDashboard();

    protected abstract boolean isHiddenActivity();

    protected abstract boolean getShowAdsOnDashboard();

    protected abstract boolean getBackgroundImageEnabled();

    protected abstract int getBackgroundImageDrawableId();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getBackgroundImageEnabled()) {
            getWindow().setBackgroundDrawableResource(getBackgroundImageDrawableId());
        }
        RecyclerView list = (RecyclerView) findViewById(R.id.dashboard_list);
        // The column count is worked out once, while the screen is created, from the configuration
        // at that time.
        final GridLayoutManager layoutManager = new GridLayoutManager(this, getColumnCount());
        list.setLayoutManager(layoutManager);
        if (getDecorationType() == 1) {
            // Converts dp to pixels, e.g. 4 dp at density 2.0 gives 8 px.
            final int space = Math.round(getDecorationSize() * getResources().getDisplayMetrics().density);
            list.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    // Each item gets the same space on all four sides, so two neighbouring items
                    // end up 2 × space apart.
                    outRect.set(space, space, space, space);
                }
            });
        }
        list.setAdapter(createAdapter());
        // A scrolled dashboard that is created again starts where it was left.
        if (DashboardState.restorePending) {
            // The flag is cleared once used; the scroll listener below sets it again on the next
            // scroll.
            layoutManager.scrollToPosition(DashboardState.savedPosition);
            DashboardState.restorePending = false;
        }
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Recorded on every scroll, so the position outlives this activity and the next
                // dashboard can start there.
                DashboardState.savedPosition = layoutManager.findFirstVisibleItemPosition();
                DashboardState.restorePending = true;
            }
        });
        // Ads load here once and again through onDelayedAdLoad a little after each resume.
        loadAds();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        loadAds();
    }

    private void loadAds() {
        if (getShowAdsOnDashboard()) {
            AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        }
    }

    /**
     * Items are sized toward getLayoutMinSpanSize dp (and no wider than getLayoutMaxSpanSize),
     * and the column count is clamped between the minimum and the orientation's maximum.
     */
    private int getColumnCount() {
        if (!getLayoutMatchNaturalSpanSize()) {
            return getLayoutColumns();
        }
        Configuration config = getResources().getConfiguration();
        // E.g. 411 dp wide with items sized toward 180 dp gives round(2.28) = 2 columns.
        int columns = Math.round(config.screenWidthDp / getLayoutMinSpanSize());
        if (getLayoutMaxSpanSize() > 0) {
            // Adds columns until no item is wider than the maximum, e.g. 900 dp with a 200 dp
            // maximum needs ceil(4.5) = 5.
            columns = Math.max(columns, (int) Math.ceil(config.screenWidthDp / getLayoutMaxSpanSize()));
        }
        int maxSpans = config.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait();
        // When the minimum is above the orientation's maximum, the minimum wins.
        return Math.max(getLayoutMinSpans(), Math.min(maxSpans, columns));
    }
}
