package com.pelvivio.look_cam.ui.common

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 无异常处理器场景只负责单飞调度与释放，不吞掉取消和异常。
 */
fun CoroutineScope.launchSingleFlight(
    action: SingleFlightAction,
    block: suspend CoroutineScope.() -> Unit,
): Job? {
    // A rejected call launches nothing and returns null.
    if (!action.tryAcquire()) return null
    return launch {
        try {
            block()
        } finally {
            // This runs on success, exception and cancellation, so a failed block never leaves the
            // entry locked.
            action.release()
        }
    }.also { action.job = it }
}

/** Same as [CoroutineScope.launchSingleFlight], for callers that pass the scope as an argument. */
fun launchSingleFlight(
    scope: CoroutineScope,
    action: SingleFlightAction,
    block: suspend CoroutineScope.() -> Unit,
): Job? = scope.launchSingleFlight(action, block)

/**
 * 用入口状态保证异步动作串行，失败路径由 [onError] 处理。
 *
 * @param action 同一入口共享的单飞保护状态。
 * @param onError 动作内未取消异常处理器。
 * @param block 取得入口后执行的挂起动作，结束后释放入口。
 * @return 成功调度时为 Job，重复触发时为 `null`。
 */
fun CoroutineScope.launchSingleFlightCatching(
    action: SingleFlightAction,
    onError: (Throwable) -> Unit,
    block: suspend CoroutineScope.() -> Unit,
): Job? {
    if (!action.tryAcquire()) return null
    return launch {
        try {
            block()
        } catch (throwable: CancellationException) {
            // 取消必须继续传播，避免父协程误判任务已成功结束。
            throw throwable
        } catch (throwable: Throwable) {
            // Other failures stop here, so the Job completes normally after onError.
            onError(throwable)
        } finally {
            action.release()
        }
    }.also { action.job = it }
}
