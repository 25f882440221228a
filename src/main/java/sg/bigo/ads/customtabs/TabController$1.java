/*
 * Forwards Custom Tabs navigation events to a TabEventListener after logging each one. When the
 * tab is hidden, it also clears the callback field on the controller's holder.
 */
package sg.bigo.ads.customtabs;

import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsCallback;

import sg.bigo.ads.common.logging.AdLogger;

final class TabController$1 extends CustomTabsCallback {
    final TabController controller;
    final TabListeners.TabEventListener listener;

    TabController$1(TabController tabController, TabListeners.TabEventListener tabEventListener) {
        this.controller = tabController;
        this.listener = tabEventListener;
    }

    @Override // androidx.browser.customtabs.CustomTabsCallback
    public final void onNavigationEvent(int navigationEvent, Bundle extras) {
        super.onNavigationEvent(navigationEvent, extras);
        // With no listener, events are ignored entirely, including the holder reset that
        // TAB_HIDDEN would otherwise trigger.
        if (this.listener != null) {
            AdLogger.log(0, 3, "ChromeTabsStatic", "Receive custom tab event: " + TabController.eventName(navigationEvent));
            if (navigationEvent == CustomTabsCallback.TAB_SHOWN) {
                this.listener.onTabShown();
            } else if (navigationEvent == CustomTabsCallback.NAVIGATION_STARTED) {
                this.listener.onNavigationStarted();
            } else if (navigationEvent == CustomTabsCallback.NAVIGATION_FAILED) {
                this.listener.onNavigationFailed();
            } else if (navigationEvent != CustomTabsCallback.NAVIGATION_ABORTED) {
                if (navigationEvent == CustomTabsCallback.NAVIGATION_FINISHED) {
                    this.listener.onNavigationFinished();
                } else if (navigationEvent == CustomTabsCallback.TAB_HIDDEN) {
                    this.listener.onTabHidden();
                    // The holder's callback field is cleared only on TAB_HIDDEN and only when a
                    // listener is present.
                    this.controller.holder.callback = null;
                }
            } else {
                this.listener.onNavigationAborted();
            }
        }
    }
}
