/*
 * Hosts one MatchFragment for the profile named by the launching intent's "profile_id" extra, or
 * closes at once with an error toast when that id is zero. On each creation the id and the
 * "one_signal_id" extra are copied onto the fragment, which is added to the container only on
 * first creation. Activity results and permission results are then forwarded to that fragment.
 */
package io.crea.okswiper;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;

import com.sdsmdg.tastytoast.TastyToast;

import io.crea.okswiper.fragments.MatchFragment;

public class MatchActivity extends AppCompatActivity {
    MatchFragment requestingFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.match_activity);

        Intent myIntent = getIntent();
        // An absent extra reads as 0, so a missing id and an explicit zero both take the error
        // branch below.
        int profile_id = myIntent.getIntExtra("profile_id", 0);
        String one_signal_id = myIntent.getStringExtra("one_signal_id");
        if (profile_id == 0) {
            TastyToast.makeText(this, getResources().getString(R.string.user_not_exist_anymore), TastyToast.LENGTH_LONG, TastyToast.ERROR);
            finish();
            // Returning here skips the fragment setup, leaving requestingFragment null for the
            // rest of this activity's life.
            return;
        } else {
            // Fields are set directly, so on recreation they are set again on the fragment that the
            // manager restored, which is the attached one.
            requestingFragment = savedInstanceState == null ? new MatchFragment()
                    : (MatchFragment) getSupportFragmentManager().findFragmentById(R.id.container);
            requestingFragment.profile_id = profile_id;
            requestingFragment.one_signal_id = one_signal_id;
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

        // Null when onCreate left early on a zero profile id.
        if (requestingFragment != null)
            requestingFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
