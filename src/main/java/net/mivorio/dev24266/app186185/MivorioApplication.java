package net.mivorio.dev24266.app186185;

import android.app.Application;

/**
 * Starts analytics once, when the app's process starts, with the user's stored choice.
 */
public class MivorioApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Analytics.initialize(this);
        // The stored choice is applied only after initialize has run.
        Analytics.applyStoredPreference(this);
    }
}
