/*
 * Callers share the one static instance; info logs at info level and debug at debug level, and the
 * one-argument info uses the fixed tag OmLogger.
 */
package opt.log;

import android.util.Log;

/**
 * The app's logger; every message goes to android.util.Log.
 */
public class OmLogger {
    public static final OmLogger logger = new OmLogger();
    private static final String TAG = "OmLogger";

    public void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public void info(String msg) {
        Log.i(TAG, msg);
    }

    public void debug(String tag, String msg) {
        Log.d(tag, msg);
    }
}
