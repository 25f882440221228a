/*
 * Grants nothing: both forms complete at once without error and canRequestAds is false, so
 * FeedAdSlotController never requests an ad.
 */
package com.pelvivio.look_cam.ads

import android.app.Activity

object NoopConsentManager : ConsentManager {
    override fun gatherConsent(activity: Activity, onComplete: (Throwable?) -> Unit) {
        onComplete(null)
    }

    override fun showPrivacyOptionsForm(activity: Activity, onComplete: (Throwable?) -> Unit) {
        onComplete(null)
    }

    override fun canRequestAds(): Boolean = false

    override fun isPrivacyOptionsRequired(): Boolean = false
}
