/* Stand-in for the welnolor ads SDK parts not in the tree (com.welnolor.sdk, not served by Maven Central): called members only. */
package com.welnolor.sdk;

import android.content.Context;

import com.welnolor.sdk.dto.SourceVO;

/** Base of the SDK's ad formats: the per-load event reports (request, load, show, click). */
public abstract class AdBase {
    protected void requestLogs(Context context, String adUnitId, String platform, String adType, SourceVO source) {
        log(context, "request", adUnitId, platform, adType, source);
    }

    protected void loadSuccessLogs(Context context, String adUnitId, String platform, String adType, SourceVO source) {
        log(context, "loaded", adUnitId, platform, adType, source);
    }

    protected void showLogs(Context context, String adUnitId, String platform, String adType, SourceVO source) {
        log(context, "show", adUnitId, platform, adType, source);
    }

    protected void clickLogs(Context context, String adUnitId, String platform, String adType, SourceVO source) {
        log(context, "click", adUnitId, platform, adType, source);
    }

    /** Starts a new load chain; the reports above keep no per-load state here. */
    protected void clearSatus() {
    }

    private void log(Context context, String event, String adUnitId, String platform, String adType, SourceVO source) {
        String sourceId = source == null ? "null" : source.getId();
        AdReportManager.getInstance().report(context, adUnitId, event + "#" + sourceId, adType, platform);
    }
}
