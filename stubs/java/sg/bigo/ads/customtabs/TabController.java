/*
 * Stand-in for the Bigo Ads SDK (sg.bigo.ads, not served by Maven Central): only what the in-tree
 * TabController$1 (its custom tab navigation callback) uses. It declares no anonymous class, so the
 * in-tree file stays the only TabController$1.
 */
package sg.bigo.ads.customtabs;

import androidx.browser.customtabs.CustomTabsCallback;

public class TabController {
    final Holder holder = new Holder();

    /** Names of the CustomTabsCallback navigation event codes, for logging. */
    static String eventName(int event) {
        switch (event) {
            case CustomTabsCallback.NAVIGATION_STARTED:
                return "NAVIGATION_STARTED";
            case CustomTabsCallback.NAVIGATION_FINISHED:
                return "NAVIGATION_FINISHED";
            case CustomTabsCallback.NAVIGATION_FAILED:
                return "NAVIGATION_FAILED";
            case CustomTabsCallback.NAVIGATION_ABORTED:
                return "NAVIGATION_ABORTED";
            case CustomTabsCallback.TAB_SHOWN:
                return "TAB_SHOWN";
            case CustomTabsCallback.TAB_HIDDEN:
                return "TAB_HIDDEN";
            default:
                return "UNKNOWN(" + event + ")";
        }
    }

    static final class Holder {
        CustomTabsCallback callback;
    }
}
