package com.google.firebase;

import android.content.Context;

/**
 * Push stand-in (Firebase is not served): the app id read from the app's google_app_id string.
 */
public final class FirebaseOptions {
    final String applicationId;

    private FirebaseOptions(String applicationId) {
        this.applicationId = applicationId;
    }

    /** Null when the app has no google_app_id string, as Firebase answers. */
    public static FirebaseOptions fromResource(Context context) {
        int id = context.getResources().getIdentifier("google_app_id", "string", context.getPackageName());
        return id == 0 ? null : new FirebaseOptions(context.getString(id));
    }
}
