package io.crea.okswiper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;
import com.sendbird.android.SendBird;

import io.crea.okswiper.data.User;
import io.crea.okswiper.sessions.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends AppTest {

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
        signIn();
        start();
        waitForStart(HomeActivity.class);
    }

    @Test
    public void newAccountSignsUp() throws Exception {
        start().findViewById(R.id.login_facebook_button).performClick();
        waitForStart(FirstLoginActivity.class);
        User user = ((OkSwiper) app).getCurrentUser();
        assertEquals("Julie D.", user.username);
        assertEquals(5, user.user_id);
        assertEquals(5, new SessionManager(app).getCurrentUser().user_id);
        assertEquals(2, post("sign_up.php", "fb_id=10000000001").getInt("status"));
    }

    @Test
    public void knownAccountSignsIn() throws Exception {
        int id = post("sign_up.php", "fb_id=10000000001&username=Julie+D.").getInt("user_id");
        start().findViewById(R.id.login_facebook_button).performClick();
        waitForStart(HomeActivity.class);
        assertEquals(Integer.toString(id), SendBird.getCurrentUser().getUserId());
        assertEquals("Julie D.", SendBird.getCurrentUser().getNickname());
        assertTrue(new SessionManager(app).isLoggedIn());
    }

    @Test
    public void failuresShowTheErrorAndKeepTheLoginButton() throws Exception {
        System.setProperty("okswiper.facebook.account", "no/such/account.json");
        start().findViewById(R.id.login_facebook_button).performClick();
        assertEquals(SweetAlertDialog.ERROR_TYPE, ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getAlerType());

        ShadowDialog.getLatestDialog().dismiss();
        System.clearProperty("okswiper.facebook.account");
        backend.stop();
        backend = null;
        MainActivity activity = start();
        View button = activity.findViewById(R.id.login_facebook_button);
        button.performClick();
        waitFor(() -> button.getVisibility() == View.VISIBLE && ShadowDialog.getLatestDialog() instanceof SweetAlertDialog
                && ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getAlerType() == SweetAlertDialog.ERROR_TYPE
                && ShadowDialog.getLatestDialog().isShowing());
    }
}
