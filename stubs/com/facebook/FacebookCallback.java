package com.facebook;

/**
 * Facebook sign-in stand-in: the outcome of a sign-in.
 */
public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
