package io.crea.okswiper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import backend.Backend;
import cn.pedant.SweetAlert.SweetAlertDialog;
import com.android.vending.billing.PlayBillingStandIn;
import com.facebook.login.widget.LoginButton;
import com.sun.net.httpserver.HttpServer;

import io.crea.okswiper.data.User;
import io.crea.okswiper.sessions.SessionManager;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Runs each test with the app started by Robolectric and a fresh backend replacement. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;
    protected Backend backend;
    private HttpServer server;

    @Before
    public void startBackend() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A fresh backend for each test, so data written by one test never reaches the next.
        backend = Backend.start(app.getString(R.string.server_url));
    }

    @After
    public void stopBackend() {
        if (backend != null) backend.stop();
        if (server != null) server.stop(0);
        System.clearProperty("okswiper.facebook.account");
    }

    /** In place of the backend, a server that answers each endpoint named in answers (name, text, ...) with its text, any other with status 1. */
    protected void serve(String... answers) throws Exception {
        // The replacement binds the backend's host and port, so the backend has to stop first. It
        // is nulled so stopBackend does not stop it again.
        if (backend != null) backend.stop();
        if (server != null) server.stop(0);
        backend = null;
        URI uri = URI.create(app.getString(R.string.server_url));
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext("/", exchange -> {
            String answer = "{\"status\": 1}";
            // answers is read in pairs, so an odd count runs past its end. A later matching pair
            // overrides an earlier one.
            for (int i = 0; i < answers.length; i += 2)
                if (exchange.getRequestURI().getPath().endsWith("/" + answers[i])) answer = answers[i + 1];
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    /** Runs the main looper, and its clock, until done holds. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Sleeping in real time lets background calls finish, and idleFor moves the looper clock
        // so delayed posts run. The wait gives up after 30 s of real time.
        for (long end = System.currentTimeMillis() + 30_000; !done.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Whether the latest dialog is an error alert that shows. */
    protected static boolean errorAlertShows() {
        // getLatestDialog may be null, and instanceof is then false, which stops the check before
        // isShowing.
        return ShadowDialog.getLatestDialog() instanceof SweetAlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getAlerType() == SweetAlertDialog.ERROR_TYPE;
    }

    /** The next start of that activity, waited for. */
    protected Intent waitForStart(Class<?> activity) throws InterruptedException {
        Intent[] started = new Intent[1];
        waitFor(() -> {
            // getNextStartedActivity consumes the intent, so starts of other activities seen while
            // waiting are dropped.
            started[0] = shadowOf(app).getNextStartedActivity();
            return started[0] != null && started[0].getComponent() != null
                    && started[0].getComponent().getClassName().equals(activity.getName());
        });
        return started[0];
    }

    protected JSONObject post(String endpoint, String form) throws Exception {
        // setDoOutput makes HttpURLConnection send a POST with the form as its body.
        HttpURLConnection c = (HttpURLConnection) new URL(app.getString(R.string.server_url) + "/users/" + endpoint).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        // A reply with a status of 400 or more makes getInputStream throw, which fails the test.
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** The card of uid in the deck that the server gives userId, or null when it is not there. */
    protected JSONObject deckCard(int userId, int uid) {
        try {
            JSONArray users = post("get_users.php", "user_id=" + userId).getJSONArray("users");
            for (int i = 0; i < users.length(); i++)
                if (users.getJSONObject(i).getInt("uid") == uid) return users.getJSONObject(i);
            return null;
        } catch (Exception e) {
            // Unchecked so that it can be called inside waitFor's BooleanSupplier, which cannot
            // throw checked exceptions.
            throw new AssertionError(e);
        }
    }

    /** Signs the Facebook stand-in's account in and holds the session of its account on the server. */
    protected User signIn() throws Exception {
        new LoginButton(app).performClick();
        JSONObject answer = post("sign_up.php", "fb_id=10000000001&username=Julie+D.&gender=female&birthday=05/14/1994");
        User user = new User(answer.getInt("user_id"), "Julie D.", "julie.dupont@example.com", "female", "05/14/1994");
        // Both the stored session and the in-memory user are set, since screens may read either.
        new SessionManager(app).updateSession(user);
        ((OkSwiper) app).setCurrentUser(user);
        return user;
    }

    /** Registers the Play billing stand-in as the installed billing service (the host's part). */
    public static void installBilling(Application app) {
        // The package is set because service intents must be explicit to bind on newer API levels.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "InAppBillingService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), new PlayBillingStandIn());
    }
}
