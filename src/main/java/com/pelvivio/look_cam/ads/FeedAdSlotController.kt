/*
 * Manages a single in-feed ad slot: it creates one ADPFeedAd, loads it when initialization and
 * consent allow, and moves the loaded view into whichever container is currently bound. init must
 * run before refreshForConsent or ensureDisplayedOrLoad can request anything, because both return
 * early while feedAd is null. Load results come back through the listener, which stores the view,
 * marks it for one render and attaches it. Failures hide the slot and, for no-fill, schedule a
 * backoff retry on the main looper. Host lifecycle calls (bind/unbind, onResume/onPause/onDestroy)
 * gate retries and attachment through shared flags such as isResumed and container.
 */
package com.pelvivio.look_cam.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.welnolor.sdk.ADP
import com.welnolor.sdk.ADPFeedAd
import com.welnolor.sdk.ADPFeedAdView
import com.welnolor.sdk.dto.AdError
import com.pelvivio.look_cam.common.log.Logger
import java.util.Locale

class FeedAdSlotController(
    private val activity: Activity,
    private val logger: Logger,
    private val consentManager: ConsentManager,
    private val oemId: Int,
    private val config: FeedAdSlotConfig
) {
    companion object {
        /**
         * Compared with the SDK error code as a string; only this code triggers the backoff retry,
         * and only when config.enableNoFillRetry is set.
         */
        private const val AD_ERROR_NO_FILL = "3"
        /**
         * Only this oemId enables the slot; any other value makes every public entry point hide
         * the container and return.
         */
        private const val OEM_LOOKCAM = 1
        private const val NO_FILL_RETRY_BASE_DELAY_MS = 5000L
        /**
         * Upper bound for the backoff, five minutes; computeNoFillRetryDelayMs doubles from the
         * base delay up to this.
         */
        private const val NO_FILL_RETRY_MAX_DELAY_MS = 5 * 60 * 1000L
        /**
         * Looked up by name only for the one-time environment log, to report whether these
         * mediation adapters are on the classpath.
         */
        private const val PANGLE_ADAPTER_CLASS =
            "com.google.ads.mediation.pangle.PangleMediationAdapter"
        private const val MINTEGRAL_ADAPTER_CLASS =
            "com.google.ads.mediation.mintegral.MintegralMediationAdapter"
    }

    /**
     * Retry runnables are posted here so they run on the main thread alongside the view changes
     * they cause.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private var feedAd: ADPFeedAd? = null
    /**
     * The loaded ad view is kept across bind/unbind, so a newly bound container can reattach it
     * without a new load.
     */
    private var currentFeedAdView: ADPFeedAdView? = null
    private var container: ViewGroup? = null
    private var onVisibilityChanged: ((Boolean) -> Unit)? = null

    private var isResumed = false
    /**
     * True once a load was issued or succeeded; together with a non-null currentFeedAdView it
     * suppresses duplicate requests.
     */
    private var hasRequestedFeedAd = false
    private var isLoadingFeedAd = false
    private var hasLoggedEnvironment = false
    /**
     * Set when a new view arrives so that render() is called exactly once, on the first successful
     * attach.
     */
    private var pendingRender = false
    /**
     * Number of no-fill retries scheduled since the last successful load or onDestroy; it drives
     * the backoff delay.
     */
    private var noFillRetryAttempt = 0
    private var noFillRetryRunnable: Runnable? = null

    /**
     * Binding never requests a load; it only reattaches an already-loaded view, or hides the
     * container when none exists.
     */
    fun bind(container: ViewGroup, onVisibilityChanged: ((Boolean) -> Unit)? = null) {
        this.container = container
        this.onVisibilityChanged = onVisibilityChanged
        if (!isEnabled()) {
            hideContainer()
            return
        }

        attachCurrentAdViewIfNeeded()
    }

    /**
     * The ad view is removed from the container but not destroyed, so currentFeedAdView survives
     * for the next bind.
     */
    fun unbind() {
        cancelNoFillRetry()
        container?.removeAllViews()
        container = null
        onVisibilityChanged = null
    }

    fun init() {
        if (!isEnabled()) {
            hideContainer()
            return
        }

        // Repeated init calls keep the existing ad object and its listener.
        if (feedAd != null) {
            return
        }

        feedAd = ADPFeedAd(
            activity,
            config.adUnitId,
            object : ADPFeedAd.AdViewListener {
                override fun onAdLoaded(feedAdView: ADPFeedAdView) {
                    logger.d(config.tag, "feed ad loaded")
                    logAdViewMetricsWhenReady(feedAdView, "loaded")
                    cancelNoFillRetry()
                    noFillRetryAttempt = 0
                    // Any previously shown view is destroyed before it is replaced, so only one ad
                    // view is held at a time.
                    clearCurrentAdView(destroy = true)
                    currentFeedAdView = feedAdView
                    hasRequestedFeedAd = true
                    isLoadingFeedAd = false
                    pendingRender = true
                    // If no container is bound yet, the view waits with pendingRender set until
                    // bind or ensureDisplayedOrLoad attaches it.
                    attachCurrentAdViewIfNeeded()
                }

                override fun onAdFailed(error: AdError) {
                    logger.w(
                        config.tag,
                        "feed ad failed: code=${error.getCode()} message=${error.getMessage()} consentReady=${consentManager.canRequestAds()} " +
                            "adpInitSuccess=${ADP.isInitSuccess()}"
                    )
                    // Clearing both flags lets the next ensureDisplayedOrLoad or retry issue a
                    // fresh request.
                    hasRequestedFeedAd = false
                    isLoadingFeedAd = false
                    hideContainer()
                    // isLoadingFeedAd was cleared above, which scheduleNoFillRetry requires before
                    // it will post a retry.
                    if (config.enableNoFillRetry && error.getCode() == AD_ERROR_NO_FILL) {
                        scheduleNoFillRetry()
                    } else {
                        cancelNoFillRetry()
                    }
                }

                override fun onAdClicked(feedAdView: ADPFeedAdView) {
                    logger.d(config.tag, "feed ad clicked")
                }

                override fun onAdClose(feedAdView: ADPFeedAdView) {
                    logger.d(config.tag, "feed ad closed")
                    // A closed ad is destroyed, so the slot stays hidden until a later request
                    // loads a new view.
                    clearCurrentAdView(destroy = true)
                    hideContainer()
                }

                override fun onAdOpen(feedAdView: ADPFeedAdView) {
                    logger.d(config.tag, "feed ad opened")
                    logAdViewMetricsWhenReady(feedAdView, "opened")
                }
            }
        )
    }

    fun onResume() {
        isResumed = true
        feedAd?.onResume()
        ensureDisplayedOrLoad()
    }

    fun onPause() {
        isResumed = false
        // Pausing drops any pending retry but keeps the counter, so the backoff continues from the
        // same step after the next no-fill.
        cancelNoFillRetry()
        feedAd?.onPause()
    }

    fun onDestroy() {
        isResumed = false
        cancelNoFillRetry()
        noFillRetryAttempt = 0
        isLoadingFeedAd = false
        pendingRender = false
        onVisibilityChanged = null
        clearCurrentAdView(destroy = true)
        container?.removeAllViews()
        container?.visibility = View.GONE
        // After release, feedAd is null, so refreshForConsent returns early until init is called
        // again.
        feedAd?.release()
        feedAd = null
        container = null
    }

    /**
     * 供外层 Screen 在 onResume 调用：若已有广告视图，则补挂到 Container；
     * 否则按当前状态发起一次加载。
     */
    fun ensureDisplayedOrLoad() {
        if (!isEnabled()) {
            hideContainer()
            return
        }

        // A view attached here means one is already loaded, so no new request is made.
        if (attachCurrentAdViewIfNeeded()) {
            logger.d(config.tag, "skip feed ad request because current ad view already attached")
            return
        }

        refreshForConsent(forceReload = false)
    }

    fun refreshForConsent(forceReload: Boolean) {
        if (!isEnabled()) {
            hideContainer()
            return
        }

        // Nothing can be requested before init has created the ad object.
        val ad = feedAd ?: return
        logEnvironmentOnce()

        if (!AdsPlusInitializer.isReady()) {
            logger.d(
                config.tag,
                "skip feed ad request because AdsPlus init not ready. adpInitSuccess=${ADP.isInitSuccess()}"
            )
            return
        }

        // Without consent, any shown ad is destroyed and the slot hidden, so a later call with
        // consent starts from a clean state.
        if (!consentManager.canRequestAds()) {
            clearCurrentAdView(destroy = true)
            hasRequestedFeedAd = false
            isLoadingFeedAd = false
            hideContainer()
            logger.d(config.tag, "skip feed ad request until consent is available")
            return
        }

        // Without forceReload, an existing loaded view or a load in flight short-circuits the
        // request; forceReload bypasses both checks and clears the old view first.
        if (!forceReload && hasRequestedFeedAd && currentFeedAdView != null) {
            logger.d(config.tag, "skip duplicate feed ad request")
            return
        }

        if (!forceReload && isLoadingFeedAd) {
            logger.d(config.tag, "skip duplicate feed ad request while previous load in-flight")
            return
        }

        if (forceReload) {
            clearCurrentAdView(destroy = true)
            hasRequestedFeedAd = false
            isLoadingFeedAd = false
        }

        logger.d(
            config.tag,
            "request feed ad. forceReload=$forceReload consentReady=${consentManager.canRequestAds()} adpInitSuccess=${ADP.isInitSuccess()}"
        )
        // Cancels a queued retry so that a manual request and a retry do not both call loadAd.
        cancelNoFillRetry()
        hasRequestedFeedAd = true
        isLoadingFeedAd = true
        ad.loadAd()
    }

    private fun scheduleNoFillRetry() {
        // A retry is queued only while the slot is resumed, bound, enabled, initialized, consented
        // and idle; otherwise nothing is posted and the counter is not advanced.
        if (!isResumed ||
            container == null ||
            !isEnabled() ||
            !AdsPlusInitializer.isReady() ||
            !consentManager.canRequestAds() ||
            isLoadingFeedAd ||
            feedAd == null
        ) {
            return
        }

        // The delay uses the count before it is incremented: the first no-fill waits 5000 ms, the
        // second 10000 ms.
        val retryDelayMs = computeNoFillRetryDelayMs(noFillRetryAttempt)
        noFillRetryAttempt += 1
        cancelNoFillRetry()
        noFillRetryRunnable = Runnable {
            noFillRetryRunnable = null
            // Rechecked when the runnable fires; the forced reload then bypasses the
            // duplicate-request guards in refreshForConsent.
            if (!isResumed || container == null) {
                return@Runnable
            }
            refreshForConsent(forceReload = true)
        }
        logger.d(config.tag, "schedule feed ad retry (no fill). attempt=$noFillRetryAttempt delayMs=$retryDelayMs")
        mainHandler.postDelayed(checkNotNull(noFillRetryRunnable), retryDelayMs)
    }

    /**
     * Doubles the base once per attempt, with a cap: attempts 0 to 5 give 5000, 10000, 20000,
     * 40000, 80000 and 160000 ms. Attempt 6 gives 320000, capped to 300000, and later attempts
     * return the cap early. Limiting the attempt to 30 bounds the loop.
     */
    private fun computeNoFillRetryDelayMs(attempt: Int): Long {
        val safeAttempt = attempt.coerceAtMost(30)
        var delay = NO_FILL_RETRY_BASE_DELAY_MS
        repeat(safeAttempt) {
            if (delay >= NO_FILL_RETRY_MAX_DELAY_MS) {
                return NO_FILL_RETRY_MAX_DELAY_MS
            }
            delay = (delay * 2).coerceAtMost(NO_FILL_RETRY_MAX_DELAY_MS)
        }
        return delay
    }

    private fun cancelNoFillRetry() {
        if (noFillRetryRunnable == null) {
            return
        }
        mainHandler.removeCallbacks(noFillRetryRunnable!!)
        noFillRetryRunnable = null
    }

    /**
     * Returns true when a loaded view is now shown in the bound container. Returns false when
     * unbound or when nothing is loaded, hiding the container in the latter case.
     */
    private fun attachCurrentAdViewIfNeeded(): Boolean {
        val container = this.container ?: return false
        val feedAdView = currentFeedAdView
        if (feedAdView == null) {
            hideContainer()
            return false
        }

        // A view can have only one parent, so it is detached from a previous container before
        // being added here.
        val parent = feedAdView.getParent() as? ViewGroup
        if (parent != null && parent !== container) {
            parent.removeView(feedAdView)
        }
        // Re-adding is skipped when the view is already this container's child, avoiding a
        // remove/add cycle on repeated resumes.
        if (feedAdView.getParent() !== container || container.childCount == 0) {
            container.removeAllViews()
            container.addView(feedAdView)
        }
        container.visibility = View.VISIBLE
        onVisibilityChanged?.invoke(true)
        logAdViewMetricsWhenReady(feedAdView, "attached")
        if (pendingRender) {
            pendingRender = false
            feedAdView.render()
            logAdViewMetricsWhenReady(feedAdView, "rendered")
        }
        return true
    }

    /**
     * Notifies the visibility callback with false on every call, including when the container was
     * already hidden.
     */
    private fun hideContainer() {
        container?.removeAllViews()
        container?.visibility = View.GONE
        onVisibilityChanged?.invoke(false)
    }

    /**
     * Detaches the view from any parent; with destroy=true it also destroys the view, which must
     * then not be reused.
     */
    private fun clearCurrentAdView(destroy: Boolean) {
        val feedAdView = currentFeedAdView ?: return
        (feedAdView.getParent() as? ViewGroup)?.removeView(feedAdView)
        if (destroy) {
            feedAdView.destroy()
        }
        currentFeedAdView = null
    }

    /**
     * The slot is enabled only for OEM_LOOKCAM; this check is repeated at each entry point.
     */
    private fun isEnabled(): Boolean = oemId == OEM_LOOKCAM

    private fun logEnvironmentOnce() {
        // Logged at most once per controller, and only when config.logEnvironment is set.
        if (!config.logEnvironment || hasLoggedEnvironment) {
            return
        }
        hasLoggedEnvironment = true

        val pangleAdapterPresent = isClassPresent(PANGLE_ADAPTER_CLASS)
        val mintegralAdapterPresent = isClassPresent(MINTEGRAL_ADAPTER_CLASS)
        logger.i(
            config.tag,
            "ads env: pkg=${activity.packageName} adUnitId=${config.adUnitId} adpVersion=4.2.6.1 " +
                "adpInitSuccess=${ADP.isInitSuccess()} pangleAdapter=$pangleAdapterPresent mintegralAdapter=$mintegralAdapterPresent"
        )
    }

    /**
     * Any Throwable, including linkage errors, counts as the class being absent.
     */
    private fun isClassPresent(className: String): Boolean {
        return try {
            Class.forName(className)
            true
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Logs immediately and, if the view has no size yet, logs once more after its first layout
     * with a nonzero size. The listener then removes itself so later layouts do not log again.
     */
    private fun logAdViewMetricsWhenReady(adView: ADPFeedAdView, stage: String) {
        logAdViewMetrics(adView, stage)
        if (adView.width > 0 && adView.height > 0) {
            return
        }

        adView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            ) {
                if (v.width > 0 && v.height > 0) {
                    v.removeOnLayoutChangeListener(this)
                    logAdViewMetrics(adView, "$stage-laidOut")
                }
            }
        })
    }

    /**
     * The ratio prefers the laid-out size and falls back to the measured size; it prints "unknown"
     * when both are zero. For example, 1080x540 gives 2.0000.
     */
    private fun logAdViewMetrics(adView: ADPFeedAdView, stage: String) {
        val width = adView.width
        val height = adView.height
        val measuredWidth = adView.measuredWidth
        val measuredHeight = adView.measuredHeight
        val layoutParams = adView.getLayoutParams()
        // Missing layout params are reported as WRAP_CONTENT.
        val layoutWidth = layoutParams?.width ?: ViewGroup.LayoutParams.WRAP_CONTENT
        val layoutHeight = layoutParams?.height ?: ViewGroup.LayoutParams.WRAP_CONTENT
        val ratio = if (width > 0 && height > 0) {
            width.toFloat() / height.toFloat()
        } else if (measuredWidth > 0 && measuredHeight > 0) {
            measuredWidth.toFloat() / measuredHeight.toFloat()
        } else {
            null
        }
        val currentContainerWidth = container?.width ?: 0
        val currentContainerHeight = container?.height ?: 0

        logger.i(
            config.tag,
            "feed ad metrics stage=$stage view=${width}x$height measured=${measuredWidth}x$measuredHeight " +
                "layout=${layoutWidth}x$layoutHeight ratio=${ratio?.let { String.format(Locale.getDefault(), "%.4f", it) } ?: "unknown"} " +
                "container=${currentContainerWidth}x$currentContainerHeight"
        )
    }
}
