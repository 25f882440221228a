/*
 * Checks the review prompt decision: PersistentReviewPromptTracker over
 * MmkvReviewPromptStateStore. A request becomes eligible after a device sighting, the required
 * previews and a media action, and only within ELIGIBILITY_WINDOW_MS of the first device.
 * consumeEligibleRequest answers and also marks a request as in flight, so an immediate second
 * call is false. A completed request stops all later asks, while a failed request, or one left in
 * flight past five minutes, allows asking again. State lives in the review_prompt_state MMKV
 * storage, which is removed before each test and read by any new tracker.
 */
package com.pelvivio.look_cam.review

import android.app.Application
import com.pelvivio.look_cam.datasource.prefs.MMKVManager
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The review prompt decision as ServiceLocator joins it: PersistentReviewPromptTracker over MmkvReviewPromptStateStore. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ReviewPromptTrackerTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val tracker = PersistentReviewPromptTracker(MmkvReviewPromptStateStore(app))
    /**
     * A fixed base time in epoch milliseconds; every timestamp in the tests is an offset from it.
     */
    private val t0 = 1_700_000_000_000L
    private val minute = 60_000L

    @Before
    fun clearStoredState() {
        // MMKV is initialised before the storage is removed, so each test starts without saved
        // thresholds or requests.
        MMKVManager.initialize(app)
        MMKVManager.removeStorageForTest("review_prompt_state")
    }

    /**
     * Records a device, exactly REQUIRED_PREVIEW_COUNT previews and one media action at the same
     * time, which the tests then treat as eligible.
     */
    private fun reachThresholds(now: Long) {
        tracker.recordDevicePresent(now)
        repeat(ReviewPromptPolicy.REQUIRED_PREVIEW_COUNT) { tracker.recordPreviewSuccess(now) }
        tracker.recordMediaActionSuccess(now)
    }

    @Test
    fun askedOnceAfterTheThresholdsAndNotBefore() {
        tracker.recordDevicePresent(t0)
        assertFalse(tracker.consumeEligibleRequest(t0))
        // Previews alone are not enough while no media action has been recorded.
        repeat(3) {
            tracker.recordPreviewSuccess(t0 + it)
            assertFalse(tracker.consumeEligibleRequest(t0 + it))
        }
        tracker.recordMediaActionSuccess(t0 + minute)

        assertTrue(tracker.consumeEligibleRequest(t0 + minute))
        // One millisecond later the first request is still in flight, so it is not offered again.
        assertFalse(tracker.consumeEligibleRequest(t0 + minute + 1))
        tracker.markRequestCompleted(t0 + 2 * minute)
        // After completion there are no more requests, even an hour later.
        assertFalse(tracker.consumeEligibleRequest(t0 + 60 * minute))

        // The state survives a new tracker (the app's next start).
        val next = PersistentReviewPromptTracker(MmkvReviewPromptStateStore(app))
        // The completed state is read from storage by a new tracker, so it still refuses.
        assertFalse(next.consumeEligibleRequest(t0 + 120 * minute))
    }

    @Test
    fun failedOrAbandonedRequestMayBeAskedAgain() {
        reachThresholds(t0)
        assertTrue(tracker.consumeEligibleRequest(t0))
        tracker.markRequestFailed(t0 + 1)
        // A failure frees the slot. This call is allowed and starts a new in-flight request at t0
        // + 2.
        assertTrue(tracker.consumeEligibleRequest(t0 + 2))

        // Still in flight within 5 minutes; older than that it counts as abandoned.
        assertFalse(tracker.consumeEligibleRequest(t0 + 2 + 5 * minute))
        // Exactly five minutes after t0 + 2 the request is still in flight; one millisecond later
        // it counts as abandoned.
        assertTrue(tracker.consumeEligibleRequest(t0 + 3 + 5 * minute))
    }

    @Test
    fun notAskedOnceSevenDaysHavePassedSinceTheFirstDevice() {
        reachThresholds(t0)
        // One millisecond past the window from the first device, the thresholds no longer make the
        // request eligible.
        assertFalse(tracker.consumeEligibleRequest(t0 + ReviewPromptPolicy.ELIGIBILITY_WINDOW_MS + 1))
        // A later sighting does not restart the window.
        tracker.recordDevicePresent(t0 + ReviewPromptPolicy.ELIGIBILITY_WINDOW_MS + 2)
        assertFalse(tracker.consumeEligibleRequest(t0 + ReviewPromptPolicy.ELIGIBILITY_WINDOW_MS + 3))
        // A new tracker reads firstDeviceSeenAtMs as t0, so the later sighting did not replace it.
        assertTrue(
            PersistentReviewPromptTracker(MmkvReviewPromptStateStore(app))
                .snapshot().firstDeviceSeenAtMs == t0,
        )
    }
}
