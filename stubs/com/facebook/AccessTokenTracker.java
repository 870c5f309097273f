package com.facebook;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Facebook sign-in stand-in: hears every change of the current AccessToken, from its creation
 * until stopTracking.
 */
public abstract class AccessTokenTracker {
    private static final List<AccessTokenTracker> trackers = new CopyOnWriteArrayList<>();

    public AccessTokenTracker() {
        trackers.add(this);
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    public void stopTracking() {
        trackers.remove(this);
    }

    /**
     * Calls trackers directly on the setter's thread, not through the SDK's local broadcast.
     */
    static void tokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
        if (oldAccessToken == currentAccessToken) return;
        for (AccessTokenTracker tracker : trackers)
            tracker.onCurrentAccessTokenChanged(oldAccessToken, currentAccessToken);
    }
}
