/*
 * Builds two separate FeedAdSlotControllers for one Activity and calls init on each while
 * constructing. One is wrapped in a DeviceFeedAdBinder and the other in an AboutPromoAdBinder.
 * They share the activity, logger, consent manager, oemId and ad unit id, and differ only in log
 * tag. Callers get the binders through the two accessors and must call onDestroy, which forwards
 * to both.
 */
package com.pelvivio.look_cam.ads

import android.app.Activity
import com.pelvivio.look_cam.common.log.Logger

/**
 * 设备首页与更多功能页的信息流广告管理器。
 */
class ActivityFeedAdManager(
    activity: Activity,
    logger: Logger,
    consentManager: ConsentManager,
    oemId: Int
) {
    private val deviceHomeFeedBinder: DeviceFeedAdBinder
    private val morePromoFeedBinder: AboutPromoAdBinder

    /**
     * Because init runs in apply right after each binder is built, both accessors return binders
     * that are already initialized.
     */
    init {
        deviceHomeFeedBinder = DeviceFeedAdBinder(
            FeedAdSlotController(
                activity = activity,
                logger = logger,
                consentManager = consentManager,
                oemId = oemId,
                config = FeedAdSlotConfig(
                    tag = "DeviceFeedAd",
                    adUnitId = LOOKCAM_FEED_AD_UNIT_ID,
                    enableNoFillRetry = true,
                    logEnvironment = true
                )
            )
        ).apply { init() }

        morePromoFeedBinder = AboutPromoAdBinder(
            FeedAdSlotController(
                activity = activity,
                logger = logger,
                consentManager = consentManager,
                oemId = oemId,
                config = FeedAdSlotConfig(
                    tag = "AboutPromoAd",
                    adUnitId = LOOKCAM_FEED_AD_UNIT_ID,
                    enableNoFillRetry = true,
                    logEnvironment = true
                )
            )
        ).apply { init() }
    }

    fun deviceHomeFeedAdBinder(): DeviceFeedAdBinder = deviceHomeFeedBinder

    fun morePromoAdBinder(): AboutPromoAdBinder = morePromoFeedBinder

    /**
     * Destroys the device-home slot first, then the promo slot.
     */
    fun onDestroy() {
        deviceHomeFeedBinder.onDestroy()
        morePromoFeedBinder.onDestroy()
    }

    private companion object {
        const val LOOKCAM_FEED_AD_UNIT_ID = "YOUR_ADP_FEED_AD_UNIT_ID"
    }
}
