/*
 * Tests the login screen. It checks the static content, a held session skipping to home, sign-up
 * of a new account, sign-in of a known one, three ways of failing, and the recreation of several
 * screens. loginFails drives one failed attempt: it clicks once first to log out while an access
 * token remains, then waits for the error alert, the progress alert gone and the button visible.
 */
package io.crea.okswiper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;
import com.facebook.AccessToken;
import com.sendbird.android.SendBird;

import io.crea.okswiper.data.User;
import io.crea.okswiper.sessions.SessionManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends AppTest {

    /**
     * setup runs create, start and resume before the activity is returned.
     */
    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startShowsTheLoginScreen() {
        MainActivity activity = start();
        assertEquals("OkSwiper", ((TextView) activity.findViewById(R.id.app_name)).getText().toString());
        assertEquals(app.getString(R.string.tos), ((TextView) activity.findViewById(R.id.tos)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_facebook_button).getVisibility());
    }

    @Test
    public void aHeldSignInGoesHome() throws Exception {
        // signIn stores the session, so MainActivity goes straight to home without a click.
        signIn();
        start();
        waitForStart(HomeActivity.class);
    }

    @Test
    public void newAccountSignsUp() throws Exception {
        // No account exists yet, so the click takes the sign-up path, which leads to first login.
        start().findViewById(R.id.login_facebook_button).performClick();
        waitForStart(FirstLoginActivity.class);
        User user = ((OkSwiper) app).getCurrentUser();
        assertEquals("Julie D.", user.username);
        // The backend gives the new account id 5, and the stored session carries the same id as
        // the in-memory user.
        assertEquals(5, user.user_id);
        assertEquals(5, new SessionManager(app).getCurrentUser().user_id);
        // Checks the server's answer to a repeat sign-up with the same account id.
        assertEquals(2, post("sign_up.php", "fb_id=10000000001").getInt("status"));
    }

    @Test
    public void knownAccountSignsIn() throws Exception {
        // Registers the account beforehand, so the click takes the sign-in path to home; SendBird
        // must then hold the same id and nickname.
        int id = post("sign_up.php", "fb_id=10000000001&username=Julie+D.").getInt("user_id");
        start().findViewById(R.id.login_facebook_button).performClick();
        waitForStart(HomeActivity.class);
        assertEquals(Integer.toString(id), SendBird.getCurrentUser().getUserId());
        assertEquals("Julie D.", SendBird.getCurrentUser().getNickname());
        assertTrue(new SessionManager(app).isLoggedIn());
    }

    /** Logs in with the button (after a log out when a sign-in is held) and waits for the error alert, with the button back. */
    private void loginFails(View button) throws InterruptedException {
        // While an access token is held, the button acts as a log out, so this extra click clears
        // it first.
        if (AccessToken.getCurrentAccessToken() != null) button.performClick();
        // Reset so the alert being checked belongs to this attempt only.
        ShadowDialog.reset();
        button.performClick();
        // The attempt counts as done only when the button is back, an error alert shows and no
        // progress alert is still showing.
        waitFor(() -> button.getVisibility() == View.VISIBLE && errorAlertShows() && ShadowDialog.getShownDialogs().stream().noneMatch(
                        d -> d.isShowing() && ((SweetAlertDialog) d).getAlerType() == SweetAlertDialog.PROGRESS_TYPE));
    }

    @Test
    public void failuresShowTheErrorAndKeepTheLoginButton() throws Exception {
        View button = start().findViewById(R.id.login_facebook_button);
        // A path to no file makes reading the account fail.
        System.setProperty("okswiper.facebook.account", "no/such/account.json");
        loginFails(button);
        File noEmail = File.createTempFile("account", ".json");
        // An account file with no email field, the second way of failing.
        Files.writeString(noEmail.toPath(), "{\"id\": \"30000000001\", \"name\": \"Leo Petit\", \"albums\": []}");
        System.setProperty("okswiper.facebook.account", noEmail.getPath());
        loginFails(button);

        System.clearProperty("okswiper.facebook.account");
        // Third way of failing: no backend at all.
        backend.stop();
        backend = null;
        loginFails(button);
    }

    @Test
    public void recreatedScreensKeepTheirFragment() throws Exception {
        // Each screen is built, recreated and then used, so the calls land on the recreated
        // instance.
        Robolectric.buildActivity(MainActivity.class).setup().recreate().get().onActivityResult(64206, Activity.RESULT_CANCELED, null);
        signIn();
        Robolectric.buildActivity(FirstLoginActivity.class).setup().recreate().get().onActivityResult(64206, Activity.RESULT_CANCELED, null);

        Intent match = new Intent(app, MatchActivity.class).putExtra("profile_id", 2);
        TextView youAndUser = (TextView) Robolectric.buildActivity(MatchActivity.class, match).setup().recreate().get().findViewById(R.id.you_and_user_txt);
        // The texts load asynchronously after the recreation, so the test waits for them.
        waitFor(() -> youAndUser.getText().length() > 0);
        Intent profile = new Intent(app, ProfileActivity.class).putExtra("profile_id", 2);
        TextView name = (TextView) Robolectric.buildActivity(ProfileActivity.class, profile).setup().recreate().get().findViewById(R.id.profile_name);
        waitFor(() -> name.getText().length() > 0);
        assertTrue(name.getText().toString().startsWith("Lucas M., "));
    }
}
