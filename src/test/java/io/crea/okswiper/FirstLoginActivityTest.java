/*
 * Tests the first-login photo picker. Each test signs in with the shared helper, builds the
 * activity and waits for the grid to fill from the account's album before acting on it. The tests
 * cover the order of saved photos, an empty album, uploads that fail and an upload without a push
 * token.
 */
package io.crea.okswiper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;

import com.google.firebase.FirebaseApp;

import io.crea.okswiper.adapters.PhotoPickerAdapter;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class FirstLoginActivityTest extends AppTest {

    @Test
    public void pickedPhotosAreSavedInTheOrderPicked() throws Exception {
        // The server id is kept so the saved photos can be read back after the upload.
        int id = signIn().user_id;
        FirstLoginActivity activity = Robolectric.buildActivity(FirstLoginActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.photo_picker_list);
        // The grid fills asynchronously, so the looper runs until items appear; only then is the
        // count of 16 checked.
        waitFor(() -> grid.getAdapter().getCount() > 0);
        assertEquals(16, grid.getAdapter().getCount());
        PhotoPickerAdapter adapter = (PhotoPickerAdapter) grid.getAdapter();
        View next = activity.findViewById(R.id.next_btn);
        // Next stays disabled until at least one photo is picked.
        assertFalse(next.isEnabled());

        // Clicks on 5, 0, 2, 0: position 0 is picked and then unpicked, so 5 and then 2 stay
        // selected, in that order.
        for (int position : new int[] {5, 0, 2, 0})
            grid.performItemClick(null, position, position);
        assertTrue(next.isEnabled());
        // The selection marker shows on a picked cell and is gone from the cell that was unpicked.
        assertEquals(View.VISIBLE, adapter.getView(5, null, grid).findViewById(R.id.photo_picker_selected).getVisibility());
        assertEquals(View.GONE, adapter.getView(0, null, grid).findViewById(R.id.photo_picker_selected).getVisibility());

        next.performClick();
        waitForStart(HomeActivity.class);
        // Reads the signed-in user's profile back from the server; the photos must come in pick
        // order (5, then 2), not grid order, with 0 absent.
        JSONArray photos = post("get_user_infos.php", "user_id=1&profile_id=" + id).getJSONObject("user").getJSONArray("photos");
        assertEquals(2, photos.length());
        assertEquals(adapter.getItem(5), photos.getString(0));
        assertEquals(adapter.getItem(2), photos.getString(1));
    }

    @Test
    public void anEmptyAlbumShowsTheNoPhotosText() throws Exception {
        // A temporary account file with one album that has no photos; the property points sign-in
        // at it, and AppTest.stopBackend clears the property after the test.
        File account = File.createTempFile("account", ".json");
        Files.writeString(account.toPath(), "{\"id\": \"30000000001\", \"name\": \"Leo Petit\", \"albums\": "
                + "[{\"id\": \"7\", \"name\": \"Profile Pictures\", \"photos\": []}]}");
        System.setProperty("okswiper.facebook.account", account.getPath());
        signIn();
        FirstLoginActivity activity = Robolectric.buildActivity(FirstLoginActivity.class).setup().get();
        waitFor(() -> activity.findViewById(R.id.no_fb_photos).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.photo_picker_list).getVisibility());
    }

    /**
     * Shared setup for the upload tests: signs in, waits for the grid and picks position 3, so
     * exactly one photo is selected.
     */
    private FirstLoginActivity pickOnePhoto() throws Exception {
        signIn();
        FirstLoginActivity activity = Robolectric.buildActivity(FirstLoginActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.photo_picker_list);
        waitFor(() -> grid.getAdapter().getCount() > 0);
        grid.performItemClick(null, 3, 3);
        return activity;
    }

    @Test
    public void aFailedUploadKeepsThePicks() throws Exception {
        FirstLoginActivity activity = pickOnePhoto();
        // With the backend stopped, the first upload finds no server; the second round serves a
        // non-JSON body for first_login.php.
        backend.stop();
        backend = null;
        for (String reply : new String[] {null, "Service Unavailable"}) {
            if (reply != null) serve("first_login.php", reply);
            // Resetting the dialog record makes sure the alert being checked comes from this
            // click, not the earlier one.
            ShadowDialog.reset();
            activity.findViewById(R.id.next_btn).performClick();
            waitFor(AppTest::errorAlertShows);
        }
        // After both failures, Next is still enabled and the single pick is still selected.
        assertTrue(activity.findViewById(R.id.next_btn).isEnabled());
        assertEquals(1, ((PhotoPickerAdapter) ((GridView) activity.findViewById(R.id.photo_picker_list)).getAdapter()).getNbPhotosSelected());
    }

    @Test
    public void withoutAPushTokenTheUploadStillGoesHome() throws Exception {
        // Clears FirebaseApp's static instance by reflection, so the app has no push token; the
        // upload must still reach the home screen.
        Field firebaseApp = FirebaseApp.class.getDeclaredField("instance");
        firebaseApp.setAccessible(true);
        firebaseApp.set(null, null);
        pickOnePhoto().findViewById(R.id.next_btn).performClick();
        waitForStart(HomeActivity.class);
    }
}
