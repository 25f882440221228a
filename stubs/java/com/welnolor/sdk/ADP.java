/*
 * Stand-in for the welnolor ads SDK parts not in the tree (com.welnolor.sdk, not served by Maven
 * Central): called members only. Initialising reads the ad configuration (AdConfigManager) and marks
 * the network stand-ins ready; those answer every load with "no fill", so nothing is preloaded.
 */
package com.welnolor.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.welnolor.sdk.dto.ADPConfig;
import com.welnolor.sdk.dto.AdError;

import java.util.List;

public final class ADP {
    public static volatile boolean PANGLE_INIT_BOOLEAN = false;
    public static volatile boolean BIGO_INIT_BOOLEAN = false;
    public static volatile boolean UNITY_INIT_BOOLEAN = false;
    public static volatile boolean ISOPENTAG = false;

    private static volatile boolean initSuccess = false;

    private ADP() {
    }

    public interface InitCallback {
        void onSuccess();

        void onError(AdError error);
    }

    /** Completes on the main looper, as the SDK reports after fetching its configuration. */
    public static void initialize(ADPConfig config, String appId, Context context, InitCallback callback) {
        ISOPENTAG = config != null && config.isDebug();
        Context appContext = context.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(() -> {
            AdConfigManager.refreshConfig(appContext);
            AdInfo info = AdConfigManager.adInfo;
            if (appId == null || appId.isEmpty() || info == null || !"0".equals(info.getStatus())) {
                initSuccess = false;
                if (callback != null) callback.onError(new AdError("A002", appContext.getString(R.string.adp_B002)));
                return;
            }
            PANGLE_INIT_BOOLEAN = true;
            BIGO_INIT_BOOLEAN = true;
            UNITY_INIT_BOOLEAN = true;
            initSuccess = true;
            if (callback != null) callback.onSuccess();
        });
    }

    public static boolean isInitSuccess() {
        return initSuccess;
    }

    /** Preloading never buffers an ad here, since every network answers "no fill". */
    public static boolean isAdInterstitialAdAvailable(Context context, String adUnitId) {
        return false;
    }

    /** mode: 1 app open, 2 rewarded, 3 interstitial. */
    public static void startPreload(Activity activity, int mode) {
        if (!initSuccess || AdConfigManager.adInfo == null) {
            return;
        }
        List configs = AdSourceUtils.getPreloadConfigs(mode);
        if (ISOPENTAG) Log.i("ADP_SDK", "preload mode=" + mode + " units=" + configs.size() + ": no fill");
    }
}
