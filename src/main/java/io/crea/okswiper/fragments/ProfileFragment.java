package io.crea.okswiper.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.sdsmdg.tastytoast.TastyToast;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import io.crea.okswiper.MainActivity;
import io.crea.okswiper.OkSwiper;
import io.crea.okswiper.R;
import io.crea.okswiper.data.User;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the profile of profile_id: "username, age" and the photos, as the server gives them.
 */
public class ProfileFragment extends Fragment {

    public int profile_id;
    private User currentUser = null;
    private TextView profile_name;
    private LinearLayout profile_photos;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.profile_fragment, container, false);
        currentUser = ((OkSwiper) getActivity().getApplicationContext()).getCurrentUser();

        if (AccessToken.getCurrentAccessToken() == null) {
            goToMain();
        } else {
            profile_name = (TextView) rootView.findViewById(R.id.profile_name);
            profile_photos = (LinearLayout) rootView.findViewById(R.id.profile_photos);
            goGetProfile();
        }
        return rootView;
    }

    private void goToMain() {
        Intent mIntent = new Intent(getActivity(), MainActivity.class);
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(mIntent);
    }

    private void goGetProfile() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("user_id", currentUser.user_id);
        params.put("profile_id", profile_id);

        client.post(getResources().getString(R.string.server_url) + "/users/get_user_infos.php", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                if (response == null || response.length <= 0 || !isAdded())
                    return;
                try {
                    JSONObject jsonResponse = new JSONObject(new String(response));
                    int status = jsonResponse.getInt("status");
                    if (status == 2) {
                        TastyToast.makeText(getContext(), getResources().getString(R.string.user_not_logged_in), Toast.LENGTH_LONG, TastyToast.ERROR);
                        goToMain();
                    } else if (status == 3) {
                        TastyToast.makeText(getContext(), getResources().getString(R.string.user_not_exist_anymore), Toast.LENGTH_LONG, TastyToast.ERROR);
                        goToMain();
                    } else {
                        JSONObject user = jsonResponse.getJSONObject("user");
                        profile_name.setText(user.getString("username") + ", " + user.getInt("age"));
                        JSONArray photos = user.getJSONArray("photos");
                        for (int i = 0; i < photos.length(); i++) {
                            ImageView photo = new ImageView(getContext());
                            photo.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                    getResources().getDisplayMetrics().widthPixels));
                            photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            Picasso.with(getContext()).load(photos.getString(i)).placeholder(R.drawable.avatar_default).into(photo);
                            profile_photos.addView(photo);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
            }
        });
    }
}
