/*
 * Runs refresh requests so that only the newest submitted value runs next. submit overwrites a
 * single pending slot with a fresh token and cancels any active job. startPending launches a loop
 * that drains that slot. When a job completes, its handler releases runningJob and relaunches if a
 * request is still pending. Callers compare tokens with isLatest before writing state.
 */
package com.pelvivio.look_cam.ui.refresh

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 刷新请求只让最新值执行。
 *
 * 真正写入状态时仍需要外部通过 token 判断是否过时。
 */
class LatestRefreshScheduler<Request> {
    /**
     * Guards pendingRequest, latestToken and runningJob, which are read and written only inside
     * it.
     */
    private val lock = Any()
    private var pendingRequest: ScheduledRefresh<Request>? = null
    private var latestToken = 0L
    private var runningJob: Job? = null

    /**
     * 提交一次刷新请求。
     *
     * 如果已经有正在执行的刷新，就取消旧 Job 并返回它；旧 Job 结束后再执行最新请求。
     * 否则立即启动新的 Job。
     */
    fun submit(
        scope: CoroutineScope,
        request: Request,
        onCancelled: (() -> Unit)? = null,
        runner: suspend (ScheduledRefresh<Request>) -> Unit,
    ): Job = submit(
        scope = scope,
        request = request,
        onError = null,
        onCancelled = onCancelled,
        runner = runner,
    )

    fun submit(
        scope: CoroutineScope,
        request: Request,
        onError: ((Throwable) -> Unit)?,
        onCancelled: (() -> Unit)? = null,
        runner: suspend (ScheduledRefresh<Request>) -> Unit,
    ): Job {
        val currentJob = synchronized(lock) {
            // Replaces any earlier pending request: while a job is active, submitting B then C
            // leaves only C, with the higher token, pending.
            pendingRequest = ScheduledRefresh(value = request, token = ++latestToken)
            runningJob?.takeIf { it.isActive }?.also { it.cancel() }
        }
        // A cancelled job is returned as is, and the new request runs once that job's completion
        // handler relaunches.
        return currentJob ?: startPending(scope, onError, onCancelled, runner)
    }

    /**
     * token 仍等于最新 token 时，才允许调用方继续写入 UI 状态。
     */
    fun isLatest(token: Long): Boolean = synchronized(lock) { token == latestToken }

    private fun startPending(
        scope: CoroutineScope,
        onError: ((Throwable) -> Unit)?,
        onCancelled: (() -> Unit)?,
        runner: suspend (ScheduledRefresh<Request>) -> Unit,
    ): Job {
        val job = scope.launch {
            while (true) {
                val next = synchronized(lock) {
                    // Once the job is cancelled, the loop stops taking requests and leaves the
                    // pending one for the completion handler.
                    if (!isActive) null else pendingRequest?.also { pendingRequest = null }
                } ?: break
                try {
                    runner(next)
                } catch (cancelled: CancellationException) {
                    onCancelled?.invoke()
                    throw cancelled
                } catch (error: Throwable) {
                    onError?.invoke(error)
                }
            }
        }
        synchronized(lock) {
            runningJob = job
        }
        job.invokeOnCompletion {
            val shouldRestart = synchronized(lock) {
                // The identity check keeps an older job's completion from clearing a newer job.
                if (runningJob === job) {
                    runningJob = null
                }
                pendingRequest != null
            }
            if (shouldRestart) {
                startPending(scope, onError, onCancelled, runner)
            }
        }
        return job
    }
}
