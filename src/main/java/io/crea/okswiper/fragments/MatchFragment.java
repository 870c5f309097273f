/*
 * Shows the match screen for the current user and another profile, whose id is read from the
 * public profile_id field. Without a Facebook token it sends the user to MainActivity. Otherwise
 * it asks get_matched_user_infos.php for both users, shows the other user's name, and loads both
 * photos. At the same time it connects to SendBird as the current user and creates a group channel
 * with the two ids, keeping the channel URL. The message button opens the chat only after that URL
 * has arrived.
 */
package io.crea.okswiper.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.dd.CircularProgressButton;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.sdsmdg.tastytoast.TastyToast;
import com.sendbird.android.GroupChannel;
import com.sendbird.android.SendBird;
import com.sendbird.android.SendBirdException;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import io.crea.okswiper.MainActivity;
import io.crea.okswiper.OkSwiper;
import io.crea.okswiper.ProfileActivity;
import io.crea.okswiper.R;
import io.crea.okswiper.data.User;
import io.crea.okswiper.sendbird.SendBirdGroupChatActivity;
import io.crea.okswiper.sessions.SessionManager;

import java.util.ArrayList;

import org.json.JSONObject;

public class MatchFragment extends Fragment {

    private CircularImageView profile_user_1;
    private CircularImageView profile_user_2;
    private TextView you_and_user_txt;
    private CircularProgressButton continue_btn;
    private CircularProgressButton send_msg_btn;

    AccessTokenTracker accessTokenTracker;
    CallbackManager callbackManager;
    private SweetAlertDialog pDialog;

    private SessionManager session;
    // store matched info
    public String one_signal_id;
    /**
     * Read by onCreateView for both the server request and the channel members, and by the click
     * handlers, so it must hold the other user's id before the view is created.
     */
    public int profile_id;
    private User currentUser = null;
    /**
     * Stays null until channel creation succeeds; until then the message button does nothing.
     */
    private String channel_url;


    public MatchFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        final View rootView = inflater.inflate(R.layout.match_fragment, container, false);

        session = new SessionManager(getActivity());
        // The current user comes from the application object, and its user_id is read right away,
        // so it must be set before this screen opens.
        currentUser = ((OkSwiper)getActivity().getApplicationContext()).getCurrentUser();

        if(!this.isFacebookLoggedIn()) {
            // goto main activity and end current activity
            Intent mIntent = new Intent(getActivity(), MainActivity.class);
            // Clearing the task means back cannot return to the match screen once the login screen
            // is shown.
            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mIntent);
        } else {
            // get user infos
            goGetUserInfos();

            SendBird.init(getResources().getString(R.string.sendbird_app_id), getContext());
            // The SendBird user id is the numeric app user id as a string, matching the id used
            // when signing in.
            SendBird.connect(Integer.toString(currentUser.user_id), new SendBird.ConnectHandler() {
                @Override
                public void onConnected(com.sendbird.android.User user, SendBirdException e) {
                    final ArrayList<String> userIds = new ArrayList<>();
                    userIds.add(Integer.toString(currentUser.user_id));
                    userIds.add(Integer.toString(profile_id));

                    // The member list is the current user and the matched profile; with the
                    // distinct flag false, SendBird creates a new channel on each call instead of
                    // reusing one with the same members.
                    GroupChannel.createChannelWithUserIds(userIds, false, new GroupChannel.GroupChannelCreateHandler() {
                        @Override
                        public void onResult(GroupChannel groupChannel, SendBirdException e) {
                            if (e != null) {
                                // Error.
                                Log.e("MESS", e.getLocalizedMessage());
                                // The callback can come after the fragment is detached, and
                                // getContext or getResources cannot be used then.
                                if (isAdded())
                                    Toast.makeText(getContext(), getResources().getString(R.string.oops_error), Toast.LENGTH_LONG).show();
                            } else {
                                channel_url = groupChannel.getUrl();
                            }
                        }
                    });
                }
            });

            pDialog = new SweetAlertDialog(getContext(), SweetAlertDialog.PROGRESS_TYPE);
            you_and_user_txt = (TextView) rootView.findViewById(R.id.you_and_user_txt);
            profile_user_1 = (CircularImageView) rootView.findViewById(R.id.profile_user_1);
            // The first avatar shows the matched user's photo, so tapping it opens that user's
            // profile.
            profile_user_1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // on se retrouve sur la page profil du user
                    Intent mIntent = new Intent(getContext(), ProfileActivity.class);
                    mIntent.putExtra("profile_id", profile_id);
                    startActivity(mIntent);
                }
            });

            profile_user_2 = (CircularImageView) rootView.findViewById(R.id.profile_user_2);
            // The second avatar shows the current user's photo and opens the current user's own
            // profile.
            profile_user_2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // on se retrouve sur la page profil du user
                    Intent mIntent = new Intent(getContext(), ProfileActivity.class);
                    mIntent.putExtra("profile_id", currentUser.user_id);
                    startActivity(mIntent);
                }
            });

            continue_btn = (CircularProgressButton) rootView.findViewById(R.id.continue_btn);
            continue_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // quit this activity and return in previous activity
                    getActivity().finish();
                }
            });

            send_msg_btn = (CircularProgressButton) rootView.findViewById(R.id.send_msg_btn);
            send_msg_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // on se retrouve dans la page du chat
                    if (channel_url != null) {
                        Intent mIntent = new Intent(getContext(), SendBirdGroupChatActivity.class);
                        // The chat screen receives the existing channel URL and the other user's
                        // id.
                        mIntent.putExtra("channel_url", channel_url);
                        mIntent.putExtra("profile_id", profile_id);
                        startActivity(mIntent);
                    }
                }
            });
        }


        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private void showLoading(String text) {
        pDialog.getProgressHelper().setBarColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
        pDialog.setTitleText(text);
        pDialog.setCancelable(false);
        // Non-cancelable, so the user cannot dismiss it while work is pending.
        pDialog.show();
    }

    public void hideLoading() {
        pDialog.dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The tracker is stopped only if one was assigned.
        if (accessTokenTracker != null)
            accessTokenTracker.stopTracking();
    }

    public boolean isFacebookLoggedIn() {
        return AccessToken.getCurrentAccessToken() != null;
    }


    private void goGetUserInfos() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        // Both ids go to the server, which returns the data of the matched user and of the current
        // user.
        params.put("user_id", currentUser.user_id);
        params.put("profile_id", profile_id);

        client.post(getResources().getString(R.string.server_url)+"/users/get_matched_user_infos.php", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // called before request is started
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                if (response != null && response.length > 0) {
                    try {
                        final JSONObject jsonResponse = new JSONObject(new String(response));
                        // Status 2 means the user is not logged in on the server, and status 3
                        // means the matched user no longer exists; both show an error toast and
                        // restart at MainActivity. Any other status is read as success.
                        int status = jsonResponse.getInt("status");
                        if (status == 2) {
                            hideLoading();
                            TastyToast.makeText(getContext(), getResources().getString(R.string.user_not_logged_in), Toast.LENGTH_LONG, TastyToast.ERROR);
                            // then redirect to the main activity
                            Intent mIntent = new Intent(getActivity(), MainActivity.class);
                            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(mIntent);
                        } else if (status == 3) {
                            hideLoading();
                            TastyToast.makeText(getContext(), getResources().getString(R.string.user_not_exist_anymore), Toast.LENGTH_LONG, TastyToast.ERROR);
                            // then redirect to the main activity
                            Intent mIntent = new Intent(getActivity(), MainActivity.class);
                            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(mIntent);
                        } else {
                            // get the user infos
                            JSONObject userSettings = jsonResponse.getJSONObject("user");
                            JSONObject currentUserInfos = jsonResponse.getJSONObject("current_user");
                            // user settings
                            userSettings.getString("gender");
                            userSettings.getInt("age");
                            final String username = userSettings.getString("username");
                            final String photo_url = userSettings.getString("url");
                            final String current_photo_url = currentUserInfos.getString("url");

                            // The format string gets the matched user's username as its argument.
                            you_and_user_txt.setText(String.format(getResources().getString(R.string.you_and_username_liked), username));

                            if (photo_url != null) {
                                // The default avatar shows until the download finishes; fit with
                                // centerCrop scales the image to fill the round view.
                                Picasso.with(getContext())
                                        .load(photo_url)
                                        .placeholder(R.drawable.avatar_default)
                                        .fit()
                                        .centerCrop()
                                        .into(profile_user_1);
                            }

                            if (photo_url != null) {
                                // Loads the current user's photo, from the current_user object,
                                // into the second avatar.
                                Picasso.with(getContext())
                                        .load(current_photo_url)
                                        .placeholder(R.drawable.avatar_default)
                                        .fit()
                                        .centerCrop()
                                        .into(profile_user_2);
                            }
                        }
                    } catch (Exception e) {
                        // Catches missing keys or malformed JSON; the toast is shown only while
                        // the fragment is attached.
                        e.printStackTrace();
                        if (isAdded())
                            Toast.makeText(getContext(), getResources().getString(R.string.oops_error), Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(final int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }
        });
    }

}
