/*
 * Walks the rewind button of HomeFragment through a purchase. With nothing swiped, rewind only
 * shows the cant_rewind toast. After a pass, a rewind that is not yet paid starts no activity and
 * leaves the passed card gone. Only a reported consume of the rewind product restarts HomeActivity
 * and brings user 1 back to the top of the deck.
 */
package io.crea.okswiper.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import in.obvetix.swipecardlib.SwipeCardView;
import io.crea.okswiper.AppTest;
import io.crea.okswiper.HomeActivity;
import io.crea.okswiper.R;
import io.crea.okswiper.inapp.IabResult;
import io.crea.okswiper.inapp.Purchase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class HomeFragmentTest extends AppTest {

    /**
     * Returns only once the deck shows a card, so later button clicks act on a loaded deck.
     */
    private SwipeCardView deckOf(HomeActivity activity) throws InterruptedException {
        SwipeCardView deck = (SwipeCardView) activity.findViewById(R.id.frame);
        waitFor(() -> deck.getSelectedView() != null);
        return deck;
    }

    @Test
    public void rewindIsBoughtBeforeTheLastSwipeComesBack() throws Exception {
        int me = signIn().user_id;
        installBilling(app);
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        deckOf(activity);
        assertFalse(shadowOf(app).getBoundServiceConnections().isEmpty());
        activity.findViewById(R.id.rewindbtn).performClick();
        assertEquals(app.getString(R.string.cant_rewind), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.passbtn).performClick();
        waitFor(() -> deckCard(me, 1) == null);
        shadowOf(app).clearNextStartedActivities();
        activity.findViewById(R.id.rewindbtn).performClick();
        // Runs queued main-thread work, so any activity or toast this rewind would post exists
        // before the checks below.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        // Still one toast, the cant_rewind one from the first click, so this rewind showed none.
        assertEquals(1, ShadowToast.shownToastCount());
        assertNull(deckCard(me, 1));

        HomeFragment fragment = (HomeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // Calls the listener directly, as billing would after consuming the rewind product named
        // in this purchase JSON.
        fragment.mConsumeFinishedListener.onConsumeFinished(
                new Purchase("{\"productId\": \"io.crea.buyrewind\", \"purchaseToken\": \"token\"}"), new IabResult(0, "Consumed"));
        // User 1 is expected back only after the consume has restarted HomeActivity.
        Intent restart = waitForStart(HomeActivity.class);
        assertNotNull(deckCard(me, 1));
        // Builds an activity from the restart intent to check which card its new deck shows on
        // top.
        SwipeCardView deck = deckOf(Robolectric.buildActivity(HomeActivity.class, restart).setup().get());
        assertTrue(((TextView) deck.getSelectedView().findViewById(R.id.text)).getText().toString().startsWith("Emma L., "));
    }
}
