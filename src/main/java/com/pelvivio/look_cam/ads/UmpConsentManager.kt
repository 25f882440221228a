/*
 * Gathers ad consent through Google's User Messaging Platform and answers whether ads may be
 * requested. gatherConsent refreshes the consent info and shows the consent form if one is
 * required. It then reports the outcome to every caller that asked while that round was running.
 * finishGather is the single exit for both the success path and the failure path. A failed info
 * update can switch on a lasting override that makes canRequestAds return true without SDK
 * consent.
 */
package com.pelvivio.look_cam.ads

import android.app.Activity
import android.content.Context
import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import com.pelvivio.look_cam.common.log.Logger
import java.util.Locale

class UmpConsentManager(
    context: Context,
    private val logger: Logger,
    private val isDebugBuild: Boolean
) : ConsentManager {
    private companion object {
        private const val TAG = "UMP"
        /**
         * Added as a test device only in debug builds, alongside the EEA debug geography.
         */
        private const val TEST_DEVICE_HASHED_ID = "7631EA80BEE641F02EBC35BC19E52788"
    }

    private val consentInformation: ConsentInformation =
        UserMessagingPlatform.getConsentInformation(context.applicationContext)
    /**
     * Set only by the update-failure path and never cleared here, so once true it holds for the
     * life of this instance.
     */
    @Volatile private var forceAllowAdsAfterConsentError: Boolean = false
    /**
     * Guards isGathering and pendingGatherCallbacks together; both are read and changed only
     * inside synchronized(gatherLock).
     */
    private val gatherLock = Any()
    @Volatile private var isGathering: Boolean = false
    private val pendingGatherCallbacks = ArrayList<(Throwable?) -> Unit>()

    override fun canRequestAds(): Boolean {
        // Either the SDK's own answer or the fallback override. gatherConsent's early exit checks
        // only the SDK side, so after a fallback each call still starts a new round.
        return consentInformation.canRequestAds() || forceAllowAdsAfterConsentError
    }

    override fun isPrivacyOptionsRequired(): Boolean {
        // UNKNOWN and NOT_REQUIRED both give false.
        return consentInformation.privacyOptionsRequirementStatus ==
            ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED
    }

    override fun gatherConsent(activity: Activity, onComplete: (Throwable?) -> Unit) {
        if (consentInformation.canRequestAds()) {
            onComplete(null)
            return
        }

        // Every caller's callback is queued, but only a caller arriving while no round runs starts
        // one. Example: two quick calls queue two callbacks, the second returns at
        // shouldStart=false, and both get the same result.
        val shouldStart =
            synchronized(gatherLock) {
                pendingGatherCallbacks.add(onComplete)
                if (isGathering) {
                    false
                } else {
                    isGathering = true
                    true
                }
            }
        if (!shouldStart) return

        val paramsBuilder = ConsentRequestParameters.Builder()
        if (isDebugBuild) {
            val debugSettings =
                ConsentDebugSettings.Builder(activity)
                    .setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)
                    .addTestDeviceHashedId(TEST_DEVICE_HASHED_ID)
                    .build()
            paramsBuilder.setConsentDebugSettings(debugSettings)
        }

        consentInformation.requestConsentInfoUpdate(
            activity,
            paramsBuilder.build(),
            {
                // Runs after a successful info update; formError is null when no form was needed
                // or the user completed it.
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { formError ->
                    val error = formError?.let { it.asThrowable() }
                    if (error != null) {
                        logger.w(TAG, "UMP consent form dismissed with error: ${error.message}", error)
                    } else {
                        logger.d(
                            TAG,
                            "UMP consent complete. canRequestAds=${canRequestAds()} " +
                                "privacyOptionsRequired=${isPrivacyOptionsRequired()}"
                        )
                    }
                    finishGather(error)
                }
            },
            { formError ->
                val error = formError.asThrowable()
                logger.w(TAG, "UMP consent info update failed: ${error.message}", error)
                val locale = Locale.getDefault()
                // Debug builds and China-region locales still allow ads when consent info can't be fetched.
                val shouldForceAllowAds = isDebugBuild || ConsentFallbackConfig.isChinaRegion(locale)
                if (shouldForceAllowAds) {
                    forceAllowAdsAfterConsentError = true
                    logger.w(
                        TAG,
                        "UMP consent fallback enabled. isDebugBuild=$isDebugBuild locale=$locale"
                    )
                } else {
                    logger.w(
                        TAG,
                        "UMP consent fallback disabled. isDebugBuild=$isDebugBuild locale=$locale"
                    )
                }
                finishGather(error)
            }
        )
    }

    override fun showPrivacyOptionsForm(activity: Activity, onComplete: (Throwable?) -> Unit) {
        UserMessagingPlatform.showPrivacyOptionsForm(activity) { formError ->
            onComplete(formError?.asThrowable())
        }
    }

    private fun FormError.asThrowable(): Throwable = IllegalStateException(message)

    /**
     * Resets the flag and drains the queue under the lock, then invokes callbacks outside it, so a
     * callback calling gatherConsent again starts a fresh round.
     */
    private fun finishGather(error: Throwable?) {
        val callbacks =
            synchronized(gatherLock) {
                isGathering = false
                pendingGatherCallbacks.toList().also { pendingGatherCallbacks.clear() }
            }
        callbacks.forEach { it.invoke(error) }
    }
}
