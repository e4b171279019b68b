/*
 * Builds a preference screen from an XML resource, then hands the fragment to
 * NotificationSetup.configure once those preferences are added.
 */
package net.mivorio.dev24266.app186185;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat
{
   @Override
   public final void onCreatePreferences(Bundle savedInstanceState, String rootKey)
   {
      addPreferencesFromResource(R.xml.one_signal_preferences);
      NotificationSetup.configure(this);
   }
}
