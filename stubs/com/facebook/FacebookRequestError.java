package com.facebook;

/**
 * Facebook Graph stand-in: why a Graph request failed.
 */
public final class FacebookRequestError {
    private final String errorMessage;

    FacebookRequestError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "{HttpStatus: 400, errorMessage: " + errorMessage + "}";
    }
}
