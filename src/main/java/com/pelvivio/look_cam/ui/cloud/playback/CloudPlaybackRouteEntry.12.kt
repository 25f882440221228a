/*
 * Route-level event handlers for the cloud playback screen: each top-level function turns one
 * callback (preview surface ready or released, timeline view attached, scrubbed or disposed, play
 * toggles, fullscreen, mute, media actions) into calls to helper functions, handing them the
 * Compose state holders they need. Nothing is stored here; every MutableState holder, the
 * controller, the coroutine scope and the guard come from the caller, so all handlers read and
 * write one shared set of route state. Most handlers return at once when guard.isActive() is
 * false, so late callbacks change nothing. onTimelineReady wires the timeline view's callbacks
 * into onTimelineScrubStart, onTimelineSecondChanged, onTimelineScrubEnd and cancelPlaybackScrub,
 * and onTimelineDisposed removes them. The release and dispose handlers compare views by identity,
 * so events for a replaced view cannot clear its successor.
 */
package com.pelvivio.look_cam.ui.cloud.playback

import android.content.Context
import android.content.res.Resources
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.pelvivio.look_cam.navigation.CloudPlaybackRoute
import com.pelvivio.look_cam.ppcs.media.cloud.CloudEncryptedPlaybackController
import com.pelvivio.look_cam.ppcs.media.preview.DisplayManagerView
import com.pelvivio.look_cam.repository.media.MediaRepository
import com.pelvivio.look_cam.ui.common.PlaybackFullscreenOrientationController
import com.pelvivio.look_cam.ui.common.SingleFlightAction
import com.pelvivio.look_cam.ui.common.launchSingleFlight
import com.pelvivio.look_cam.ui.refresh.RefreshInvalidationStore
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// 预览 Surface 就绪状态变化：就绪后恢复预览宿主、补启待播放会话，并在需要时恢复后台前的播放。
internal fun onPreviewSurfaceReady(
    guard: CloudPlaybackRouteRunGuard,
    surfaceReadyState: MutableState<Boolean>,
    previewViewState: MutableState<DisplayManagerView?>,
    route: CloudPlaybackRoute,
    sessionStateNameState: MutableState<String>,
    sessionSourceState: MutableState<String?>,
    sessionRequestIdState: MutableState<String?>,
    sessionClipTokenState: MutableState<String?>,
    sessionErrorState: MutableState<String?>,
    inlineStartPendingState: MutableState<Boolean>,
    backgroundResumeRequestedState: MutableState<Boolean>,
    routeEventSequenceState: MutableIntState,
    previewTargetState: MutableState<DisplayManagerView?>,
    previewHostResumedState: MutableState<Boolean>,
    previewHostEnabledState: MutableState<Boolean>,
    pendingInlineStartRef: Ref.ObjectRef<Job?>,
    backgroundResumePlaybackState: MutableState<Boolean>,
    controller: CloudEncryptedPlaybackController,
    playbackGenerationState: MutableLongState,
    playbackJobState: MutableState<Job?>,
    segmentJobState: MutableState<Job?>,
    chromeStateHolder: MutableState<CloudPlaybackChromeState>,
    autoHideJobState: MutableState<Job?>,
    requestCounter: AtomicLong,
    scope: CoroutineScope,
    retryNonceState: MutableIntState,
    audioMutedState: MutableState<Boolean>,
    isFullscreenState: MutableState<Boolean>,
    model: CloudPlaybackViewModel,
    scrubActiveState: MutableState<Boolean>,
    scrubSecondState: MutableState<Int?>,
    uiState: State<CloudPlaybackUiState>,
    pendingScrubTargetState: MutableState<CloudPlaybackTimelineScrubPosition?>,
    timelineDayState: MutableState<String?>,
    timelineEarliestDayState: MutableState<String?>,
    loadedSegmentDaysState: MutableState<Set<String>>,
    segmentScheduleRunningState: MutableState<Boolean>,
    lifecycleTokenState: MutableLongState,
    plannedSegmentDaysState: MutableState<List<String>>,
    repository: MediaRepository,
    store: RefreshInvalidationStore,
    deviceId: String?,
    timelineFocusDayState: MutableState<String?>,
    scrubDisplayDayState: MutableState<String?>,
    scrubStartDayState: MutableState<String?>,
    timelineAnchorSourceState: MutableState<String>,
    resources: Resources,
    timelineScaleNameState: MutableState<String>,
    ready: Boolean,
) {
    // An inactive guard drops the event before anything else runs, including the log entry and the
    // write to surfaceReadyState.
    if (!guard.isActive()) {
        return
    }
    // The flag is stored for both true and false before logging and before the early returns.
    // logRouteEvent and every helper below receive surfaceReadyState, so they are handed the value
    // this event just set.
    surfaceReadyState.value = ready
    // The log entry uses the tag "preview.surfaceReady" and records the ready flag plus an
    // identity tag of the bound preview view. It comes before the ready and enabled checks, so a
    // surface loss and an ignored ready event are logged as well.
    logRouteEvent(
        route, guard, sessionStateNameState, sessionSourceState, sessionRequestIdState, sessionClipTokenState,
        sessionErrorState, inlineStartPendingState, backgroundResumeRequestedState, surfaceReadyState,
        routeEventSequenceState, previewViewState, previewTargetState, "preview.surfaceReady",
        "ready=$ready view=${identityTag(previewViewState.value)}",
    )
    // On surface loss only the host-resumed flag is cleared. previewViewState and
    // previewTargetState stay as they are, unlike onPreviewReleased, which nulls both. A later
    // ready event for the same view therefore still finds its references.
    if (!ready) {
        previewHostResumedState.value = false
        return
    }
    // With the preview host disabled, a ready surface is recorded and logged but nothing is
    // resumed or started. The pending inline start and the background resume are left for a later
    // ready event.
    if (!previewHostEnabledState.value) {
        return
    }
    // The three steps below run in a fixed order: resume the host, then try the pending inline
    // start, then restore background playback. Each one runs after the previous has been attempted
    // for this surface. All of them carry the reason tag of this event.
    resumePreviewHost(
        previewViewState, route, guard, sessionStateNameState, sessionSourceState, sessionRequestIdState,
        sessionClipTokenState, sessionErrorState, inlineStartPendingState, backgroundResumeRequestedState,
        surfaceReadyState, routeEventSequenceState, previewTargetState, previewHostResumedState,
        "preview.surfaceReady",
    )
    // pendingInlineStartRef and inlineStartPendingState are passed so that a start deferred while
    // no surface was ready can go ahead now. previewHostEnabledState is passed again even though
    // it was just checked above.
    startPendingInlinePlaybackIfNeeded(
        guard, pendingInlineStartRef, inlineStartPendingState, previewTargetState, route, sessionStateNameState,
        sessionSourceState, sessionRequestIdState, sessionClipTokenState, sessionErrorState,
        backgroundResumeRequestedState, surfaceReadyState, routeEventSequenceState, previewViewState,
        previewHostEnabledState, "preview.surfaceReady",
    )
    // Either flag being true is enough to attempt the resume. When both are false the function
    // ends after the inline start step, and the playback, segment and timeline state passed in is
    // not used.
    if (backgroundResumePlaybackState.value || backgroundResumeRequestedState.value) {
        // This call receives almost the whole route state, including the jobs, generation counter,
        // segment schedule, timeline days, repository and refresh store. It uses its own tag
        // "background.surfaceReady", so in the logs this path is separate from the plain
        // surface-ready entry above.
        resumePlaybackAfterBackgroundIfReady(
            controller, backgroundResumeRequestedState, backgroundResumePlaybackState, sessionStateNameState,
            sessionRequestIdState, route, guard, sessionSourceState, sessionClipTokenState, sessionErrorState,
            inlineStartPendingState, surfaceReadyState, routeEventSequenceState, previewViewState,
            previewTargetState, playbackGenerationState, playbackJobState, segmentJobState, chromeStateHolder,
            autoHideJobState, requestCounter, scope, retryNonceState, audioMutedState, isFullscreenState, model,
            scrubActiveState, scrubSecondState, uiState, pendingScrubTargetState, timelineDayState,
            timelineEarliestDayState, loadedSegmentDaysState, segmentScheduleRunningState, lifecycleTokenState,
            plannedSegmentDaysState, repository, store, deviceId, timelineFocusDayState, scrubDisplayDayState,
            scrubStartDayState, timelineAnchorSourceState, resources, timelineScaleNameState,
            "background.surfaceReady",
        )
    }
}

// 预览视图被释放：仅当释放的是当前绑定的视图时才清空预览与播放目标。
internal fun onPreviewReleased(
    guard: CloudPlaybackRouteRunGuard,
    previewViewState: MutableState<DisplayManagerView?>,
    previewTargetState: MutableState<DisplayManagerView?>,
    route: CloudPlaybackRoute,
    sessionStateNameState: MutableState<String>,
    sessionSourceState: MutableState<String?>,
    sessionRequestIdState: MutableState<String?>,
    sessionClipTokenState: MutableState<String?>,
    sessionErrorState: MutableState<String?>,
    inlineStartPendingState: MutableState<Boolean>,
    backgroundResumeRequestedState: MutableState<Boolean>,
    surfaceReadyState: MutableState<Boolean>,
    routeEventSequenceState: MutableIntState,
    previewHostResumedState: MutableState<Boolean>,
    view: DisplayManagerView,
) {
    // As in the other handlers, a release arriving after the guard has gone inactive leaves every
    // holder untouched.
    if (!guard.isActive()) {
        return
    }
    // Identity (===) decides, not equality. A release for a view that has already been replaced by
    // a newer binding is ignored entirely, with no log and no state change, so it cannot wipe the
    // current view.
    if (previewViewState.value === view) {
        logRouteEvent(
            route, guard, sessionStateNameState, sessionSourceState, sessionRequestIdState, sessionClipTokenState,
            sessionErrorState, inlineStartPendingState, backgroundResumeRequestedState, surfaceReadyState,
            routeEventSequenceState, previewViewState, previewTargetState, "preview.released",
            "view=${identityTag(view)} target=${identityTag(previewTargetState.value)}",
        )
        // The surface and host flags are reset along with the references, so a new view starts as
        // not ready and not resumed. The playback target is nulled even if it pointed elsewhere;
        // the log above keeps its previous identity.
        surfaceReadyState.value = false
        previewHostResumedState.value = false
        previewViewState.value = null
        previewTargetState.value = null
    }
}

// 时间轴原生视图就绪：记录强引用并挂接拖动回调。
internal fun onTimelineReady(
    guard: CloudPlaybackRouteRunGuard,
    timelineViewState: MutableState<CloudPlaybackTimelineView?>,
    timelineScaleNameState: MutableState<String>,
    timelineDayState: MutableState<String?>,
    timelineEarliestDayState: MutableState<String?>,
    timelineLatestDayState: MutableState<String?>,
    timelineFocusDayState: MutableState<String?>,
    uiState: State<CloudPlaybackUiState>,
    scrubDisplayDayState: MutableState<String?>,
    scrubStartDayState: MutableState<String?>,
    scrubActiveState: MutableState<Boolean>,
    scrubSecondState: MutableState<Int?>,
    pendingScrubTargetState: MutableState<CloudPlaybackTimelineScrubPosition?>,
    controller: CloudEncryptedPlaybackController,
    requestCounter: AtomicLong,
    route: CloudPlaybackRoute,
    sessionStateNameState: MutableState<String>,
    sessionSourceState: MutableState<String?>,
    sessionRequestIdState: MutableState<String?>,
    sessionClipTokenState: MutableState<String?>,
    sessionErrorState: MutableState<String?>,
    inlineStartPendingState: MutableState<Boolean>,
    routeEventSequenceState: MutableIntState,
    previewViewState: MutableState<DisplayManagerView?>,
    previewTargetState: MutableState<DisplayManagerView?>,
    backgroundResumeRequestedState: MutableState<Boolean>,
    playbackJobState: MutableState<Job?>,
    audioMutedState: MutableState<Boolean>,
    isFullscreenState: MutableState<Boolean>,
    chromeStateHolder: MutableState<CloudPlaybackChromeState>,
    playbackGenerationState: MutableLongState,
    segmentJobState: MutableState<Job?>,
    repository: MediaRepository,
    store: RefreshInvalidationStore,
    deviceId: String?,
    loadedSegmentDaysState: MutableState<Set<String>>,
    segmentScheduleRunningState: MutableState<Boolean>,
    autoHideJobState: MutableState<Job?>,
    surfaceReadyState: MutableState<Boolean>,
    backgroundResumePlaybackState: MutableState<Boolean>,
    retryNonceState: MutableIntState,
    scope: CoroutineScope,
    timelineAnchorSourceState: MutableState<String>,
    resources: Resources,
    model: CloudPlaybackViewModel,
    view: CloudPlaybackTimelineView,
) {
    // An inactive guard means the view is neither stored nor wired, so none of its callbacks reach
    // the route.
    if (!guard.isActive()) {
        return
    }
    // A strong reference is kept so that onTimelineDisposed can match this exact view by identity
    // later. Replacing an earlier view here does not detach that view's callbacks.
    timelineViewState.value = view
    // The scale is restored from the name kept in timelineScaleNameState. A freshly created view
    // therefore opens at the scale the route already had, not at the view's own default.
    view.setScale(CloudPlaybackTimelineScale.fromName(timelineScaleNameState.value))
    // Each lambda captures the holders passed to this call and forwards the raw scrub position.
    // They stay installed until onTimelineDisposed sets them to null for this same view.
    view.onScrubStart = { scrubPosition ->
        onTimelineScrubStart(
            timelineDayState, timelineEarliestDayState, timelineLatestDayState, timelineViewState,
            timelineFocusDayState, uiState, scrubDisplayDayState, scrubStartDayState, guard, scrubActiveState,
            scrubSecondState, pendingScrubTargetState, controller, requestCounter, route, sessionStateNameState,
            sessionSourceState, sessionRequestIdState, sessionClipTokenState, sessionErrorState,
            inlineStartPendingState, routeEventSequenceState, previewViewState, previewTargetState,
            backgroundResumeRequestedState, playbackJobState, audioMutedState, isFullscreenState, chromeStateHolder,
            playbackGenerationState, segmentJobState, repository, store, deviceId, loadedSegmentDaysState,
            segmentScheduleRunningState, autoHideJobState, surfaceReadyState, backgroundResumePlaybackState,
            retryNonceState, scope, timelineAnchorSourceState, resources, timelineScaleNameState, scrubPosition,
        )
    }
    // The view itself is passed, not timelineViewState, so the handler reads isUserScrubbing from
    // the view that raised the event, even if the state field has changed.
    view.onSecondChanged = { scrubPosition ->
        onTimelineSecondChanged(
            view, scrubDisplayDayState, timelineDayState, timelineEarliestDayState, timelineLatestDayState,
            timelineViewState, timelineFocusDayState, uiState, guard, scrubActiveState, scrubSecondState,
            pendingScrubTargetState, resources, sessionStateNameState, timelineScaleNameState,
            timelineAnchorSourceState, model, scrubStartDayState, scrubPosition,
        )
    }
    // The drag end carries the final raw position. It goes through the same resolution step as
    // start and change before finishPlaybackScrub runs.
    view.onScrubEnd = { scrubPosition ->
        onTimelineScrubEnd(
            scrubDisplayDayState, timelineDayState, timelineEarliestDayState, timelineLatestDayState,
            timelineViewState, timelineFocusDayState, uiState, guard, model, scrubStartDayState, controller,
            requestCounter, route, sessionStateNameState, sessionSourceState, sessionRequestIdState,
            sessionClipTokenState, sessionErrorState, inlineStartPendingState, routeEventSequenceState,
            previewViewState, previewTargetState, backgroundResumeRequestedState, scrubActiveState, scrubSecondState,
            pendingScrubTargetState, playbackJobState, audioMutedState, isFullscreenState, chromeStateHolder,
            playbackGenerationState, segmentJobState, repository, store, deviceId, loadedSegmentDaysState,
            segmentScheduleRunningState, autoHideJobState, surfaceReadyState, backgroundResumePlaybackState,
            retryNonceState, scope, timelineAnchorSourceState, resources, timelineScaleNameState, scrubPosition,
        )
    }
    // Cancel has no position. It passes only the scrub and day holders, with no controller,
    // session, job or repository state.
    view.onScrubCancel = {
        cancelPlaybackScrub(
            guard, scrubActiveState, scrubSecondState, pendingScrubTargetState, timelineLatestDayState,
            scrubDisplayDayState, scrubStartDayState, timelineFocusDayState,
        )
    }
    // The view is seeded with the current segments and selected second from uiState. A view
    // attached after data has loaded therefore shows it at once.
    view.setSegments(uiState.value.segments, uiState.value.selectedSecond)
}

// 拖动开始：锁定当前展示日期作为拖动起点，再进入拖动播放流程。
internal fun onTimelineScrubStart(
    timelineDayState: MutableState<String?>,
    timelineEarliestDayState: MutableState<String?>,
    timelineLatestDayState: MutableState<String?>,
    timelineViewState: MutableState<CloudPlaybackTimelineView?>,
    timelineFocusDayState: MutableState<String?>,
    uiState: State<CloudPlaybackUiState>,
    scrubDisplayDayState: MutableState<String?>,
    scrubStartDayState: MutableState<String?>,
    guard: CloudPlaybackRouteRunGuard,
    scrubActiveState: MutableState<Boolean>,
    scrubSecondState: MutableState<Int?>,
    pendingScrubTargetState: MutableState<CloudPlaybackTimelineScrubPosition?>,
    controller: CloudEncryptedPlaybackController,
    requestCounter: AtomicLong,
    route: CloudPlaybackRoute,
    sessionStateNameState: MutableState<String>,
    sessionSourceState: MutableState<String?>,
    sessionRequestIdState: MutableState<String?>,
    sessionClipTokenState: MutableState<String?>,
    sessionErrorState: MutableState<String?>,
    inlineStartPendingState: MutableState<Boolean>,
    routeEventSequenceState: MutableIntState,
    previewViewState: MutableState<DisplayManagerView?>,
    previewTargetState: MutableState<DisplayManagerView?>,
    backgroundResumeRequestedState: MutableState<Boolean>,
    playbackJobState: MutableState<Job?>,
    audioMutedState: MutableState<Boolean>,
    isFullscreenState: MutableState<Boolean>,
    chromeStateHolder: MutableState<CloudPlaybackChromeState>,
    playbackGenerationState: MutableLongState,
    segmentJobState: MutableState<Job?>,
    repository: MediaRepository,
    store: RefreshInvalidationStore,
    deviceId: String?,
    loadedSegmentDaysState: MutableState<Set<String>>,
    segmentScheduleRunningState: MutableState<Boolean>,
    autoHideJobState: MutableState<Job?>,
    surfaceReadyState: MutableState<Boolean>,
    backgroundResumePlaybackState: MutableState<Boolean>,
    retryNonceState: MutableIntState,
    scope: CoroutineScope,
    timelineAnchorSourceState: MutableState<String>,
    resources: Resources,
    timelineScaleNameState: MutableState<String>,
    scrubPosition: CloudPlaybackTimelineScrubPosition,
) {
    // The day on screen is worked out from the timeline day, its earliest and latest bounds, the
    // view, the focus day and uiState. It is then fixed in scrubDisplayDayState for this drag.
    scrubDisplayDayState.value = currentDisplayDay(
        timelineDayState, timelineEarliestDayState, timelineLatestDayState, timelineViewState,
        timelineFocusDayState, uiState,
    )
    // The start day is copied from the display day at drag start. Later scrub steps receive both
    // holders, so this copy keeps the origin even if the display day is changed afterwards.
    scrubStartDayState.value = scrubDisplayDayState.value
    // The resolved position is evaluated as an argument, after the two assignments above. It is
    // therefore resolved against the display day just stored. The trailing true is passed through
    // to beginPlaybackScrub as is.
    beginPlaybackScrub(
        guard, scrubActiveState, scrubSecondState, pendingScrubTargetState, timelineLatestDayState, controller,
        requestCounter, route, timelineEarliestDayState, sessionStateNameState, sessionSourceState,
        sessionRequestIdState, timelineDayState, sessionClipTokenState, sessionErrorState, inlineStartPendingState,
        routeEventSequenceState, previewViewState, previewTargetState, backgroundResumeRequestedState,
        playbackJobState, audioMutedState, isFullscreenState, chromeStateHolder, playbackGenerationState,
        segmentJobState, repository, store, deviceId, loadedSegmentDaysState, segmentScheduleRunningState,
        timelineFocusDayState, autoHideJobState, surfaceReadyState, backgroundResumePlaybackState, retryNonceState,
        scope, timelineAnchorSourceState, uiState, resources, timelineScaleNameState, timelineViewState,
        resolveTimelineScrubPosition(
            scrubDisplayDayState, timelineDayState, timelineEarliestDayState, timelineLatestDayState,
            timelineViewState, timelineFocusDayState, uiState, scrubPosition,
        ),
        true,
    )
}

/**
 * Handles every second change the timeline reports during a drag. It checks no guard itself and
 * writes no day holder; it resolves the position against the current display day and passes it to
 * updatePlaybackScrub, together with view.isUserScrubbing read at the moment of the callback.
 */
internal fun onTimelineSecondChanged(
    view: CloudPlaybackTimelineView,
    scrubDisplayDayState: MutableState<String?>,
    timelineDayState: MutableState<String?>,
    timelineEarliestDayState: MutableState<String?>,
    timelineLatestDayState: MutableState<String?>,
    timelineViewState: MutableState<CloudPlaybackTimelineView?>,
    timelineFocusDayState: MutableState<String?>,
    uiState: State<CloudPlaybackUiState>,
    guard: CloudPlaybackRouteRunGuard,
    scrubActiveState: MutableState<Boolean>,
    scrubSecondState: MutableState<Int?>,
    pendingScrubTargetState: MutableState<CloudPlaybackTimelineScrubPosition?>,
    resources: Resources,
    sessionStateNameState: MutableState<String>,
    timelineScaleNameState: MutableState<String>,
    timelineAnchorSourceState: MutableState<String>,
    model: CloudPlaybackViewModel,
    scrubStartDayState: MutableState<String?>,
    scrubPosition: CloudPlaybackTimelineScrubPosition,
) {
    // The argument list matches beginPlaybackScrub's resolve-then-forward pattern, but
    // updatePlaybackScrub gets no controller, jobs or repository. The only value that changes from
    // call to call besides the position is the isUserScrubbing flag.
    updatePlaybackScrub(
        guard, scrubActiveState, scrubSecondState, pendingScrubTargetState, resources, timelineFocusDayState,
        timelineLatestDayState, uiState, sessionStateNameState, timelineScaleNameState, timelineViewState,
        timelineAnchorSourceState, model, scrubStartDayState,
        resolveTimelineScrubPosition(
            scrubDisplayDayState, timelineDayState, timelineEarliestDayState, timelineLatestDayState,
            timelineViewState, timelineFocusDayState, uiState, scrubPosition,
        ),
        true, view.isUserScrubbing,
    )
}

/**
 * Ends a drag. It resolves the final raw position against whatever scrubDisplayDayState holds at
 * that moment and hands it, with the full playback, segment and session state, to
 * finishPlaybackScrub. Like the start and change handlers, it does no guard check of its own.
 */
internal fun onTimelineScrubEnd(
    scrubDisplayDayState: MutableState<String?>,
    timelineDayState: MutableState<String?>,
    timelineEarliestDayState: MutableState<String?>,
    timelineLatestDayState: MutableState<String?>,
    timelineViewState: MutableState<CloudPlaybackTimelineView?>,
    timelineFocusDayState: MutableState<String?>,
    uiState: State<CloudPlaybackUiState>,
    guard: CloudPlaybackRouteRunGuard,
    model: CloudPlaybackViewModel,
    scrubStartDayState: MutableState<String?>,
    controller: CloudEncryptedPlaybackController,
    requestCounter: AtomicLong,
    route: CloudPlaybackRoute,
    sessionStateNameState: MutableState<String>,
    sessionSourceState: MutableState<String?>,
    sessionRequestIdState: MutableState<String?>,
    sessionClipTokenState: MutableState<String?>,
    sessionErrorState: MutableState<String?>,
    inlineStartPendingState: MutableState<Boolean>,
    routeEventSequenceState: MutableIntState,
    previewViewState: MutableState<DisplayManagerView?>,
    previewTargetState: MutableState<DisplayManagerView?>,
    backgroundResumeRequestedState: MutableState<Boolean>,
    scrubActiveState: MutableState<Boolean>,
    scrubSecondState: MutableState<Int?>,
    pendingScrubTargetState: MutableState<CloudPlaybackTimelineScrubPosition?>,
    playbackJobState: MutableState<Job?>,
    audioMutedState: MutableState<Boolean>,
    isFullscreenState: MutableState<Boolean>,
    chromeStateHolder: MutableState<CloudPlaybackChromeState>,
    playbackGenerationState: MutableLongState,
    segmentJobState: MutableState<Job?>,
    repository: MediaRepository,
    store: RefreshInvalidationStore,
    deviceId: String?,
    loadedSegmentDaysState: MutableState<Set<String>>,
    segmentScheduleRunningState: MutableState<Boolean>,
    autoHideJobState: MutableState<Job?>,
    surfaceReadyState: MutableState<Boolean>,
    backgroundResumePlaybackState: MutableState<Boolean>,
    retryNonceState: MutableIntState,
    scope: CoroutineScope,
    timelineAnchorSourceState: MutableState<String>,
    resources: Resources,
    timelineScaleNameState: MutableState<String>,
    scrubPosition: CloudPlaybackTimelineScrubPosition,
) {
    // scrubStartDayState and scrubDisplayDayState are both passed, so the finishing step has the
    // drag's origin day as well as the day used to resolve the position.
    finishPlaybackScrub(
        guard, model, timelineLatestDayState, scrubDisplayDayState, scrubStartDayState, controller, requestCounter,
        route, timelineEarliestDayState, sessionStateNameState, sessionSourceState, sessionRequestIdState,
        timelineDayState, sessionClipTokenState, sessionErrorState, inlineStartPendingState, routeEventSequenceState,
        previewViewState, previewTargetState, backgroundResumeRequestedState, scrubActiveState, scrubSecondState,
        pendingScrubTargetState, playbackJobState, audioMutedState, isFullscreenState, chromeStateHolder,
        playbackGenerationState, segmentJobState, repository, store, deviceId, loadedSegmentDaysState,
        segmentScheduleRunningState, timelineFocusDayState, autoHideJobState, surfaceReadyState,
        backgroundResumePlaybackState, retryNonceState, scope, timelineAnchorSourceState, uiState, resources,
        timelineScaleNameState, timelineViewState,
        resolveTimelineScrubPosition(
            scrubDisplayDayState, timelineDayState, timelineEarliestDayState, timelineLatestDayState,
            timelineViewState, timelineFocusDayState, uiState, scrubPosition,
        ),
    )
}

// 时间轴视图销毁：只解绑当前持有的视图，避免误清新视图的回调。
internal fun onTimelineDisposed(
    guard: CloudPlaybackRouteRunGuard,
    timelineViewState: MutableState<CloudPlaybackTimelineView?>,
    view: CloudPlaybackTimelineView,
) {
    // When the guard is inactive the view and its callbacks are left as they are, and
    // timelineViewState keeps the reference.
    if (!guard.isActive()) {
        return
    }
    // Only the view currently held is unbound. A dispose for an older view that arrives after
    // onTimelineReady stored a newer one leaves the newer view's reference and callbacks intact.
    if (timelineViewState.value === view) {
        // All four callbacks are cleared, so the disposed view no longer holds lambdas that
        // capture the route's state holders, and later gestures on it reach no handler.
        view.onScrubStart = null
        view.onSecondChanged = null
        view.onScrubEnd = null
        view.onScrubCancel = null
        timelineViewState.value = null
    }
}

/**
 * Play control handler. It forwards to toggleInlinePlayback with the trailing flag set to true and
 * has no guard check of its own.
 */
internal fun onPrimaryPlaybackToggle(
    guard: CloudPlaybackRouteRunGuard,
    controller: CloudEncryptedPlaybackController,
    model: CloudPlaybackViewModel,
    playbackJobState: MutableState<Job?>,
    route: CloudPlaybackRoute,
    sessionStateNameState: MutableState<String>,
    sessionSourceState: MutableState<String?>,
    sessionRequestIdState: MutableState<String?>,
    sessionClipTokenState: MutableState<String?>,
    sessionErrorState: MutableState<String?>,
    inlineStartPendingState: MutableState<Boolean>,
    backgroundResumeRequestedState: MutableState<Boolean>,
    surfaceReadyState: MutableState<Boolean>,
    routeEventSequenceState: MutableIntState,
    previewViewState: MutableState<DisplayManagerView?>,
    previewTargetState: MutableState<DisplayManagerView?>,
    playbackGenerationState: MutableLongState,
    chromeStateHolder: MutableState<CloudPlaybackChromeState>,
    scope: CoroutineScope,
    autoHideJobState: MutableState<Job?>,
    audioMutedState: MutableState<Boolean>,
    isFullscreenState: MutableState<Boolean>,
    scrubActiveState: MutableState<Boolean>,
    resumeRequestedState: MutableState<Boolean>,
    backgroundResumePlaybackState: MutableState<Boolean>,
    uiState: State<CloudPlaybackUiState>,
) {
    toggleInlinePlayback(
        guard, controller, model, playbackJobState, route, sessionStateNameState, sessionSourceState,
        sessionRequestIdState, sessionClipTokenState, sessionErrorState, inlineStartPendingState,
        backgroundResumeRequestedState, surfaceReadyState, routeEventSequenceState, previewViewState,
        previewTargetState, playbackGenerationState, chromeStateHolder, scope, autoHideJobState, audioMutedState,
        isFullscreenState, scrubActiveState, resumeRequestedState, backgroundResumePlaybackState, uiState, true,
    )
}

/**
 * This is the same as onPrimaryPlaybackToggle except that toggleInlinePlayback receives false as
 * its trailing argument. Both controls share one toggle path and differ only in that flag.
 */
internal fun onSecondaryPlaybackToggle(
    guard: CloudPlaybackRouteRunGuard,
    controller: CloudEncryptedPlaybackController,
    model: CloudPlaybackViewModel,
    playbackJobState: MutableState<Job?>,
    route: CloudPlaybackRoute,
    sessionStateNameState: MutableState<String>,
    sessionSourceState: MutableState<String?>,
    sessionRequestIdState: MutableState<String?>,
    sessionClipTokenState: MutableState<String?>,
    sessionErrorState: MutableState<String?>,
    inlineStartPendingState: MutableState<Boolean>,
    backgroundResumeRequestedState: MutableState<Boolean>,
    surfaceReadyState: MutableState<Boolean>,
    routeEventSequenceState: MutableIntState,
    previewViewState: MutableState<DisplayManagerView?>,
    previewTargetState: MutableState<DisplayManagerView?>,
    playbackGenerationState: MutableLongState,
    chromeStateHolder: MutableState<CloudPlaybackChromeState>,
    scope: CoroutineScope,
    autoHideJobState: MutableState<Job?>,
    audioMutedState: MutableState<Boolean>,
    isFullscreenState: MutableState<Boolean>,
    scrubActiveState: MutableState<Boolean>,
    resumeRequestedState: MutableState<Boolean>,
    backgroundResumePlaybackState: MutableState<Boolean>,
    uiState: State<CloudPlaybackUiState>,
) {
    toggleInlinePlayback(
        guard, controller, model, playbackJobState, route, sessionStateNameState, sessionSourceState,
        sessionRequestIdState, sessionClipTokenState, sessionErrorState, inlineStartPendingState,
        backgroundResumeRequestedState, surfaceReadyState, routeEventSequenceState, previewViewState,
        previewTargetState, playbackGenerationState, chromeStateHolder, scope, autoHideJobState, audioMutedState,
        isFullscreenState, scrubActiveState, resumeRequestedState, backgroundResumePlaybackState, uiState, false,
    )
}

// 全屏切换：进入全屏时若尚无播放会话，则从当前选中秒开始播放。
internal fun onFullscreenToggle(
    guard: CloudPlaybackRouteRunGuard,
    model: CloudPlaybackViewModel,
    uiState: State<CloudPlaybackUiState>,
    activePlaybackSessionState: MutableState<String?>,
    previewViewState: MutableState<DisplayManagerView?>,
    surfaceReadyState: MutableState<Boolean>,
    sessionErrorState: MutableState<String?>,
    sessionStateNameState: MutableState<String>,
    isFullscreenState: MutableState<Boolean>,
    orientationController: PlaybackFullscreenOrientationController,
) {
    // When the guard is inactive the tap changes no orientation and starts no playback.
    if (!guard.isActive()) {
        return
    }
    // canUseFullscreen weighs the UI state, the active session, the preview view, surface
    // readiness, the session error and the session state name. When it refuses, the tap is ignored
    // in both directions, so leaving fullscreen is gated by the same check as entering it.
    if (!canUseFullscreen(
            uiState, activePlaybackSessionState, previewViewState, surfaceReadyState, sessionErrorState,
            sessionStateNameState,
        )
    ) {
        return
    }
    // The current flag only picks the direction. This function asks the orientation controller and
    // never writes isFullscreenState itself.
    if (isFullscreenState.value) {
        requestExitFullscreen(orientationController)
    } else {
        requestEnterFullscreen(orientationController)
        // Playback is started only when entering fullscreen with no active session. If a session
        // already exists, it is left alone, and exiting fullscreen never starts playback.
        if (activePlaybackSessionState.value == null) {
            model.playSelectedSecond()
        }
    }
}

// 静音切换：同步控制栏状态与原生音频，并重置控制栏自动隐藏计时。
internal fun onAudioToggle(
    guard: CloudPlaybackRouteRunGuard,
    audioMutedState: MutableState<Boolean>,
    chromeStateHolder: MutableState<CloudPlaybackChromeState>,
    controller: CloudEncryptedPlaybackController,
    autoHideJobState: MutableState<Job?>,
    chromeVisibleState: MutableState<Boolean>,
    scope: CoroutineScope,
    sessionStateNameState: MutableState<String>,
    sessionSourceState: MutableState<String?>,
    sessionRequestIdState: MutableState<String?>,
    sessionClipTokenState: MutableState<String?>,
    route: CloudPlaybackRoute,
    sessionErrorState: MutableState<String?>,
    inlineStartPendingState: MutableState<Boolean>,
    backgroundResumeRequestedState: MutableState<Boolean>,
    surfaceReadyState: MutableState<Boolean>,
    previewHostResumedState: MutableState<Boolean>,
    routeEventSequenceState: MutableIntState,
    previewViewState: MutableState<DisplayManagerView?>,
    previewTargetState: MutableState<DisplayManagerView?>,
) {
    // When the guard is inactive the mute flag, the chrome and the controller audio are all left
    // unchanged.
    if (!guard.isActive()) {
        return
    }
    // The route flag is flipped first, and both steps below read this holder afterwards. Example:
    // false becomes true, the chrome is copied with audioMuted=true, and applyAudioState is handed
    // the same holder, now true.
    audioMutedState.value = !audioMutedState.value
    // The copy replaces only audioMuted, so every other chrome field keeps its value.
    updateChrome(chromeStateHolder) { it.copy(audioMuted = audioMutedState.value) }
    // The controller receives the holder rather than a plain value, so it reads the flag just
    // written above.
    applyAudioState(guard, controller, audioMutedState)
    // Toggling mute counts as an interaction, so the controls' auto-hide countdown is restarted.
    // The click handlers below share the same autoHideJobState and chromeVisibleState.
    resetPlayerControlsAutoHideAfterInteraction(
        autoHideJobState, chromeStateHolder, chromeVisibleState, scope, sessionStateNameState, sessionSourceState,
        sessionRequestIdState, sessionClipTokenState, route, guard, sessionErrorState, inlineStartPendingState,
        backgroundResumeRequestedState, surfaceReadyState, previewHostResumedState, routeEventSequenceState,
        previewViewState, previewTargetState,
    )
}

// 同一时间只允许一次执行的媒体操作，重复点击由 SingleFlightAction 合并。
internal fun onSingleFlightMediaActionClick(
    guard: CloudPlaybackRouteRunGuard,
    scope: CoroutineScope,
    action: SingleFlightAction,
    autoHideJobState: MutableState<Job?>,
    chromeStateHolder: MutableState<CloudPlaybackChromeState>,
    chromeVisibleState: MutableState<Boolean>,
    sessionStateNameState: MutableState<String>,
    sessionSourceState: MutableState<String?>,
    sessionRequestIdState: MutableState<String?>,
    sessionClipTokenState: MutableState<String?>,
    route: CloudPlaybackRoute,
    sessionErrorState: MutableState<String?>,
    inlineStartPendingState: MutableState<Boolean>,
    backgroundResumeRequestedState: MutableState<Boolean>,
    surfaceReadyState: MutableState<Boolean>,
    previewHostResumedState: MutableState<Boolean>,
    routeEventSequenceState: MutableIntState,
    previewViewState: MutableState<DisplayManagerView?>,
    previewTargetState: MutableState<DisplayManagerView?>,
    controller: CloudEncryptedPlaybackController,
    resources: Resources,
    context: Context,
    mediaActionBusyState: MutableState<Boolean>,
    deviceId: String?,
    mediaActionMessageState: MutableState<String?>,
    mediaActionResultState: MutableState<String?>,
    repository: MediaRepository,
    store: RefreshInvalidationStore,
) {
    // When the guard is inactive, neither the auto-hide reset nor the action runs.
    if (!guard.isActive()) {
        return
    }
    // The reset comes before launchSingleFlight, so every accepted tap restarts the auto-hide
    // countdown, whether or not a new run of the action begins.
    resetPlayerControlsAutoHideAfterInteraction(
        autoHideJobState, chromeStateHolder, chromeVisibleState, scope, sessionStateNameState, sessionSourceState,
        sessionRequestIdState, sessionClipTokenState, route, guard, sessionErrorState, inlineStartPendingState,
        backgroundResumeRequestedState, surfaceReadyState, previewHostResumedState, routeEventSequenceState,
        previewViewState, previewTargetState,
    )
    // The caller passes in the SingleFlightAction, so taps that share the same action object are
    // handled together. The block runs on the route's scope.
    scope.launchSingleFlight(action) {
        // Unlike runMediaAction, this call receives the busy, message and result holders and the
        // nullable deviceId, as well as the chrome and session state.
        runSingleFlightMediaAction(
            guard, controller, resources, context, mediaActionBusyState, scope, deviceId, mediaActionMessageState,
            mediaActionResultState, chromeStateHolder, route, sessionSourceState, chromeVisibleState,
            sessionRequestIdState, sessionErrorState, inlineStartPendingState, backgroundResumeRequestedState,
            surfaceReadyState, previewHostResumedState, routeEventSequenceState, previewViewState,
            previewTargetState, repository, store,
        )
    }
}

/**
 * Plain media action handler. It has the same guard check and auto-hide reset as
 * onSingleFlightMediaActionClick, but launches runMediaAction directly, so each tap starts its own
 * coroutine and no taps are merged.
 */
internal fun onMediaActionClick(
    guard: CloudPlaybackRouteRunGuard,
    scope: CoroutineScope,
    autoHideJobState: MutableState<Job?>,
    chromeStateHolder: MutableState<CloudPlaybackChromeState>,
    chromeVisibleState: MutableState<Boolean>,
    sessionStateNameState: MutableState<String>,
    sessionSourceState: MutableState<String?>,
    sessionRequestIdState: MutableState<String?>,
    sessionClipTokenState: MutableState<String?>,
    route: CloudPlaybackRoute,
    sessionErrorState: MutableState<String?>,
    inlineStartPendingState: MutableState<Boolean>,
    backgroundResumeRequestedState: MutableState<Boolean>,
    surfaceReadyState: MutableState<Boolean>,
    previewHostResumedState: MutableState<Boolean>,
    routeEventSequenceState: MutableIntState,
    previewViewState: MutableState<DisplayManagerView?>,
    previewTargetState: MutableState<DisplayManagerView?>,
    controller: CloudEncryptedPlaybackController,
    resources: Resources,
    context: Context,
    repository: MediaRepository,
    store: RefreshInvalidationStore,
) {
    if (!guard.isActive()) {
        return
    }
    resetPlayerControlsAutoHideAfterInteraction(
        autoHideJobState, chromeStateHolder, chromeVisibleState, scope, sessionStateNameState, sessionSourceState,
        sessionRequestIdState, sessionClipTokenState, route, guard, sessionErrorState, inlineStartPendingState,
        backgroundResumeRequestedState, surfaceReadyState, previewHostResumedState, routeEventSequenceState,
        previewViewState, previewTargetState,
    )
    // The returned Job is not kept, so nothing here can cancel or await it. Only the scope it runs
    // on controls its lifetime.
    scope.launch {
        // It receives only the guard, controller, resources, context, repository, store and route.
        // There are no busy, message or chrome holders as in the single-flight path.
        runMediaAction(guard, controller, resources, context, repository, store, route)
    }
}
