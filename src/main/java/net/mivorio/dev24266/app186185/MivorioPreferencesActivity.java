/*
 * Shows MivorioPreferencesFragment as the whole content of a screen whose Up arrow closes it.
 */
package net.mivorio.dev24266.app186185;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The settings screen: shows MivorioPreferencesFragment under an action bar with Up.
 */
public class MivorioPreferencesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // After recreation the fragment manager restores the fragment from saved state, so adding
        // it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new MivorioPreferencesFragment())
                    .commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up only finishes this activity, so whatever screen lies below it in the back stack shows
        // again.
        finish();
        return true;
    }
}
