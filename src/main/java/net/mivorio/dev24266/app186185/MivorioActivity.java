package net.mivorio.dev24266.app186185;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;

import java.util.Arrays;

/**
 * Base of every screen: sets the layout's toolbar as the action bar, reports the screen to
 * Analytics while it is started, offers the shared options menu and loads the ads again a little
 * after each resume.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether a screen is one of those its parent dashboard lists.
     */
    public static class ParentChecker {

        /**
         * The style names the kind of parent dashboard; every dashboard of this app is a
         * "material" one, so only the class list decides.
         */
        public boolean isReachable(MivorioActivity activity, String style) {
            // The screen's full class name must appear in its parent's list.
            return Arrays.asList(activity.getParentClassNamesArray()).contains(activity.getClass().getName());
        }
    }

    protected Toolbar toolbar;
    boolean useTransitions;

    /**
     * A single Runnable, so onPause removes exactly the one that onResume posted.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    /**
     * Sets the screen's layout; runs inside onCreate, so subclasses find their views right after
     * super.onCreate.
     */
    protected abstract void setContentView();

    protected boolean isShareActionEnabled() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        // The window's features are known once the layout is set.
        useTransitions = getWindow().hasFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            // Up is shown only when isParentReachable says so.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * The app bar shows no image, so no colour swatch is ever extracted: the screens are told so
     * (-1, -1) once their views exist, and take their colours from the toolbar theme.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Called once the views exist, after super.onPostCreate.
        onToolbarSwatchReady(-1, -1);
    }

    protected void setToolbarTitle(int stringResId) {
        getSupportActionBar().setTitle(stringResId);
    }

    /**
     * Called with the toolbar's background colour and a colour readable on it; -1 means none.
     */
    protected void onToolbarSwatchReady(int primaryColor, int contrastingColor) {
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reported on start, and ended in onStop.
        Analytics.trackActivity(this, getActivityTitleForAnalytics());
    }

    @Override
    public void onStop() {
        super.onStop();
        Analytics.onActivityStop(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posted on the decor view, so it runs on the main thread after the delay. onPause removes
        // it, so a screen paused before then loads no ads.
        getWindow().getDecorView().postDelayed(delayedAdLoad, AdConstants.DELAYED_AD_LOAD_MILLIS);
    }

    @Override
    public void onPause() {
        super.onPause();
        getWindow().getDecorView().removeCallbacks(delayedAdLoad);
    }

    /**
     * Runs a little after each resume; screens override it to load their ad containers again.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // true: the menu is shown.
        return onCreateOptionsMenu(getMenuInflater(), menu, true);
    }

    /**
     * Adds the options every screen shares to the menu, after the screen's own items; returns
     * show, whether the menu is to be displayed.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        inflater.inflate(R.menu.shared_options_menu, menu);
        // Share is shown only on screens that turn it on.
        menu.findItem(R.id.share_app).setVisible(isShareActionEnabled());
        return show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // Up returns to the dashboard that lists this screen.
            startActivity(Dashboard_000.createIntent(this));
            // Finishing keeps this screen from staying behind the new dashboard.
            finish();
            return true;
        case R.id.about_app:
            startActivity(new Intent(this, MivorioAboutActivity.class));
            return true;
        case R.id.app_settings:
            startActivity(new Intent(this, MivorioPreferencesActivity.class));
            return true;
        case R.id.share_app:
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            // The share text's format takes the app name first and then the package name.
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_app_text, getString(R.string.app_name), getPackageName()));
            // The chooser is titled with the menu item's title.
            startActivity(Intent.createChooser(intent, item.getTitle()));
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
}
