/*
 * Tests the swipe deck on the home screen, against the backend or against a scripted server from
 * serve. startHome builds the activity, keeps its controller and deck, and waits for a top card.
 * topCardText reads that card's label. touch sends synthetic events at a fixed y of 100, so swipes
 * and taps are driven by x alone. The tests cover pass, like and swipe-to-match, the empty deck
 * and retry, profile and map, location save and refusal, a malformed user entry and an unknown
 * user.
 */
package io.crea.okswiper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import in.obvetix.swipecardlib.SwipeCardView;
import io.crea.okswiper.data.User;
import io.crea.okswiper.fragments.MapsDialogFragment;
import io.crea.okswiper.views.CardView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class HomeActivityTest extends AppTest {
    /**
     * Kept so a test can pause and resume the same activity instance.
     */
    private ActivityController<HomeActivity> controller;
    private HomeActivity activity;
    private SwipeCardView deck;

    private void startHome() throws Exception {
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        activity = controller.get();
        deck = (SwipeCardView) activity.findViewById(R.id.frame);
        // The deck loads asynchronously; a selected view means at least one card is bound.
        waitFor(() -> deck.getSelectedView() != null);
    }

    private String topCardText() {
        return ((TextView) deck.getSelectedView().findViewById(R.id.text)).getText().toString();
    }

    private void touch(int action, float x) {
        // Down time is 0 and event time is now, with meta state 0; only the action and x change
        // between calls.
        deck.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 100, 0));
    }

    @Test
    public void theDeckSwipesToTheEndAndRetryReloads() throws Exception {
        User me = signIn();
        startHome();
        // Label format: name, a comma, then digits for the age.
        assertTrue(topCardText().matches("Emma L\\., \\d+"));
        assertEquals(4, deck.getAdapter().getCount());
        assertEquals("Advertisement", ((TextView) activity.findViewById(R.id.adView)).getText().toString());
        // Adds a new account on the server while the deck is showing; the count rising from 4 to 5
        // after the pass shows this account reaches the deck.
        post("sign_up.php", "fb_id=40000000001&username=Zoe+K.&birthday=02/02/2000");

        activity.findViewById(R.id.passbtn).performClick();
        waitFor(() -> deck.getAdapter().getCount() == 5);
        assertTrue(topCardText().startsWith("Lucas M., "));
        // Dragging from x 20 to a quarter of the width shows the like indicator before release;
        // moving near the right edge and releasing completes a right swipe.
        touch(MotionEvent.ACTION_DOWN, 20);
        touch(MotionEvent.ACTION_MOVE, deck.getWidth() / 4f);
        assertTrue(deck.getSelectedView().findViewById(R.id.item_swipe_right_indicator).getAlpha() > 0);
        touch(MotionEvent.ACTION_MOVE, deck.getWidth() - 10);
        touch(MotionEvent.ACTION_UP, deck.getWidth() - 10);
        // The right swipe starts MatchActivity for profile 2.
        Intent match = waitForStart(MatchActivity.class);
        assertEquals(2, match.getIntExtra("profile_id", 0));
        // The passed first card, uid 1, no longer comes back in this user's deck from the server.
        assertNull(deckCard(me.user_id, 1));

        // Three likes use up the remaining cards, which swaps the deck for the no-more-users
        // layout.
        for (int i = 0; i < 3; i++)
            activity.findViewById(R.id.lovebtn).performClick();
        waitFor(() -> activity.findViewById(R.id.no_more_users_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, deck.getVisibility());

        // Marking user 3 unseen gives the retry one card to load, so the deck shows again with
        // that user on top.
        post("mark_user_as_unseen.php", "from_user_id=" + me.user_id + "&to_user_id=3");
        activity.findViewById(R.id.retry_btn).performClick();
        waitFor(() -> deck.getVisibility() == View.VISIBLE);
        assertTrue(topCardText().startsWith("Chloe B., "));
    }

    @Test
    public void aCardOpensItsProfileAndItsMap() throws Exception {
        signIn();
        startHome();
        // Down and up at the same x form a tap rather than a swipe, which opens the top card's
        // profile, id 1.
        touch(MotionEvent.ACTION_DOWN, 50);
        touch(MotionEvent.ACTION_UP, 50);
        Intent profile = waitForStart(ProfileActivity.class);
        assertEquals(1, profile.getIntExtra("profile_id", 0));
        ProfileActivity profileActivity = Robolectric.buildActivity(ProfileActivity.class, profile).setup().get();
        TextView name = (TextView) profileActivity.findViewById(R.id.profile_name);
        waitFor(() -> name.getText().length() > 0);
        assertTrue(name.getText().toString().matches("Emma L\\., \\d+"));
        // The profile view holds three photo children for this user.
        assertEquals(3, ((android.view.ViewGroup) profileActivity.findViewById(R.id.profile_photos)).getChildCount());

        activity.findViewById(R.id.mapbtn).performClick();
        // The map dialog is added as a fragment tagged Maps; waiting for it avoids racing the
        // fragment transaction.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("Maps") != null);
        MapsDialogFragment map = (MapsDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Maps");
        assertTrue(map.getDialog().isShowing());
        CardView card = (CardView) deck.getAdapter().getItem(0);
        // Latitude is checked against a fixed value and longitude against the deck's first card,
        // so the map takes its point from that card.
        assertEquals(48.8566, map.latLng.latitude, 1e-9);
        assertEquals(card.longitude, map.latLng.longitude, 1e-9);
    }

    @Test
    public void aGrantedLocationIsSavedAndARefusalToasts() throws Exception {
        User me = signIn();
        // Granted before the activity starts, so startHome gets the location without asking.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        startHome();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(50.6292);
        fix.setLongitude(3.0573);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // The saved position is read back through user 1's deck, where the signed-in user's card
        // gains a latitude once the fix has been posted.
        waitFor(() -> deckCard(1, me.user_id).has("latitude"));
        assertEquals(3.0573, deckCard(1, me.user_id).getDouble("longitude"), 1e-9);

        // Second half: with the permission denied, a fresh activity asks for it, and the result is
        // fed in by hand as a denial.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        startHome();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.toast_bzzzt), ShadowToast.getTextOfLatestToast());
        // Cleared so that the null check below only sees starts caused by the resume.
        shadowOf(app).clearNextStartedActivities();
        // Pausing and resuming after a refusal must neither finish the activity nor start any
        // other.
        controller.pause().resume();
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aBadUserEntryKeepsTheUsersBeforeIt() throws Exception {
        signIn();
        // Scripted server: the users list holds one full entry and one with only a uid,
        // get_next_user.php answers status 3, and every other endpoint answers status 1.
        serve("get_users.php", "{\"status\": 1, \"users\": [{\"uid\": 1, \"username\": \"Emma L.\", \"url\": \""
                + app.getString(R.string.server_url) + "/photos/ef5350.png\", \"gender\": \"female\", \"age\": 30}, {\"uid\": 2}]}",
                "get_next_user.php", "{\"status\": 3}");
        startHome();
        // The bad second entry does not drop the full first one.
        assertEquals("Emma L., 30", topCardText());
        // Waits until the latest dialog is closed, so the pass runs after the load has settled.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        activity.findViewById(R.id.passbtn).performClick();
        // With no usable next user, passing the only card ends in the empty layout.
        waitFor(() -> activity.findViewById(R.id.no_more_users_layout).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aUserTheServerDoesNotKnowIsSentToTheLogin() throws Exception {
        // Replaces the in-memory user with id 99, which the server does not know; the home screen
        // must then toast and start MainActivity.
        signIn();
        ((OkSwiper) app).setCurrentUser(new User(99, "Ghost G.", null, null, null));
        Robolectric.buildActivity(HomeActivity.class).setup();
        waitForStart(MainActivity.class);
        assertEquals(app.getString(R.string.user_not_logged_in), ShadowToast.getTextOfLatestToast());
    }
}
