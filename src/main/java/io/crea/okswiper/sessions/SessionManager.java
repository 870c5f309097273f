/*
 * Keeps the signed-in user's fields and a logged-in flag in one private SharedPreferences file.
 * updateSession writes them all in one batch, and getCurrentUser rebuilds a User from them.
 * logoutUser wipes the file, which makes isLoggedIn false again.
 */
package io.crea.okswiper.sessions;

import android.content.Context;
import android.content.SharedPreferences;

import io.crea.okswiper.data.User;

/**
 * Keeps the signed-in user in SharedPreferences, so that the next start restores it.
 */
public class SessionManager {
    private static final String PREF_NAME = "okswiper_session";
    private static final String KEY_IS_LOGGED_IN = "is_logged_in";

    private final SharedPreferences pref;

    public SessionManager(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Only updateSession sets this flag, so it reads false before any update and after logoutUser.
     */
    public boolean isLoggedIn() {
        return pref.getBoolean(KEY_IS_LOGGED_IN, false);
    }

    /**
     * Does not check isLoggedIn: with nothing stored, it returns a User with id 0 and null
     * strings.
     */
    public User getCurrentUser() {
        return new User(pref.getInt("user_id", 0), pref.getString("username", null),
                pref.getString("email", null), pref.getString("gender", null),
                pref.getString("birthday", null));
    }

    /**
     * apply writes to disk later but updates the in-memory values at once, so a read right after
     * this sees the new user.
     */
    public void updateSession(User user) {
        pref.edit()
                .putBoolean(KEY_IS_LOGGED_IN, true)
                .putInt("user_id", user.user_id)
                .putString("username", user.username)
                .putString("email", user.email)
                .putString("gender", user.gender)
                .putString("birthday", user.birthday)
                .apply();
    }

    /**
     * clear removes every key, the logged-in flag included.
     */
    public void logoutUser() {
        pref.edit().clear().apply();
    }
}
