/*
 * Loads and shows one full-screen interstitial ad for a configured ad unit, trying one ad network
 * per attempt and falling back to the other configured networks when a load fails. loadAd resets
 * state and calls loadAdpAd, which checks the remote config, picks a weighted starting source and
 * builds a fallback queue of the other sources. sdkLoadAd then sends the current source to its
 * network loader, which records the network in adType and stores that network's ad object. A load
 * failure either pops the next queued source through reLoadAD or, once the queue is empty, ends
 * the load through returnError and the AdViewListener. show later dispatches on adType to the
 * matching show method, and the loading flag keeps a second loadAd from starting while a load is
 * in progress.
 */
package com.welnolor.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.welnolor.sdk.dto.AdError;
import com.welnolor.sdk.dto.AdList;
import com.welnolor.sdk.dto.SourceVO;
import com.welnolor.sdk.util.IPSharedPreferencesUtil;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdInterstitial;
import com.amazon.device.ads.DTBAdInterstitialListener;
import com.amazon.device.ads.DTBAdNetwork;
import com.amazon.device.ads.DTBAdNetworkInfo;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd;
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdInteractionListener;
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdLoadListener;
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.mbridge.msdk.newinterstitial.out.MBNewInterstitialHandler;
import com.mbridge.msdk.newinterstitial.out.NewInterstitialListener;
import com.mbridge.msdk.out.MBridgeIds;
import com.mbridge.msdk.out.RewardInfo;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsShowOptions;

import java.util.ArrayList;

import sg.bigo.ads.api.AdInteractionListener;
import sg.bigo.ads.api.AdLoadListener;
import sg.bigo.ads.api.InterstitialAdLoader;
import sg.bigo.ads.api.InterstitialAdRequest;

public class ADPInterstitial extends AdBase {
    /**
     * Used for string resources, shared preferences and reports, and passed to the network SDK
     * constructors and loaders; loadAdpAd reads resources from it without a null check.
     */
    private Context context;
    private final String testUnitId = "ADP_TEST_UNIT_ID";
    /**
     * Matched against the config's ad unit ids in loadAdpAd and passed to every report and log
     * call; a null value ends the load with B001.
     */
    private String adUnitId = "";
    private String originalAdUnitId = "";
    private com.google.android.gms.ads.interstitial.InterstitialAd googleAd;
    /**
     * The loaders assign it when they start a request; Google sets it before any check, the others
     * only after their preconditions pass. After a fallback it therefore names the network tried
     * most recently, and both show and isLoaded dispatch on it.
     */
    private int adType = 1; //1=google; 2=mintegral; 3=bigo; 4=pangle; 5=amazon; 6=unity
    /**
     * Stored by show and later passed to ADP.startPreload when a Google ad is dismissed.
     */
    private Activity activity;
    /**
     * Starts as true but loadAd sets it to false. isLoaded reads it only for Google; Unity also
     * sets it to true, but Unity readiness is judged by unityPlacementId.
     */
    private boolean loaded = true;
    private boolean hasFailed = false;
    /**
     * loadAd sets it to false and reLoadAD sets it to true, so it marks that a fallback has begun
     * in the current load.
     */
    private boolean reloading;
    private AdViewListener listener;
    /**
     * Raw list of SourceVO entries still to be tried in the current load. loadAd replaces it with
     * an empty list, loadAdpAd fills it, and reLoadAD takes sources from its head.
     */
    private ArrayList sourceQueue = new ArrayList();
    /**
     * Source being loaded now. Every request, success, show and click log uses it, so events are
     * tied to the source that produced them.
     */
    private SourceVO currentSource;
    /**
     * Guard checked by loadAd. returnError, show, the ad-close callbacks and the fallback branches
     * set it back to false.
     */
    private boolean loading = false;
    /**
     * Config entry matched in loadAdpAd; passed to AdConfigManager.recordShow on each impression.
     */
    private AdList adList;
    /**
     * Taken from adList.isOpenLogs in loadAdpAd; it gates the AdReportManager failure reports made
     * in this class.
     */
    private boolean logEnabled = true;
    private MBNewInterstitialHandler mintegralHandler;
    private sg.bigo.ads.api.InterstitialAd bigoAd;
    private PAGInterstitialAd pangleAd;
    private com.facebook.ads.InterstitialAd facebookAd;
    /**
     * Set to true only when the Amazon interstitial finishes loading. It is cleared at the start
     * of loadAmazon and when the ad closes, and readiness needs it together with a non-null
     * amazonAd.
     */
    private boolean amazonLoaded = false;
    private DTBAdInterstitial amazonAd;
    /**
     * Placement id handed back by Unity's load callback; a non-empty value is what isLoaded treats
     * as a ready Unity ad.
     */
    private String unityPlacementId = "";

    /**
     * Only stores the context; setAdUnitId and setAdViewListener should be called before loadAd,
     * because loadAdpAd and the callbacks read those fields.
     */
    public ADPInterstitial(Context context) {
        this.context = context;
    }

    /**
     * An expired Bigo ad is refused in the same way as a missing one, with error B005.
     */
    private void showBigo(Activity activity) {
        if (null != bigoAd && !bigoAd.isExpired()) {
            bigoAd.show();
        } else {
            returnError("adpsdk", "B005", context.getString(R.string.adp_B005));
        }
    }

    /**
     * Readiness comes from the Mintegral handler itself, so an ad that is still loading also
     * reports B005.
     */
    private void showMintegral(Activity activity) {
        if (null != mintegralHandler && mintegralHandler.isReady()) {
            mintegralHandler.show();
        } else {
            returnError("adpsdk", "B005", context.getString(R.string.adp_B005));
        }

    }

    /**
     * googleAd is set back to null on dismissal and on show failure, so calling show again without
     * a new load reports B005.
     */
    private void showGoogle(Activity activity) {
        if (null != googleAd) {
            googleAd.show(activity);
        } else {
            returnError("adpsdk", "B005", context.getString(R.string.adp_B005));
        }
    }

    /**
     * There is no readiness check here; Unity reports a failed show through onUnityAdsShowFailure,
     * which passes the error enum name as the error code.
     */
    private void showUnity(Activity activity) {
        UnityAds.show(activity, unityPlacementId, new UnityAdsShowOptions(), new IUnityAdsShowListener() {
            @Override
            public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
                returnError("unity", error.name(), message);
            }

            @Override
            public void onUnityAdsShowStart(String placementId) {
                // Show start is counted as the impression: it is logged, recorded against the ad
                // unit's show count, and forwarded as onAdOpen.
                showLogs(context, adUnitId, "unity", "2", currentSource);
                AdConfigManager.recordShow(adList, context);
                if (null != listener) {
                    listener.onAdOpen();
                }
            }

            @Override
            public void onUnityAdsShowClick(String placementId) {
                if (null != listener) {
                    listener.onAdClicked();
                }
                clickLogs(context, adUnitId, "unity", "2", currentSource);
            }

            // Completion is not forwarded, so for Unity the listener gets no onAdClose and loading
            // stays as show left it.
            @Override
            public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {

            }
        });
    }

    /**
     * pangleAd is cleared on dismissal, so each loaded Pangle ad can be shown at most once through
     * this path.
     */
    private void showPangle(Activity activity) {
        if (null != pangleAd) {
            pangleAd.show(activity);
        } else {
            returnError("adpsdk", "B005", context.getString(R.string.adp_B005));
        }
    }



    /**
     * Frees the network objects that have their own destroy call; the other networks' ads are only
     * dropped by setting their references to null.
     */
    public void destroy() {
        if (bigoAd != null) {
            bigoAd.destroy();
        }

        if (facebookAd != null) {
            facebookAd.destroy();
        }
    }

    /**
     * 是否加载成功
     */
    public boolean isLoaded() {
        // Each network gets its own readiness check, chosen by the network most recently started
        // in the load chain.
        if (adType == 1) {
            return loaded;
        } else if (adType == 2) { // mintegral
            // adType is set to 2 just before the handler is created, so the handler is in place
            // whenever this branch runs.
            return mintegralHandler.isReady();
        } else if (adType == 3) { // bigo
            return bigoAd != null && !bigoAd.isExpired();
        } else if (adType == 4) { // pangle
            return pangleAd != null;
        } else if (adType == 5) { // amazon
            return amazonAd != null && amazonLoaded;
        } else if (adType == 6) { // unity
            // Unity counts as loaded as soon as its load callback has stored a placement id;
            // loadUnity empties the id when a new request starts.
            return unityPlacementId != null && unityPlacementId.length() > 0;
        }

        return false;
    }

    /**
     * 加载广告（需要先设置adUnitId和AdViewListener）
     */
    public void loadAd() {
        // The config refresh runs even when a load is already in progress; only the rest of this
        // method is guarded by loading.
        AdConfigManager.refreshConfig(context);
        if (!loading) {
            clearSatus();
            // Emptying the queue makes loadAdpAd rebuild it from the full list of sources for this
            // load.
            sourceQueue = new ArrayList();
            loading = true;
            reloading = false;
            loaded = false;
            loadAdpAd();
        } else {
            // While a load is in progress the call only logs; the listener gets no callback.
            Log.i("ADP_SDK", "已经加载不能重复加载");
        }
    }

    /**
     * Loads a Pangle interstitial; a null id ends the load at once, without trying the queued
     * fallback sources.
     */
    private void loadPangle(String id) {
        if (null == id) {
            returnError("adpsdk", "-1", "adid is null");
            return;
        }
        // If the Pangle SDK is not ready, the source is skipped without sending a request;
        // reLoadAD itself reports an error if no sources are left.
        if (! ADP.PANGLE_INIT_BOOLEAN) {
            reLoadAD(); // 没有初始化或初始化失败时，跳过pangle
            return;
        }
        adType = 4;
        requestLogs(context, adUnitId, "pangle", "2", currentSource);

        // Dropping the previous ad first makes isLoaded report false until the new ad arrives.
        pangleAd = null;
        PAGInterstitialRequest request = new PAGInterstitialRequest();
        PAGInterstitialAd.loadAd(id, request, new PAGInterstitialAdLoadListener() {
            @Override
            public void onError(int code, String message) {
                if (logEnabled) {
                    AdReportManager.getInstance().report(context, adUnitId, "pangle#" + message, "2", "pangle");
                }
                loaded = false;
                // The usual failure split: with no queued sources the load ends here, otherwise
                // the next source is started and the loading guard is cleared afterwards.
                if (sourceQueue.size() <= 0) {
                    returnError("pangle", "-1", message + "");
                } else {
                    reLoadAD();
                    loading = false;
                }
            }

            @Override
            public void onAdLoaded(PAGInterstitialAd ad) {
                loadSuccessLogs(context, adUnitId, "pangle", "2", currentSource);
                pangleAd = ad;

                // The listener is attached before onAdLoaded reaches the app, so a show triggered
                // from onAdLoaded already reports its events.
                setInteractionListener(ad);

                if (null != listener) {
                    listener.onAdLoaded();
                }
            }

            private void setInteractionListener(PAGInterstitialAd ad) {
                ad.setAdInteractionListener(new PAGInterstitialAdInteractionListener() {
                    @Override
                    public void onAdShowed() {
                        showLogs(context, adUnitId, "pangle", "2", currentSource);
                        AdConfigManager.recordShow(adList, context);
                        if (null != listener) {
                            listener.onAdOpen();
                        }
                    }

                    @Override
                    public void onAdDismissed() {
                        if (null != pangleAd) {
                            // The dismissed ad is dropped so it cannot be shown again, and
                            // clearing loading lets the next loadAd call start.
                            pangleAd = null;
                        }
                        if (null != listener) {
                            listener.onAdClose();
                        }
                        loading = false;
                    }

                    @Override
                    public void onAdClicked() {
                        if (null != listener) {
                            listener.onAdClicked();
                        }
                        clickLogs(context, adUnitId, "pangle", "2", currentSource);
                    }
                });
            }
        });
    }



    /**
     * Same structure as loadPangle: a null id ends the load, an SDK that is not ready skips to the
     * next source, and otherwise a slot request goes through an InterstitialAdLoader.
     */
    private void loadBigo(String id) {
        if (null == id) {
            returnError("adpsdk", "-1", "adid is null");
            return;
        }
        if (! ADP.BIGO_INIT_BOOLEAN) {
            reLoadAD(); // 没有初始化或初始化失败时，跳过bigo
            return;
        }
        adType = 3;
        requestLogs(context, adUnitId, "bigo", "2", currentSource);

        InterstitialAdRequest request = new InterstitialAdRequest.Builder()
                .withSlotId(id)
                .build();
        InterstitialAdLoader loader = new InterstitialAdLoader.Builder()
                .withAdLoadListener(new AdLoadListener<sg.bigo.ads.api.InterstitialAd>() {
                    @Override
                    public void onError(sg.bigo.ads.api.AdError error) {
                        if (logEnabled) {
                            AdReportManager.getInstance().report(context, adUnitId, "bigo#" + error.getMessage(), "2", "bigo");
                        }
                        loaded = false;
                        if (sourceQueue.size() <= 0) {
                            returnError("bigo", "-1", error.getMessage() + "");
                        } else {
                            reLoadAD();
                            loading = false;
                        }
                    }

                    @Override
                    public void onAdLoaded(sg.bigo.ads.api.InterstitialAd ad) {
                        loadSuccessLogs(context, adUnitId, "bigo", "2", currentSource);
                        bigoAd = ad;

                        setInteractionListener(ad);
                        if (null != listener) {
                            listener.onAdLoaded();
                        }
                    }

                    private void setInteractionListener(sg.bigo.ads.api.InterstitialAd ad) {
                        ad.setAdInteractionListener(new AdInteractionListener() {
                            /**
                             * ad impression.
                             */
                            @Override
                            public void onAdImpression() {
                                // For Bigo, the impression callback is the event counted as the
                                // show and forwarded as onAdOpen.
                                showLogs(context, adUnitId, "bigo", "2", currentSource);
                                AdConfigManager.recordShow(adList, context);
                                if (null != listener) {
                                    listener.onAdOpen();
                                }
                            }

                            /**
                             * onClicked.
                             */
                            @Override
                            public void onAdClicked() {
                                if (null != listener) {
                                    listener.onAdClicked();
                                }
                                clickLogs(context, adUnitId, "bigo", "2", currentSource);
                            }

                            /**
                             * onClosed.
                             */
                            @Override
                            public void onAdClosed() {
                                // A closed Bigo ad is destroyed and dropped, so isLoaded and
                                // showBigo treat it as gone.
                                if (null != bigoAd) {
                                    bigoAd.destroy();
                                    bigoAd = null;
                                }
                                if (null != listener) {
                                    listener.onAdClose();
                                }
                                loading = false;
                            }

                            @Override
                            public void onAdOpened() {

                            }

                            @Override
                            public void onAdError(sg.bigo.ads.api.AdError error) {
                                // A display-time error ends with returnError directly; no fallback
                                // is tried, because the load has already finished.
                                returnError("bigo", "-1", error.getMessage() + "");
                            }
                        });
                    }
                })
                .build();
        loader.loadAd(request);
    }

    /**
     * Amazon loads in two steps: a bid request for the slot id, then a DTBAdInterstitial fetched
     * with the rendering bundle from that bid. A missing id or an empty Amazon config value goes
     * to the shared fallback path.
     */
    private void loadAmazon(String id) {
        if (null == id || null == AdConfigManager.adInfo || null == AdConfigManager.adInfo.getAmazon() || 0 == AdConfigManager.adInfo.getAmazon().length()) {
            handleLoadFailure("amazon", "-1", "adid is null");
            return;
        }
        adType = 5;
        requestLogs(context, adUnitId, "amazon", "2", currentSource);
        // Cleared before the request so a stale Amazon ad is not reported as ready while the new
        // one loads.
        amazonLoaded = false;

        // Ad Loading
        DTBAdNetworkInfo networkInfos = new DTBAdNetworkInfo(DTBAdNetwork.ADMOB);
        DTBAdRequest adLoaderRequests = new DTBAdRequest(networkInfos);
        adLoaderRequests.setSizes(new DTBAdSize.DTBInterstitialAdSize(id));
        adLoaderRequests.loadAd(new DTBAdCallback() {

            @Override
            public void onSuccess(DTBAdResponse dtbAdResponse) {
                // Only a successful bid creates the interstitial object; a failed bid falls back
                // through handleLoadFailure.
                loadInterstitial(dtbAdResponse);
            }

            // Invoked when the ad request fails.
            @Override
            public void onFailure(com.amazon.device.ads.AdError adError) {
                handleLoadFailure("amazon", adError.getCode() + "", adError.getMessage() + "");
            }

            private void loadInterstitial(DTBAdResponse adResponse) {
                amazonAd = new DTBAdInterstitial(context, new DTBAdInterstitialListener() {
                    @Override
                    public void onAdLoaded(View view) {
                        amazonLoaded = true;
                        loadSuccessLogs(context, adUnitId, "amazon", "2", currentSource);
                        if (null != listener) {
                            listener.onAdLoaded();
                        }
                    }

                    @Override
                    public void onAdOpen(View adView) {

                    }

                    /**
                     * Called when an ad fails to load
                     */
                    @Override
                    public void onAdFailed(View adView) {
                        // A failure after the bid succeeded goes straight to returnError, so the
                        // queued sources are not tried in this case.
                        returnError("amazon", "-1", "amazon interstitial is onAdFailed ");
                    }

                    @Override
                    public void onImpressionFired(View adView) {
                        showLogs(context, adUnitId, "amazon", "2", currentSource);
                        AdConfigManager.recordShow(adList, context);
                        if (null != listener) {
                            listener.onAdOpen();
                        }
                    }

                    @Override
                    public void onAdLeftApplication(View view) {

                    }

                    @Override
                    public void onAdClicked(View adView) {
                        if (null != listener) {
                            listener.onAdClicked();
                        }
                        clickLogs(context, adUnitId, "amazon", "2", currentSource);
                    }

                    @Override
                    public void onAdClosed(View view) {
                        // Closing marks the ad as used and drops it, so showAmazon reports B005
                        // until a new load succeeds.
                        amazonLoaded = false;

                        if (null != listener) {
                            listener.onAdClose();
                        }
                        loading = false;
                        if (null != amazonAd) {
                            amazonAd = null;
                        }
                    }
                });

                Bundle adResponseParameters = adResponse.getRenderingBundle();
                amazonAd.fetchAd(adResponseParameters);
            }
        });
    }

    /**
     * Loads a Unity placement. A null id or an SDK that is not initialized goes through
     * handleLoadFailure, which can fall back to another source, unlike the direct reLoadAD skip
     * used by Pangle and Bigo.
     */
    private void loadUnity(String id) {
        if (null == id || ! ADP.UNITY_INIT_BOOLEAN) {
            handleLoadFailure("unity", "-1", "Unity init error");
            return;
        }
        // Emptied first so isLoaded reports false while this request is in progress.
        unityPlacementId = "";
        adType = 6;
        requestLogs(context, adUnitId, "unity", "2", currentSource);
        UnityAds.load(id, new IUnityAdsLoadListener() {
            @Override
            public void onUnityAdsAdLoaded(String placementId) {
                // The placement id from the callback is the one later passed to UnityAds.show.
                unityPlacementId = placementId;
                loadSuccessLogs(context, adUnitId, "unity", "2", currentSource);
                loaded = true;
                if (null != listener) {
                    listener.onAdLoaded();
                }
            }

            @Override
            public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
                handleLoadFailure("unity", "-1", message + "");
            }
        });
    }

    /**
     * Fallback step. The failed source is removed from the queue by matching its index, and then
     * the head of the queue becomes the next source. For example, if the current source has index
     * 2 and the queue holds indexes [2, 4], the queue becomes [4], then 4 is loaded and the queue
     * is left empty. Callers check sourceQueue.size() before calling. If the removal empties the
     * queue, nothing more is loaded and the load ends through returnError.
     */
    private void reLoadAD() {
        reloading = true;
        // 从待加载广告资源组里面移除当前资源，然后重新加载广告
        for(int i = sourceQueue.size() - 1; i >= 0; i--){
            // Sources are matched by the index stamped in loadAdpAd, not by object identity, and
            // the backward scan removes at most one entry.
            if(currentSource.getIndex() == ((SourceVO) sourceQueue.get(i)).getIndex()){
                sourceQueue.remove(i);
                break;
            }
        }
        if(sourceQueue.size() > 0){
            // The head is removed before it is loaded, so a failing source cannot be picked again
            // within this load.
            currentSource = (SourceVO) sourceQueue.get(0);
            sourceQueue.remove(0);
            sdkLoadAd();
        } else {
            returnError("adpsdk", "-1", "no ad source left");
        }
    }

    /**
     * Ends the load: it clears loading, reports an error string joined with '#', then tells the
     * listener. For example, source "adpsdk", code "B005" and message m give "adpsdk#B005#m" and
     * AdError("B005", m). It is also used for show-time failures.
     */
    private void returnError(String sourceId,String code,String message){
        loading = false;
        String errorMessage = sourceId+"#"+code+"#"+message;
        if(logEnabled) {
            AdReportManager.getInstance().report(context,adUnitId,errorMessage,"2",sourceId);//上报错误信息
        }
        if(null != listener) {
            listener.onAdFailed(new AdError(code, message));
        }
    }

    /**
     * Stores the rotation counter under the preference key used again in loadAdpAd; nothing is
     * stored when there is no context.
     */
    private void saveLoadType(String t){
        if (context == null) {
            return;
        }
        IPSharedPreferencesUtil sp = new IPSharedPreferencesUtil(context.getApplicationContext());
        sp.a("intersititial_index", t);
    }

    /**
     * Runs a chain of checks, each ending early through returnError with its own code: B001 for a
     * null unit id, B002 for config not ready, B003 for no matching unit or source, B004 for a
     * disabled unit, B007 for the checkAdList rule and B006 for the country rule. Only after all
     * of them pass is a source picked and loaded.
     */
    private void loadAdpAd(){
        if(adUnitId == null){
            // adUnitId为空
            returnError("adpsdk","B001",""+context.getString(R.string.adp_B001));
            return;
        }
        AdInfo adInfo = AdConfigManager.adInfo;
        if(! ADP.isInitSuccess() || adInfo == null || adInfo.getAdUnits() == null || adInfo.getAdUnits().size() <=0 || !"0".equals(adInfo.getStatus())){
            //配置文件未完成，或接口请求错误
            returnError("adpsdk","B002",""+context.getString(R.string.adp_B002));
            return;
        }
        // 遍历读取adunit 以及 adSource 数据
        AdList matchedList = null;
        // The loop does not break, so if the config lists the same interstitial unit id twice, the
        // last entry wins.
        for (int j = 0; j < adInfo.getAdUnits().size(); j++) {
            AdList adUnitItem = adInfo.getAdUnits().get(j);
            if("Interstitial".equals(adUnitItem.getType()) && adUnitId.equals(adUnitItem.getAdUnitId())){
                matchedList = adUnitItem;
            }
        }
        if(matchedList == null){
            //广告信息没找到
            returnError("adpsdk","B003",""+context.getString(R.string.adp_B003));
            return;
        }
        adList = matchedList;

        //判断广告位是否开启
        if(! adList.isEnable()){
            //广告位未开启
            returnError("adpsdk","B004",""+context.getString(R.string.adp_B004));
            return;
        }

        // checkAdList returns a message when the unit may not serve now and null otherwise; its
        // message becomes the B007 error text.
        String adError = AdConfigManager.checkAdList(adList, context);
        if (null != adError) {
            returnError("adpsdk","B007",adError);
            return;
        }

        // 判断地区
        if(context != null) {

            // A null or empty country list allows every region. Otherwise the upper-cased locale
            // country must appear as a substring of the list; for example, locale country "us"
            // becomes "US", which passes if the list contains "US".
            if (adList.getCountrys() != null && adList.getCountrys().length() > 0){
                String con = "" + context.getResources().getConfiguration().locale.getCountry();
                if(!adList.getCountrys().contains(con.toUpperCase())){
                    if(ADP.ISOPENTAG) {
                        Log.i("ADP_SDK", "not font country code");
                    }
                    returnError("adpsdk","B006",""+context.getString(R.string.adp_B006));
                    return;
                }
            }
        }
        // 处理数据,取得渠道id

        if(adList.getAdSource() == null || adList.getAdSource().isEmpty()){
            //尚未配置广告源
            returnError("adpsdk","B003",""+context.getString(R.string.adp_B003));
            return;
        }

        // Each source gets its position in the config list, which reLoadAD uses to find it in the
        // queue.
        for(int i = 0 ;i < adList.getAdSource().size();i++) {
            //为了确定渠道发生的顺序，在此进行下标标记
            if(adList.getAdSource().get(i) != null) {
                ((SourceVO) adList.getAdSource().get(i)).setIndex(i);
            }
        }
        try{
        // If reading the log flag throws, the exception is ignored and logEnabled keeps its
        // previous value.
        logEnabled = adList.isOpenLogs();
        } catch (Exception e){}
        // 读取上次保存的轮询下标
        IPSharedPreferencesUtil sp = new IPSharedPreferencesUtil(context);
        String index = sp.b("intersititial_index","0");
        // The stored counter must be an integer string; any other value makes parseInt throw out
        // of loadAd.
        int initnum = Integer.parseInt(index);
        // When the counter has gone past what the unit's rates cover, the rotation starts again
        // from 0.
        if(AdSourceUtils.isIndexBeyondRates(adList, initnum)) {
            initnum = 0; // 当数量没了时，顺序从头开始重新轮巡
        }

        //根据权重随机渠道
        currentSource = AdSourceUtils.pickWeightedSource(adList, initnum, context);
        if(currentSource == null){
            //渠道未找到  配置文件配置问题
            returnError("adpsdk","B003",context.getString(R.string.adp_B003));
            return;
        }
        // The fallback queue is rebuilt only when it is empty; loadAd empties it, so each load
        // starts from the full list of other sources.
        if(sourceQueue.size()<=0){//获取待加载广告资源队列
            // The queue holds the sources other than the first pick, in the order getOtherSources
            // returns them.
            sourceQueue=  AdSourceUtils.getOtherSources(adList,currentSource);
        }
        sdkLoadAd();
        // The counter moves on as soon as the first source is dispatched, whether or not that load
        // succeeds. A stored "3" picks with 3 and saves "4".
        initnum++;
        saveLoadType(initnum+"");

    }
    /**
     * 调用各个渠道的加载方法
     */
    private void sdkLoadAd() {
        // Dispatch is by the source name from the config; a name not listed here is logged and
        // skipped to the next queued source.
        if("google".equals(currentSource.getSource())) {//google
            loadGoogle(currentSource.getId());
        } else if ("mintegral".equals(currentSource.getSource())) { // mintegral
            loadMintegral(currentSource.getId());
        } else if ("bigo".equals(currentSource.getSource())) {//bigo
            loadBigo(currentSource.getId());
        } else if ("pangle".equals(currentSource.getSource())) {//pangle
            loadPangle(currentSource.getId());
        } else if ("amazon".equals(currentSource.getSource())) {//amazon
            loadAmazon(currentSource.getId());
        } else if ("unity".equals(currentSource.getSource())) {//unity
            loadUnity(currentSource.getId());
        } else {// 其他渠道
            if(logEnabled) {
                AdReportManager.getInstance().report(context, adUnitId, "adpsdk# ad type error", "2", "adpsdk");
            }
            loaded = false;
            loading = false;
            // With an empty queue the load ends here; otherwise reLoadAD tries the next source.
            if (sourceQueue != null && sourceQueue.size() == 0) {
                returnError("adpsdk", "-1", "type error ad timed out");
            } else {
                reLoadAD();
            }
        }
    }


    /**
     * Tries a preloaded Google ad from the local cache first. When one is available, the network
     * request and its request log are skipped and the cached ad is reported as loaded.
     */
    private void loadGoogle(final String id) {
        adType = 1; // 1代表google
        if(ADP.isAdInterstitialAdAvailable(context,id)){// 如果本地广告足够 直接调用
            com.google.android.gms.ads.interstitial.InterstitialAd googleAdTemp = InterstitialAd.pollAd(context, id);
            if(googleAdTemp != null){
                googleAd = googleAdTemp;
                loaded = true;
                if(null != listener) {
                    listener.onAdLoaded();
                }
                // The cached ad gets the same full-screen callback as a freshly loaded one; here
                // the callback is attached after onAdLoaded has already been sent to the listener.
                setAdManagerInterstitialAdLoadCallback(googleAd);
                return;//如果本地放回广告则不去请求
            }
        }
        requestLogs(context,adUnitId,"google","2",currentSource);
        AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();
        InterstitialAd.load(context, id, adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                if(logEnabled) {
                    AdReportManager.getInstance().report(context,adUnitId,"google#"+loadAdError.getMessage(),"2","google");
                }
                loaded = false;
                // The load ends with Google's own error code when no sources are queued; otherwise
                // the next source is tried.
                if(sourceQueue.size() <=0){
                    returnError("google", loadAdError.getCode() + "", loadAdError.getMessage()+"");
                }else{
                    reLoadAD();
                    loading = false;
                }
            }

            @Override
            public void onAdLoaded(com.google.android.gms.ads.interstitial.InterstitialAd interstitialAd) {
                loadSuccessLogs(context,adUnitId,"google","2",currentSource);
                googleAd = interstitialAd;
                loaded = true;
                // The full-screen callback is attached before the listener is told, so a show from
                // inside onAdLoaded reports its events.
                setAdManagerInterstitialAdLoadCallback(interstitialAd);
                if(null != listener) {
                    listener.onAdLoaded();
                }
            }
        });
    }

    /**
     * Mintegral加载
     *
     * @param id
     */
    private void loadMintegral(final String id) {
        // The config id has the form "placement#unit"; for example "p1#u1" gives placementId "p1"
        // and unitId "u1". An id without '#' ends the load without a fallback.
        if (null == id) {
            returnError("adpsdk","-1","adid is null");
            return;
        }
        if(!(""+id).contains("#")){
            //配置文件分割错误
            returnError("adpsdk","-1","mintegral id is exception");
            return;
        }
        String placementId = id.split("#")[0];
        String unitId = id.split("#")[1];
        adType = 2;
        requestLogs(context,adUnitId,"mintegral","2",currentSource);
        // A new handler is created for each load, replacing any earlier one, so isLoaded and
        // showMintegral always check the latest request.
        mintegralHandler = new MBNewInterstitialHandler(context, placementId, unitId);
        mintegralHandler.playVideoMute(1);
        mintegralHandler.setInterstitialVideoListener(new NewInterstitialListener() {
            @Override
            public void onAdShow(MBridgeIds ids) {
                showLogs(context,adUnitId,"mintegral","2",currentSource);//广告展示数据上报
                AdConfigManager.recordShow(adList, context);
                if (null != listener) {
                    listener.onAdOpen();
                }
            }

            @Override
            public void onAdClose(MBridgeIds ids, RewardInfo rewardInfo) {
                if (null != listener) {
                    listener.onAdClose();
                }

                loading = false;
            }

            @Override
            public void onShowFail(MBridgeIds ids, String message) {
                // A show failure ends with returnError, the same way as the other networks'
                // display-time errors.
                returnError("mintegral", "-1", message + "");
            }

            @Override
            public void onVideoComplete(MBridgeIds ids) {

            }

            @Override
            public void onEndcardShow(MBridgeIds ids) {
            }

            @Override
            public void onLoadCampaignSuccess(MBridgeIds ids) {

            }

            // Resource load success, not campaign load success, is treated as the point where the
            // ad is ready, so onAdLoaded is only sent once the creative can be shown.
            @Override
            public void onResourceLoadSuccess(MBridgeIds ids) {
                loadSuccessLogs(context,adUnitId,"mintegral","2",currentSource);
                if (null != listener) {
                    listener.onAdLoaded();
                }
            }

            @Override
            public void onResourceLoadFail(MBridgeIds ids, String message) {
                if(logEnabled){
                    AdReportManager.getInstance().report(context,adUnitId,"mintegral#"+message,"2","mintegral");
                }
                loaded = false;
                if(sourceQueue.size() <=0){
                    returnError("mintegral", "-1", message + "");
                }else{
                    reLoadAD();
                    loading = false;
                }
            }

            @Override
            public void onAdCloseWithNIReward(MBridgeIds ids, RewardInfo rewardInfo) {

            }

            @Override
            public void onAdClicked(MBridgeIds ids) {
                if (null != listener) {
                    listener.onAdClicked();
                }
                clickLogs(context, adUnitId, "mintegral", "2", currentSource);
            }
        });
        mintegralHandler.load();
    }

    /**
     * Sends Google's full-screen events to the listener and the show and click logs, and clears
     * googleAd once the ad is dismissed or fails to show.
     */
    private void setAdManagerInterstitialAdLoadCallback(com.google.android.gms.ads.interstitial.InterstitialAd mAdManagerInterstitialAd) {

        mAdManagerInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                // Called when fullscreen content is dismissed.
                if(null != listener) {
                    listener.onAdClose();
                }
                googleAd = null;
                loading = false;
                // Dismissal starts a new preload using the activity saved by the last show call.
                ADP.startPreload(activity,3); // 关闭广告时触发加载
            }

            @Override
            public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError adError) {
                // Called when fullscreen content failed to show.
                loaded = false;

                // The listener gets the show failure with Google's code, and the ad is dropped so
                // it cannot be shown again.
                returnError("google",adError.getCode()+"",adError.getMessage());
                googleAd = null;
                loading = false;
            }

            @Override
            public void onAdShowedFullScreenContent() {
            }

            @Override
            public void onAdImpression() {
                // The impression is recorded against the ad unit before the show log and the
                // onAdOpen callback.
                AdConfigManager.recordShow(adList, context);
                showLogs(context,adUnitId,"google","2",currentSource);//广告展示数据上报
                if(null != listener) {
                    listener.onAdOpen();
                }
            }

            @Override
            public void onAdClicked() {
                clickLogs(context,adUnitId,"google","2",currentSource);//广告点击数据上报
                if(null != listener) {
                    listener.onAdClicked();
                }
            }
        });
    }

    /**
     * 展示广告（需要先设置Activity和AdViewListener）
     * @param activity
     */
    public void show(Activity activity){
        // loading is cleared before the show starts, so loadAd can begin a new load while this ad
        // is on screen.
        loading = false;
        this.activity = activity;
        if(1 == adType){ // google
            showGoogle(activity);
        } else if(2 == adType){ // mintegral
            showMintegral(activity);
        } else if(3 == adType){ // bigo
            showBigo(activity);
        } else if(4 == adType){ // pangle
            showPangle(activity);
        } else if(5 == adType){ // amazon
            // Amazon shows from its own object and does not need the activity.
            showAmazon();
        } else if(6 == adType){ // unity
            showUnity(activity);
        }
    }

    private void showAmazon() {
        if(amazonAd != null && amazonLoaded) {
            amazonAd.show();
        }else{
            returnError("adpsdk", "B005", context.getString(R.string.adp_B005));
        }
    }

    /**
     * Shared failure path for Amazon and Unity, matching the failure handlers written out inline
     * for the other networks. It reports the failure, then either ends the load when the queue is
     * empty or starts the next source and clears loading.
     */
    private void handleLoadFailure(String source, String code, String message) {
        if (logEnabled) {
            AdReportManager.getInstance().report(context, adUnitId, source + "#" + message, "2", source);
        }
        loaded = false;
        if (sourceQueue.size() <= 0) {
            returnError(source, code, message);
        } else {
            reLoadAD();
            loading = false;
        }
    }

    /**
     * 设置广告单元ID
     * @param adUnitId 广告单元ID
     */
    public void setAdUnitId(String adUnitId) {
        // originalAdUnitId gets the same value; in this class it is written only here.
        this.adUnitId = adUnitId;
        this.originalAdUnitId = adUnitId;
    }

    /**
     * 设置广告事件监听
     * @param listener 监听
     */
    public void setAdViewListener(AdViewListener listener) {
        // A null listener is allowed, since every callback in this class checks for null before
        // calling it.
        this.listener = listener;
    }

    /**
     * 广告事件监听类
     */
    public interface AdViewListener {
        /**
         * 加载成功事件
         */
        void onAdLoaded();

        /**
         * 加载失败事件
         */
        void onAdFailed(AdError error);

        /**
         * 广告展示事件
         */
        void onAdOpen();

        /**
         * 广告点击事件
         */
        void onAdClicked();

        /**
         * 广告关闭事件
         */
        void onAdClose();
    }

}
