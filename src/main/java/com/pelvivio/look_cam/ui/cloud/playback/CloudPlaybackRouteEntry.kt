/*
 * Holds the Compose state plumbing for the cloud playback route. Factory functions create state
 * holders with their starting values, and thin readers and writers wrap each access, so callers
 * pass the holders around and read or write through these functions. Playback flags, surface
 * readiness, the preview view, its YUV render target and a host generation counter are passed as
 * separate holders into logRouteEvent, recreatePreviewHost and resumePreviewHost. Decoded frames
 * reach the screen through renderPreviewFrame. recreatePreviewHost clears the view, target and
 * surface flags and bumps the generation, and resumePreviewHost later resumes a bound view at most
 * once until the next recreate clears the resumed flag. Both log their outcome through
 * logRouteEvent with a full snapshot of the shared state.
 */
package com.pelvivio.look_cam.ui.cloud.playback

import android.app.DatePickerDialog
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.CloudPlaybackRoute
import com.pelvivio.look_cam.ppcs.media.live.YuvRenderTarget
import com.pelvivio.look_cam.ppcs.media.preview.DisplayManagerView
import com.pelvivio.look_cam.ui.common.FullscreenEntrySource
import kotlinx.coroutines.Job

/**
 * updateChrome uses this to fetch the current value before applying its transform. As with any
 * Compose state read, reading value inside a composable or snapshot observer subscribes that
 * reader to later changes.
 */
internal fun readChromeState(state: MutableState<CloudPlaybackChromeState>): CloudPlaybackChromeState {
    return state.value
}

private fun readPreviewView(state: MutableState<DisplayManagerView?>): DisplayManagerView? {
    return state.value
}

internal fun readTimelineView(state: MutableState<CloudPlaybackTimelineView?>): CloudPlaybackTimelineView? {
    return state.value
}

/**
 * logRouteEvent reads this for its snapshot, and recreatePreviewHost clears the holder to null
 * together with the preview view.
 */
internal fun readRenderTarget(state: MutableState<YuvRenderTarget?>): YuvRenderTarget? {
    return state.value
}

/**
 * resumePreviewHost refuses to resume the view while this reads false, and recreatePreviewHost
 * writes false. Some caller must therefore write true again through writeSurfaceReady before a
 * resume can go ahead.
 */
internal fun readSurfaceReady(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * Internal, unlike most typed writers here, so code outside this file can report readiness.
 * Writing true does not resume the view by itself; resumePreviewHost still has to be called
 * afterwards.
 */
internal fun writeSurfaceReady(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPlayRequest(state: MutableState<CloudPlaybackPlayRequest?>): CloudPlaybackPlayRequest? {
    return state.value
}

private fun readPendingRequest(state: MutableState<CloudPlaybackPlayRequest?>): CloudPlaybackPlayRequest? {
    return state.value
}

/**
 * Starts at 0, and each recreatePreviewHost call adds 1, so after three recreations the value
 * reads 3.
 */
internal fun createHostGenerationState(): MutableIntState {
    return mutableIntStateOf(0)
}

private fun readHostGeneration(state: MutableIntState): Int {
    return state.intValue
}

/**
 * Each call returns a fresh, independent holder starting at 0, so two counters created here never
 * share a value.
 */
internal fun createCounterState(): MutableIntState {
    return mutableIntStateOf(0)
}

private fun readCounter(state: MutableIntState): Int {
    return state.intValue
}

private fun readTimelineScaleName(state: MutableState<String>): String {
    return state.value
}

/**
 * Stores the name of CloudPlaybackTimelineScale.default as a String rather than the scale object
 * itself. Whatever reads this holder gets a string and must map it back to a scale on its own.
 */
internal fun createTimelineScaleNameState(): MutableState<String> {
    return mutableStateOf(CloudPlaybackTimelineScale.default.name)
}

internal fun createPreparedState(): MutableState<Boolean> {
    return mutableStateOf(false)
}

internal fun readPrepared(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writePrepared(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun createPlayingState(): MutableState<Boolean> {
    return mutableStateOf(false)
}

internal fun readPlaying(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writePlaying(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun createEndedState(): MutableState<Boolean> {
    return mutableStateOf(false)
}

private fun readEnded(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeEnded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun createFlag1State(): MutableState<Boolean> {
    return mutableStateOf(false)
}

private fun readFlag1(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag1(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun createFlag2State(): MutableState<Boolean> {
    return mutableStateOf(false)
}

private fun readFlag2(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag2(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Starts null, so readers see no FullscreenEntrySource until one is written.
 */
internal fun createFullscreenEntrySourceState(): MutableState<FullscreenEntrySource?> {
    return mutableStateOf(null)
}

private fun readFullscreenEntrySource(state: MutableState<FullscreenEntrySource?>): FullscreenEntrySource? {
    return state.value
}

internal fun createFlag3State(): MutableState<Boolean> {
    return mutableStateOf(false)
}

private fun readFlag3(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag3(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * This is the one boolean factory in this file whose holder starts true. Every other boolean
 * factory here (prepared, playing, ended, buffering, resume-in-background and the other numbered
 * flags) starts false.
 */
internal fun createFlag4State(): MutableState<Boolean> {
    return mutableStateOf(true)
}

private fun readFlag4(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag4(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun createBufferingState(): MutableState<Boolean> {
    return mutableStateOf(false)
}

private fun readBuffering(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeBuffering(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun createFlag5State(): MutableState<Boolean> {
    return mutableStateOf(false)
}

private fun readFlag5(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag5(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun createFlag6State(): MutableState<Boolean> {
    return mutableStateOf(false)
}

private fun readFlag6(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag6(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun createFlag7State(): MutableState<Boolean> {
    return mutableStateOf(false)
}

internal fun readFlag7(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun writeFlag7(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun createFlag8State(): MutableState<Boolean> {
    return mutableStateOf(false)
}

private fun readFlag8(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag8(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readInitialText(state: MutableState<String>): String {
    return state.value
}

/**
 * Unlike the other factories, the starting text comes from the caller. It is captured once at
 * creation, so later changes to the caller's source do not reach the holder.
 */
internal fun createInitialTextState(initial: String): MutableState<String> {
    return mutableStateOf(initial)
}

internal fun readDatePickerDialog(state: MutableState<DatePickerDialog?>): DatePickerDialog? {
    return state.value
}

private fun readJob1(state: MutableState<Job?>): Job? {
    return state.value
}

private fun readJob2(state: MutableState<Job?>): Job? {
    return state.value
}

private fun readJob3(state: MutableState<Job?>): Job? {
    return state.value
}

private fun readJob4(state: MutableState<Job?>): Job? {
    return state.value
}

private fun readJob5(state: MutableState<Job?>): Job? {
    return state.value
}

private fun readJob6(state: MutableState<Job?>): Job? {
    return state.value
}

private fun readFlag9(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag9(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag10(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag10(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readText2(state: MutableState<String>): String {
    return state.value
}

private fun readText3(state: MutableState<String>): String {
    return state.value
}

private fun readTimelinePosition(state: MutableState<CloudPlaybackTimelinePosition>): CloudPlaybackTimelinePosition {
    return state.value
}

private fun readFlag11(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag11(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun createResumeInBackgroundState(): MutableState<Boolean> {
    return mutableStateOf(false)
}

private fun readResumeInBackground(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeResumeInBackground(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Starts null, so readers must handle the absent case until the first write.
 */
internal fun createText4State(): MutableState<String?> {
    return mutableStateOf(null)
}

private fun readText4(state: MutableState<String?>): String? {
    return state.value
}

private fun readJob7(state: MutableState<Job?>): Job? {
    return state.value
}

internal fun createCounter2State(): MutableIntState {
    return mutableIntStateOf(0)
}

private fun readCounter2(state: MutableIntState): Int {
    return state.intValue
}

/**
 * MutableLongState keeps the number unboxed through longValue, which readTimestamp reads. The
 * generic helpers below reach the same holder through its MutableState<Long> view instead.
 */
internal fun createTimestampState(): MutableLongState {
    return mutableLongStateOf(0L)
}

private fun readTimestamp(state: MutableLongState): Long {
    return state.longValue
}

private fun readFlag12(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag12(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readTimestamp2(state: MutableLongState): Long {
    return state.longValue
}

private fun readFlag13(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun writeFlag13(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Private, so the flag is read and written only by this file's resume and recreate paths.
 */
private fun readGlResumed(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeGlResumed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag14(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun writeFlag14(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readTimelinePosition2(state: MutableState<CloudPlaybackTimelinePosition>): CloudPlaybackTimelinePosition {
    return state.value
}

// 将原生解码出的 YUV 帧推送到当前预览视图；视图尚未绑定时直接丢弃。
internal fun renderPreviewFrame(
    previewViewState: MutableState<DisplayManagerView?>,
    yuv: ByteArray,
    width: Int,
    height: Int,
) {
    val view = previewViewState.value ?: return
    // The buffer and dimensions are passed through unchanged; nothing here checks that the length
    // of yuv fits width and height.
    view.currentDisplay().displayVideo(yuv, width, height, 0)
    // The render request comes after the frame is handed to the display, so the draw it triggers
    // has the new data available.
    view.requestFrameRender()
}

internal fun updateChrome(
    state: MutableState<CloudPlaybackChromeState>,
    transform: (CloudPlaybackChromeState) -> CloudPlaybackChromeState,
) {
    // The read, the transform and the write are three separate state accesses with no lock. The
    // transform sees the value current at call time, and its result replaces the whole chrome
    // state; a transform that returns its argument writes the same object back.
    writeChromeState(state, transform(readChromeState(state)))
}

// Logs a route event together with a snapshot of the playback and surface state.
internal fun logRouteEvent(
    route: CloudPlaybackRoute,
    guard: CloudPlaybackRouteRunGuard,
    prepared: MutableState<Boolean>,
    playing: MutableState<Boolean>,
    ended: MutableState<Boolean>,
    buffering: MutableState<Boolean>,
    request: MutableState<CloudPlaybackPlayRequest?>,
    pending: MutableState<CloudPlaybackPlayRequest?>,
    resumeBg: MutableState<Boolean>,
    surfaceReady: MutableState<Boolean>,
    hostGeneration: MutableIntState,
    preview: MutableState<DisplayManagerView?>,
    target: MutableState<YuvRenderTarget?>,
    event: String,
    detail: String = "",
) {
    // A blank detail adds nothing, and any other detail is appended after one space. For example,
    // detail "reason=pause" becomes " reason=pause", while detail "  " gives an empty suffix.
    val suffix = detail.takeUnless { it.isBlank() }?.let { " $it" } ?: ""
    // The message starts with "route." plus the event, so surface.gl.resume.skip logs as
    // route.surface.gl.resume.skip. The play and pending requests are logged only as present or
    // absent, and the preview and target appear through identityTag rather than their contents.
    ServiceLocator.logger.d(
        "CloudPlaybackRoute",
        "route.$event device=${route.deviceId} entry=${route.entryToken} run=${guard.currentRunGeneration()}" +
            " prepared=${readPrepared(prepared)} playing=${readPlaying(playing)} ended=${readEnded(ended)}" +
            " buffering=${readBuffering(buffering)} request=${readPlayRequest(request) != null}" +
            " pending=${readPendingRequest(pending) != null} resumeBg=${readResumeInBackground(resumeBg)}" +
            " surfaceReady=${readSurfaceReady(surfaceReady)} hostGeneration=${readHostGeneration(hostGeneration)}" +
            " preview=${identityTag(readPreviewView(preview))} target=${identityTag(readRenderTarget(target))}" +
            suffix,
    )
}

internal fun recreatePreviewHost(
    hostGeneration: MutableIntState,
    preview: MutableState<DisplayManagerView?>,
    target: MutableState<YuvRenderTarget?>,
    surfaceReady: MutableState<Boolean>,
    glResumed: MutableState<Boolean>,
    route: CloudPlaybackRoute,
    guard: CloudPlaybackRouteRunGuard,
    prepared: MutableState<Boolean>,
    playing: MutableState<Boolean>,
    ended: MutableState<Boolean>,
    buffering: MutableState<Boolean>,
    request: MutableState<CloudPlaybackPlayRequest?>,
    pending: MutableState<CloudPlaybackPlayRequest?>,
    resumeBg: MutableState<Boolean>,
    reason: String,
) {
    // Bumps the generation before clearing anything, so 3 becomes 4. hostGeneration is a
    // MutableIntState, and writeHostGeneration accepts it through its MutableState<Int> view.
    writeHostGeneration(hostGeneration, readHostGeneration(hostGeneration) + 1)
    // While the view is null, renderPreviewFrame drops every incoming frame and resumePreviewHost
    // skips with noView, until a new view is written.
    writePreviewView(preview, null)
    writeRenderTarget(target, null)
    // surfaceReady and glResumed drop to false together. A later resume of the next view is then
    // not stopped as alreadyResumed, yet it cannot run until readiness is reported again.
    writeSurfaceReady(surfaceReady, false)
    writeGlResumed(glResumed, false)
    // The log runs after all the writes, so the snapshot shows preview and target as null,
    // surfaceReady=false and the new generation. The detail repeats the generation, for example
    // generation=4.
    logRouteEvent(
        route, guard, prepared, playing, ended, buffering, request, pending, resumeBg,
        surfaceReady, hostGeneration, preview, target, "surface.host.recreate",
        "reason=$reason generation=${readHostGeneration(hostGeneration)}",
    )
}

/**
 * Resumes the bound preview view at most once per host. The guards run in a fixed order and each
 * logs a skip with its own reason, so a call with neither a view nor a ready surface reports only
 * noView.
 */
internal fun resumePreviewHost(
    preview: MutableState<DisplayManagerView?>,
    route: CloudPlaybackRoute,
    guard: CloudPlaybackRouteRunGuard,
    prepared: MutableState<Boolean>,
    playing: MutableState<Boolean>,
    ended: MutableState<Boolean>,
    buffering: MutableState<Boolean>,
    request: MutableState<CloudPlaybackPlayRequest?>,
    pending: MutableState<CloudPlaybackPlayRequest?>,
    resumeBg: MutableState<Boolean>,
    surfaceReady: MutableState<Boolean>,
    hostGeneration: MutableIntState,
    target: MutableState<YuvRenderTarget?>,
    glResumed: MutableState<Boolean>,
    reason: String,
) {
    // The view is read once, and that same instance is the one resumed and named in the begin and
    // complete logs.
    val view = readPreviewView(preview)
    if (view == null) {
        logRouteEvent(
            route, guard, prepared, playing, ended, buffering, request, pending, resumeBg,
            surfaceReady, hostGeneration, preview, target, "surface.gl.resume.skip", "reason=$reason noView",
        )
        return
    }
    // A view can be bound before its surface is ready. Resuming then waits until surfaceReady
    // reads true, and the caller has to call again after readiness is written.
    if (!readSurfaceReady(surfaceReady)) {
        logRouteEvent(
            route, guard, prepared, playing, ended, buffering, request, pending, resumeBg,
            surfaceReady, hostGeneration, preview, target, "surface.gl.resume.skip", "reason=$reason surfaceNotReady",
        )
        return
    }
    // Repeated calls stop here after one successful resume and log alreadyResumed, until
    // recreatePreviewHost clears the flag.
    if (readGlResumed(glResumed)) {
        logRouteEvent(
            route, guard, prepared, playing, ended, buffering, request, pending, resumeBg,
            surfaceReady, hostGeneration, preview, target, "surface.gl.resume.skip", "reason=$reason alreadyResumed",
        )
        return
    }
    logRouteEvent(
        route, guard, prepared, playing, ended, buffering, request, pending, resumeBg,
        surfaceReady, hostGeneration, preview, target, "surface.gl.resume.begin",
        "reason=$reason view=${identityTag(view)}",
    )
    // onResume runs before the render request, so the view is already resumed when it is asked to
    // draw.
    view.onResume()
    view.requestFrameRender()
    // The flag is set only after onResume and requestFrameRender return. If either throws,
    // glResumed stays false and no complete event is logged, so a later call tries the resume
    // again.
    writeGlResumed(glResumed, true)
    logRouteEvent(
        route, guard, prepared, playing, ended, buffering, request, pending, resumeBg,
        surfaceReady, hostGeneration, preview, target, "surface.gl.resume.complete",
        "reason=$reason view=${identityTag(view)}",
    )
}

// Readers and writers named by the route's callers. Each wraps one state access, like the typed
// helpers above, and works for any holder type (MutableIntState and MutableLongState included).
internal fun <T> chromeStateOf(state: State<T>): T = state.value

/**
 * This reader, like every reader below, accepts any State<T>. The name says which holder it is
 * meant for, but nothing ties it to one, so passing a different holder compiles whenever the types
 * line up.
 */
internal fun <T> controlsAutoHideJobOf(state: State<T>): T = state.value

internal fun <T> currentJobOf(state: State<T>): T = state.value

internal fun <T> displayViewOf(state: State<T>): T = state.value

internal fun <T> fullscreenSourceOf(state: State<T>): T = state.value

/**
 * Despite the "is" prefix, it returns T unchanged, so it yields a Boolean only when given a
 * State<Boolean>.
 */
internal fun <T> isControlsVisible(state: State<T>): T = state.value

internal fun <T> isDragging(state: State<T>): T = state.value

internal fun <T> isFullscreenActive(state: State<T>): T = state.value

internal fun <T> isPendingTimelinePlayback(state: State<T>): T = state.value

internal fun <T> isPlaying(state: State<T>): T = state.value

internal fun <T> isRecording(state: State<T>): T = state.value

internal fun <T> isRetrying(state: State<T>): T = state.value

internal fun <T> isScrubHeld(state: State<T>): T = state.value

internal fun <T> isSeeking(state: State<T>): T = state.value

internal fun <T> isSurfaceActive(state: State<T>): T = state.value

internal fun <T> pendingTimelinePositionOf(state: State<T>): T = state.value

internal fun <T> playPauseFeedbackJobOf(state: State<T>): T = state.value

internal fun <T> playRequestOf(state: State<T>): T = state.value

internal fun <T> lastTimelinePosition(state: State<T>): T = state.value

/**
 * State is covariant in T, so a MutableState, MutableIntState or MutableLongState can all be
 * passed, and the result has the holder's own element type.
 */
internal fun <T> readBackgroundResumeInFlight(state: State<T>): T = state.value

internal fun <T> readBackgroundStopJob(state: State<T>): T = state.value

internal fun <T> readBackgroundStopRecordingJob(state: State<T>): T = state.value

internal fun <T> readCurrentRequest(state: State<T>): T = state.value

internal fun <T> readFirstFrameGeneration(state: State<T>): T = state.value

internal fun <T> readIsFullscreen(state: State<T>): T = state.value

internal fun <T> readIsMuted(state: State<T>): T = state.value

internal fun <T> readIsPlaying(state: State<T>): T = state.value

internal fun <T> readIsRecording(state: State<T>): T = state.value

internal fun <T> readPlaybackEnded(state: State<T>): T = state.value

internal fun <T> readPlaybackUsesAbsoluteClock(state: State<T>): T = state.value

internal fun <T> readPlayerErrorMessage(state: State<T>): T = state.value

internal fun <T> readRecordDuration(state: State<T>): T = state.value

internal fun <T> readRecordTimerJob(state: State<T>): T = state.value

internal fun <T> readRecording(state: State<T>): T = state.value

internal fun <T> readResumePending(state: State<T>): T = state.value

internal fun <T> readScrubTimeHideJob(state: State<T>): T = state.value

internal fun <T> readTimelineScrubbing(state: State<T>): T = state.value

internal fun <T> readUiState(state: State<T>): T = state.value

internal fun <T> resumeWatchdogJobOf(state: State<T>): T = state.value

internal fun <T> scaleNameOf(state: State<T>): T = state.value

internal fun <T> scrubDayOf(state: State<T>): T = state.value

internal fun <T> selectedSecondOf(state: State<T>): T = state.value

internal fun <T> timelineDayOf(state: State<T>): T = state.value

internal fun <T> timelinePlaybackJobOf(state: State<T>): T = state.value

internal fun <T> timelineViewOf(state: State<T>): T = state.value

/**
 * Has the same body as readUiState, so either one reads the same holder the same way.
 */
internal fun <T> uiStateOf(state: State<T>): T = state.value

/**
 * Every setter below only assigns value to the holder. MutableState is invariant in T, so the
 * value must match the holder's type exactly. For holders made by this file's factories, the
 * default structural equality policy of mutableStateOf means writing a value equal to the current
 * one does not notify readers.
 */
internal fun <T> setBackgroundResumeInFlight(state: MutableState<T>, value: T) {
    state.value = value
}

/**
 * The value is stored as given; nothing here compares it with a clock or with any other holder.
 */
internal fun <T> setBackgroundResumePauseGuardUntilElapsedMs(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> setBufferingFlag(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> setControlsAutoHideJob(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> setControlsVisible(state: MutableState<T>, value: T) {
    state.value = value
}

/**
 * setCurrentRequest, setPlayRequest, setPendingRequest and setPendingStartRequest share one body.
 * Which holder each one changes depends only on the argument passed.
 */
internal fun <T> setCurrentRequest(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> setElapsedMillis(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> setFeedbackWasPlaying(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> setFirstFrameGeneration(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> setFullscreenSource(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> setMuted(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> setPaused(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> setPendingRequest(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> setPendingStartRequest(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> setPendingTimelinePlayback(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> setPendingTimelinePosition(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> setPlayPauseFeedbackJob(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> setPlayPauseFeedbackVisible(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> setPlayRequest(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> setPlaybackAnchorSecond(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> setPlaybackEnded(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> setPlaybackUsesAbsoluteClock(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> setPlayerErrorMessage(state: MutableState<T>, value: T) {
    state.value = value
}

/**
 * Only updates the holder; nothing in this function starts or stops playback. Only code that reads
 * the holder reacts to the change.
 */
internal fun <T> setPlaying(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> setPrepared(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> setRecordLabel(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> setResumePending(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> setResumeWatchdogJob(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> setRetrying(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> setScaleName(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> setScrubHeld(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> setSelectedSecond(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> setShouldResumePlaybackAfterBackground(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> setSurfaceActive(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> setTimelineDay(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> setTimelinePlaybackJob(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> setTimelinePositionValue(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> setTimerRunning(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> writeBackgroundStopJob(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> writeBackgroundStopRecordingJob(state: MutableState<T>, value: T) {
    state.value = value
}

/**
 * This is the write step of updateChrome. A direct call replaces the whole chrome value without
 * looking at the current one.
 */
internal fun <T> writeChromeState(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> writeControlsAutoHideJob(state: MutableState<T>, value: T) {
    state.value = value
}

/**
 * recreatePreviewHost passes a MutableIntState here, which works because MutableIntState is also a
 * MutableState<Int>. For this generic call the Int is passed boxed.
 */
internal fun <T> writeHostGeneration(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> writeIsFullscreen(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> writeIsPlaying(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> writePendingTimelinePlayJob(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> writePendingTimelinePlaybackPosition(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> writePlayerControlsVisible(state: MutableState<T>, value: T) {
    state.value = value
}

/**
 * Writing a non-null view is what lets renderPreviewFrame draw again and lets resumePreviewHost
 * get past its noView check after a recreate.
 */
internal fun <T> writePreviewView(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> writeRecordDuration(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> writeRecordTimeText(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> writeRecordTimerJob(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> writeRecording(state: MutableState<T>, value: T) {
    state.value = value
}

/**
 * recreatePreviewHost writes null through this in the same sequence that clears the preview view,
 * so the two are cleared together.
 */
internal fun <T> writeRenderTarget(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> writeScrubTimeHideJob(state: MutableState<T>, value: T) {
    state.value = value
}

/**
 * As with the other writers, the value is stored exactly as passed, and the holder's type alone
 * decides which values compile.
 */
internal fun <T> writeTimelinePlaybackDelayPassed(state: MutableState<T>, value: T) {
    state.value = value
}
