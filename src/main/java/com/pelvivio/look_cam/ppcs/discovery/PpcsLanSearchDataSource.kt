/*
 * Runs PPCS LAN device discovery as a Flow of DID strings: a registration runs on its own thread
 * and reports results through a callback, while a coroutine triggers several search rounds and
 * then closes the flow. Each search gets a generation number under stateLock, and activeHandle
 * marks the current one. pendingExit holds the exit deferred of the last stopped or replaced
 * registration, so a new search waits for that registration to exit before registering.
 * requestStop calls stopLanSearch at most once per handle. When the registration thread ends, its
 * handle is marked exited and the stop time is recorded, which imposes a cooldown before the next
 * registration.
 */
package com.pelvivio.look_cam.ppcs.discovery

import android.content.Context

import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.network.ApNetworkDetector
import com.pelvivio.look_cam.ppcs.PpcsBootstrapSdk

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

import mykj.ppcstool.com.LuPPCSParseTool

/**
 * PPCS LAN 搜索数据源。
 *
 * 搜索期间持续 emit 收到的 DID，多轮 doLanSearch 结束后关闭 Flow。
 * Flow 被取消或重复调用时会停止上一次搜索。
 */
class PpcsLanSearchDataSource(
    private val context: Context,
    private val ppcsSdk: PpcsBootstrapSdk,
    private val logger: Logger = NoOpLanSearchLogger,
    private val nativeBridge: LanSearchNativeBridge = LuPpcsLanSearchNativeBridge,
    private val searchDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val threadFactory: (Runnable) -> Thread = { runnable ->
        Thread(runnable, "PpcsLanSearchReg").apply { isDaemon = true }
    },
    private val ipAddressProvider: (() -> String)? = null,
    private val nowProvider: () -> Long = { System.currentTimeMillis() },
    private val restartCooldownMs: Long = LAN_SEARCH_RESTART_COOLDOWN_MS,
    private val registrationStartupDelayMs: Long = LAN_SEARCH_REGISTRATION_STARTUP_DELAY_MS,
    private val repeatCount: Int = LAN_SEARCH_REPEAT_COUNT,
    private val repeatIntervalMs: Long = LAN_SEARCH_INTERVAL_MS,
    private val settleMs: Long = LAN_SEARCH_SETTLE_MS,
) : LanSearchDataSource {

    // Per-search state whose mutable fields are only touched under stateLock; stopRequested makes
    // requestStop act once, and registrationStarted is set only once a thread is attached.
    private data class ActiveLanSearch(
        val generation: Long,
        val registrationExited: CompletableDeferred<Unit>,
        var registrationStarted: Boolean = false,
        var registrationThread: Thread? = null,
        var stopRequested: Boolean = false,
    )

    // Snapshot taken under the lock at start: the new handle, the handle it replaces, and the exit
    // deferred the new registration must await.
    private data class SearchActivation(
        val handle: ActiveLanSearch,
        val previous: ActiveLanSearch?,
        val previousExit: CompletableDeferred<Unit>,
    )

    // Newest search that has not been stopped or exited; null otherwise, which fails every
    // generation check of a running coroutine.
    private var activeHandle: ActiveLanSearch? = null
    // Pre-incremented, so the first search gets generation 1.
    private var nextGeneration: Long = 0

    // pendingExit 表示最近一次已通知旧注册线程执行 stopLanSearch 的退出事件。
    // 初始没有旧搜索，因此是已完成的 deferred。
    private var pendingExit: CompletableDeferred<Unit> = CompletableDeferred<Unit>().apply { complete(Unit) }
    private val stateLock = Any()
    // Null until a started registration exits after a stop request; from then on it drives the
    // restart cooldown.
    private var lastStopCompletedAtMs: Long? = null

    /**
     * 返回一个 Flow: 搜索启动后持续监听并 emit DID, 直到搜索轮次结束或被取消。
     */
    override fun search(): Flow<String> = callbackFlow {
        // Fails before any handle exists, so no shared state changes.
        if (!ppcsSdk.ensureInitialized()) {
            close(IllegalStateException("PPCS not initialized"))
            return@callbackFlow
        }

        // Runs on the registration thread; blank DIDs are dropped and nothing is deduplicated, so
        // a device may be emitted once per round.
        val callback = LuPPCSParseTool.LuLanSearchCallback { did ->
            val trimmed = did.trim()
            if (trimmed.isNotEmpty()) {
                // 收到结果后继续接收后续结果。
                trySend(trimmed)
            }
        }
        // The new handle becomes active at once, so any older search coroutine fails its next
        // generation check.
        val activation = synchronized(stateLock) {
            val oldHandle = activeHandle
            val generation = ++nextGeneration
            val registrationExited = CompletableDeferred<Unit>()
            val handle = ActiveLanSearch(
                generation = generation,
                registrationExited = registrationExited,
            )
            if (oldHandle != null) {
                // 即使旧 handle 随后被 stopLanSearch 清空，后续启动仍必须等待它退出。
                pendingExit = oldHandle.registrationExited
            }
            activeHandle = handle
            SearchActivation(
                handle = handle,
                previous = oldHandle,
                previousExit = pendingExit,
            )
        }

        // Called outside the lock because requestStop takes the lock itself and may call native
        // code.
        activation.previous?.let { previous ->
            requestStop(previous, reason = "replace")
        }

        val job = launch(searchDispatcher) {
            // 等待上一次注册线程结束后再注册下一次 LAN 搜索。
            activation.previousExit.await()
            // Generation is rechecked after each suspension, since stop() or a newer search() may
            // have replaced or cleared activeHandle meanwhile.
            waitRestartCooldownIfNeeded(activation.handle.generation)
            if (!isActiveGeneration(activation.handle.generation)) {
                // No thread exists yet, so no native stop will complete this exit; completing it
                // here keeps later searches from waiting forever.
                markRegistrationExited(activation.handle)
                close()
                return@launch
            }
            val registrationThread = threadFactory {
                logger.d(TAG, "lanSearch.regist.start generation=${activation.handle.generation}")
                // Blocks this thread; on success or failure the handle is then marked exited,
                // which releases the next search.
                runCatching { nativeBridge.registLanSearch(callback) }
                    .onFailure { throwable ->
                        logger.e(TAG, "lanSearch.regist.failed generation=${activation.handle.generation}", throwable)
                        close(throwable)
                    }
                markRegistrationExited(activation.handle)
            }

            // Fails if the search went stale between the check above and here; the thread is then
            // never started.
            if (!attachRegistrationThread(activation.handle, registrationThread)) {
                markRegistrationExited(activation.handle)
                close()
                return@launch
            }

            registrationThread.start()
            if (registrationStartupDelayMs > 0) {
                // registLanSearch 在子线程内阻塞运行，这里给启动动作
                // 一点时间完成，但不等待注册线程退出。
                delay(registrationStartupDelayMs)
            }
            if (!isActiveGeneration(activation.handle.generation)) {
                close()
                return@launch
            }

            // Resolved once per search; an empty string is passed when there is no Wi-Fi IPv4
            // address.
            val localIp = ipAddressProvider?.invoke() ?: localIpAddress()
            // At least one round even if repeatCount is zero or negative. With defaults: 120 ms
            // startup + 6 × 300 ms + 400 ms settle ≈ 2.3 s before a normal close, plus native call
            // time.
            repeat(repeatCount.coerceAtLeast(1)) { round ->
                if (!isActiveGeneration(activation.handle.generation)) {
                    close()
                    return@launch
                }
                runCatching { nativeBridge.doLanSearch(localIp) }
                    .onFailure { throwable ->
                        logger.e(
                            TAG,
                            "lanSearch.do.failed generation=${activation.handle.generation} round=${round + 1}",
                            throwable,
                        )
                        // A failed round ends all rounds; the registration is stopped later by
                        // awaitClose.
                        close(throwable)
                        return@launch
                    }
                // Also waits after the last round, so settleMs adds to this interval.
                delay(repeatIntervalMs)
            }

            if (settleMs > 0) {
                // 结束 Flow 前给最后一轮回调留一点接收时间。
                delay(settleMs)
            }
            close()
        }

        // Runs on every close path (normal, error, or collector cancellation); requestStop does
        // nothing if this handle was already stopped.
        awaitClose {
            job.cancel()
            requestStop(activation.handle, reason = "awaitClose")
        }
    }

    /**
     * 立即主动结束当前搜索。
     */
    override fun stop() {
        // Does not close the flow directly; the coroutine closes it at its next generation check.
        val handle = synchronized(stateLock) { activeHandle } ?: return
        requestStop(handle, reason = "manualStop")
    }

    override suspend fun stopAndAwaitIdle() {
        val handle = synchronized(stateLock) { activeHandle }
        handle?.let { requestStop(it, reason = "awaitIdle") }
        // Read after requestStop, so it is the just-stopped handle's exit, or the last stopped
        // one, which is already complete when nothing ever ran.
        val oldExit = synchronized(stateLock) { pendingExit }

        oldExit.await()
    }

    // Example with 350 ms cooldown: last stop at 1000, now 1200 → waits 150 ms; now 1400 → no
    // wait. Skipped for stale generations.
    private suspend fun waitRestartCooldownIfNeeded(generation: Long) {
        val delayMs = synchronized(stateLock) {
            val lastStopAt = lastStopCompletedAtMs
            if (!isActiveGenerationLocked(generation) || lastStopAt == null) {
                0L
            } else {
                (restartCooldownMs - (nowProvider() - lastStopAt)).coerceAtLeast(0L)
            }
        }
        if (delayMs <= 0) return

        logger.d(TAG, "lanSearch.restart.cooldown generation=$generation delayMs=$delayMs")
        delay(delayMs)
    }

    private fun attachRegistrationThread(
        handle: ActiveLanSearch,
        registrationThread: Thread,
    ): Boolean = synchronized(stateLock) {
        // 只有标记为已启动的注册线程，停止时才会调用 stopLanSearch。
        if (!isActiveGenerationLocked(handle.generation)) {
            false
        } else {
            handle.registrationStarted = true
            handle.registrationThread = registrationThread
            true
        }
    }

    private fun requestStop(
        handle: ActiveLanSearch,
        reason: String,
    ) {
        // The early return leaves the lock and the function, so a second request for the same
        // handle has no effect.
        val shouldStop = synchronized(stateLock) {
            if (handle.stopRequested) return

            handle.stopRequested = true
            if (activeHandle?.generation == handle.generation) {
                activeHandle = null
            }
            // Later searches and stopAndAwaitIdle wait on this handle's exit.
            pendingExit = handle.registrationExited

            if (!handle.registrationStarted) {
                // Never-started registration: exit completes now with no native call and no
                // cooldown time recorded.
                markRegistrationExitedLocked(handle)
                false
            } else {
                // Already-exited registration needs no native stop.
                !handle.registrationExited.isCompleted
            }
        }

        if (!shouldStop) return

        logger.d(TAG, "lanSearch.stop.start generation=${handle.generation} reason=$reason")

        runCatching {
            nativeBridge.stopLanSearch()
        }
            .onFailure { throwable ->
                logger.w(TAG, "lanSearch.stop.failed generation=${handle.generation} reason=$reason", throwable)
                // 停止失败时释放等待方。
                markRegistrationExited(handle)
            }
    }

    // Also marks exit when the native stop throws, so waiters are released and the cooldown clock
    // starts.
    private fun markRegistrationExited(handle: ActiveLanSearch) = synchronized(stateLock) {
        markRegistrationExitedLocked(handle)
    }

    private fun markRegistrationExitedLocked(handle: ActiveLanSearch) {
        // Idempotent: only the first completion records the time and logs.
        if (handle.registrationExited.isCompleted) return

        if (activeHandle?.generation == handle.generation) {
            activeHandle = null
        }
        // A registration that ends on its own, with no stop request, records no cooldown time.
        if (handle.stopRequested && handle.registrationStarted) {
            // 记录停止完成时间，供下次启动计算冷却时间。
            lastStopCompletedAtMs = nowProvider()
        }
        handle.registrationExited.complete(Unit)
        logger.d(TAG, "lanSearch.regist.exit generation=${handle.generation}")
    }

    private fun isActiveGeneration(generation: Long): Boolean =
        synchronized(stateLock) {
            isActiveGenerationLocked(generation)
        }

    private fun isActiveGenerationLocked(generation: Long): Boolean =
        activeHandle?.generation == generation

    private fun localIpAddress(): String {
        // Falls back to an empty string when no address is found.
        return ApNetworkDetector.currentWifiIpv4Address(context).orEmpty()
    }

    // Default delays are in milliseconds; the repeat count is a number of search rounds.
    private companion object {
        const val TAG = "PpcsLanSearchDs"
        const val LAN_SEARCH_RESTART_COOLDOWN_MS = 350L
        const val LAN_SEARCH_REGISTRATION_STARTUP_DELAY_MS = 120L
        const val LAN_SEARCH_REPEAT_COUNT = 6
        const val LAN_SEARCH_INTERVAL_MS = 300L
        const val LAN_SEARCH_SETTLE_MS = 400L
    }
}
