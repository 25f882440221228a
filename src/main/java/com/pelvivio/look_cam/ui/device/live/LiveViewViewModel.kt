/*
 * Drives the live camera preview screen: it loads device detail to build a preview config, then
 * turns preview lifecycle callbacks (connecting, first frame, error, stop) and user taps into
 * preview controller calls whose results become either changes to one immutable UI state or toast
 * events. Most controller calls run as coroutines on the view model scope. Listening changes go
 * through a one-slot queue drained by a single coroutine, so commands run one at a time. A
 * separate "desired" listening flag lets the first frame of a restarted preview turn listening
 * back on. A quality switch is expected to call onQualitySwitchStarted first, then either
 * onQualitySwitchCommandAccepted or onQualitySwitchFallbackRestarting, both of which rewrite the
 * stored preview config and return it to the caller.
 */
package com.pelvivio.look_cam.ui.device.live

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.BaseViewModel
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.ppcs.media.live.LiveDeviceInfo
import com.pelvivio.look_cam.ppcs.media.live.LiveDeviceVideoInfo
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewConfig
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewController
import com.pelvivio.look_cam.ppcs.media.live.LiveStreamOption
import com.pelvivio.look_cam.repository.cloud.CloudRepository
import com.pelvivio.look_cam.repository.cloud.CloudServicePhase
import com.pelvivio.look_cam.repository.cloud.CloudServiceStateResolver
import com.pelvivio.look_cam.repository.device.DeviceRepository
import com.pelvivio.look_cam.repository.device.DeviceStatus
import com.pelvivio.look_cam.repository.device.DeviceStatusSnapshot
import com.pelvivio.look_cam.repository.media.MediaRepository
import com.pelvivio.look_cam.review.NoopReviewPromptTracker
import com.pelvivio.look_cam.review.ReviewPromptTracker
import com.pelvivio.look_cam.ui.common.SingleFlightAction
import com.pelvivio.look_cam.ui.common.launchSingleFlight
import com.pelvivio.look_cam.ui.device.toAppResult
import com.pelvivio.look_cam.ui.media.toAppResult
import com.pelvivio.look_cam.ui.refresh.PageRefreshReason
import com.pelvivio.look_cam.ui.refresh.RefreshInvalidationStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Holds per-device preview state for one deviceId. The initial state shows the raw id as the name,
 * "HD" as the quality and a loading spinner until loadDeviceDetail and the first frame replace
 * them.
 */
class LiveViewViewModel(
    private val deviceId: String,
    internal val repository: DeviceRepository,
    private val liveController: LivePreviewController,
    private val cloudRepository: CloudRepository,
    private val mediaRepository: MediaRepository,
    private val localMediaRefreshInvalidationStore: RefreshInvalidationStore? = null,
    private val reviewPromptTracker: ReviewPromptTracker = NoopReviewPromptTracker,
) : BaseViewModel<LiveViewUiState>(
    LiveViewUiState(
        title = UiText.Resource(R.string.live_view_title),
        displayName = deviceId,
        deviceId = deviceId,
        isLockDevice = false,
        isAudioDevice = false,
        isLoading = true,
        isSwitchingQuality = false,
        isError = false,
        isRecording = false,
        recordSeconds = 0,
        isListening = false,
        isSpeaking = false,
        qualityTitle = "HD",
        brightness = null,
        saturation = null,
        showBrightnessSeekbar = false,
        showSaturationSeekbar = false,
        showLed = false,
        ledEnabled = false,
        showLight = false,
        lightEnabled = false,
        batteryType = -1,
        cloudTipType = null,
    ),
) {

    /**
     * Built from the loaded device detail and null until that succeeds or after it fails. The
     * quality-switch methods return early or return null while it is null.
     */
    @Volatile
    private var previewConfig: LivePreviewConfig? = null
    /**
     * Cached list of selectable qualities. Empty means "not fetched yet", so a successful fetch
     * that returns an empty list is fetched again on the next request.
     */
    @Volatile
    private var streamOptions: List<LiveStreamOption> = emptyList()
    /**
     * Ticks recordSeconds while recording. It is cancelled whenever recording state is reset.
     */
    private var recordTimerJob: Job? = null
    // 与页面/当前预览会话同步的“期望收听状态”。
    // onPreviewFirstFrame 会依赖它恢复收听。
    private var desiredListeningEnabled: Boolean = false
    /**
     * The coroutine currently running drainListeningStateChanges, or null when no drain is
     * running.
     */
    private var listeningChangeJob: Job? = null
    /**
     * A single slot rather than a queue: a newer request overwrites an older one that has not
     * started, so only the latest intent is sent.
     */
    private var pendingListeningChange: ListeningChangeRequest? = null
    /**
     * Guards the start/stop record toggle through launchSingleFlight.
     */
    private val recordToggleAction = SingleFlightAction()
    /**
     * Guards the unlock command through launchSingleFlight.
     */
    private val lockAction = SingleFlightAction()

    //是否是4g设备，用于记录离线状态
    @Volatile
    private var currentKnownIsFourGDevice: Boolean = false

    /**
     * Detail loading starts as soon as the view model is created, so the constructor's deviceId
     * must already be final.
     */
    init {
        loadDeviceDetail()
    }

    /**
     * Exposes the current config for the caller that starts or restarts the preview. It is null
     * until device detail has loaded.
     */
    val previewConfigOrNull: LivePreviewConfig?
        get() = previewConfig

    val controller: LivePreviewController
        get() = liveController

    /**
     * Re-reads device detail and rebuilds the whole UI state, first dropping any queued or running
     * listening change.
     */
    fun reload() {
        // 以 UI 当前真实状态为准，避免手动 reload 时沿用旧的收听意图。
        desiredListeningEnabled = uiState.value.isListening
        cancelListeningChangeDrain()
        loadDeviceDetail()
    }

    /**
     * Emits a navigation event only; the preview itself is not touched.
     */
    fun onCloudTipClick() {
        emitEvent(
            UiEvent.OpenCloudStorage(
                deviceId = deviceId,
                entry = "preview",
            )
        )
    }

    /**
     * On success the local media cache is invalidated, so media lists refresh to show the new
     * snapshot.
     */
    fun onCaptureClick() {
        launchCatching {
            when (val result = liveController.captureSnapshot().toAppResult()) {
                is AppResult.Success -> {
                    reviewPromptTracker.recordMediaActionSuccess()
                    notifyLocalMediaChanged()
                    emitEvent(UiEvent.Toast(UiText.Resource(R.string.live_view_capture_success)))
                }

                is AppResult.Error -> emitEvent(UiEvent.Toast(result.message))
            }
        }
    }

    /**
     * Chooses between stopping and starting from uiState.isRecording at the moment the action
     * runs, so the same tap handler toggles both ways.
     */
    fun onRecordClick() {
        launchSingleFlight(viewModelScope, recordToggleAction) {
            if (uiState.value.isRecording) {
                when (val result = liveController.stopRecording().toAppResult()) {
                    is AppResult.Success -> {
                        reviewPromptTracker.recordMediaActionSuccess()
                        notifyLocalMediaChanged()
                        stopRecordTimer()
                        emitEvent(UiEvent.Toast(UiText.Resource(R.string.live_view_record_saved)))
                    }

                    is AppResult.Error -> {
                        // Even when stopping fails, the timer and the recording flag are reset, so
                        // the UI leaves recording mode regardless.
                        stopRecordTimer()
                        emitEvent(UiEvent.Toast(result.message))
                    }
                }
                return@launchSingleFlight
            }

            when (val result = liveController.startRecording().toAppResult()) {
                is AppResult.Success -> {
                    // recordSeconds is set to 0 before the timer starts. This matters because
                    // startRecordTimer's loop runs only while isRecording is true.
                    setState {
                        it.copy(
                            isRecording = true,
                            recordSeconds = 0,
                        )
                    }
                    startRecordTimer()
                    emitEvent(UiEvent.Toast(UiText.Resource(R.string.live_view_record_started)))
                }

                is AppResult.Error -> emitEvent(UiEvent.Toast(result.message))
            }
        }
    }

    /**
     * Invalidates the media repository cache and, when a refresh store was provided, marks this
     * device's pages dirty so they reload after a capture or a saved recording.
     */
    private fun notifyLocalMediaChanged() {
        mediaRepository.invalidateLocalMediaCache()
        localMediaRefreshInvalidationStore?.markDirty(
            deviceId = deviceId,
            reason = PageRefreshReason.MutationSucceeded,
        )
    }

    /**
     * The target flips the desired state rather than the displayed state. Example: listening is
     * off and the user taps twice before the first command finishes: desired goes true, then
     * false; the second request overwrites the slot, and the drain skips it if it equals the
     * current isListening.
     */
    fun onMuteClick() {
        enqueueListeningChange(
            targetEnabled = !desiredListeningEnabled,
            source = ListeningChangeSource.USER,
        )
    }

    /**
     * Ignores repeated presses while already speaking. isSpeaking becomes true only after the
     * controller confirms.
     */
    fun onTalkDown() {
        if (uiState.value.isSpeaking) {
            return
        }
        launchCatching {
            when (val result = liveController.startTalking().toAppResult()) {
                is AppResult.Success -> setState {
                    it.copy(isSpeaking = true)
                }

                is AppResult.Error -> emitEvent(UiEvent.Toast(result.message))
            }
        }
    }

    /**
     * isSpeaking is cleared after the stop call whether it succeeded or failed, so the talk button
     * never stays latched.
     */
    fun onTalkUp() {
        if (!uiState.value.isSpeaking) {
            return
        }
        launchCatching {
            when (val result = liveController.stopTalking().toAppResult()) {
                is AppResult.Success -> Unit
                is AppResult.Error -> emitEvent(UiEvent.Toast(result.message))
            }
            setState {
                it.copy(isSpeaking = false)
            }
        }
    }

    fun onFlipHClick() {
        launchCatching {
            when (val result = liveController.levelFlip().toAppResult()) {
                is AppResult.Success -> Unit
                is AppResult.Error -> emitEvent(UiEvent.Toast(result.message))
            }
        }
    }

    fun onFlipVClick() {
        launchCatching {
            when (val result = liveController.verticalFlip().toAppResult()) {
                is AppResult.Success -> Unit
                is AppResult.Error -> emitEvent(UiEvent.Toast(result.message))
            }
        }
    }

    /**
     * The load is launched before the toggle. The seekbar can therefore open with a null value,
     * which fills in when the fetch returns.
     */
    fun onBrightnessClick() {
        // 亮度/饱和度尚未加载时按需拉取设备视频信息。
        ensureDeviceVideoInfoLoaded(showToastOnError = true)
        setState {
            it.copy(
                showBrightnessSeekbar = !it.showBrightnessSeekbar,
                showSaturationSeekbar = false,
            )
        }
    }

    /**
     * Opening one seekbar always closes the other.
     */
    fun onSaturationClick() {
        // 亮度/饱和度尚未加载时按需拉取设备视频信息。
        ensureDeviceVideoInfoLoaded(showToastOnError = true)
        setState {
            it.copy(
                showBrightnessSeekbar = false,
                showSaturationSeekbar = !it.showSaturationSeekbar,
            )
        }
    }

    /**
     * Optimistic toggle: the UI flips first and is reverted to the old value if the controller
     * reports an error.
     */
    fun onLedClick() {
        val state = uiState.value
        if (!state.showLed) {
            return
        }
        val target = !state.ledEnabled
        setState {
            it.copy(ledEnabled = target)
        }
        launchCatching {
            when (val result = liveController.setLed(target).toAppResult()) {
                is AppResult.Success -> Unit
                is AppResult.Error -> {
                    setState {
                        it.copy(ledEnabled = !target)
                    }
                    emitEvent(UiEvent.Toast(result.message))
                }
            }
        }
    }

    /**
     * Same optimistic flip-and-revert pattern as onLedClick, applied to the light switch.
     */
    fun onLightClick() {
        val state = uiState.value
        if (!state.showLight) {
            return
        }
        val target = !state.lightEnabled
        setState {
            it.copy(lightEnabled = target)
        }
        launchCatching {
            when (val result = liveController.setLight(target).toAppResult()) {
                is AppResult.Success -> Unit
                is AppResult.Error -> {
                    setState {
                        it.copy(lightEnabled = !target)
                    }
                    emitEvent(UiEvent.Toast(result.message))
                }
            }
        }
    }

    /**
     * Does nothing unless onDeviceTypeChanged has marked the device as a lock.
     */
    fun onLockClick() {
        if (!uiState.value.isLockDevice) {
            return
        }
        launchSingleFlight(viewModelScope, lockAction) {
            when (val result = liveController.openLock().toAppResult()) {
                is AppResult.Success -> emitEvent(UiEvent.Toast(UiText.Resource(R.string.dev_lock_success)))
                is AppResult.Error -> emitEvent(UiEvent.Toast(result.message))
            }
        }
    }

    /**
     * Unlike onPreviewRestarting, this leaves recording and listening state untouched.
     */
    fun onPreviewConnecting() {
        setState {
            it.copy(
                isLoading = true,
                isSwitchingQuality = false,
                isError = false,
                errorMessage = null,
            )
        }
    }

    /**
     * Cancels the listening drain without clearing desiredListeningEnabled, so the next first
     * frame can restore listening.
     */
    fun onPreviewRestarting() {
        // 画质切换或预览恢复期间，录制会被主动停止，计时器与按钮高亮都必须立即归零，避免 UI 停留在旧状态。
        cancelListeningChangeDrain()
        stopRecordTimer()
        setState {
            it.copy(
                isLoading = true,
                isSwitchingQuality = false,
                isError = false,
                errorMessage = null,
                isListeningSwitching = false,
                isSpeaking = false,
            )
        }
    }

    /**
     * Runs on every first frame, including after a restart or a quality switch. It clears loading
     * and the quality-switch spinner and then triggers the lazy loads, which skip work that is
     * already cached.
     */
    fun onPreviewFirstFrame() {
        reviewPromptTracker.recordPreviewSuccess()
        setState {
            it.copy(
                isLoading = false,
                isSwitchingQuality = false,
                isError = false,
                errorMessage = null,
            )
        }

        // 首帧之后再补拉亮度饱和度。
        ensureDeviceVideoInfoLoaded(showToastOnError = false)
        // 首帧之后再确认 LED / Light 设备能力。
        ensureDeviceInfoLoaded(showToastOnError = false)
        // Runs a fetch only while the cached options are empty.
        refreshStreamOptions()
        // Restores listening if it was desired before the preview restarted.
        syncListeningIfNeeded()
    }

    // 画面已渲染但仍处于加载态（且无错误）时，按首帧处理。
    fun dismissLoadingAfterFrameRenderIfNeeded() {
        // Checks the state first, so a frame that arrives after the first-frame path has already
        // run does not repeat it.
        if (uiState.value.isLoading && !uiState.value.isError) {
            onPreviewFirstFrame()
        }
    }

    /**
     * Wraps the values into a DeviceStatusSnapshot for the repository. The timestamp defaults to
     * the moment of the call.
     */
    suspend fun recordObservedStatus(
        status: DeviceStatus,
        isFourGDevice: Boolean = false,
        supportsTimeFlag: Boolean = false,
        timeStatus: Int = 0,
        statusUpdatedAtMs: Long = System.currentTimeMillis(),
    ) {
        repository.recordObservedStatus(
            deviceId = deviceId,
            snapshot = DeviceStatusSnapshot(
                status = status,
                isFourGDevice = isFourGDevice,
                supportsTimeFlag = supportsTimeFlag,
                timeStatus = timeStatus,
                statusUpdatedAtMs = statusUpdatedAtMs,
            ),
        )
    }

    /**
     * Matching ignores case and surrounding spaces. Example: " IPCAudio " becomes "ipcaudio",
     * which marks an audio device and hides the LED control; any other value clears both flags.
     */
    fun onDeviceTypeChanged(type: String) {
        val normalized = type.trim().lowercase()
        val isLockDevice = normalized == "lock"
        val isAudioDevice = normalized == "ipcaudio"
        setState {
            it.copy(
                isLockDevice = isLockDevice,
                isAudioDevice = isAudioDevice,
                showLed = if (isAudioDevice) false else it.showLed,
            )
        }
    }

    /**
     * Resets recording, speaking and listening-switch state the same way onPreviewRestarting does,
     * but it ends loading and shows the error.
     */
    fun onPreviewError(
        message: UiText,
        observedStatus: DeviceStatus? = null,
    ) {
        cancelListeningChangeDrain()
        stopRecordTimer()
        setState {
            it.copy(
                isLoading = false,
                isSwitchingQuality = false,
                isError = true,
                errorMessage = message,
                isListeningSwitching = false,
                isSpeaking = false,
            )
        }
        emitEvent(UiEvent.Toast(message))

        // observedStatus 非空时记录观测到的设备状态，设备类型信息优先取已有快照。
        if (observedStatus != null) {
            // Runs in its own coroutine because peekObservedStatus and recordObservedStatus
            // suspend.
            viewModelScope.launch {
                val snapshot = repository.peekObservedStatus(deviceId)
                // Falls back to the value captured from the last successful detail load when the
                // repository holds no snapshot.
                val isFourGDevice = snapshot?.isFourGDevice ?: currentKnownIsFourGDevice
                val supportsTimeFlag = snapshot?.supportsTimeFlag ?: false
                val timeStatus = snapshot?.timeStatus ?: 0
                recordObservedStatus(observedStatus, isFourGDevice, supportsTimeFlag, timeStatus)
            }
        }
    }

    /**
     * Clears transient activity flags but keeps isLoading and isError as they are.
     */
    fun onPreviewStopped() {
        cancelListeningChangeDrain()
        stopRecordTimer()
        setState {
            it.copy(
                isSwitchingQuality = false,
                isListeningSwitching = false,
                isSpeaking = false,
            )
        }
    }

    // 收听恢复失败后修复 UI 状态并向用户显示错误。
    fun onListeningRestoreFailed() {
        // 同步期望状态，防止后续 onPreviewFirstFrame 再次触发恢复收听。
        cancelListeningChangeDrain()
        // The desired state is cleared before the early return, so restore is blocked even when
        // the UI already shows listening off.
        desiredListeningEnabled = false
        if (!uiState.value.isListening) {
            return
        }
        setState {
            it.copy(
                isListening = false,
                isListeningSwitching = false,
            )
        }
        emitEvent(
            UiEvent.Toast(
                UiText.Resource(R.string.live_view_error_command_failed)
            )
        )
    }

    /**
     * The value is stored as given; -1 is the initial and reset value.
     */
    fun onBatteryTypeChanged(type: Int) {
        setState {
            it.copy(batteryType = type)
        }
    }

    /**
     * The value is clamped to 0..63 before use. Example: 70 is stored and sent as 63. The UI keeps
     * the new value even if the command fails.
     */
    fun onBrightnessSeekStop(value: Int) {
        val newBrightness = value.coerceIn(0, 63)
        setState {
            it.copy(brightness = newBrightness)
        }
        launchCatching {
            when (val result = liveController.setBrightness(newBrightness).toAppResult()) {
                is AppResult.Success -> Unit
                is AppResult.Error -> emitEvent(UiEvent.Toast(result.message))
            }
        }
    }

    /**
     * Clamps to 0..63 like brightness, and likewise is not reverted on error.
     */
    fun onSaturationSeekStop(value: Int) {
        val newSaturation = value.coerceIn(0, 63)
        setState {
            it.copy(saturation = newSaturation)
        }
        launchCatching {
            when (val result = liveController.setSaturation(newSaturation).toAppResult()) {
                is AppResult.Success -> Unit
                is AppResult.Error -> emitEvent(UiEvent.Toast(result.message))
            }
        }
    }

    /**
     * Suspending variant for callers that need the list, such as a quality picker. It returns the
     * cache when present; otherwise it fetches, caches, syncs the title, and on error shows a
     * toast and returns an empty list without caching.
     */
    suspend fun ensureStreamOptionsLoaded(): List<LiveStreamOption> {
        if (streamOptions.isNotEmpty()) {
            return streamOptions
        }
        return when (val result = liveController.getStreamOptions().toAppResult()) {
            is AppResult.Success -> {
                streamOptions = result.data
                updateQualityTitleByCurrentConfig(result.data)
                result.data
            }

            is AppResult.Error -> {
                emitEvent(UiEvent.Toast(result.message))
                emptyList()
            }
        }
    }

    // 用户已经选中新清晰度但还没开始切流时先更新标题并持久化，避免切流前停留在旧标题或旧存储上。
    fun onQualitySwitchStarted(option: LiveStreamOption) {
        // A selection that matches the current level and stream is ignored, so re-picking the
        // active quality persists nothing and stops no recording.
        val config = previewConfig ?: return
        if (config.level == option.level && config.stream == option.stream) {
            return
        }
        // Persists using the config's virtualDeviceId. previewConfig itself is not changed here;
        // that happens when the command is accepted or the fallback restarts.
        persistQualitySelection(config.virtualDeviceId, option)
        stopRecordTimer()
        setState {
            it.copy(
                isSwitchingQuality = true,
                isError = false,
                errorMessage = null,
                isSpeaking = false,
                qualityTitle = option.title,
                showBrightnessSeekbar = false,
                showSaturationSeekbar = false,
            )
        }
    }

    // 切流命令被接受后更新预览配置，并返回新配置。
    fun onQualitySwitchCommandAccepted(option: LiveStreamOption): LivePreviewConfig? {
        // Returns null, with no state change, when no config is loaded. isSwitchingQuality is left
        // as set by onQualitySwitchStarted until the first frame clears it.
        val nextConfig = updatePreviewConfig(option) ?: return null
        setState {
            it.copy(
                isError = false,
                errorMessage = null,
                isSpeaking = false,
                qualityTitle = option.title,
                showBrightnessSeekbar = false,
                showSaturationSeekbar = false,
            )
        }
        return nextConfig
    }

    // 切流回退为重启预览时更新预览配置，并返回新配置。
    fun onQualitySwitchFallbackRestarting(option: LiveStreamOption): LivePreviewConfig? {
        // The timer is stopped before the null check, so recording state resets even when no
        // config exists.
        stopRecordTimer()
        val nextConfig = updatePreviewConfig(option) ?: return null
        setState {
            it.copy(
                isLoading = true,
                isSwitchingQuality = false,
                isError = false,
                errorMessage = null,
                isSpeaking = false,
                qualityTitle = option.title,
                showBrightnessSeekbar = false,
                showSaturationSeekbar = false,
            )
        }
        return nextConfig
    }

    /**
     * Launched through launchCatching. It first sets the loading state, then either rebuilds the
     * config and the whole UI state from the loaded detail or enters the error state.
     */
    private fun loadDeviceDetail() {
        launchCatching {
            setState {
                it.copy(
                    isLoading = true,
                    isError = false,
                    errorMessage = null,
                )
            }

            when (val result = repository.loadDeviceDetail(deviceId)) {
                is AppResult.Success -> {
                    currentKnownIsFourGDevice = result.data.isFourGDevice
                    // The level comes from hdMode: true gives 1, false gives 2. The stream value
                    // is passed through unchanged.
                    previewConfig = LivePreviewConfig(
                        result.data.deviceId,
                        result.data.password,
                        if (result.data.hdMode) 1 else 2,
                        result.data.stream,
                    )
                    // Clears cached options so they are fetched again for the newly loaded device.
                    streamOptions = emptyList()
                    // Snapshots the visible listening state as the intent to restore after the
                    // first frame.
                    desiredListeningEnabled = uiState.value.isListening

                    val displayAlias = result.data.alias.ifBlank {
                        result.data.deviceId
                    }

                    // isLoading stays true here; it ends only when the preview reports a first
                    // frame or an error. Device capabilities are reset and are filled in again
                    // after the first frame.
                    setState {
                        it.copy(
                            title = UiText.Dynamic(displayAlias),
                            displayName = displayAlias,
                            deviceId = result.data.deviceId,
                            isLockDevice = false,
                            isAudioDevice = false,
                            isLoading = true,
                            isSwitchingQuality = false,
                            isError = false,
                            errorMessage = null,
                            isListeningSwitching = false,
                            isSpeaking = false,
                            qualityTitle = defaultQualityTitle(
                                hdMode = result.data.hdMode,
                                deviceQualityType = result.data.stream,
                            ),
                            brightness = null,
                            saturation = null,
                            showBrightnessSeekbar = false,
                            showSaturationSeekbar = false,
                            showLed = false,
                            ledEnabled = false,
                            showLight = false,
                            lightEnabled = false,
                            batteryType = -1,
                            cloudTipType = null,
                        )
                    }
                    // Fetches the cloud tip only after a successful load, using the id reported by
                    // the detail, which can differ from the constructor id.
                    loadCloudTip(result.data.deviceId)
                }

                is AppResult.Error -> {
                    // Clearing the config makes the quality-switch methods no-ops until a later
                    // reload succeeds.
                    previewConfig = null
                    desiredListeningEnabled = false
                    cancelListeningChangeDrain()
                    setState {
                        it.copy(
                            isLoading = false,
                            isSwitchingQuality = false,
                            isError = true,
                            errorMessage = result.message,
                            isListeningSwitching = false,
                        )
                    }
                    emitEvent(UiEvent.Toast(result.message))
                }
            }
        }
    }

    /**
     * Blank ids are skipped. A failed device-info call leaves cloudTipType unchanged, while index
     * and history failures degrade to null and an empty list so a phase can still be resolved.
     */
    private fun loadCloudTip(deviceId: String) {
        val normalizedDeviceId = deviceId.trim()
        if (normalizedDeviceId.isBlank()) {
            return
        }
        launchCatching {
            val device = when (
                val deviceResult = cloudRepository.getCloudDeviceInfo(normalizedDeviceId)
            ) {
                is AppResult.Success -> deviceResult.data
                is AppResult.Error -> return@launchCatching
            }

            // 非云服务设备不展示 cloudTip；支持服务设备才能继续解析开通状态。
            if (!device.isSupportService) {
                setState {
                    it.copy(cloudTipType = null)
                }
                return@launchCatching
            }

            val indexInfo = when (val indexResult = cloudRepository.getCloudIndex(normalizedDeviceId)) {
                is AppResult.Success -> indexResult.data
                is AppResult.Error -> null
            }
            val historyItems = when (
                val historyResult = cloudRepository.loadCloudServiceHistory(normalizedDeviceId)
            ) {
                is AppResult.Success -> historyResult.data
                is AppResult.Error -> emptyList()
            }

            val cloudServiceSnapshot = CloudServiceStateResolver.resolve(
                device = device,
                indexInfo = indexInfo,
                historyItems = historyItems,
                mixDemoNowMs = 0L,
                nowMs = System.currentTimeMillis(),
            )

            // Maps the resolved phase to a tip: None gives NotOpened, Expired and Retention give
            // DidExpired, and Unsupported and Pending give no tip.
            val cloudTip = when (cloudServiceSnapshot.phase) {
                CloudServicePhase.None -> LiveCloudTipType.NotOpened

                CloudServicePhase.Expired,
                CloudServicePhase.Retention -> LiveCloudTipType.DidExpired

                CloudServicePhase.Active -> {
                    // Warns only near the end of an active plan with nothing continuous queued.
                    // Example: 5 remaining days gives WillExpired; 10 days, an unknown count, or a
                    // pending plan gives null.
                    if (
                        !cloudServiceSnapshot.hasContinuousPendingPlan &&
                        cloudServiceSnapshot.remainingServiceDays != null &&
                        cloudServiceSnapshot.remainingServiceDays <= 7
                    ) {
                        LiveCloudTipType.WillExpired
                    } else {
                        null
                    }
                }

                CloudServicePhase.Unsupported,
                CloudServicePhase.Pending -> null
            }

            setState {
                it.copy(cloudTipType = cloudTip)
            }
        }
    }

    /**
     * hdMode, or a quality type of 1, always wins. Example: hdMode false with type 3 gives "VGA";
     * hdMode false with type 2 gives "SD".
     */
    private fun defaultQualityTitle(
        hdMode: Boolean,
        deviceQualityType: Int,
    ): String {
        if (hdMode || deviceQualityType == 1) {
            return "HD"
        }
        return when (deviceQualityType) {
            3 -> "VGA"
            else -> "SD"
        }
    }

    private suspend fun loadDeviceVideoInfoOnce(): AppResult<LiveDeviceVideoInfo> {
        return liveController.getDeviceVideoInfo().toAppResult()
    }

    /**
     * Skips the fetch only when both values are present. Otherwise it makes one attempt, plus one
     * retry after 250 ms on error. Both values come from the same response.
     */
    private fun ensureDeviceVideoInfoLoaded(showToastOnError: Boolean) {
        val state = uiState.value
        if (state.brightness != null && state.saturation != null) {
            return
        }
        launchCatching {
            var result = loadDeviceVideoInfoOnce()
            if (result is AppResult.Error) {
                delay(250)
                result = loadDeviceVideoInfoOnce()
            }
            when (result) {
                is AppResult.Success -> {
                    setState {
                        it.copy(
                            brightness = result.data.brightness,
                            saturation = result.data.saturation,
                        )
                    }
                }

                is AppResult.Error -> {
                    // First-frame loads pass false so background failures stay silent; explicit
                    // taps pass true.
                    if (showToastOnError) {
                        emitEvent(UiEvent.Toast(result.message))
                    }
                }
            }
        }
    }

    private suspend fun loadDeviceInfoOnce(): AppResult<LiveDeviceInfo> {
        return liveController.getDeviceInfo().toAppResult()
    }

    /**
     * Unlike the video-info load, this fetches on every call, with no cache check, and retries
     * once after 250 ms.
     */
    private fun ensureDeviceInfoLoaded(showToastOnError: Boolean) {
        launchCatching {
            var result = loadDeviceInfoOnce()
            if (result is AppResult.Error) {
                delay(250)
                result = loadDeviceInfoOnce()
            }
            when (result) {
                is AppResult.Success -> {
                    val ledStatus = result.data.ledStatus
                    val lightStatus = result.data.lightStatus
                    // Status 0 or 1 means the control is supported (1 = on); any other value hides
                    // it. The LED is also hidden for audio devices. Example: ledStatus 2 gives
                    // showLed false and ledEnabled false.
                    val showLed = !uiState.value.isAudioDevice && (ledStatus == 0 || ledStatus == 1)
                    val ledEnabled = ledStatus == 1
                    val showLight = lightStatus == 0 || lightStatus == 1
                    val lightEnabled = lightStatus == 1
                    setState {
                        it.copy(
                            showLed = showLed,
                            ledEnabled = ledEnabled,
                            showLight = showLight,
                            lightEnabled = lightEnabled,
                        )
                    }
                }

                is AppResult.Error -> {
                    if (showToastOnError) {
                        emitEvent(UiEvent.Toast(result.message))
                    }
                }
            }
        }
    }

    /**
     * Fire-and-forget variant used after the first frame. Errors are silent and leave the cache
     * empty for a later retry.
     */
    private fun refreshStreamOptions() {
        if (streamOptions.isNotEmpty()) {
            return
        }
        launchCatching {
            when (val result = liveController.getStreamOptions().toAppResult()) {
                is AppResult.Success -> {
                    streamOptions = result.data
                    updateQualityTitleByCurrentConfig(result.data)
                }

                is AppResult.Error -> Unit
            }
        }
    }

    private fun syncListeningIfNeeded() {
        // Restore is not attempted while talking is active.
        if (desiredListeningEnabled && !uiState.value.isSpeaking) {
            enqueueListeningChange(
                targetEnabled = true,
                source = ListeningChangeSource.RESTORE,
            )
        }
    }

    /**
     * Records the intent and fills the pending slot before checking the job. A drain that is
     * already running then picks up the new request in its loop instead of a second drain being
     * started.
     */
    private fun enqueueListeningChange(
        targetEnabled: Boolean,
        source: ListeningChangeSource,
    ) {
        desiredListeningEnabled = targetEnabled
        pendingListeningChange = ListeningChangeRequest(
            targetEnabled = targetEnabled,
            source = source,
        )

        val currentJob = listeningChangeJob
        if (currentJob?.isActive == true) {
            return
        }

        listeningChangeJob = viewModelScope.launch {
            drainListeningStateChanges()
        }
    }

    /**
     * Runs queued listening changes one at a time until none are pending. isListeningSwitching
     * stays true for the whole drain, including after each result, and is cleared only in finally.
     * The spinner therefore ends once, when the queue is empty or the job is cancelled.
     */
    private suspend fun drainListeningStateChanges() {
        setState {
            it.copy(isListeningSwitching = true)
        }
        try {
            while (true) {
                // The loop ends when takeNextListeningChange finds the slot empty. Requests
                // enqueued during a command are handled in the same drain.
                val request = takeNextListeningChange() ?: break
                when (val result = runListeningChange(request.targetEnabled)) {
                    is AppResult.Success -> {
                        // loading 结束只由串行队列驱动，这里只提交 isListening 结果
                        setState {
                            it.copy(
                                isListening = request.targetEnabled,
                                isListeningSwitching = true,
                            )
                        }
                    }

                    is AppResult.Error -> {
                        // A failed restore gives up on listening entirely, so the next first frame
                        // will not retry. A failed user request instead resets the intent to what
                        // is actually shown.
                        if (request.source == ListeningChangeSource.RESTORE) {
                            desiredListeningEnabled = false
                            setState {
                                it.copy(
                                    isListening = false,
                                    isListeningSwitching = true,
                                )
                            }
                        } else {
                            desiredListeningEnabled = uiState.value.isListening
                        }
                        emitEvent(UiEvent.Toast(result.message))
                    }
                }
            }
        } finally {
            // Compares this coroutine's Job with the stored one. Example: if
            // cancelListeningChangeDrain ran and a new enqueue launched a fresh drain, the old
            // drain's finally sees the newer active job and leaves the reference and the spinner
            // alone.
            val ownJob = currentCoroutineContext()[Job]
            val latestJob = listeningChangeJob
            // 仅当没有更新的收听任务在运行时才清理引用与 loading。
            if (latestJob === ownJob || latestJob?.isActive != true) {
                listeningChangeJob = null
                setState {
                    it.copy(isListeningSwitching = false)
                }
            }
        }
    }

    /**
     * Empties the slot as it reads. A user request whose target equals the current isListening is
     * dropped and the loop checks the slot again. Restore requests are always returned.
     */
    private fun takeNextListeningChange(): ListeningChangeRequest? {
        while (true) {
            val request = pendingListeningChange ?: return null
            pendingListeningChange = null
            // 非恢复请求的目标状态若与当前收听状态一致，则跳过，避免无效命令。
            if (request.source != ListeningChangeSource.RESTORE && uiState.value.isListening == request.targetEnabled) {
                continue
            }
            return request
        }
    }

    /**
     * Any call that takes longer than 2500 ms, or throws, becomes the generic command-failed
     * error. Cancellation is rethrown so that cancelling the drain really stops it.
     */
    private suspend fun runListeningChange(targetEnabled: Boolean): AppResult<Unit> {
        return try {
            withTimeoutOrNull(LISTENING_COMMAND_TIMEOUT_MS) {
                liveController.setListening(targetEnabled).toAppResult()
            } ?: AppResult.Error(
                message = UiText.Resource(R.string.live_view_error_command_failed),
            )
        } catch (throwable: Throwable) {
            if (throwable is CancellationException) throw throwable
            AppResult.Error(
                message = UiText.Resource(R.string.live_view_error_command_failed),
            )
        }
    }

    /**
     * Drops any queued change and cancels the running drain. The drain's finally may also run, but
     * both paths end with isListeningSwitching false.
     */
    private fun cancelListeningChangeDrain() {
        // Clearing the slot first stops a running drain from picking up a new request before the
        // cancellation takes effect.
        pendingListeningChange = null
        listeningChangeJob?.cancel()
        listeningChangeJob = null
        setState {
            it.copy(isListeningSwitching = false)
        }
    }

    /**
     * Looks for the option whose level and stream match the current config. With no config or no
     * match, the title is left as it is.
     */
    private fun updateQualityTitleByCurrentConfig(options: List<LiveStreamOption>) {
        val config = previewConfig ?: return
        val matched = options.firstOrNull {
            it.level == config.level && it.stream == config.stream
        } ?: return
        setState {
            it.copy(qualityTitle = matched.title)
        }
    }

    /**
     * Only level and stream change; the other config fields are copied from the current config.
     */
    private fun updatePreviewConfig(option: LiveStreamOption): LivePreviewConfig? {
        val current = previewConfig ?: return null
        val nextConfig = current.copy(
            level = option.level,
            stream = option.stream,
        )
        previewConfig = nextConfig
        return nextConfig
    }

    /**
     * Launched separately so the title and state update in onQualitySwitchStarted does not wait
     * for storage.
     */
    private fun persistQualitySelection(
        virtualDeviceId: String,
        option: LiveStreamOption,
    ) {
        launchCatching {
            persistQualitySelectionUpdate(option, virtualDeviceId)
        }
    }

    /**
     * Cancels any previous timer so only one ticks. The loop writes elapsed before each 1000 ms
     * delay, so the display reads 0, 1, 2… and stops once isRecording turns false or the job is
     * cancelled.
     */
    private fun startRecordTimer() {
        recordTimerJob?.cancel()
        recordTimerJob = viewModelScope.launch {
            var elapsed = 0
            while (isActive && uiState.value.isRecording) {
                setState {
                    it.copy(recordSeconds = elapsed)
                }
                delay(1000)
                elapsed += 1
            }
        }
    }

    /**
     * Also clears isRecording, which on its own would end the timer loop on its next check.
     */
    private fun stopRecordTimer() {
        recordTimerJob?.cancel()
        recordTimerJob = null
        setState {
            it.copy(
                isRecording = false,
                recordSeconds = 0,
            )
        }
    }

    /**
     * Stops the preview controller when the view model is destroyed.
     */
    override fun onCleared() {
        recordTimerJob?.cancel()
        recordTimerJob = null
        liveController.stop()
        super.onCleared()
    }

    /**
     * One queued listening command: the target state and where the request came from.
     */
    private data class ListeningChangeRequest(
        val targetEnabled: Boolean,
        val source: ListeningChangeSource,
    )

    /**
     * USER requests are dropped when they match the current state and restore the shown state on
     * failure. RESTORE requests always run and turn listening off on failure.
     */
    private enum class ListeningChangeSource {
        USER,
        RESTORE,
    }

    private companion object {
        /**
         * Upper bound for one setListening call in runListeningChange before it counts as failed.
         */
        private const val LISTENING_COMMAND_TIMEOUT_MS: Long = 2500L
    }

    /**
     * Passes its stored dependencies straight to the view model constructor, so each created
     * instance is bound to the one deviceId given here.
     */
    class Factory(
        private val deviceId: String,
        private val repository: DeviceRepository,
        private val controller: LivePreviewController,
        private val cloudRepository: CloudRepository,
        private val mediaRepository: MediaRepository,
        private val localMediaRefreshInvalidationStore: RefreshInvalidationStore? = null,
        private val reviewPromptTracker: ReviewPromptTracker = NoopReviewPromptTracker,
    ) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return LiveViewViewModel(
                deviceId = deviceId,
                repository = repository,
                liveController = controller,
                cloudRepository = cloudRepository,
                mediaRepository = mediaRepository,
                localMediaRefreshInvalidationStore = localMediaRefreshInvalidationStore,
                reviewPromptTracker = reviewPromptTracker,
            ) as T
        }
    }
}
