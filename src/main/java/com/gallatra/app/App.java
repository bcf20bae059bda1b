package com.gallatra.app;

import android.app.Application;

import com.gallatra.app.utils.PreferenceManager;

/**
 * Opens the preferences before any screen reads them.
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        PreferenceManager.init(this);
    }
}
