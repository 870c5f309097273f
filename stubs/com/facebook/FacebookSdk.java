package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;

/**
 * Stand-in for Facebook's sign-in service (the served SDK only reaches Facebook's own hosts).
 * The account that signs in, with its albums and photos, is read from the JSON file named by the
 * system property okswiper.facebook.account (default stubs/facebook/account.json); the sign-in is
 * kept in SharedPreferences and restored by sdkInitialize, as the SDK keeps it across starts.
 */
public final class FacebookSdk {
    private static Context context;
    static JSONObject account;

    public static synchronized void sdkInitialize(Context applicationContext) {
        context = applicationContext.getApplicationContext();
        account = null;
        AccessToken token = null;
        try {
            String saved = prefs().getString("account", null);
            if (saved != null) {
                account = new JSONObject(saved);
                // The restored token holds only its string and the user id, while the SDK's cached
                // token also keeps permissions and expiry.
                token = new AccessToken(prefs().getString("token", null), account.getString("id"));
            }
        } catch (JSONException e) {
            account = null;
        }
        // a new app process: no tracker has heard of a token yet
        AccessToken.current = token;
    }

    public static synchronized AccessToken signIn() {
        String path = System.getProperty("okswiper.facebook.account", "stubs/facebook/account.json");
        try {
            String json = new String(Files.readAllBytes(Paths.get(path)), "UTF-8");
            JSONObject signedIn = new JSONObject(json);
            AccessToken token = new AccessToken(UUID.randomUUID().toString(), signedIn.getString("id"));
            prefs().edit().putString("account", json).putString("token", token.getToken()).apply();
            account = signedIn;
            AccessToken.setCurrentAccessToken(token);
            return token;
        } catch (IOException | JSONException e) {
            throw new FacebookException("Cannot read the Facebook account " + path + ": " + e);
        }
    }

    public static synchronized void signOut() {
        prefs().edit().clear().apply();
        account = null;
        AccessToken.setCurrentAccessToken(null);
    }

    private static SharedPreferences prefs() {
        return context.getSharedPreferences("facebook_stand_in", Context.MODE_PRIVATE);
    }
}
