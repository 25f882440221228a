/* Stand-in for the Bigo Ads SDK (sg.bigo.ads, not served by Maven Central): called members only; every load answers "no fill". */
package sg.bigo.ads.common.logging;

import android.util.Log;

public final class AdLogger {
    private AdLogger() {
    }

    /** level is an android.util.Log priority (3 = DEBUG); the module number only prefixes the tag. */
    public static void log(int module, int level, String tag, String message) {
        Log.println(level, "BigoAds-" + module + "-" + tag, message);
    }
}
