package com.google.firebase.iid;

import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import java.util.UUID;

/**
 * Push stand-in (Firebase is not served): the push token of this install, made once and kept;
 * null while no FirebaseApp is initialized.
 */
public class FirebaseInstanceId {
    public static FirebaseInstanceId getInstance() {
        // Never throws; Firebase's throws without a default app.
        return new FirebaseInstanceId();
    }

    public String getToken() {
        FirebaseApp app;
        try {
            app = FirebaseApp.getInstance();
        } catch (IllegalStateException e) {
            return null;
        }
        SharedPreferences prefs = app.getApplicationContext().getSharedPreferences("firebase_iid", 0);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).apply();
        }
        return token;
    }
}
