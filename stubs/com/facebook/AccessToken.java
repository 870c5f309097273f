package com.facebook;

/**
 * Facebook sign-in stand-in: the token of the signed-in account; the current one, if any, is the
 * sign-in that the app holds.
 */
public final class AccessToken {
    static AccessToken current;
    private final String token;
    private final String userId;

    AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        // Nothing is cached here, unlike the SDK; FacebookSdk.signIn stores the sign-in.
        AccessToken old = current;
        current = accessToken;
        AccessTokenTracker.tokenChanged(old, accessToken);
    }
}
