/*
 * Loads one native feed ad for a configured unit and hands it to the caller as an ADPFeedAdView
 * through AdViewListener. loadAd checks the cached configuration and picks a source by weight. The
 * pick uses a rotating index kept in shared preferences. It then sends the request to one of four
 * network loaders: AdMob, Pangle, Bigo or Mintegral. The fields currentSource, backupSources and
 * adList are shared by every callback. When a source fails, its loader moves on through
 * handleLoadFailure or reLoadAD to the next backup source, and onAdFailed fires only once no
 * backup is left. The Mintegral handler is kept so that onPause, onResume and release can reach
 * it.
 */
package com.welnolor.sdk;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welnolor.sdk.dto.AdList;
import com.welnolor.sdk.dto.SourceVO;
import com.welnolor.sdk.util.DisplayUtil;
import com.welnolor.sdk.util.IPSharedPreferencesUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGImageItem;
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAd;
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAdData;
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAdInteractionListener;
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAdLoadListener;
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.mbridge.msdk.out.MBMultiStateEnum;
import com.mbridge.msdk.out.MBNativeAdvancedHandler;
import com.mbridge.msdk.out.MBridgeIds;
import com.mbridge.msdk.out.NativeAdvancedAdListener;

import java.util.ArrayList;
import java.util.List;

import sg.bigo.ads.api.AdError;
import sg.bigo.ads.api.AdInteractionListener;
import sg.bigo.ads.api.AdLoadListener;
import sg.bigo.ads.api.NativeAd;
import sg.bigo.ads.api.NativeAdLoader;
import sg.bigo.ads.api.NativeAdRequest;

public class ADPFeedAd extends AdBase {

    /**
     * Unit id passed by the caller; it is matched against the configured Feed units to find
     * adList.
     */
    private String adUnitId = "";

    private AdViewListener listener;

    private Activity activity;

    private AdLoader adLoader = null;


    /**
     * Set to false here and read nowhere in the shown code.
     */
    private boolean loadStarted = false;

    /**
     * Raw list of SourceVO entries still to try after currentSource fails; each fallback step
     * removes entries from it until it is empty.
     */
    private ArrayList backupSources = new ArrayList();

    /**
     * Source whose request is in flight; the request, load, show and click logs are all tagged
     * with it.
     */
    private SourceVO currentSource;
    private AdList adList;
    // 是否为重新加载
    private boolean isReloading;

    /**
     * Passed to the ADPFeedAdView built on the AdMob path, so it must be set before loadAd.
     */
    private boolean admobTemplate = false;
    private boolean admobRequestCustomMuteThisAd;

    /**
     * Starts true, so failures found before the unit's own setting is read are always reported.
     */
    private boolean logsEnabled = true;

    /**
     * Requested size in dp, read only on the Mintegral path; 0 means use the default.
     */
    private int adWidth = 0;
    private int adHeight = 0;

    /**
     * Glide manager bound to the activity; Pangle icons are loaded through it.
     */
    private RequestManager glideRequestManager;

    /**
     * 广告加载器
     *
     * @param activity
     * @param adUnitId
     * @param listener
     */
    public ADPFeedAd(Activity activity, String adUnitId, AdViewListener listener) {
        // The activity is kept for the whole load, because every callback uses it to inflate
        // views, read strings and report.
        this.activity = activity;
        this.adUnitId = adUnitId;
        this.listener = listener;

        AdConfigManager.init(activity);
    }

    /**
     * 广告加载方法
     */
    public void loadAd() {
        // Every call starts a fresh round: the backup list is emptied here, so loadAdUnit rebuilds
        // it for the newly picked source.
        clearSatus();
        backupSources = new ArrayList();
        isReloading = false;
        loadAdUnit();
    }

    private void loadAdUnit() {
        if (adUnitId == null) {
            returnError("adpsdk", "A001", activity.getString(R.string.adp_B001));
            return;
        }

        // The configuration is read from static state in AdConfigManager; nothing is fetched here.
        AdInfo adInfo = AdConfigManager.adInfo;
        //未初始化或配置无效
        if (!ADP.isInitSuccess() || adInfo == null || adInfo.getAdUnits() == null || adInfo.getAdUnits().size() <= 0 || !"0".equals(adInfo.getStatus())) {
            returnError("adpsdk", "A002", activity.getString(R.string.adp_B002));
            return;
        }

        // If several Feed units share the same id, the last match wins, because the loop does not
        // break.
        for (AdList adList : adInfo.getAdUnits()) {
            if ("Feed".equals(adList.getType())) {
                if (adUnitId.equals(adList.getAdUnitId())) {
                    this.adList = adList;
                }
            }
        }

        if (adList == null) {
            returnError("adpsdk", "A003", activity.getString(R.string.adp_B003));
            return;
        }

        if (!adList.isEnable()) {
            returnError("adpsdk", "A004", activity.getString(R.string.adp_B004));
            return;
        }

        String msgError = AdConfigManager.checkAdUnit(adList, activity);
        if (msgError != null) {
            returnError("adpsdk", "B007", msgError);
            return;
        }

        // The device locale country is upper-cased and checked with String.contains against the
        // unit's country string. For example, locale "us" becomes "US" and passes for "US,GB".
        if (activity != null && adList.getCountrys() != null && adList.getCountrys().length() > 0){
            Configuration cfg = activity.getResources().getConfiguration();
            String userCode= cfg.locale.getCountry()+"";
            userCode = userCode.toUpperCase();
            if (!adList.getCountrys().contains(userCode)){
                if(ADP.ISOPENTAG) Log.i("ADP_SDK", "not font country code");
                returnError("adpsdk", "A006", activity.getString(R.string.adp_B006));
                return;
            }
        }

        if (adList.getAdSource() == null || adList.getAdSource().isEmpty()) {
            returnError("adpsdk", "A003", activity.getString(R.string.adp_B003));
            return;
        }

        //设置广告源序号
        for (int j = 0; j < adList.getAdSource().size(); j++) {
            if (adList.getAdSource().get(j) != null)
                adList.getAdSource().get(j).setIndex(j);
        }

        try {
            logsEnabled = adList.isOpenLogs();
        } catch (Exception e) {
        }


        // 取出此次广告加载位置
        if (activity == null) {
            returnError("adpsdk", "A001", "context is null");
            return;
        }
        // The rotation index is kept as a string in shared preferences and parsed on every load; a
        // non-numeric stored value would make parseInt throw.
        int index = Integer.parseInt(new IPSharedPreferencesUtil(activity).getString("feedad_index", "0"));

        //超出比率从头开始加载
        if (AdSourceUtils.isIndexBeyondRates(adList, index)) {
            index = 0;
        }

        //按照index（比率）拿出加载对应的广告源
        currentSource = AdSourceUtils.pickWeightedSource(adList, index, activity);

        if (currentSource == null) {
            returnError("adpsdk", "A003", activity.getString(R.string.adp_B003));
            return;
        }

        //刚开始加载重置落败平台
        if (backupSources.size() <= 0) {
            //重置备用位置
            backupSources = AdSourceUtils.getOtherSources(adList, currentSource);
        }

        // The request is only started here, and results arrive later through callbacks. The index
        // below is saved as soon as the request is issued, whatever the result.
        sdkLoadAd();

        //增加1，保存为下次加载位置
        index = index + 1;
        saveLoadType(index + "");
    }


    //需要加载第几个广告位
    private void saveLoadType(String currentType) {
        // Without an activity there is no preference store, so the rotation index is simply not
        // advanced.
        if (activity == null) return;
        IPSharedPreferencesUtil sharedPreferencesUtil = new IPSharedPreferencesUtil(activity);
        sharedPreferencesUtil.putString("feedad_index", currentType);
    }


    /*
     *sdk广告请求
     */
    private void sdkLoadAd() {
        // Dispatches on the source name, and each network loader takes the source's own id. Only
        // the Mintegral call is wrapped here, because that loader can throw while parsing its id.
        String platformName = "adpsdk";
        if ("google".equals(currentSource.getSource())) { //google admob
            //加载google广告
            loadGoogleAd(currentSource.getId());
        } else if ("pangle".equals(currentSource.getSource())) { //pangle
            //加载pangle广告
            loadPangleAd(currentSource.getId());
        } else if ("bigo".equals(currentSource.getSource())) { //bigo
            //加载bigo广告
            loadBigoAd(currentSource.getId());
        } else if ("mintegral".equals(currentSource.getSource())) { //mintegral
            try {
                //加载mintegral广告
                loadMintegralAd(currentSource.getId());
            } catch (Exception e) {
                //异常计入异常平台
                returnError(platformName, "-1", "adp feed exception mbride:" + e.toString());
            }
        } else {
            // An unknown source name with no backups left ends the load; otherwise it is reported
            // and the next backup is tried.
            if (backupSources != null && backupSources.size() == 0) {
                returnError(platformName, "-1", "type error ad timed out");
                return;
            }
            if (logsEnabled) {
                //当获取广告失败时则向服务端报告
                AdReportManager.getInstance().reportFailure(activity, adUnitId, "adpsdk# ad type error", "6", "adpsdk");//6：FEED
            }
            reLoadAD();
        }
    }

    //加载分配广告位
    private void reLoadAD() {
        // Drops the current source from the backups if it is still there, matched by its stamped
        // index. Then the first remaining entry is removed and loaded. If the list is empty after
        // the removal, no new request starts and no callback fires from here.
        isReloading = true;
        //去除当前加载失败的平台信息
        for (int i = backupSources.size() - 1; i >= 0; i--) {
            if (currentSource.getIndex() == ((SourceVO) backupSources.get(i)).getIndex()) {
                //移除
                backupSources.remove(i);
                break;
            }
        }
        //再次循环轮换加载广告sdk
        if (backupSources.size() > 0) {
            currentSource = (SourceVO) backupSources.get(0);
            backupSources.remove(0);
            sdkLoadAd();
        }
    }

    //加载异常
    private void returnError(String platformId, String code, String message) {
        // Reports the failure, when logging is on, under type "6" before telling the listener.
        if (logsEnabled) {
            AdReportManager.getInstance().reportFailure(activity, adUnitId, message, "6", platformId);//6：FEED
        }
        if (listener != null) {
            // The listener sees only the code and message; the platform id goes only to the
            // report.
            listener.onAdFailed(new com.welnolor.sdk.dto.AdError(code, message));
        }
    }

    /**
     * 加载pangle广告（穿山甲）
     *
     * @param ID
     */
    private void loadPangleAd(String ID) {
        String platformName = "pangle";
        // A blank id fails the whole load at once, without trying backup sources.
        if (ID == null || "".equals(ID)) {
            returnError("adpsdk", "A003", activity.getString(R.string.adp_B003));
            return;
        }

        // If Pangle has not finished initializing, this moves on to the next source, or fails when
        // none is left, without reporting a request.
        if (!ADP.PANGLE_INIT_BOOLEAN) {
            handleLoadFailure("-1", "pangle not init", platformName);
            return;
        }

        // A finishing activity ends the attempt silently: no failure is reported and the listener
        // is not called.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        glideRequestManager = Glide.with(activity);

        PAGNativeRequest request = new PAGNativeRequest();
        // The request is logged before the SDK call, so a request that throws still appears in the
        // logs before its failure report.
        requestLogs(activity, adUnitId, platformName, "6", currentSource);

        try {
            PAGNativeAd.loadAd(ID, request, new PAGNativeAdLoadListener() {
                @Override
                public void onAdLoaded(PAGNativeAd pagNativeAd) {
                    handleLoaded(pagNativeAd);
                }

                @Override
                public void onError(int code, String message) {
                    handleLoadFailure(code+"", message, platformName);
                }

                private void handleLoaded(PAGNativeAd ad) {
                    // A missing ad or missing ad data counts as a load failure and moves on to the
                    // next backup.
                    if (ad == null || ad.getNativeAdData()==null){
                        handleLoadFailure("-1", "pangle ad is nu;ll", "pangle");
                        return;
                    }

                    // The layout is inflated with no parent, so the caller must attach
                    // ADPFeedAdView to its own container.
                    FeedItemHolder holder = new FeedItemHolder(LayoutInflater.from(activity).inflate(R.layout.adp_new_api_listitem_pangle_feed_ad_view, null));
                    ADPFeedAdView adpFeedAdView = new ADPFeedAdView(activity, holder.itemView);
                    PAGNativeAdData adData = ad.getNativeAdData();
                    List<View> contentViews = new ArrayList<>();
                    contentViews.add(holder.mediaContainer);
                    bindPangleAd(holder, contentViews, ad, adData, adpFeedAdView);

                    // 获取mediaView
                    if (holder.mediaContainer != null) {
                        View mediaView = adData.getMediaView();
                        // An Android view can have only one parent. The SDK media view is added
                        // only while it is unattached; otherwise the container is left as it is.
                        if (mediaView != null && mediaView.getParent() == null) {
                            holder.mediaContainer.removeAllViews();
                            holder.mediaContainer.addView(mediaView);
                        }
                    }

                    // The success log and onAdLoaded come after binding, so the view is fully
                    // filled when the caller receives it.
                    loadSuccessLogs(activity, adUnitId, platformName, "6", currentSource);
                    if (listener != null)
                        listener.onAdLoaded(adpFeedAdView);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // A synchronous exception from the SDK is handled like a load failure, so backups are
            // still tried.
            handleLoadFailure("-1", " 异常"+e.toString(), "adpsdk");
        }
    }

    /**
     * Registers the whole item as clickable and the call-to-action button as the creative view.
     * The SDK callbacks are then forwarded to the listener with the same ADPFeedAdView. The text
     * fields are filled after registration.
     */
    private void bindPangleAd(BaseFeedHolder holder, List<View> contentViews, PAGNativeAd pangleAd, PAGNativeAdData adData, ADPFeedAdView adpFeedAdView) {
        String platformName = "pangle";
        // 添加广告标识
        addAdLogo(holder, pangleAd.getNativeAdData());

        List<View> clickableViews = new ArrayList<>();
        // The root view is cast to ViewGroup, so the Pangle layout's root must be a ViewGroup.
        clickableViews.add(holder.itemView);
        List<View> creativeViews = new ArrayList<>();
        creativeViews.add(holder.ctaButton); //设置创意点击视图
        // 使用holder的根布局作为容器传入
        pangleAd.registerViewForInteraction((ViewGroup) holder.itemView, clickableViews, creativeViews, holder.dislikeView, new PAGNativeAdInteractionListener() {

            @Override
            public void onAdClicked() {
                if (listener != null)
                    listener.onAdClicked(adpFeedAdView);
                clickLogs(activity, adUnitId, platformName, "6", currentSource);
            }

            @Override
            public void onAdShowed() {
                if (listener != null)
                    listener.onAdOpen(adpFeedAdView);
                showLogs(activity, adUnitId, platformName, "6", currentSource);
                // Each impression is also recorded against the unit; AdConfigManager.recordShow
                // uses these records.
                AdConfigManager.recordShow(adList, activity);
            }

            @Override
            public void onAdDismissed() {
                if (listener != null)
                    listener.onAdClose(adpFeedAdView);
            }
        });
        if (holder.dislikeView != null) {
            holder.dislikeView.setVisibility(View.VISIBLE); //展示dislike图标，可由用户手动操作
        }

        if (adData != null) {
            holder.titleText.setText(adData.getTitle());
            holder.descText.setText(adData.getDescription());
            PAGImageItem pagImageItem = adData.getIcon();
            if (pagImageItem != null) {
                // The icon URL is loaded through the manager created in loadPangleAd, so that
                // manager must exist before binding.
                glideRequestManager.load(pagImageItem.getImageUrl()).into(holder.iconView);
            }

            holder.ctaButton.setText(adData.getButtonText());
        }
    }

    //添加 广告标识
    private void addAdLogo(BaseFeedHolder holder, PAGNativeAdData adData) {
        if (holder != null && adData != null) {
            // The SDK's logo view is cast to ImageView, and it is added to fill the logo layout,
            // since -1 is MATCH_PARENT for both width and height.
            ImageView logoImage = (ImageView)adData.getAdLogoView();
            if (holder.logoLayout != null && logoImage != null) {
                holder.logoLayout.addView(logoImage, new RelativeLayout.LayoutParams(-1, -1));
            }
        }
    }

    /**
     * Holds the view slots shared by feed layouts; only FeedItemHolder fills them, using the
     * Pangle layout's ids.
     */
    private static abstract class BaseFeedHolder extends RecyclerView.ViewHolder {
        ImageView dislikeView;
        TextView titleText;
        TextView descText;
        ImageView iconView;
        Button ctaButton;
        RelativeLayout logoLayout;
        public BaseFeedHolder(View view) {
            super(view);
        }
    }

    private static class FeedItemHolder extends BaseFeedHolder {
        FrameLayout mediaContainer;
        public FeedItemHolder(View view) {
            super(view);
            // findViewById returns null for an id missing from the layout. Only dislikeView,
            // mediaContainer and logoLayout are null-checked before use.
            dislikeView = view.findViewById(R.id.iv_listitem_dislike);
            titleText = view.findViewById(R.id.tv_listitem_ad_title);
            descText = view.findViewById(R.id.tv_listitem_ad_desc);
            mediaContainer = view.findViewById(R.id.iv_listitem_video);
            iconView = view.findViewById(R.id.iv_listitem_icon);
            ctaButton = view.findViewById(R.id.tt_creative_btn);
            logoLayout = view.findViewById(R.id.tt_ad_logo);
        }
    }


    /**
     * 加载mintegral广告
     *
     * @param ID
     */
    private void loadMintegralAd(String ID) {
        String platformName = "mintegral";
        // This check reads activity before the null check below, so a null activity throws here,
        // and sdkLoadAd's catch reports it.
        if (!SdkStatus.isInitialized(activity.getApplication())) {
            returnError("adpsdk", "-1", "not init");
            return;
        }

        if (activity == null) {
            returnError("adpsdk", "-1", "activity is null");
            return;
        }

        if (adList == null) {
            returnError("adpsdk", "-1", "advo is null");
            return;
        }
        // The source id must hold "unitId#placementId". The first two parts become the Mintegral
        // unit and placement ids.
        if (!(ID + "").contains("#")) {
            returnError("adpsdk", "-1", "mintegral id is exception");
            return;
        }

        String[] ids = ID.split("#");
        String unitID = ids[0];
        // An id like "abc#" splits into a single element, so this index throws, and the exception
        // reaches the catch in sdkLoadAd.
        String placementID = ids[1];

        MBNativeAdvancedHandler mbHandler = new MBNativeAdvancedHandler(activity, unitID, placementID);

        String style = adList.getStyle();
        // Width defaults to DisplayUtil.getScreenWidth; a positive adWidth is taken as dp and
        // converted with dip2px.
        int width = DisplayUtil.getScreenWidth(activity);
        if (adWidth > 0) {
            width = DisplayUtil.dip2px(activity, adWidth);
        }
        // Height is in dp until the conversion below: 240 by default, adHeight when set, or 70 for
        // the imageLeft and imageRight styles when no height was given.
        int height = 240;
        if (adHeight > 0) {
            height = adHeight;
        }
        if ("imageLeft".equals(style) || "imageRight".equals(style)) {
            if (adHeight <= 0) {
                height = 70;
            }
        }
        height = DisplayUtil.dip2px(activity, height);
        mbHandler.setNativeViewSize(width, height);
        mbHandler.setCloseButtonState(MBMultiStateEnum.positive);
        mbHandler.setPlayMuteState(1);
        mbHandler.autoLoopPlay(3);

        mbHandler.setAdListener(new NativeAdvancedAdListener() {

            // Stays null until onLoadSuccessed, so a click or close reported before that passes
            // null to the listener.
            ADPFeedAdView adView = null;

            @Override
            public void onClick(MBridgeIds mBridgeIds) {
                if (listener != null)
                    listener.onAdClicked(adView);
                clickLogs(activity, adUnitId, platformName, "6", currentSource);
            }

            @Override
            public void onClose(MBridgeIds mBridgeIds) {
                if (listener != null)
                    listener.onAdClose(adView);
            }

            @Override
            public void onLoadFailed(MBridgeIds mBridgeIds, String message) {
                // The failure is reported here, and returnError below reports again when no
                // backups remain.
                if (logsEnabled) {
                    //当获取广告失败时则向服务端报告
                    AdReportManager.getInstance().reportFailure(activity, adUnitId, platformName + "#" + message, "6", platformName);//6：FEED
                }

                if (backupSources.size() <= 0) {
                    returnError("mintegral", "-1", message);
                } else {
                    reLoadAD();
                }
            }

            @Override
            public void onLoadSuccessed(MBridgeIds mBridgeIds) {
                loadSuccessLogs(activity, adUnitId, platformName, "6", currentSource);
                // The view wraps the handler's own view group, which the SDK fills.
                adView = new ADPFeedAdView(activity, mbHandler.getAdViewGroup());
                if (listener != null)
                    listener.onAdLoaded(adView);
            }

            @Override
            public void onLogImpression(MBridgeIds mBridgeIds) {
                if (listener != null)
                    listener.onAdOpen(adView);
                showLogs(activity, adUnitId, platformName, "6", currentSource);
                AdConfigManager.recordShow(adList, activity);
            }

            @Override
            public void showFullScreen(MBridgeIds mBridgeIds) {

            }

            @Override
            public void closeFullScreen(MBridgeIds mBridgeIds) {

            }

            @Override
            public void onLeaveApp(MBridgeIds mBridgeIds) {

            }
        });

        // requestLogs runs after load() on this path, while the other networks log before
        // requesting.
        mbHandler.load();
        // The handler is stored only after a load has started, so the lifecycle methods are no-ops
        // until a Mintegral source has been used.
        this.mbHandler = mbHandler;
        requestLogs(activity, adUnitId, platformName, "6", currentSource);
    }

    /**
     * 加载 bigo 广告信息
     *
     * @param adUnitId
     */
    private void loadBigoAd(String adUnitId) {
        // The parameter shadows the field of the same name. It is the Bigo slot id, so logs and
        // reports use ADPFeedAd.this.adUnitId to get the caller's unit id.
        String platformName = "bigo";
        if (adUnitId == null || "".equals(adUnitId)) {
            returnError("adpsdk", "A003", activity.getString(R.string.adp_B003));
            return;
        }

        if (!ADP.BIGO_INIT_BOOLEAN) {
            handleLoadFailure("-1", "bigo not init", platformName);
            return;
        }

        if (activity == null || activity.isFinishing()) {
            return;
        }

        // this.adUnitId is the caller's unit id, not the slot id passed in.
        requestLogs(activity, this.adUnitId, platformName, "6", currentSource);

        try {
            //加载广告请求
            NativeAdRequest adRequest = new NativeAdRequest.Builder()
                    .withSlotId(adUnitId)
                    .build();

            //加载广告回调
            NativeAdLoader adLoader = new NativeAdLoader.Builder()
                    .withAdLoadListener(new AdLoadListener<NativeAd>() {
                        @Override
                        public void onAdLoaded(NativeAd ad) {
                            handleNativeAd(ad);
                        }

                        @Override
                        public void onError(AdError adError) {
                            handleLoadFailure(adError.getCode() + "", adError.getMessage(), platformName);
                        }

                        private void handleNativeAd(NativeAd nativeAd) {
                            try {
                                loadSuccessLogs(activity, ADPFeedAd.this.adUnitId, platformName, "6", currentSource);

                                // The view renders the native ad itself in the unit's style; if it
                                // throws, the load falls through to the next backup.
                                ADPFeedAdView adpFeedAdView = new ADPFeedAdView(activity, nativeAd, adList.getStyle());
                                // The listener receives the view before interaction callbacks are
                                // attached, so the ad's events are bound only after onAdLoaded
                                // returns.
                                if (listener != null)
                                    listener.onAdLoaded(adpFeedAdView);
                                bindInteraction(nativeAd, adpFeedAdView);
                            } catch (Exception ex) {  // 渲染出错
                                handleLoadFailure("-1", ex.toString() + platformName, "adpsdk");
                            }
                        }

                        // 广告交互相关回调
                        private void bindInteraction(NativeAd nativeAd, final ADPFeedAdView adpFeedAdView) {
                            nativeAd.setAdInteractionListener(new AdInteractionListener() {
                                @Override
                                public void onAdImpression() {
                                    if (listener != null)
                                        listener.onAdOpen(adpFeedAdView);
                                    showLogs(activity, ADPFeedAd.this.adUnitId, platformName, "6", currentSource);
                                    AdConfigManager.recordShow(adList, activity);
                                }

                                @Override
                                public void onAdClicked() {
                                    if (listener != null)
                                        listener.onAdClicked(adpFeedAdView);
                                    clickLogs(activity, ADPFeedAd.this.adUnitId, platformName, "6", currentSource);
                                }

                                @Override
                                public void onAdOpened() {
                                }

                                @Override
                                public void onAdClosed() {
                                    if (listener != null)
                                        listener.onAdClose(adpFeedAdView);
                                }

                                @Override
                                public void onAdError(AdError error) {
                                    // An error after loading goes straight to onAdFailed, and no
                                    // backup is tried.
                                    returnError("bigo", error.getCode() + "", error.getMessage() + "");
                                }
                            });
                        }
                    }).build();

            adLoader.loadAd(adRequest);
        } catch (Exception e) {
            e.printStackTrace();
            handleLoadFailure("-1", " 异常"+e.toString(), "adpsdk");
        }
    }


    /**
     * 加载goole 广告
     *
     * @param ID
     */
    private void loadGoogleAd(String ID) {
        String platformName = "google";
        if (ID == null || "".equals(ID)) {
            returnError("adpsdk", "A003", activity.getString(R.string.adp_B003));
            return;
        }

        // The view is created before the request so that every callback below refers to the same
        // instance. Its native ad is filled in only on success.
        final ADPFeedAdView adView = new ADPFeedAdView(activity, null, adList.getStyle(), admobTemplate);
        requestLogs(activity, adUnitId, platformName, "6", currentSource);
        AdLoader.Builder builder = new AdLoader.Builder(activity, ID);

        builder.forNativeAd(new com.google.android.gms.ads.nativead.NativeAd.OnNativeAdLoadedListener() {
            @Override
            public void onNativeAdLoaded(com.google.android.gms.ads.nativead.NativeAd nativeAd) {
                // Show the ad.
                loadSuccessLogs(activity, adUnitId, platformName, "6", currentSource);
                // Success arrives through forNativeAd, which is why onAdLoaded in the AdListener
                // below does nothing.
                adView.setGoogleNativeAd(nativeAd);
                if (listener != null)
                    listener.onAdLoaded(adView);
            }
        }).withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                if (logsEnabled) {
                    //当获取广告失败时则向服务端报告
                    AdReportManager.getInstance().reportFailure(activity, adUnitId, platformName + "#" + adError.getMessage(), "6", platformName);//6：FEED
                }

                // This mirrors handleLoadFailure but keeps AdMob's own error code and message when
                // no backup remains.
                if (backupSources.size() <= 0) {
                    returnError("google", "" + adError.getCode(), "" + adError.getMessage());
                } else {
                    reLoadAD();
                }
            }

            @Override
            public void onAdClicked() {
                if (listener != null)
                    listener.onAdClicked(adView);
                clickLogs(activity, adUnitId, platformName, "6", currentSource);
            }

            @Override
            public void onAdImpression() {
                if (listener != null)
                    listener.onAdOpen(adView);
                showLogs(activity, adUnitId, platformName, "6", currentSource);
                AdConfigManager.recordShow(adList, activity);
            }

            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdClosed() {
                if (listener != null) {
                    listener.onAdClose(adView);
                }
            }
        });


        // Video starts with sound on, and both branches below use the same video options.
        VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(false).build();
        NativeAdOptions adopt = null;
        // When set, AdMob is asked for custom mute-this-ad handling, which replaces its built-in
        // option.
        if (admobRequestCustomMuteThisAd) {
            adopt = new NativeAdOptions.Builder()
                    .setRequestCustomMuteThisAd(true)
                    .setVideoOptions(videoOptions)
                    .build();
        } else {
            adopt = new NativeAdOptions.Builder().setVideoOptions(videoOptions).build();
        }

        builder.withNativeAdOptions(adopt);


        // The built loader is kept in a field while its request runs.
        adLoader = builder.build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }


    /**
     * 加载失败处理
     */
    private void handleLoadFailure(String code, String message, String platformId) {
        if (logsEnabled) {
            //当获取广告失败时则向服务端报告
            AdReportManager.getInstance().reportFailure(activity, adUnitId, platformId + "#" + message, "6", platformId);//6：FEED
        }

        if (backupSources.size() <= 0) {
            returnError(platformId, "" + code, "" + message);
        } else {
            reLoadAD();
        }
    }

    /**
     * 设置加载广告 宽度
     *
     * @param adWidth
     */
    public void setAdWidth(int adWidth) {
        // Read only on the Mintegral path, in dp. Set it before loadAd, because the size is
        // applied when the request is built.
        this.adWidth = adWidth;
    }

    /**
     * 设置加载广告 高度
     *
     * @param adHeight
     */
    public void setAdHeight(int adHeight) {
        // Read only on the Mintegral path, in dp. A positive value overrides both the 240 default
        // and the 70 used for the side-image styles.
        this.adHeight = adHeight;
    }

    /**
     * onAdFailed fires once per load, after all sources have failed or a check has failed. The
     * other callbacks carry the view that was loaded, except that Mintegral clicks or closes
     * before load pass null.
     */
    public static interface AdViewListener {
        // sdk 请求广告成功方法
        void onAdLoaded(ADPFeedAdView adpFeedAdView);

        // sdk 请求广告失败方法
        void onAdFailed(com.welnolor.sdk.dto.AdError adpError);

        // sdk 广告点击方法
        void onAdClicked(ADPFeedAdView adpFeedAdView);

        // sdk 广告关闭方法
        void onAdClose(ADPFeedAdView adpFeedAdView);

        // sdk 广告展示方法
        void onAdOpen(ADPFeedAdView adpFeedAdView);
    }

    /**
     * 设置从admob的template方式显示大图
     *
     * @param isAdmobTemplate
     */
    public void setAdmobTemplate(boolean isAdmobTemplate) {
        // Read only when the AdMob view is built, so it takes effect only for loads started after
        // it is set.
        this.admobTemplate = isAdmobTemplate;
    }

    /**
     * Forwarded only to the Mintegral handler; for the other networks these lifecycle calls do
     * nothing.
     */
    public void onPause() {
        if (mbHandler != null) {
            mbHandler.onPause();
        }
    }

    public void onResume() {
        if (mbHandler != null) {
            mbHandler.onResume();
        }
    }

    /**
     * Releases only the Mintegral handler; the field is not cleared, so later calls reach the same
     * handler.
     */
    public void release() {
        if (mbHandler != null) {
            mbHandler.release();
        }
    }


    /**
     * Set by loadMintegralAd; it holds the handler from the latest Mintegral load.
     */
    private MBNativeAdvancedHandler mbHandler;

    /**
     * 设置admob是否请求自定义的Mute This Ad，true表示去除原有的Mute This Ad。
     *
     * @param admobRequestCustomMuteThisAd boolean 默认false
     */
    public void setAdmobRequestCustomMuteThisAd(boolean admobRequestCustomMuteThisAd) {
        // Read when the AdMob request options are built, so set it before loadAd.
        this.admobRequestCustomMuteThisAd = admobRequestCustomMuteThisAd;
    }
}
