package com.facebook.login.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginResult;

/**
 * Facebook sign-in stand-in: with no sign-in held, a click signs the stand-in's account in and
 * tells the registered callback (onError when the account cannot be read); with one held, a click
 * signs out.
 */
public class LoginButton extends Button {
    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAllCaps(false);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.rgb(0x3B, 0x59, 0x98));
        updateText();
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AccessToken.getCurrentAccessToken() != null) {
                    // Signs out at once, where the SDK first asks to confirm.
                    FacebookSdk.signOut();
                } else {
                    try {
                        AccessToken token = FacebookSdk.signIn();
                        if (callback != null) callback.onSuccess(new LoginResult(token));
                    } catch (FacebookException e) {
                        if (callback != null) callback.onError(e);
                    }
                }
                updateText();
            }
        });
    }

    /**
     * Ignored here; the SDK requests these permissions at sign-in.
     */
    public void setReadPermissions(String... permissions) {
    }

    public void setFragment(Fragment fragment) {
    }

    /**
     * The manager is ignored; the SDK delivers results through its onActivityResult.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    private void updateText() {
        setText(AccessToken.getCurrentAccessToken() == null ? "Log in with Facebook" : "Log out");
    }
}
