package com.facebook.login;

import com.facebook.AccessToken;

/**
 * Facebook sign-in stand-in: the token that a sign-in gave.
 */
public class LoginResult {
    private final AccessToken accessToken;

    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
