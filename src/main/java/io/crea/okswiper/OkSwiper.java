/*
 * Application subclass that, at process start, stores itself in a static field and sets up icon
 * fonts, the SendBird chat SDK, Firebase and the Facebook SDK. It keeps the current user in
 * memory, taken from SessionManager when a login exists, and exposes that user and the instance
 * through accessors.
 */
package io.crea.okswiper;

import android.app.Application;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;
import com.sendbird.android.SendBird;

import io.crea.okswiper.data.User;
import io.crea.okswiper.sessions.SessionManager;

public class OkSwiper extends Application {
    private User currentUser;
    private String oneSignalId;
    private SessionManager session;
    private static OkSwiper Instance;

    @Override
    public void onCreate() {
        super.onCreate();

        Instance = this;
        session = new SessionManager(getApplicationContext());

        //Fonts Awesomes
        Iconify.with(new FontAwesomeModule());

        // Chat
        SendBird.init(getResources().getString(R.string.sendbird_app_id), getApplicationContext());

        //Firebase
        try {
            // Firebase getInstance throws IllegalStateException when no default app exists, so
            // initialization from resources runs only in that case.
            FirebaseApp.getInstance();
        } catch (IllegalStateException e) {
            FirebaseApp.initializeApp(this.getApplicationContext(), FirebaseOptions.fromResource(this.getApplicationContext()));
        }

        // At startup currentUser is null exactly when the session reports no login; setCurrentUser
        // can replace it later.
        if (session.isLoggedIn())
            currentUser = session.getCurrentUser();
        else
            currentUser = null;
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);
    }

    public void setCurrentUser(User u) {
        currentUser = u;
    }

    public User getCurrentUser() {
        return currentUser;
    }

    /**
     * Returns null until onCreate has stored the instance.
     */
    public static synchronized OkSwiper getInstance() {
        return Instance;
    }

    public String getOneSignalId() {
        return oneSignalId;
    }
}
