package io.crea.okswiper;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import io.crea.okswiper.fragments.SettingsFragment;

/**
 * Hosts a SettingsFragment in R.id.container; unlike the others it keeps the title bar.
 */
public class SettingsActivity extends AppCompatActivity {
    SettingsFragment requestingFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_activity);

        // On recreation the manager has restored the attached fragment, so results go to that one.
        requestingFragment = savedInstanceState == null ? new SettingsFragment()
                : (SettingsFragment) getSupportFragmentManager().findFragmentById(R.id.container);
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
