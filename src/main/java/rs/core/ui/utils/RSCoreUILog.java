/*
 * Writes error and info messages to the Android log under the single tag RSCoreUI, so they can be
 * filtered together.
 */
package rs.core.ui.utils;

import android.util.Log;

public class RSCoreUILog {
    private static final String TAG = "RSCoreUI";

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }
}
