package net.mivorio.dev24266.app186185;

import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat
{
   @Override
   public final void a()
   {
      // Preferences are inflated from the XML before notification setup runs, which works on the
      // loaded preferences.
      a(R.xml.one_signal_preferences);
      NotificationSetup.configure(this);
   }
}
