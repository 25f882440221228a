/*
 * Stand-in for the welnolor ads SDK parts not in the tree (com.welnolor.sdk, not served by Maven
 * Central): called members only. There is no reporting server: events go to the log.
 */
package com.welnolor.sdk;

import android.content.Context;
import android.util.Log;

public final class AdReportManager {
    private static final AdReportManager INSTANCE = new AdReportManager();

    private AdReportManager() {
    }

    public static AdReportManager getInstance() {
        return INSTANCE;
    }

    public void report(Context context, String adUnitId, String message, String adType, String platform) {
        Log.i("ADP_SDK", "report unit=" + adUnitId + " type=" + adType + " platform=" + platform + " " + message);
    }

    public void reportFailure(Context context, String adUnitId, String message, String adType, String platform) {
        Log.w("ADP_SDK", "failure unit=" + adUnitId + " type=" + adType + " platform=" + platform + " " + message);
    }
}
