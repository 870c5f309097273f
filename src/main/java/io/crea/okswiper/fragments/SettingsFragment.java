package io.crea.okswiper.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;

import io.crea.okswiper.MainActivity;
import io.crea.okswiper.OkSwiper;
import io.crea.okswiper.R;
import io.crea.okswiper.sessions.SessionManager;

/**
 * The Facebook button signs out; once the sign-in is gone the session is cleared and the login
 * screen opens as a new task.
 */
public class SettingsFragment extends Fragment {
    AccessTokenTracker accessTokenTracker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.settings_fragment, container, false);

        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                if (currentAccessToken == null) {
                    new SessionManager(getActivity()).logoutUser();
                    ((OkSwiper) getActivity().getApplicationContext()).setCurrentUser(null);
                    Intent mIntent = new Intent(getActivity(), MainActivity.class);
                    mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(mIntent);
                }
            }
        };
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        accessTokenTracker.stopTracking();
    }
}
