package net.mivorio.dev24266.app186185;

import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Connects the settings screen's preferences to what they control.
 */
public final class NotificationSetup {

    private NotificationSetup() {
    }

    /** The analytics switch opts Analytics out when it is turned off, and in again when on. */
    static void configure(PreferenceFragmentCompat fragment) {
        fragment.findPreference("enable_analytics").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The switch's new value is true when enabled, so it is negated to pass whether to
                // opt out.
                Analytics.handlePreferenceChange(preference.getContext(), !(Boolean) newValue);
                // Returning true lets the preference store its new value.
                return true;
            }
        });
    }
}
