/*
 * Robolectric tests of the feed ad slots. Each test gets a fresh activity and UmpConsentManager,
 * and the ads SDK is initialised with oemId 1. Slots are bound to a container and then resumed or
 * paused, while the test idles the main looper or moves its clock forward to trigger retries.
 * RecordingLogger keeps every logged message, so tests count request and failure lines to see how
 * many ad loads ran and how they ended.
 */
package com.pelvivio.look_cam.ads

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.log.NoOpLogger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** The feed ad slots as MainActivity joins them: ActivityFeedAdManager over the ads SDK, gated by UMP consent. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FeedAdSlotTest {
    private lateinit var activity: Activity
    private lateinit var consent: UmpConsentManager

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        consent = UmpConsentManager(activity, NoOpLogger, isDebugBuild = false)
        AdsPlusInitializer.initializeIfNeeded(RuntimeEnvironment.getApplication(), NoOpLogger, oemId = 1)
        idle()
    }

    @Test
    fun slotAskedForAnAdGetsNoFillAndStaysHidden() {
        // Starts non-null, so the assertNull below proves the callback ran and passed null.
        var gatherError: Throwable? = IllegalStateException("not completed")
        consent.gatherConsent(activity) { gatherError = it }
        idle()
        assertNull(gatherError)
        assertTrue(consent.canRequestAds())
        assertTrue(AdsPlusInitializer.isReady())

        val manager = ActivityFeedAdManager(activity, logger, consent, oemId = 1)
        val container = FrameLayout(activity)
        val visibility = mutableListOf<Boolean>()
        // The callback collects each visibility change the slot reports; none may ever be true.
        manager.morePromoAdBinder().bind(container) { visibility += it }
        manager.morePromoAdBinder().onResume()
        idle()

        // Exactly one request was made, and it ended in the logged failure. The slot stays
        // collapsed with no child view added.
        assertEquals(1, logger.count("request feed ad"))
        assertEquals(1, logger.count("feed ad failed: code=3"))
        assertEquals(View.GONE, container.visibility)
        assertEquals(0, container.childCount)
        assertFalse(visibility.contains(true))

        // No fill is retried after 5 s while the slot stays resumed, and ends the same way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertEquals(1, logger.count("request feed ad"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(2, logger.count("feed ad failed: code=3"))
        assertEquals(View.GONE, container.visibility)
        assertFalse(visibility.contains(true))

        // A paused slot drops the pending retry (the second one waits 10 s).
        manager.morePromoAdBinder().onPause()
        // Thirty seconds is well past the second retry's 10 s wait. A request count still at 2
        // therefore shows that onPause cancelled it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertEquals(2, logger.count("request feed ad"))
        // Destroys the manager at the end of the test.
        manager.onDestroy()
    }

    @Test
    fun noAdIsRequestedBeforeConsentOrForAnotherOem() {
        // No gatherConsent has run yet, so canRequestAds() is false and the bound, resumed slot
        // stays empty.
        val manager = ActivityFeedAdManager(activity, logger, consent, oemId = 1)
        val container = FrameLayout(activity)
        manager.deviceHomeFeedAdBinder().bind(container)
        manager.deviceHomeFeedAdBinder().onResume()
        idle()
        assertFalse(consent.canRequestAds())
        assertEquals(0, logger.count("request feed ad"))
        assertEquals(View.GONE, container.visibility)
        manager.onDestroy()

        consent.gatherConsent(activity) {}
        idle()
        // Consent is now granted, but a manager built with oemId 2 still requests nothing. The
        // logger is shared, so 0 here means neither manager in this test made a request.
        val otherOem = ActivityFeedAdManager(activity, logger, consent, oemId = 2)
        otherOem.deviceHomeFeedAdBinder().bind(container)
        otherOem.deviceHomeFeedAdBinder().onResume()
        idle()
        assertEquals(0, logger.count("request feed ad"))
        assertEquals(View.GONE, container.visibility)
        otherOem.onDestroy()
    }

    @Test
    fun overlappingConsentRequestsShareOneRound() {
        val results = mutableListOf<Throwable?>()
        // Two calls are made back to back. Neither callback runs synchronously; after one idle,
        // each receives null exactly once.
        consent.gatherConsent(activity) { results += it }
        consent.gatherConsent(activity) { results += it }
        assertTrue(results.isEmpty())
        idle()
        assertEquals(listOf<Throwable?>(null, null), results)
        // The completed round also reports that privacy options are required.
        assertTrue(consent.isPrivacyOptionsRequired())
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private val logger = RecordingLogger()

    private class RecordingLogger : Logger {
        private val lines = mutableListOf<String>()

        // Matches by prefix, so messages that carry extra detail after the given text are still
        // counted.
        fun count(prefix: String) = lines.count { it.startsWith(prefix) }

        // Only the message is kept; tags and throwables are dropped, since the tests count
        // messages alone.
        override fun v(tag: String, message: String) { lines += message }
        override fun d(tag: String, message: String) { lines += message }
        override fun i(tag: String, message: String) { lines += message }
        override fun w(tag: String, message: String, throwable: Throwable?) { lines += message }
        override fun e(tag: String, message: String, throwable: Throwable?) { lines += message }
    }
}
