/*
 * Runs the first-login screen. With no Facebook token it sends the user back to MainActivity.
 * Otherwise it finds the first Facebook album whose name contains "profile" and shows up to 16 of
 * its photos in a grid where the user toggles selections. The Next button joins the selected URLs
 * with "|" and posts them with the user's id to the server. The returned url then becomes the
 * SendBird profile image after connecting and registering the push token, and HomeActivity opens.
 * One progress dialog, pDialog, is shared by every step: showLoading opens it, and hideLoading or
 * showUploadError closes it.
 */
package io.crea.okswiper.fragments;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.google.firebase.iid.FirebaseInstanceId;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.sdsmdg.tastytoast.TastyToast;
import com.sendbird.android.SendBird;
import com.sendbird.android.SendBirdException;

import cz.msebera.android.httpclient.Header;

import io.crea.okswiper.HomeActivity;
import io.crea.okswiper.MainActivity;
import io.crea.okswiper.OkSwiper;
import io.crea.okswiper.R;
import io.crea.okswiper.adapters.PhotoPickerAdapter;
import io.crea.okswiper.data.User;
import io.crea.okswiper.sessions.SessionManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirstLoginFragment extends Fragment {

    /**
     * Created only in the logged-in branch of onCreateView, and onActivityResult hands every
     * activity result to it.
     */
    CallbackManager callbackManager;
    /**
     * Created with an empty change callback in the logged-in branch, and stopped in onDestroy.
     */
    AccessTokenTracker accessTokenTracker;

    /**
     * Its username fills the welcome text, and its user_id is both posted to the server and used
     * as the SendBird user id.
     */
    private User currentUser = null;

    private PhotoPickerAdapter adapter;
    /**
     * The adapter is given this list, so the photos callback appends URLs here and then calls
     * notifyDataSetChanged to show them.
     */
    private List<String> list_urls;
    private GridView photoPickerListview;

    // Progress indication!
    private SweetAlertDialog pDialog;

    private TextView welcome_txt;
    private TextView pick_photos_txt;
    private Button first_login_next_button;
    private TextView no_fb_photos;

    private SessionManager session; // Session management!

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        View rootView = inflater.inflate(R.layout.first_login_fragment, container, false);

        session = new SessionManager(getActivity());

        currentUser = ((OkSwiper) getActivity().getApplicationContext()).getCurrentUser();

        // On this path none of the views are wired up and the Graph request never runs, and the
        // inflated layout is still returned.
        if (!isFacebookLoggedIn()) {
            Intent mIntent = new Intent(getActivity(), MainActivity.class);
            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mIntent);
        } else {

            list_urls = new ArrayList<>();
            welcome_txt = (TextView) rootView.findViewById(R.id.welcome_txt);
            pick_photos_txt = (TextView) rootView.findViewById(R.id.pick_photos_txt);

            no_fb_photos = (TextView) rootView.findViewById(R.id.no_fb_photos);

            first_login_next_button = (Button) rootView.findViewById(R.id.next_btn);
            first_login_next_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Builds a string with "|" only between URLs: selections [a, b, c] give
                    // "a|b|c", and a single selection gives just that URL.
                    String concatUrls = "";
                    for (int i = 0; i < adapter.getSelectedUrls().size(); i++) {
                        concatUrls += adapter.getSelectedUrls().get(i);
                        if (i + 1 < adapter.getSelectedUrls().size())
                            concatUrls += "|";
                    }

                    goUploadPhotos(concatUrls);
                }
            });

            photoPickerListview = (GridView) rootView.findViewById(R.id.photo_picker_list);

            adapter = new PhotoPickerAdapter(getContext(), list_urls);
            photoPickerListview.setAdapter(adapter);
            photoPickerListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // Toggles the tapped photo, redraws the grid so the mark changes, then enables
                    // Next only while at least one photo is selected.
                    if (adapter.isImageSelected(position))
                        adapter.removeSelectedImage(position);
                    else
                        adapter.addSelectedImage(position);

                    adapter.notifyDataSetChanged();

                    if (adapter.getNbPhotosSelected() > 0)
                        first_login_next_button.setEnabled(true);
                    else
                        first_login_next_button.setEnabled(false);
                }
            });

            Resources res = getResources();
            // The welcome_txt string is a format pattern, and its placeholder receives the user's
            // username.
            welcome_txt.setText(String.format(res.getString(R.string.welcome_txt), currentUser.username));
            pick_photos_txt.setText(res.getString(R.string.select_photos_txt));
            first_login_next_button.setText(res.getString(R.string.first_login_next_button));

            pDialog = new SweetAlertDialog(getContext(), SweetAlertDialog.PROGRESS_TYPE);

            callbackManager = CallbackManager.Factory.create();
            accessTokenTracker = new AccessTokenTracker() {
                @Override
                protected void onCurrentAccessTokenChanged(
                        AccessToken oldAccessToken,
                        AccessToken currentAccessToken) {
                }
            };

            // The dialog stays up until a callback dismisses it. When a profile album is found,
            // this callback leaves it open and the photos request in getFacebookProfilePhotos
            // dismisses it.
            showLoading("Loading...");
            GraphRequest request = new GraphRequest(
                    AccessToken.getCurrentAccessToken(),
                    "/me/albums",
                    null,
                    HttpMethod.GET,
                    new GraphRequest.Callback() {
                        public void onCompleted(GraphResponse response) {
                            try {
                                if (response.getError() == null) {
                                    JSONObject joMain = response.getJSONObject();

                                    // A response without a "data" array just ends the loading and
                                    // leaves the grid empty.
                                    if (joMain.has("data")) {
                                        boolean hasFoundAlbum = false;
                                        JSONArray jaData = joMain.optJSONArray("data");

                                        for (int i = 0; i < jaData.length(); i++) {
                                            JSONObject joAlbum = jaData.getJSONObject(i);
                                            String album_name = joAlbum.optString("name");
                                            String album_id = joAlbum.optString("id");
                                            // The match ignores case, so an album named "Profile
                                            // Pictures" is used, and only the first matching album
                                            // is fetched.
                                            if (album_name.toLowerCase().contains("profile")) {
                                                getFacebookProfilePhotos(album_id);
                                                hasFoundAlbum = true;
                                                break;
                                            }
                                        }

                                        // With no matching album the loading ends and the grid
                                        // stays empty.
                                        if(!hasFoundAlbum) {
                                            hideLoading();
                                        }
                                    } else {
                                        hideLoading();
                                    }

                                } else {
                                    hideLoading();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
            request.executeAsync();
        }

        return rootView;
    }

    /**
     * Requests the photos of one album with only their "images" field, then fills list_urls from
     * the first entries of the returned "data" array.
     */
    public void getFacebookProfilePhotos(String albumId) {
        Bundle parameters = new Bundle();
        parameters.putString("fields", "images");

        GraphRequest request = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/" + albumId + "/photos",
                parameters,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                        try {
                            if (response.getError() == null) {
                                JSONObject joMain = response.getJSONObject();
                                if (joMain.has("data")) {
                                    // The dialog closes as soon as a "data" array arrives, before
                                    // the photos are parsed.
                                    hideLoading();
                                    JSONArray jaData = joMain.optJSONArray("data");
                                    List<String> list_images = new ArrayList<>();
                                    int max_photos = jaData.length();
                                    // Caps the grid at 16 photos: 25 returned photos give 16, and
                                    // 5 give 5.
                                    if (max_photos > 16)
                                        max_photos = 16;

                                    // An album with no photos hides the grid and shows the
                                    // no-photos text instead.
                                    if(max_photos == 0) {
                                        photoPickerListview.setVisibility(View.GONE);
                                        no_fb_photos.setVisibility(View.VISIBLE);
                                    } else {
                                        for (int i = 0; i < max_photos; i++) {
                                            JSONObject joAlbum = jaData.getJSONObject(i);
                                            JSONArray jaImages = joAlbum.getJSONArray("images");
                                            // Only the first entry of each photo's "images" array
                                            // is used, and photos with an empty array are skipped,
                                            // so fewer than max_photos URLs can be added.
                                            if (jaImages.length() > 0) {
                                                String url = jaImages.getJSONObject(0).getString("source");
                                                list_urls.add(url);
                                            }
                                        }
                                        adapter.notifyDataSetChanged();
                                    }

                                } else {
                                    hideLoading();
                                }

                            } else {
                                Log.v("TAG", response.getError().toString());
                                hideLoading();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
        request.executeAsync();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwards the result to callbackManager, which exists only if onCreateView took the
        // logged-in branch.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private void showLoading(String text) {
        // The dialog uses the accent color and can't be cancelled, so the user can't dismiss it
        // while a step is still running.
        pDialog.getProgressHelper().setBarColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
        pDialog.setTitleText(text);
        pDialog.setCancelable(false);
        pDialog.show();
    }

    public void hideLoading() {
        pDialog.dismiss();
    }

    /** Ends the loading and shows the upload error alert; the selection stays, so Next can be pressed again. */
    private void showUploadError() {
        // The upload callbacks can arrive after the fragment is detached, and then getContext is
        // null and getResources throws, so the method returns early.
        if (!isAdded())
            return;
        hideLoading();
        new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                .setTitleText("Oops...")
                .setContentText(getResources().getString(R.string.uploading_error))
                .show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The tracker is only created when the user was logged in to Facebook
        if (accessTokenTracker != null) {
            accessTokenTracker.stopTracking();
        }
    }

    public boolean isFacebookLoggedIn() {
        // Login here means only that the SDK holds a current access token.
        return AccessToken.getCurrentAccessToken() != null;
    }

    /**
     * The parameter shadows the list_urls field; it is the "|"-joined string built by the Next
     * button.
     */
    private void goUploadPhotos(final String list_urls) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("list_urls", list_urls);
        params.put("user_id", currentUser.user_id);

        // The endpoint is the server_url string resource followed by the fixed path.
        client.post(getResources().getString(R.string.server_url)+"/users/first_login.php", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // called before request is started
                showLoading(getResources().getString(R.string.loading_uploading));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // called when response HTTP status is "200 OK"
                if (response != null && response.length > 0) {
                    try {
                        JSONObject jsonResponse = new JSONObject(new String(response));

                        // A status of 2 means the server sees no logged-in user, so a toast is
                        // shown and MainActivity opens with the task cleared. Any other status
                        // must come with a "url" field.
                        if (jsonResponse.getInt("status") == 2) {
                            TastyToast.makeText(getContext(), getResources().getString(R.string.user_not_logged_in), TastyToast.LENGTH_LONG, TastyToast.ERROR);
                            Intent mIntent = new Intent(getActivity(), MainActivity.class);
                            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(mIntent);
                        } else {
                            // The url returned by the server becomes the user's SendBird profile
                            // image in updateCurrentUserInfo.
                            final String url = jsonResponse.getString("url");
                            // SendBird is initialised before connecting, and the numeric user_id
                            // is converted to a string to serve as the chat user id.
                            SendBird.init(getResources().getString(R.string.sendbird_app_id), getContext());
                            SendBird.connect(Integer.toString(currentUser.user_id), new SendBird.ConnectHandler() {
                                @Override
                                public void onConnected(com.sendbird.android.User user, SendBirdException e) {
                                    // Without a chat connection the upload ends with the error
                                    // alert, and Next can be pressed again.
                                    if (e != null) {
                                        showUploadError();
                                        return;
                                    }
                                    // Without a push token only the registration is skipped.
                                    if (FirebaseInstanceId.getInstance().getToken() != null) {
                                        // The registration outcome is ignored, and the profile
                                        // update below starts without waiting for it.
                                        SendBird.registerPushTokenForCurrentUser(FirebaseInstanceId.getInstance().getToken(), new SendBird.RegisterPushTokenWithStatusHandler() {
                                            @Override
                                            public void onRegistered(SendBird.PushTokenRegistrationStatus pushTokenRegistrationStatus, SendBirdException e) {

                                            }
                                        });
                                    }
                                    // Sets the chat nickname to the username and the profile image
                                    // to the uploaded url. This is the last step before the screen
                                    // changes.
                                    SendBird.updateCurrentUserInfo(currentUser.username, url, new SendBird.UserInfoUpdateHandler() {
                                        @Override
                                        public void onUpdated(SendBirdException e) {
                                            hideLoading();

                                            // On an update error the user stays on this screen
                                            // with the error alert.
                                            if( e == null) {
                                                // Clearing the task means Back from HomeActivity
                                                // can't return to this first-login screen.
                                                Intent mIntent = new Intent(getActivity(), HomeActivity.class);
                                                mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                startActivity(mIntent);
                                            } else {
                                                showUploadError();
                                            }
                                        }
                                    });
                                }
                            });
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any parse problem, such as a body that isn't JSON or a missing status or
                        // url, ends with the same error alert.
                        showUploadError();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // called when the request fails
                hideLoading();
                // The library calls onFailure for a non-2xx status or when no response arrives.
                // The dialog closes and the selection stays, so Next can be pressed again.
                new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                        .setTitleText("Oops...")
                        .setContentText(getResources().getString(R.string.uploading_error))
                        .show();

            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }
        });
    }
}
