package com.facebook.appevents;

import android.app.Application;

/**
 * Facebook analytics stand-in: app activations are not reported anywhere.
 */
public class AppEventsLogger {
    /**
     * Does nothing here; the SDK logs an app activation event.
     */
    public static void activateApp(Application application) {
    }
}
