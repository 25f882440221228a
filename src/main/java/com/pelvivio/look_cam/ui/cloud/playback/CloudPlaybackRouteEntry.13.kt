/*
 * Runs the cloud playback route: it ties a per-device retained encrypted playback controller and a
 * route-scoped view model to the playback screen, and plays each request that the view model
 * emits. Each request stops the previous run, which bumps a generation counter, and then starts
 * the controller with one source per URL. A 500 ms tick loop then turns played milliseconds into a
 * day-timeline position, and progress updates and ticks from older generations are ignored.
 * Scrubs, day changes and disposal all go through stopInlinePlayback, and a run guard turns user
 * actions into no-ops once the route is disposed.
 */
package com.pelvivio.look_cam.ui.cloud.playback

import android.app.DatePickerDialog
import android.content.res.Resources
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.MainActivity
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.navigation.CloudPlaybackRoute
import com.pelvivio.look_cam.navigation.LookCamNavigationState
import com.pelvivio.look_cam.ppcs.media.cloud.CloudEncryptedPlaybackConfig
import com.pelvivio.look_cam.ppcs.media.cloud.CloudEncryptedPlaybackSource
import com.pelvivio.look_cam.ppcs.media.cloud.CloudPlaybackCallback
import com.pelvivio.look_cam.ppcs.media.cloud.CloudPlaybackFailureReason
import com.pelvivio.look_cam.ppcs.media.live.YuvRenderTarget
import com.pelvivio.look_cam.ppcs.media.preview.DisplayManagerView
import com.pelvivio.look_cam.ui.common.FullscreenEntrySource
import com.pelvivio.look_cam.ui.common.PlaybackFullscreenOrientationController
import com.pelvivio.look_cam.ui.common.SingleFlightAction
import java.time.LocalDate
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Every piece of playback bookkeeping lives in remembered state so the local helper functions
 * share it across recompositions. Each user-facing action checks the run guard first, and the
 * route's dispose effect deactivates that guard.
 */
@Composable
fun CloudPlaybackRouteEntry(
    route: CloudPlaybackRoute,
    navigationState: LookCamNavigationState,
    onBack: () -> Unit,
    onEvent: (UiEvent) -> Unit,
) {
    val context = LocalContext.current
    val resources = context.resources
    // The orientation controller reads and writes requestedOrientation on the activity, so the
    // context is cast to MainActivity.
    val activity = context as MainActivity
    /**
     * The controller is retained per device by the service locator. The effect below releases it
     * when the device changes or the route goes.
     */
    val playbackController = remember(route.deviceId) {
        ServiceLocator.cloudEncryptedPlaybackController(route.deviceId)
    }
    // The onDispose lambda captures the device id from the composition that ran the effect. When
    // the device changes, the controller for the previous device is released, not the new one.
    DisposableEffect(playbackController) {
        onDispose { ServiceLocator.releaseRetainedCloudEncryptedPlaybackController(route.deviceId, "cloudPlayback.dispose") }
    }

    // The view model store comes from the navigation state for this entry token, so the view model
    // outlives recomposition but belongs to this route entry. The key keeps devices apart within
    // one store.
    val routeViewModelStore = remember(route.entryToken) { navigationState.routeViewModelStore(route) }
    val model = viewModel<CloudPlaybackViewModel>(
        viewModelStoreOwner = remember(routeViewModelStore) {
            object : ViewModelStoreOwner {
                override val viewModelStore = routeViewModelStore
            }
        },
        key = "cloud-playback-${route.deviceId}",
        factory = CloudPlaybackViewModel.Factory(
            deviceId = route.deviceId,
            cloudRepository = ServiceLocator.cloudRepository,
        ),
    )
    val uiState: CloudPlaybackUiState by model.uiState.collectAsState()
    // The guard is keyed on the route, so a new route gets a fresh active guard while the old one
    // is deactivated in dispose.
    val guard = remember(route) { CloudPlaybackRouteRunGuard() }
    val pickerAction = remember { SingleFlightAction() }
    // Incremented on every stop. A play run captures the value right after its own stop and treats
    // any later change as the end of its run.
    val playbackGeneration = remember { AtomicLong(0L) }
    val scope = rememberCoroutineScope()

    var chromeState by remember { mutableStateOf(CloudPlaybackChromeState()) }
    var displayView by remember { mutableStateOf<DisplayManagerView?>(null) }
    var timelineView by remember { mutableStateOf<CloudPlaybackTimelineView?>(null) }
    var renderTarget by remember { mutableStateOf<YuvRenderTarget?>(null) }
    var playRequest by remember { mutableStateOf<CloudPlaybackPlayRequest?>(null) }
    // Holds the key of the request now applied, so the same key emitted again is ignored. Stopping
    // clears it, so that request can start again later.
    var appliedPlayRequestKey by remember { mutableStateOf<String?>(null) }
    var fullscreenSource by remember { mutableStateOf<FullscreenEntrySource?>(null) }
    var pickerDialog by remember { mutableStateOf<DatePickerDialog?>(null) }
    var playJob by remember { mutableStateOf<Job?>(null) }
    var tickJob by remember { mutableStateOf<Job?>(null) }
    var timelinePosition by remember { mutableStateOf<CloudPlaybackTimelinePosition?>(null) }
    var scrubPosition by remember { mutableStateOf<CloudPlaybackTimelinePosition?>(null) }
    var positionMs by remember { mutableLongStateOf(0L) }
    // Written by the controller's progress callback, read by the tick loop below.
    val playedMs = remember { AtomicLong(0L) }
    var autoFullscreenSuppressed by remember { mutableStateOf(false) }
    var pendingRestoreUserOrientation by remember { mutableStateOf(false) }
    // The lambdas read and write the live state variables, so the controller always sees current
    // values instead of a snapshot taken at creation.
    val orientationController = remember {
        PlaybackFullscreenOrientationController(
            isFullscreen = { chromeState.isFullscreen },
            setFullscreenUi = { fullscreen, _ -> chromeState = chromeState.copy(isFullscreen = fullscreen) },
            isAutoFullscreenSuppressed = { autoFullscreenSuppressed },
            setAutoFullscreenSuppressed = { autoFullscreenSuppressed = it },
            fullscreenEntrySource = { fullscreenSource },
            setFullscreenEntrySource = { fullscreenSource = it },
            isPendingRestoreUserOrientation = { pendingRestoreUserOrientation },
            setPendingRestoreUserOrientation = { pendingRestoreUserOrientation = it },
            requestedOrientation = { activity.requestedOrientation },
            setRequestedOrientation = { activity.requestedOrientation = it },
        )
    }

    // A pending scrub wins over the playing position, which wins over the selected day.
    fun currentDisplayDay(): String =
        scrubPosition?.day ?: timelinePosition?.day ?: uiState.day

    // Maps an absolute second from the overview bar onto whichever day is currently shown,
    // including a day reached by scrubbing.
    fun resolveOverviewScrubPosition(second: Int): CloudPlaybackTimelinePosition =
        cloudPlaybackTimelinePositionForScrub(currentDisplayDay(), cloudPlaybackTimelineScrubPositionFromAbsoluteSecond(second))

    // The generation bump comes first, so the old run's progress callback and tick loop stop
    // writing before their jobs finish cancelling. Passing false keeps the last position so a
    // scrub continues from it; day changes and disposal pass true.
    fun stopInlinePlayback(resetTimeline: Boolean) {
        playbackGeneration.incrementAndGet()
        playJob?.cancel()
        playJob = null
        tickJob?.cancel()
        tickJob = null
        playbackController.stop()
        playRequest = null
        appliedPlayRequestKey = null
        positionMs = 0L
        playedMs.set(0L)
        if (resetTimeline) {
            timelinePosition = null
            scrubPosition = null
        }
    }

    fun showDatePickerOnce(day: String) {
        if (!guard.isActive()) return
        pickerAction.run {
            // An unparseable day falls back to today. DatePickerDialog months are zero-based, so
            // March is passed as 2 here and month + 1 turns the picked value back.
            val current = runCatching { LocalDate.parse(day) }.getOrElse { LocalDate.now() }
            val dialog = DatePickerDialog(
                context,
                { _, year, month, dayOfMonth ->
                    pickerDialog = null
                    // The date callback can fire after the route is gone, so the guard is checked
                    // again before the date is applied.
                    if (guard.isActive()) {
                        stopInlinePlayback(true)
                        model.selectDay(LocalDate.of(year, month + 1, dayOfMonth).toString())
                    }
                },
                current.year,
                current.monthValue - 1,
                current.dayOfMonth,
            )
            // Clearing the reference on dismiss keeps the dispose effect from dismissing a dialog
            // that is already closed.
            dialog.setOnDismissListener { pickerDialog = null }
            pickerDialog = dialog
            dialog.show()
        }
    }

    // Starting a scrub stops playback unless keepPlaying is set, but keeps timelinePosition, so
    // the display falls back to it if the scrub is cleared.
    fun beginPlaybackScrub(position: CloudPlaybackTimelinePosition, keepPlaying: Boolean = false) {
        if (!guard.isActive()) return
        if (!keepPlaying) {
            stopInlinePlayback(false)
        }
        scrubPosition = position
    }

    fun updatePlaybackScrub(
        position: CloudPlaybackTimelinePosition,
        keepPlaying: Boolean = false,
        force: Boolean = false,
    ) {
        if (!guard.isActive()) return
        // Repeated identical positions are dropped unless force is set. Playback is stopped only
        // while a play job exists, so later updates in the same drag do not stop again.
        if (!force && position == scrubPosition) return
        if (!keepPlaying && playJob != null) {
            stopInlinePlayback(false)
        }
        scrubPosition = position
    }

    // The released position becomes the timeline position. The replay that the view model then
    // issues arrives through the playRequests collector below.
    fun finishPlaybackScrub(position: CloudPlaybackTimelinePosition) {
        if (!guard.isActive()) return
        scrubPosition = null
        timelinePosition = position
        model.replayFromTimelinePosition(position)
    }

    // Collection is tied to the model. Requests arriving after disposal, or repeating the applied
    // key, are skipped.
    LaunchedEffect(model) { model.playRequests.collect { request ->
        if (!guard.isActive() || request.key == appliedPlayRequestKey) return@collect
        // Frames need the preview's render target; without one the request cannot start.
        val target = renderTarget ?: return@collect
        // The stop comes before the generation is read, so this run owns the new value. For
        // example, generation 4 becomes 5 and 5 is captured, and the next stop makes it 6, which
        // silences this run.
        stopInlinePlayback(false)
        val generation = playbackGeneration.get()
        playRequest = request
        appliedPlayRequestKey = request.key
        playJob = scope.launch {
            playbackController.start(
                CloudEncryptedPlaybackConfig(
                    route.deviceId,
                    request.urls.mapIndexed { index, url ->
                        CloudEncryptedPlaybackSource(
                            url = url,
                            durationMs = request.itemDurationsMs.getOrNull(index)?.coerceAtLeast(0L) ?: 0L,
                            timestampBeginSeconds = request.itemBeginSeconds.getOrNull(index)?.coerceAtLeast(0L) ?: 0L,
                            timestampEndSeconds = request.itemEndSeconds.getOrNull(index)?.coerceAtLeast(0L) ?: 0L,
                        )
                    },
                ),
                target,
                object : CloudPlaybackCallback {
                    override fun onFirstFrame() = Unit
                    override fun onPlaybackProgress(positionMs: Long, durationMs: Long) {
                        if (playbackGeneration.get() == generation) playedMs.set(positionMs)
                    }
                    override fun onError(reason: CloudPlaybackFailureReason) {
                        ServiceLocator.toaster.show(reason.toUiText().asString(context))
                    }
                    override fun onConnecting() = Unit
                },
            )
        }
        // Polls the atomic played position every 500 ms and publishes it as Compose state. The
        // loop ends once the guard deactivates or a newer generation begins.
        tickJob = scope.launch {
            while (guard.isActive() && playbackGeneration.get() == generation) {
                positionMs = playedMs.get()
                timelinePosition = request.timelinePositionFor(positionMs)
                delay(500L)
            }
        }
    } }

    // The guard is deactivated first, so any late dialog or playback callback becomes a no-op
    // before the dialog is dismissed, playback is stopped with the timeline cleared, and
    // orientation is released.
    DisposableEffect(route) {
        onDispose {
            guard.deactivate()
            pickerDialog?.dismiss()
            pickerDialog = null
            stopInlinePlayback(true)
            orientationController.release()
        }
    }

    // A scrub in progress takes priority over the played position, and with neither the
    // presentation uses second 0.
    val displayPosition = scrubPosition ?: timelinePosition
    val presentation = buildCloudPlaybackTimelinePresentation(
        currentDisplayDay(),
        displayPosition?.second ?: 0,
        uiState.segments,
        resources,
        playRequest != null,
        scrubPosition != null,
    )

    CloudPlaybackScreen(
        uiState = uiState,
        presentation = presentation,
        isFullscreen = chromeState.isFullscreen,
        onBack = onBack,
        onOpenDatePicker = { showDatePickerOnce(currentDisplayDay()) },
        onPreviousDate = {
            if (guard.isActive()) {
                stopInlinePlayback(true)
                model.selectPreviousDay()
            }
        },
        onNextDate = {
            if (guard.isActive()) {
                stopInlinePlayback(true)
                model.selectNextDay()
            }
        },
        onBeginOverviewScrub = { second -> beginPlaybackScrub(resolveOverviewScrubPosition(second)) },
        onUpdateOverviewScrub = { second -> updatePlaybackScrub(resolveOverviewScrubPosition(second), false) },
        onFinishOverviewScrub = { second -> finishPlaybackScrub(resolveOverviewScrubPosition(second)) },
        onDisplayViewChanged = { view -> displayView = view },
        onTimelineViewChanged = { view -> timelineView = view },
        onRenderTargetChanged = { target -> renderTarget = target },
        onToggleFullscreen = { source ->
            fullscreenSource = source
            chromeState = chromeState.copy(isFullscreen = !chromeState.isFullscreen)
        },
    )
}

/**
 * Walks the items and subtracts each duration until the position falls inside one. For example,
 * durations 60000 and 30000 at position 75000 leave 15000 after the first item, so the result is
 * the second item's begin second plus 15. An item without a begin second falls back to startSecond
 * plus the whole position.
 */
internal fun CloudPlaybackPlayRequest.timelinePositionFor(positionMs: Long): CloudPlaybackTimelinePosition {
    var remainingMs = positionMs.coerceAtLeast(0L)
    for (index in urls.indices) {
        // A missing or non-positive listed duration falls back to the item's end minus begin
        // timestamps.
        val itemDurationMs = itemDurationsMs.getOrNull(index)?.takeIf { it > 0L } ?: durationFromTimestamps(index)
        // The last item absorbs any overflow, and an item with no known length ends the walk at
        // that item.
        if (index == urls.lastIndex || itemDurationMs <= 0L || remainingMs <= itemDurationMs) {
            val beginSecond = itemBeginSeconds.getOrNull(index)?.coerceAtLeast(0L) ?: 0L
            if (beginSecond > 0L) {
                return cloudPlaybackTimelinePositionFromEpochSeconds(beginSecond + remainingMs / 1000L, day)
            }
            return cloudPlaybackTimelinePositionForScrub(
                day,
                cloudPlaybackTimelineScrubPositionFromAbsoluteSecond(startSecond + (positionMs / 1000L).toInt()),
            )
        }
        remainingMs -= itemDurationMs
    }
    // This path is reached only when there are no URLs.
    return cloudPlaybackTimelinePositionForScrub(
        day,
        cloudPlaybackTimelineScrubPositionFromAbsoluteSecond(startSecond + (positionMs / 1000L).toInt()),
    )
}

internal fun buildCloudPlaybackTimelinePresentation(
    day: String,
    second: Int,
    segments: List<CloudPlaybackSegmentUi>,
    resources: Resources,
    isPlaying: Boolean,
    isSeeking: Boolean,
): CloudPlaybackTimelinePresentation {
    // The second is clamped to 0..86400 inclusive, so out-of-range positions still render at a day
    // edge.
    val clampedSecond = second.coerceIn(0, 86400)
    return CloudPlaybackTimelinePresentation(
        day,
        clampedSecond,
        buildCloudPlaybackOverviewStatusText(clampedSecond, segments, resources, isPlaying, isSeeking),
    )
}

private fun buildCloudPlaybackOverviewStatusText(
    second: Int,
    segments: List<CloudPlaybackSegmentUi>,
    resources: Resources,
    isPlaying: Boolean,
    isSeeking: Boolean,
): String {
    // With no segments the empty message is shown whatever the play or seek state.
    if (segments.isEmpty()) {
        return resources.getString(R.string.cloud_playback_overview_empty)
    }
    val timeText = formatSecondOfDay(second.coerceIn(0, 86400))
    return resources.getString(
        when {
            isPlaying -> R.string.cloud_playback_overview_status_playing_format
            isSeeking -> R.string.cloud_playback_overview_status_seeking_format
            else -> R.string.cloud_playback_overview_status_selected_format
        },
        timeText,
    )
}

// Item length derived from its begin/end timestamps, in milliseconds.
private fun CloudPlaybackPlayRequest.durationFromTimestamps(index: Int): Long {
    val beginSecond = itemBeginSeconds.getOrNull(index)?.coerceAtLeast(0L) ?: 0L
    val endSecond = itemEndSeconds.getOrNull(index)?.coerceAtLeast(0L) ?: 0L
    // Begin 100 and end 160 give 60000 ms, and an end before the begin gives 0.
    return (endSecond - beginSecond).coerceAtLeast(0L) * 1000L
}

/**
 * Both null and false give false.
 */
private fun Boolean?.orFalse(): Boolean = this == true

/**
 * Returns the identity hash for any object and 0 for null. Identity hashes are not unique, so two
 * objects can share a tag.
 */
internal fun identityTag(value: Any?): Int {
    if (value != null) {
        return System.identityHashCode(value)
    }
    return 0
}
