/*
 * Launches the app for viewing rather than asserting anything. It starts the backend, registers
 * the billing service and builds MainActivity, made visible and idled. Then it prints the visible
 * view tree as text and draws it to a PNG. NATIVE graphics mode makes the canvas draw actual
 * pixels.
 */
package io.crea.okswiper;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.Backend;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README), not a test: starts the backend replacement, registers the billing
 * stand-in, launches the app as Android does (OkSwiper, then the launcher MainActivity) under
 * Robolectric, prints the texts on the screen and saves it as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        OkSwiper app = (OkSwiper) RuntimeEnvironment.getApplication();
        Backend backend = Backend.start(app.getString(R.string.server_url));
        try {
            AppTest.installBilling(app);
            // visible attaches the window, so the decor view is measured and laid out with a
            // nonzero size for the bitmap.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
            // Idling runs the posted work, so the screen that is printed has settled.
            shadowOf(Looper.getMainLooper()).idle();
            View screen = activity.getWindow().getDecorView();
            System.out.println("== " + activity.getClass().getSimpleName() + " shows:");
            print(screen);
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            // FileOutputStream does not create directories, so target must already exist.
            try (OutputStream out = new FileOutputStream("target/start-screen.png")) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== picture: target/start-screen.png");
        } finally {
            // The finally block stops the backend even when drawing or saving fails, so it is
            // never left running.
            backend.stop();
        }
    }

    /**
     * Depth-first walk: a hidden view is skipped along with its whole subtree, and only non-empty
     * TextView texts are printed, indented by two spaces.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
