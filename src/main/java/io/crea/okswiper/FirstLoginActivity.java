package io.crea.okswiper;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

import io.crea.okswiper.fragments.FirstLoginFragment;

/**
 * Hosts a FirstLoginFragment in R.id.container and forwards activity results to it.
 */
public class FirstLoginActivity extends FragmentActivity {
    FirstLoginFragment requestingFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, or the window feature request fails.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.first_login_activity);

        // On recreation the manager has restored the attached fragment, so results go to that one.
        requestingFragment = savedInstanceState == null ? new FirstLoginFragment()
                : (FirstLoginFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        // On recreation the restored fragment is already attached, so only a fresh start adds one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, requestingFragment).commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards to the attached fragment, the one restored by the manager after recreation.
        requestingFragment.onActivityResult(requestCode, resultCode, data);
    }
}
