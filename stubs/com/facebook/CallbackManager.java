package com.facebook;

import android.content.Intent;

/**
 * Facebook sign-in stand-in: the stand-in's sign-in answers at once, so no activity result is
 * ever the SDK's.
 */
public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    // Always false here; the SDK's manager returns true for a request code it
                    // handles.
                    return false;
                }
            };
        }
    }
}
