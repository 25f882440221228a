/*
 * Packs the live view route's shared state into one object that can be passed anywhere a (Boolean)
 * -> Unit callback is expected. The constructor captures Compose state holders, the activity, view
 * model, lifecycle owner, coroutine scope, job holders, an AtomicLong sequence and the route.
 * Invoking the object hands all of them, plus the incoming Boolean, to
 * handleLiveViewRouteEntryBoolean. Only references are captured, so the handler reads and writes
 * the same holders as any other code that holds them.
 */
package com.pelvivio.look_cam.ui.device.live

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner
import com.pelvivio.look_cam.MainActivity
import com.pelvivio.look_cam.navigation.LiveViewRoute
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewConfig
import com.pelvivio.look_cam.ppcs.media.live.YuvRenderTarget
import com.pelvivio.look_cam.ppcs.media.preview.DisplayManagerView
import com.pelvivio.look_cam.ppcs.session.PpcsSessionLease
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * 将布尔回调连同页面状态一起转发给 LiveViewRouteEntry 中的处理逻辑。
 */
class LiveViewRouteEntryBooleanCallback(
    val startedConfig: MutableState<LivePreviewConfig?>,
    val routeResumed: MutableState<Boolean>,
    val previewView: MutableState<DisplayManagerView?>,
    val renderTarget: MutableState<YuvRenderTarget?>,
    val surfaceReady: MutableState<Boolean>,
    val glViewResumed: MutableState<Boolean>,
    val activity: MainActivity,
    val viewModel: LiveViewViewModel,
    val sequence: AtomicLong,
    val forceFreshSessionOnNextStart: MutableState<Boolean>,
    val hasPreviewFrame: MutableState<Boolean>,
    val surfaceHostGeneration: MutableIntState,
    val previewPausedForBackground: MutableState<Boolean>,
    val initialPreviewAutoRetryEligible: MutableState<Boolean>,
    val initialPreviewAutoRetryConsumed: MutableState<Boolean>,
    val scope: CoroutineScope,
    val currentStartAllowsAutoRetry: MutableState<Boolean>,
    val lifecycleOwner: LifecycleOwner,
    val preparedSessionLease: MutableState<PpcsSessionLease?>,
    val previewStartWatchdogJob: MutableState<Job?>,
    val previewResumeWatchdogJob: MutableState<Job?>,
    val recreatePreviewHostOnResume: MutableState<Boolean>,
    val pendingResumeAfterSurfaceReady: MutableState<Boolean>,
    val previewLifecycleJob: MutableState<Job?>,
    val route: LiveViewRoute,
    val showPasswordErrorDialog: Ref.ObjectRef<() -> Unit>,
) : (Boolean) -> Unit {
    /**
     * Forwards every constructor property in declaration order with value appended last. The
     * arguments are positional and many share the MutableState<Boolean> type, so reordering either
     * side could swap flags without a compile error. showPasswordErrorDialog is passed as the Ref
     * box rather than its content, so the handler sees whichever lambda is stored in it when it
     * runs.
     */
    override fun invoke(value: Boolean) = handleLiveViewRouteEntryBoolean(startedConfig, routeResumed, previewView, renderTarget, surfaceReady, glViewResumed, activity, viewModel, sequence, forceFreshSessionOnNextStart, hasPreviewFrame, surfaceHostGeneration, previewPausedForBackground, initialPreviewAutoRetryEligible, initialPreviewAutoRetryConsumed, scope, currentStartAllowsAutoRetry, lifecycleOwner, preparedSessionLease, previewStartWatchdogJob, previewResumeWatchdogJob, recreatePreviewHostOnResume, pendingResumeAfterSurfaceReady, previewLifecycleJob, route, showPasswordErrorDialog, value)
}
