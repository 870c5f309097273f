package com.google.firebase;

import android.content.Context;

/**
 * Push stand-in (Firebase is not served): the default app, which exists once initializeApp ran.
 */
public class FirebaseApp {
    private static FirebaseApp instance;
    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized FirebaseApp getInstance() {
        if (instance == null)
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
        return instance;
    }

    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        if (options == null) throw new IllegalArgumentException("No FirebaseOptions");
        // A second call replaces the default app; Firebase throws IllegalStateException instead.
        instance = new FirebaseApp(context);
        return instance;
    }

    public Context getApplicationContext() {
        return context;
    }
}
