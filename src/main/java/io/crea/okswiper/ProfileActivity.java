/*
 * Hosts one ProfileFragment for the profile named by the launching intent's "profile_id" extra. A
 * zero or absent id logs an error, shows an error toast and finishes before any fragment is
 * created. Otherwise the id is copied onto the new or restored fragment on each creation, and the
 * fragment is added to the container only on first creation. Activity results and permission
 * results go on to that fragment.
 */
package io.crea.okswiper;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Window;

import com.sdsmdg.tastytoast.TastyToast;

import io.crea.okswiper.fragments.ProfileFragment;

public class ProfileActivity extends AppCompatActivity {
    ProfileFragment requestingFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.profile_activity);

        Intent myIntent = getIntent();
        // Absence of the extra yields 0, treated the same as an explicit zero id.
        int profile_id = myIntent.getIntExtra("profile_id", 0);
        if (profile_id == 0) {
            Log.e("test", "oops");
            TastyToast.makeText(this, getResources().getString(R.string.user_not_exist_anymore), TastyToast.LENGTH_LONG, TastyToast.ERROR);
            finish();
            // Leaving here means requestingFragment is never assigned and stays null.
            return;
        } else {
            // profile_id is set directly, so on recreation it is set again on the restored fragment.
            requestingFragment = savedInstanceState == null ? new ProfileFragment()
                    : (ProfileFragment) getSupportFragmentManager().findFragmentById(R.id.container);
            requestingFragment.profile_id = profile_id;
        }

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, requestingFragment).commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        requestingFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Guards the case where onCreate returned early on a zero id.
        if (requestingFragment != null)
            requestingFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
