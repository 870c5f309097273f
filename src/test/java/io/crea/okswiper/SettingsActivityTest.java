/*
 * Tests signing out from the home menu. The settings item opens SettingsActivity, and its logout
 * button clears the access token, the stored session and the app's current user. It then starts
 * the login screen, which shows its login button again.
 */
package io.crea.okswiper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.facebook.AccessToken;

import io.crea.okswiper.sessions.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsActivityTest extends AppTest {

    @Test
    public void settingsFromTheMenuSignOut() throws Exception {
        signIn();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(home).clickMenuItem(R.id.action_settings));
        Intent settings = waitForStart(SettingsActivity.class);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();

        activity.findViewById(R.id.logout_button).performClick();
        Intent main = waitForStart(MainActivity.class);
        assertNull(AccessToken.getCurrentAccessToken());
        // The stored flag must be cleared too, or the next launch would restore the session.
        assertFalse(new SessionManager(app).isLoggedIn());
        assertNull(((OkSwiper) app).getCurrentUser());
        MainActivity login = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_facebook_button).getVisibility());
    }
}
