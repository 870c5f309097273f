package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facebook Graph stand-in: answers "me" (the fields asked for), "me/albums" and
 * "{album id}/photos" from the signed-in account of FacebookSdk, on the main thread; any other
 * path, or a token that is not the current sign-in, answers with an error.
 */
public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private Bundle parameters;
    private final Callback callback;

    /**
     * httpMethod is ignored, so a POST or DELETE is answered as a read.
     */
    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
        this.parameters = parameters == null ? new Bundle() : parameters;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                callback.onCompleted(response.getJSONObject(), response);
            }
        });
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * The answer is built at once on the calling thread and only the callback is posted; the SDK's
     * executeAsync makes the network call in the background and returns a GraphRequestAsyncTask.
     */
    public void executeAsync() {
        final GraphResponse response = answer();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(response);
            }
        });
    }

    private GraphResponse answer() {
        JSONObject account = FacebookSdk.account;
        if (account == null || accessToken == null || accessToken != AccessToken.getCurrentAccessToken())
            return new GraphResponse(null, new FacebookRequestError("An active access token must be used to query information."));
        try {
            JSONObject answer = new JSONObject();
            if (graphPath.equals("me")) {
                for (String field : parameters.getString("fields", "id,name").split(","))
                    if (account.has(field))
                        answer.put(field, account.get(field));
                return new GraphResponse(answer, null);
            }
            JSONArray albums = account.getJSONArray("albums");
            JSONArray data = new JSONArray();
            for (int i = 0; i < albums.length(); i++) {
                JSONObject album = albums.getJSONObject(i);
                if (graphPath.equals("me/albums"))
                    data.put(new JSONObject().put("id", album.getString("id")).put("name", album.getString("name")));
                else if (graphPath.equals(album.getString("id") + "/photos"))
                    return new GraphResponse(answer.put("data", album.getJSONArray("photos")), null);
            }
            if (graphPath.equals("me/albums"))
                return new GraphResponse(answer.put("data", data), null);
        } catch (JSONException e) {
            return new GraphResponse(null, new FacebookRequestError("Malformed account: " + e.getMessage()));
        }
        return new GraphResponse(null, new FacebookRequestError("Unknown path components: /" + graphPath));
    }
}
