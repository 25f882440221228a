/*
 * Shows the Google Play in-app review dialog in two asynchronous steps: it first asks the review
 * manager for a ReviewInfo, and only on success launches the flow on the given activity with it.
 * Each path calls onComplete exactly once, passing the failure's Throwable or null when the flow
 * ends without an exception, and the duration of both stages is logged.
 */
package com.pelvivio.look_cam.review

import android.app.Activity
import android.content.Context
import android.os.SystemClock
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.pelvivio.look_cam.common.log.Logger

class GooglePlayInAppReviewManager(
    context: Context,
    private val logger: Logger,
) : InAppReviewManager {
    /**
     * Built from the application context, so this object does not keep the context passed to the
     * constructor.
     */
    private val reviewManager: ReviewManager = ReviewManagerFactory.create(context.applicationContext)

    override fun launchReviewFlow(activity: Activity, onComplete: (Throwable?) -> Unit) {
        // elapsedRealtime is monotonic, so the logged durations stay correct even if the wall
        // clock changes.
        val requestStartedAtMs = SystemClock.elapsedRealtime()
        reviewManager.requestReviewFlow().addOnCompleteListener { requestTask ->
            if (!requestTask.isSuccessful) {
                // A failed task may carry no exception, and this fallback still gives onComplete a
                // non-null error.
                val error = requestTask.exception ?: IllegalStateException("requestReviewFlow failed")
                logger.w(TAG, "requestReviewFlow failed: ${error.message}", error)
                onComplete(error)
                return@addOnCompleteListener
            }

            val reviewInfo: ReviewInfo = requestTask.result
            val launchRequestedAtMs = SystemClock.elapsedRealtime()
            reviewManager.launchReviewFlow(activity, reviewInfo).addOnCompleteListener { flowTask ->
                val flowError = flowTask.exception
                if (flowError != null) {
                    logger.w(TAG, "launchReviewFlow failed: ${flowError.message}", flowError)
                    onComplete(flowError)
                    return@addOnCompleteListener
                }

                val completedAtMs = SystemClock.elapsedRealtime()
                logger.d(
                    TAG,
                    "launchReviewFlow completed (requestMs=${launchRequestedAtMs - requestStartedAtMs}, flowMs=${completedAtMs - launchRequestedAtMs})",
                )
                onComplete(null)
            }
        }
    }

    private companion object {
        private const val TAG = "InAppReview"
    }
}
