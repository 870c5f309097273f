package com.facebook;

/**
 * Facebook sign-in stand-in: a sign-in that failed.
 */
public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
