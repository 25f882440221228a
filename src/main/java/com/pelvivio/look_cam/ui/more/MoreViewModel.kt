/*
 * Backs the More tab: keeps a MoreUiState, turns row taps into one-shot UiEvents, and works out
 * which device the cloud promo points at. The state starts with every menu row shown, except the
 * app-log and push-diagnostics rows, which DebugEntryConfig decides. Construction runs
 * refreshCloudTarget once, so the promo fields fill in after device loading finishes. Push
 * diagnostics go through an injectable trigger, and an injectable clock rate-limits the
 * version-row long press.
 */
package com.pelvivio.look_cam.ui.more

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.pelvivio.look_cam.DebugEntryConfig
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.BaseViewModel
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.datasource.media.MediaOperatePrefs
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.repository.device.DeviceRepository
import com.pelvivio.look_cam.ui.device.filter.SharedDeviceSelectionStore
import com.pelvivio.look_cam.ui.promo.buildCloudPromoTargetUi

/**
 * The trigger defaults to ServiceLocator.pushCoordinator and the clock defaults to wall-clock
 * milliseconds; both can be replaced, for example by tests.
 */
class MoreViewModel(
    private val deviceRepository: DeviceRepository,
    private val operatePrefs: MediaOperatePrefs,
    private val sharedDeviceSelectionStore: SharedDeviceSelectionStore,
    private val pushDiagnosticsTrigger: (String) -> Unit = { reason ->
        ServiceLocator.pushCoordinator.refreshTokenAndUpload(reason)
    },
    private val nowProvider: () -> Long = { System.currentTimeMillis() },
) : BaseViewModel<MoreUiState>(buildInitialState()) {

    // Stays null until the first long press that goes through, so the first press on a new
    // instance is never blocked.
    private var lastLegacyPushDiagnosticsAtMs: Long? = null

    init {
        refreshCloudTarget()
    }

    fun onAdVisibilityChanged(visible: Boolean) {
        // The two flags are always set to opposite values, so the ad and the cloud fallback are
        // never shown together.
        setState {
            it.copy(
                showPromoAd = visible,
                showCloudFallback = !visible,
            )
        }
    }

    fun refreshCloudTarget() {
        launchCatching {
            // A failed load becomes an empty list rather than ending the coroutine, so the promo
            // fields are still rebuilt.
            val devices = when (val result = deviceRepository.loadDevices()) {
                is AppResult.Success -> result.data
                is AppResult.Error -> emptyList()
            }
            val cloudTarget = buildCloudPromoTargetUi(
                selection = sharedDeviceSelectionStore.currentSelection(),
                devices = devices,
                recentDeviceIds = listOf(
                    operatePrefs.lastDevFileOperateDeviceId.orEmpty(),
                    operatePrefs.lastAlbumOperateDeviceId.orEmpty(),
                ),
            )
            // Only the three cloud fields change; copy keeps every other state field as it was.
            setState { state ->
                state.copy(
                    cloudTargetDeviceId = cloudTarget.deviceId,
                    cloudTargetLabel = cloudTarget.label,
                    cloudPromoSummary = buildCloudPromoSummary(cloudTarget.displayName),
                )
            }
        }
    }

    fun onAboutClick() = emitEvent(UiEvent.OpenAbout)

    fun onTutorialClick() {
        emitEvent(
            UiEvent.OpenWebView(
                owner = UiEvent.TopLevelTabOwner.MORE,
                titleResId = R.string.global_more_guide,
                urlResId = R.string.camera_guide_url,
            ),
        )
    }

    fun onPrivacyClick() = emitEvent(UiEvent.OpenPrivacy)

    fun onReviewClick() = emitEvent(UiEvent.OpenStoreListing("com.view.ppcs"))

    fun onFeedbackClick() {
        // The toast comes first, then the email event, both in one call.
        emitEvents(
            UiEvent.Toast(UiText.Resource(R.string.feedback_need_send_email)),
            UiEvent.OpenEmail(
                email = FEEDBACK_EMAIL,
                subject = UiText.Resource(R.string.app_name),
            ),
        )
    }

    fun onAppLogsClick() = emitEvent(UiEvent.OpenLogCompass)

    fun onPushDiagnosticsClick() {
        triggerPushDiagnostics(reason = "more")
    }

    // Long-pressing the version row triggers push diagnostics at most once per interval.
    fun onVersionRowLongPress() {
        val now = nowProvider()
        val lastTriggeredAt = lastLegacyPushDiagnosticsAtMs
        // Example: last trigger at 1,000,000 and now 1,300,000 gives a gap of 300,000, which is
        // below 600,000, so the press is ignored; at 1,600,000 the gap equals the interval and the
        // press goes through.
        if (lastTriggeredAt != null && now - lastTriggeredAt < LEGACY_PUSH_DIAGNOSTICS_MIN_INTERVAL_MS) {
            return
        }
        // The time is saved only when a press goes through, so ignored presses do not extend the
        // wait.
        lastLegacyPushDiagnosticsAtMs = now
        triggerPushDiagnostics(reason = "more_version_long_press")
    }

    fun onCloudPromoClick() = emitEvent(UiEvent.OpenCloudSdCloudTab)

    private fun triggerPushDiagnostics(reason: String) {
        // The toast is emitted after the trigger call returns; it does not check whether the
        // upload worked.
        pushDiagnosticsTrigger(reason)
        emitEvent(UiEvent.Toast(UiText.Resource(R.string.push_diagnostics_triggered)))
    }

    private companion object {
        const val FEEDBACK_EMAIL = "feedback@mail.example"

        const val OEM_LOOKCAM = 1
        /**
         * Equals 600,000 ms.
         */
        const val LEGACY_PUSH_DIAGNOSTICS_MIN_INTERVAL_MS = 10 * 60 * 1000L

        fun buildInitialState(): MoreUiState {
            return MoreUiState(
                showTutorial = true,
                showPrivacy = true,
                showFeedback = true,
                showReview = true,
                showAbout = true,
                showAppLogs = DebugEntryConfig.showMoreAppLogs(),
                showPushDiagnostics = DebugEntryConfig.showMorePushDiagnostics(),
            )
        }

        fun buildCloudPromoSummary(displayName: String?): UiText {
            // "  Cam  " is trimmed to "Cam" and goes into the format string; null or
            // whitespace-only names use the no-device text.
            val normalizedName = displayName?.trim().orEmpty()
            return if (normalizedName.isBlank()) {
                UiText.Resource(R.string.more_cloud_promo_no_device)
            } else {
                UiText.Resource(R.string.more_cloud_promo_message_format, listOf(normalizedName))
            }
        }
    }

    class Factory(
        private val deviceRepository: DeviceRepository,
        private val operatePrefs: MediaOperatePrefs,
        private val sharedDeviceSelectionStore: SharedDeviceSelectionStore,
    ) : ViewModelProvider.Factory {
        /**
         * Always returns a MoreViewModel with the default trigger and clock, whatever modelClass
         * asks for.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return MoreViewModel(
                deviceRepository = deviceRepository,
                operatePrefs = operatePrefs,
                sharedDeviceSelectionStore = sharedDeviceSelectionStore,
            ) as T
        }
    }
}
