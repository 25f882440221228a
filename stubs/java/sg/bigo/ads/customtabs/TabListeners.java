/* Stand-in for the Bigo Ads SDK (sg.bigo.ads, not served by Maven Central): called members only; every load answers "no fill". */
package sg.bigo.ads.customtabs;

public final class TabListeners {
    private TabListeners() {
    }

    public interface TabEventListener {
        void onTabShown();

        void onNavigationStarted();

        void onNavigationFailed();

        void onNavigationAborted();

        void onNavigationFinished();

        void onTabHidden();
    }
}
