package com.sdsmdg.tastytoast;

import android.content.Context;
import android.widget.Toast;

/**
 * Stand-in for the TastyToast library (not served by any registry): a plain toast of the text,
 * shown at once, as the library does.
 */
public class TastyToast {
    public static final int LENGTH_SHORT = Toast.LENGTH_SHORT;
    public static final int LENGTH_LONG = Toast.LENGTH_LONG;
    public static final int SUCCESS = 1;
    public static final int ERROR = 3;

    public static Toast makeText(Context context, String msg, int length, int type) {
        // Ignores type, which TastyToast styles by.
        Toast toast = Toast.makeText(context, msg, length);
        toast.show();
        return toast;
    }
}
