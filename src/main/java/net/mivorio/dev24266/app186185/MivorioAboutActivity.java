/*
 * Shows the app's About screen. onCreate tints the status bar on Lollipop and later and installs
 * the layout's toolbar as the action bar, with an up arrow and a formatted title. It then fills
 * in, shows or hides each optional view, skipping any the layout lacks. Text comes from string
 * resources formatted with fixed arguments, some parsed as HTML. Up finishes the activity, and
 * onStart and onStop report to Analytics around the visible period.
 */
package net.mivorio.dev24266.app186185;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class MivorioAboutActivity extends AppCompatActivity {
    protected Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStatusBarColor exists only from API 21, and the flag lets the window draw the status
        // bar background at all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ThemeUtils.getThemeColor(this, R.attr.colorPrimaryDark));
        }

        // The layout must be set before the findViewById calls below, which would otherwise find
        // nothing.
        setContentView(R.layout.about_layout);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        } else {
            Log.e("MivorioAboutActivity", "Could not find toolbar in layout.");
        }

        // This can be null when the toolbar was missing and the theme supplies no action bar, so
        // every setting is guarded.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        TextView versionView = (TextView) findViewById(R.id.app_version);
        if (versionView != null) {
            // Parsed as HTML so that markup in the formatted resource is rendered instead of shown
            // as tags.
            versionView.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, AppInfo.getVersionName(this))));
        }
        TextView developerView = (TextView) findViewById(R.id.app_developer);
        if (developerView != null) {
            // The bold tag in the argument is rendered by fromHtml, and the view is forced visible
            // whatever the layout's default.
            developerView.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>Sample Developer</b>")));
            developerView.setVisibility(View.VISIBLE);
        }

        TextView buildVersionView = (TextView) findViewById(R.id.build_version);
        if (buildVersionView != null) {
            buildVersionView.setText(getString(R.string.about_dialog_build_version, "5.3.20/2.0"));
        }

        TextView copyrightView = (TextView) findViewById(R.id.copyright);
        if (copyrightView != null) {
            copyrightView.setText(getString(R.string.about_dialog_copyright, "2020"));
        }

        View analyticsNoticeTextView = findViewById(R.id.analytics_notice);
        if (analyticsNoticeTextView != null) {
            boolean analyticsEnabled = Analytics.isStoredEnabled(this);
            // The notice is hidden only when analytics is stored as off and consent is not
            // required; either condition alone keeps it visible.
            if (!analyticsEnabled && !Consent.isRequired()) {
                analyticsNoticeTextView.setVisibility(View.GONE);
            } else {
                analyticsNoticeTextView.setVisibility(View.VISIBLE);
            }
        }

        View aboutSeparator = findViewById(R.id.about_separator);
        if (aboutSeparator != null) {
            aboutSeparator.setVisibility(View.VISIBLE);
        }

        // The separator stays shown while this view and the two below are hidden.
        View aboutMivorio = findViewById(R.id.about_mivorio);
        if (aboutMivorio != null) {
            aboutMivorio.setVisibility(View.GONE);
        }

        View mivorioLogo = findViewById(R.id.mivorio_logo);
        if (mivorioLogo != null) {
            mivorioLogo.setVisibility(View.GONE);
        }

        View mivorioBanner = findViewById(R.id.mivorio_banner);
        if (mivorioBanner != null) {
            mivorioBanner.setVisibility(View.GONE);
        }

        View customText = findViewById(R.id.custom_text);
        if (customText != null) {
            TextView customTextView = (TextView) customText;
            customTextView.setText(Html.fromHtml(getString(R.string.about_dialog_custom_text)));

            String errorMessage = getString(R.string.failed_to_open_url);
            // The returned instance is discarded; the movement method comes from the static
            // factory, which gets the error string for links that cannot be opened.
            LinkUtils.getInstance();
            customTextView.setMovementMethod(LinkUtils.createMovementMethod(errorMessage));

            customText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The up arrow finishes the activity, but the event still goes to the superclass, whose
        // result is returned.
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with onActivityStop in onStop, so tracking covers the time the screen is visible.
        Analytics.trackActivity(this, "About App");
    }

    @Override
    public void onStop() {
        super.onStop();
        Analytics.onActivityStop(this);
    }
}
