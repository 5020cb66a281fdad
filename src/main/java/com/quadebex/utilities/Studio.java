/*
 * Sends a debug message to android.util.Log under the given tag.
 */
package com.quadebex.utilities;

import android.util.Log;

public class Studio {
    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
