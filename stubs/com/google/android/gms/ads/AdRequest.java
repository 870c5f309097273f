package com.google.android.gms.ads;

/**
 * Ad service stand-in: a request for a banner.
 */
public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
