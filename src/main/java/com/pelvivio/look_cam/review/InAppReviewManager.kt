/*
 * Launches an in-app review flow and reports its error, or null, through onComplete.
 */
package com.pelvivio.look_cam.review

import android.app.Activity

interface InAppReviewManager {
    fun launchReviewFlow(activity: Activity, onComplete: (Throwable?) -> Unit)
}
