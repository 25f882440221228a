/*
 * Static helpers pass each tag and message unchanged to the matching android.util.Log level, from
 * verbose to error, with no filtering or formatting.
 */
package com.pelvivio.look_cam.ppcs.media.preview;

import android.util.Log;

final class LuLog {
    /**
     * The private constructor prevents instances, so callers use only the static methods.
     */
    private LuLog() {}

    static void v(String tag, String message) {
        Log.v(tag, message);
    }

    static void d(String tag, String message) {
        Log.d(tag, message);
    }

    static void i(String tag, String message) {
        Log.i(tag, message);
    }

    static void w(String tag, String message) {
        Log.w(tag, message);
    }

    static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
