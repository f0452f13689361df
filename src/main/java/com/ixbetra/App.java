package com.ixbetra;

import android.app.Application;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/**
 * The app's start: sets Calligraphy's default font once, for every screen that wraps its context.
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Set once per process before any activity exists, so every screen wrapped with
        // CalligraphyContextWrapper gets this font.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/IRANSansWeb.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build());
    }
}
