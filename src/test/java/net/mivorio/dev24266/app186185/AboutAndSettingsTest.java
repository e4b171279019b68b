/*
 * Checks the about and settings screens under Robolectric, reaching each through a web screen's
 * options menu. Tests cover what the about screen shows, when its analytics notice is visible, and
 * how the stored "enable_analytics" preference reaches the analytics SDK's opt-out flag. The SDK
 * instance outlives each test, so the @After method turns the opt-out off again; otherwise one
 * test's opt-out would carry into the next.
 */
package net.mivorio.dev24266.app186185;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AboutAndSettingsTest {

    @After
    public void optAnalyticsInAgain() {
        GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).setAppOptOut(false);
    }

    /** Chooses the item in a web screen's options menu and gives the intent it starts. */
    private static Intent chooseFromMenu(int itemId) {
        // setup() runs the screen through create, start and resume.
        MivorioActivity screen = Robolectric.buildActivity(Website788677.class).setup().get();
        // Runs work the screen posted to the main looper during setup, before its toolbar menu is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        screen.onOptionsItemSelected(screen.toolbar.getMenu().findItem(itemId));
        // Robolectric records the started intent but does not launch it, so callers build the next
        // activity from this intent themselves.
        return shadowOf(screen).getNextStartedActivity();
    }

    private static MivorioAboutActivity startAbout() {
        return Robolectric.buildActivity(MivorioAboutActivity.class).setup().get();
    }

    private static String text(MivorioAboutActivity about, int id) {
        return ((TextView) about.findViewById(id)).getText().toString();
    }

    @Test
    public void aboutOpensFromTheMenuAndShowsTheNoticeAsStoredOrRequired() {
        Intent intent = chooseFromMenu(R.id.about_app);
        // The about screen is built from the very intent the menu produced.
        MivorioAboutActivity about = Robolectric.buildActivity(MivorioAboutActivity.class, intent).setup().get();
        assertEquals(MivorioAboutActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("About Mivorio App", about.getSupportActionBar().getTitle().toString());
        assertEquals("Version 5.3.20", text(about, R.id.app_version));
        assertEquals("Build 5.3.20/2.0", text(about, R.id.build_version));
        assertEquals("Copyright © 2020", text(about, R.id.copyright));
        assertEquals(View.VISIBLE, about.findViewById(R.id.analytics_notice).getVisibility());

        // commit() writes synchronously, so the next activity built below already reads analytics
        // as off.
        PreferenceManager.getDefaultSharedPreferences(about).edit().putBoolean("enable_analytics", false).commit();
        assertEquals(View.GONE, startAbout().findViewById(R.id.analytics_notice).getVisibility());
        Locale locale = Locale.getDefault();
        // Under a German default locale the notice stays visible even with analytics off. The
        // previous locale is restored in finally, so later tests do not run in German.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals(View.VISIBLE, startAbout().findViewById(R.id.analytics_notice).getVisibility());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void aLinkOfTheCustomTextThatNoAppOpensShowsTheMessage() {
        TextView custom = (TextView) startAbout().findViewById(R.id.custom_text);
        Spanned text = (Spanned) custom.getText();
        // The span that the movement method clicks when the link is tapped.
        ClickableSpan link = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        // With activity checking on, a startActivity that no activity resolves throws
        // ActivityNotFoundException instead of passing silently. That is the path that shows this
        // message.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        link.onClick(custom);
        assertEquals("Unable to open https://www.mivorio.test/", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsOpenFromTheMenuAndTurningAnalyticsOffOptsOut() {
        Intent intent = chooseFromMenu(R.id.app_settings);
        MivorioPreferencesActivity settings = Robolectric.buildActivity(MivorioPreferencesActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MivorioPreferencesActivity.class.getName(), intent.getComponent().getClassName());
        // The settings activity hosts its preference fragment in the content view.
        MivorioPreferencesFragment fragment = (MivorioPreferencesFragment) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        SwitchPreferenceCompat analytics = (SwitchPreferenceCompat) fragment.findPreference("enable_analytics");
        // Analytics starts switched on by default.
        assertTrue(analytics.isChecked());

        // The first list row is the analytics switch; clicking it turns the switch off.
        fragment.getListView().getChildAt(0).performClick();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("enable_analytics", true));
        // Turning the preference off also sets the SDK's opt-out.
        assertTrue(GoogleAnalytics.getInstance(settings).getAppOptOut());
    }

    @Test
    public void anOptOutStoredInSettingsHoldsWhenTheAppStartsAgain() {
        MivorioApplication app = (MivorioApplication) RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enable_analytics", false).commit();
        // The app's process starts again; the opt-out the analytics SDK held in memory is gone.
        GoogleAnalytics.getInstance(app).setAppOptOut(false);
        // Runs the application's start-up again. It has to read the stored preference and opt out
        // of analytics before any screen opens.
        app.onCreate();

        EasyTracker tracker = EasyTracker.getInstance(app);
        // Hits counted before the dashboard opens. An unchanged count afterwards shows the screen
        // sent nothing while opted out.
        int hits = tracker.hits.size();
        Robolectric.buildActivity(Dashboard_000.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(hits, tracker.hits.size());
    }
}
