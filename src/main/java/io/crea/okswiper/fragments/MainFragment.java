/*
 * Runs the login screen, which turns a Facebook login into an account on the app's server. If the
 * Facebook SDK already holds an access token, the screen goes straight to HomeActivity. Otherwise
 * a successful Facebook login leads to a Graph "me" request, and the fields it returns are posted
 * to sign_up.php by goSignUp. A status of 1 from the server saves the new user and opens
 * FirstLoginActivity. A status of 2 first connects to SendBird and updates the chat profile, then
 * saves the user and opens HomeActivity. The progress dialog and the login button are shared by
 * all these callbacks: the button is hidden while a request runs and shown again on any error.
 */
package io.crea.okswiper.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.firebase.iid.FirebaseInstanceId;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.sendbird.android.SendBird;
import com.sendbird.android.SendBirdException;

import cz.msebera.android.httpclient.Header;

import io.crea.okswiper.FirstLoginActivity;
import io.crea.okswiper.HomeActivity;
import io.crea.okswiper.OkSwiper;
import io.crea.okswiper.R;
import io.crea.okswiper.data.User;
import io.crea.okswiper.sessions.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

public class MainFragment extends Fragment {


    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    private SessionManager session;
    /**
     * A single progress dialog, created only in the not-logged-in branch of onCreateView, reused
     * by showLoading, hideLoading and every sign-up callback to show the current step.
     */
    private SweetAlertDialog pDialog;
    private TextView app_name;
    private LoginButton loginButton;
    private TextView tos;
    /**
     * Created only when the login button is set up; Facebook's login result reaches the registered
     * callback only after onActivityResult passes it to this manager.
     */
    CallbackManager callbackManager;


    private FragmentActivity myContext;
    @Override
    public void onAttach(Activity activity) {
        // The cast needs the host activity to be a FragmentActivity, or attaching throws
        // ClassCastException.
        myContext=(FragmentActivity) activity;
        super.onAttach(activity);

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.main_fragment, container, false);

        // Built before the login check so the sign-up callbacks below can store the user in it.
        session = new SessionManager(getContext());
        // check if user isn't already logged in
        if(this.isFacebookLoggedIn()) {
            // goto home activity and end current activity
            Intent mIntent = new Intent(getActivity(), HomeActivity.class);
            // NEW_TASK with CLEAR_TASK removes the existing back stack, so pressing back from the
            // home screen cannot return to this login screen.
            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mIntent);
        } else {
            pDialog = new SweetAlertDialog(getContext(), SweetAlertDialog.PROGRESS_TYPE);

            app_name = (TextView) rootView.findViewById(R.id.app_name);
            tos = (TextView) rootView.findViewById(R.id.tos);
            tos.setClickable(true);
            // LinkMovementMethod makes links in the terms text respond to taps, not only render.
            tos.setMovementMethod(LinkMovementMethod.getInstance());

            Typeface font = Typeface.createFromAsset( getActivity().getAssets(), "fonts/lobster.ttf" );
            app_name.setTypeface(font);

            callbackManager = CallbackManager.Factory.create();
            loginButton = (LoginButton) rootView.findViewById(R.id.login_facebook_button);
            // The Graph callback reads email and birthday with getString, which throws
            // JSONException if the field is absent, so refusing these permissions ends in the
            // error dialog and not in a sign-up.
            loginButton.setReadPermissions("email", "user_photos", "user_birthday");
            // Binding the button to this fragment sends the login activity's result to this
            // fragment's onActivityResult, where it is forwarded to callbackManager.
            loginButton.setFragment(this);
            // Callback registration
            loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(final LoginResult loginResult) {
                    // With no token there is nothing to query, and the login silently does
                    // nothing.
                    if(loginResult.getAccessToken() != null) {
                        // get the current user facebook id
                        final String fb_id = loginResult.getAccessToken().getUserId();
                        // get infos using the facebook api

                        // facebook graph data request
                        GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject user, GraphResponse response) {
                                try {
                                    String fb_email = user.getString("email");
                                    String fb_birthday = user.getString("birthday");
                                    String fb_name = user.getString("name");
                                    String fb_gender = user.getString("gender");
                                    AccessToken access_token = loginResult.getAccessToken();
                                    String[] arrname = fb_name.split(" ", 2);
                                    // The username keeps the first word of the name plus the first
                                    // letter of the rest. For "Alex Kim Lee", split with limit 2
                                    // gives ["Alex", "Kim Lee"], so the result is "Alex K.". A
                                    // one-word name gives a one-element array and is used
                                    // unchanged.
                                    String username = arrname.length > 1 ? arrname[0]+" "+arrname[1].substring(0, 1)+"." : fb_name;
                                    // then go make sign up
                                    goSignUp(fb_id, username, fb_name, fb_email, fb_birthday, fb_gender, access_token);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    // Reached when any of the four fields is missing from the
                                    // Graph response; no request goes to the app's server.
                                    new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                                            .setTitleText("Oops...")
                                            .setContentText(getResources().getString(R.string.fb_login_error))
                                            .show();
                                }
                            }
                        });

                        Bundle parameters = new Bundle();
                        // Restricts the Graph response to these five fields; the callback reads
                        // name, email, gender and birthday from it, and the id comes from the
                        // token.
                        parameters.putString("fields", "id,name,email,gender,birthday");
                        request.setParameters(parameters);
                        // Runs in the background, and onCompleted is called with the result later.
                        request.executeAsync();
                    }
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onError(FacebookException exception) {
                    // Shows the same error text used for server failures; the login button stays
                    // visible so the user can retry.
                    SweetAlertDialog alert_dialog = new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE);
                    alert_dialog.setTitleText("Oops...")
                            .setContentText(getResources().getString(R.string.fb_login_error))
                            .show();
                }


            });
        }

        return rootView;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, the LoginButton callback registered in onCreateView would never
        // receive the login result.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }


    // ajax to sign up / sign in
    private void goSignUp(final String fb_id, final String username, final String name, final String email, final String birthday, final String gender, final AccessToken access_token) {
        // start ajax call in background

        AsyncHttpClient client = new AsyncHttpClient();

        // Casting the application context requires the app's Application class to be OkSwiper.
        String oneSignalId = ((OkSwiper)getActivity().getApplicationContext()).getOneSignalId();
        if(oneSignalId == null) {
            // An absent OneSignal id is replaced with an empty string, so the oneSignalId
            // parameter is always posted.
            oneSignalId = "";
        }
        RequestParams params = new RequestParams();
        params.put("fb_id", fb_id);
        params.put("username", username);
        params.put("name", name);
        params.put("email", email);
        params.put("birthday", birthday);
        params.put("gender", gender);
        params.put("oneSignalId", oneSignalId);

        // Posts the fields to sign_up.php under the configured server URL; the response handler
        // below decides which screen comes next.
        client.post(getResources().getString(R.string.server_url)+"/users/sign_up.php", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // called before request is started
                showLoading(getResources().getString(R.string.loading));
                // Hiding the button while the request runs stops a second login from starting;
                // onFailure and showLoginError make it visible again.
                loginButton.setVisibility(View.GONE);
            }


            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // called when response HTTP status is "200 OK"
                if (response != null && response.length > 0) {
                    try {
                        final JSONObject jsonResponse = new JSONObject(new String(response));
                        // Status 1 is taken as a newly created account, status 2 as an existing
                        // one; any other value, or a missing key, ends in showLoginError.
                        int status = jsonResponse.getInt("status");
                        if (status == 1) {
                            final int user_id = jsonResponse.getInt("user_id");
                            // The user id comes from the server, and the other values are the
                            // Facebook ones; the same User is stored in the session and on the
                            // application object.
                            final User currentUser = new User(user_id, username, email, gender, birthday);
                            session.updateSession(currentUser);
                            ((OkSwiper)getActivity().getApplicationContext()).setCurrentUser(currentUser);

                            pDialog.setContentText(getResources().getString(R.string.creating_your_account));

                            final Handler handler = new Handler();

                            // The 2000 ms delay keeps the "creating your account" text on screen
                            // before the dialog closes and FirstLoginActivity replaces the task.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // end loading and redirect to first login page
                                    hideLoading();
                                    // goto first login activity and end current activity
                                    Intent mIntent = new Intent(getActivity(), FirstLoginActivity.class);
                                    mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(mIntent);
                                }
                            }, 2000);

                        } else if (status == 2)  {
                            pDialog.setContentText(getResources().getString(R.string.signing_in));
                            // user already signed in
                            final int user_id = jsonResponse.getInt("user_id");
                            // connect to SendBird, then start the home activity
                            final String url = jsonResponse.getString("url");
                            // SendBird must be initialised with the app id before connect; the
                            // SendBird user id is the server's numeric user id as a string.
                            SendBird.init(getResources().getString(R.string.sendbird_app_id), getContext());
                            SendBird.connect(Integer.toString(user_id), new SendBird.ConnectHandler() {
                                @Override
                                public void onConnected(com.sendbird.android.User user, SendBirdException e) {
                                    // Registering a push token is attempted only when Firebase
                                    // already has one; without one a log line is the only effect.
                                    if(FirebaseInstanceId.getInstance().getToken() == null) {
                                        Log.e("nope", "not working");
                                    } else {
                                        SendBird.registerPushTokenForCurrentUser(FirebaseInstanceId.getInstance().getToken(),
                                                new SendBird.RegisterPushTokenWithStatusHandler() {
                                                    @Override
                                                    public void onRegistered(SendBird.PushTokenRegistrationStatus status, SendBirdException e) {
                                                        if (e != null) {
                                                            // Error.
                                                            Log.e("can't register", e.getLocalizedMessage());
                                                        } else {

                                                            Log.e("push registered", "yeah");
                                                        }
                                                    }
                                                });
                                    }
                                    // On a connect error the flow stops here, so no session is
                                    // saved and no redirect happens.
                                    if (e != null) {    // Error.
                                        Log.e("test", e.toString());
                                        showLoginError();
                                        return;
                                    }
                                    // Sets the SendBird nickname to the shortened username and the
                                    // profile image to the URL from the server.
                                    SendBird.updateCurrentUserInfo(username, url, new SendBird.UserInfoUpdateHandler() {
                                        @Override
                                        public void onUpdated(SendBirdException e) {

                                            if (e != null) {    // Error.
                                                Log.e("test2", e.toString());
                                                showLoginError();
                                            } else {
                                                // login and redirect to the home activity
                                                final User currentUser = new User(user_id, username, email, gender, birthday);
                                                // The user is saved only after both SendBird steps
                                                // succeed, so a chat failure leaves no session
                                                // behind.
                                                session.updateSession(currentUser);
                                                ((OkSwiper)getActivity().getApplicationContext()).setCurrentUser(currentUser);
                                                final Handler handler = new Handler();
                                                // The 1000 ms delay keeps the "signing in" text
                                                // visible before HomeActivity replaces the task.
                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // end loading and redirect to home page
                                                        hideLoading();
                                                        // goto home activity and end current activity
                                                        Intent mIntent = new Intent(getActivity(), HomeActivity.class);
                                                        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                        startActivity(mIntent);
                                                    }
                                                }, 1000);
                                            }
                                        }
                                    });
                                }
                            });
                        } else {
                            showLoginError();
                        }
                    } catch (Exception e) {
                        // Catches JSON errors from parsing the body or reading keys, and shows the
                        // login error.
                        e.printStackTrace();
                        showLoginError();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                hideLoading();
                // Reached on a non-2xx response or when the request cannot be completed; the
                // dialog is closed before the error is shown.
                SweetAlertDialog alert_dialog = new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE);
                alert_dialog.setTitleText("Oops...")
                        .setContentText(getResources().getString(R.string.fb_login_error))
                        .show();
                // let the user do facebook login again
                loginButton.setVisibility(View.VISIBLE);

            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }
        });
    }


    private void showLoading(String text) {
        pDialog.getProgressHelper().setBarColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
        pDialog.setTitleText(text);
        // Making the dialog non-cancelable stops the user from dismissing it while a request or
        // redirect is pending.
        pDialog.setCancelable(false);
        pDialog.show();
    }

    public void hideLoading() {
        pDialog.dismiss();
    }

    /** Ends the loading, shows the error alert and brings the login button back, so that the user can try again. */
    private void showLoginError() {
        // The callbacks that call this can arrive after the fragment is detached, and getResources
        // or getContext cannot be used then.
        if (!isAdded())
            return;
        hideLoading();
        new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                .setTitleText("Oops...")
                .setContentText(getResources().getString(R.string.fb_login_error))
                .show();
        loginButton.setVisibility(View.VISIBLE);
    }

    public boolean isFacebookLoggedIn() {
        // Only checks that the SDK holds a current token; no server or SendBird state is
        // consulted.
        return AccessToken.getCurrentAccessToken() != null;
    }

}
