/*
 * Keeps an in-memory cache of device status snapshots and merges concurrent status checks for the
 * same device into one loader call. Snapshots live in a StateFlow map keyed by trimmed device id.
 * observe and peek hide entries that are no longer preview-fresh, and peek also removes them.
 * runStatusCheck decides under the mutex whether to return a cached snapshot, await a running
 * check, or start a new one. The starter runs the loader outside the lock, hands its result to
 * waiters through a CompletableDeferred, and stores it only if its request is still the current
 * one. Every change to the snapshot map and the in-flight map happens while the mutex is held.
 */
package com.pelvivio.look_cam.repository.device

import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.result.AppResult
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * nowProvider is the only clock used for freshness checks, timestamp stamping and in-flight
 * staleness, so replacing it controls all time-based behaviour.
 */
class DeviceStatusStoreImpl(
    private val logger: Logger,
    private val nowProvider: () -> Long = { System.currentTimeMillis() },
) : DeviceStatusStore {

    companion object {
        private const val TAG = "DeviceStatusStore"
        /**
         * A check running this long is treated as abandoned. For example, a check started at 1000
         * ms is stale at 9000 ms, because 9000 - 1000 = 8000 is not below the window.
         */
        private const val STALE_IN_FLIGHT_WINDOW_MS = 8_000L
    }

    private val lock = Mutex()
    private val _snapshots = MutableStateFlow<Map<String, DeviceStatusSnapshot>>(emptyMap())
    override val snapshots: StateFlow<Map<String, DeviceStatusSnapshot>> = _snapshots.asStateFlow()

    // Entries are keyed by device and forceRefresh, so a normal check and a forced refresh for one
    // device can run side by side. This map is only read or changed while the lock is held.
    private val inFlightChecks = linkedMapOf<InFlightKey, InFlightCheck>()
    // This counter is pre-incremented, so the first request id is 1. Ids only grow, which lets
    // performStatusCheck tell which of two checks started later.
    private var nextInFlightRequestId = 0L

    override fun observe(deviceId: String): Flow<DeviceStatusSnapshot?> {
        val normalizedId = deviceId.trim()
        if (normalizedId.isBlank()) {
            return flowOf(null)
        }

        // Freshness is tested against nowProvider each time the map emits. An entry therefore
        // drops out of this flow at the next emission after it stops being preview-fresh.
        // distinctUntilChanged suppresses repeats caused by other devices' entries changing.
        return snapshots
            .map { current ->
                current[normalizedId]?.takeIf { snapshot ->
                    DeviceStatusFreshness.isPreviewFresh(
                        snapshot.statusUpdatedAtMs,
                        nowProvider(),
                    )
                }
            }
            .distinctUntilChanged()
    }

    override suspend fun peek(deviceId: String): DeviceStatusSnapshot? {
        val normalizedId = deviceId.trim()
        if (normalizedId.isBlank()) {
            return null
        }

        val nowMs = nowProvider()
        return lock.withLock {
            val snapshot = _snapshots.value[normalizedId] ?: return@withLock null
            if (DeviceStatusFreshness.isPreviewFresh(snapshot.statusUpdatedAtMs, nowMs)) {
                snapshot
            } else {
                // Removing the expired entry here also makes observers of the map stop seeing it.
                updateSnapshotsLocked { current -> current - normalizedId }
                null
            }
        }
    }

    override suspend fun record(deviceId: String, snapshot: DeviceStatusSnapshot) {
        val normalizedId = deviceId.trim()
        if (normalizedId.isBlank()) {
            return
        }

        // A non-positive timestamp is replaced with the current time. A snapshot carrying 0, for
        // example, is stamped as now and then competes as the newest entry.
        val normalizedSnapshot = snapshot.copy(
            statusUpdatedAtMs = snapshot.statusUpdatedAtMs.takeIf { it > 0L } ?: nowProvider(),
        )
        lock.withLock {
            updateSnapshotsLocked { current ->
                if (!shouldReplaceSnapshot(existing = current[normalizedId], incoming = normalizedSnapshot)) {
                    current
                } else {
                    current + (normalizedId to normalizedSnapshot)
                }
            }
        }
    }

    override suspend fun clear(deviceId: String) {
        val normalizedId = deviceId.trim()
        if (normalizedId.isBlank()) {
            return
        }

        lock.withLock {
            updateSnapshotsLocked { current -> current - normalizedId }
            // Cancelling the deferred makes callers awaiting it get a CancellationException. The
            // starter's loader keeps running. Its later store is skipped because its key is no
            // longer in the map.
            inFlightChecks.remove(InFlightKey(deviceId = normalizedId, forceRefresh = false))?.deferred?.cancel()
            inFlightChecks.remove(InFlightKey(deviceId = normalizedId, forceRefresh = true))?.deferred?.cancel()
        }
    }

    override suspend fun clearAll() {
        lock.withLock {
            updateSnapshotsLocked { emptyMap() }
            inFlightChecks.values.forEach { it.deferred.cancel() }
            inFlightChecks.clear()
        }
    }

    override suspend fun runStatusCheck(
        deviceId: String,
        forceRefresh: Boolean,
        loader: suspend () -> AppResult<DeviceStatusSnapshot>,
    ): AppResult<DeviceStatusSnapshot> {
        val normalizedId = deviceId.trim()
        if (normalizedId.isBlank()) {
            // A blank id bypasses both the cache and deduplication, and the loader runs directly.
            return loader()
        }

        val nowMs = nowProvider()
        val decision = lock.withLock {
            if (forceRefresh) {
                // A forced refresh drops the cached snapshot first, so observers see null for this
                // device until a new result is stored.
                updateSnapshotsLocked { current -> current - normalizedId }
            } else {
                val current = _snapshots.value[normalizedId]
                // A cache hit needs isFresh and a status other than Offline. A cached Offline
                // status therefore always triggers a new check.
                if (
                    current != null &&
                    DeviceStatusFreshness.isFresh(current.statusUpdatedAtMs, nowMs) &&
                    current.toAccessValidationStatus() != DeviceStatus.Offline
                ) {
                    return@withLock CheckDecision.Return(current)
                }
            }

            prepareInFlightCheckLocked(
                key = InFlightKey(
                    deviceId = normalizedId,
                    forceRefresh = forceRefresh,
                ),
                nowMs = nowMs,
                reason = if (forceRefresh) "refreshDeviceStatus" else "checkDeviceStatus",
            )
        }

        return when (decision) {
            is CheckDecision.Return -> {
                logger.d(
                    TAG,
                    "statusCheck.cacheHit device=$normalizedId forceRefresh=$forceRefresh status=${decision.snapshot.resolvedStatus}",
                )
                AppResult.Success(decision.snapshot)
            }

            is CheckDecision.Await -> {
                logger.d(
                    TAG,
                    "statusCheck.awaitInFlight device=$normalizedId forceRefresh=$forceRefresh",
                )
                // Waiters receive exactly what the starter completed with, including Error
                // results. If the starter threw, await rethrows that throwable.
                decision.inFlight.deferred.await()
            }

            is CheckDecision.Start -> {
                logger.d(
                    TAG,
                    "statusCheck.start device=$normalizedId forceRefresh=$forceRefresh",
                )
                performStatusCheck(
                    deviceId = normalizedId,
                    inFlight = decision.inFlight,
                    forceRefresh = forceRefresh,
                    loader = loader,
                )
            }
        }
    }

    private suspend fun performStatusCheck(
        deviceId: String,
        inFlight: InFlightCheck,
        forceRefresh: Boolean,
        loader: suspend () -> AppResult<DeviceStatusSnapshot>,
    ): AppResult<DeviceStatusSnapshot> {
        return try {
            when (val result = loader()) {
                is AppResult.Error -> {
                    inFlight.deferred.complete(result)
                    result
                }

                is AppResult.Success -> {
                    // The loader's own timestamp is discarded and the snapshot is stamped with the
                    // completion time.
                    val snapshot = result.data.copy(statusUpdatedAtMs = nowProvider())
                    val completed = AppResult.Success(snapshot)
                    val didStore = lock.withLock {
                        val key = InFlightKey(deviceId = deviceId, forceRefresh = forceRefresh)
                        val current = inFlightChecks[key]
                        // Suppose a normal check with id 3 finishes while a forced refresh with id
                        // 5 is running. Since 5 > 3, the normal result is not stored. If the
                        // forced refresh had id 2, the normal result would be stored. A forced
                        // check is stored whenever it is still current for its own key.
                        val hasStrongerRefresh = inFlightChecks[InFlightKey(deviceId = deviceId, forceRefresh = true)]
                        // Store only if this check is still the current one and no newer forced refresh superseded it.
                        val shouldStore = current?.requestId == inFlight.requestId &&
                            (
                                forceRefresh ||
                                    hasStrongerRefresh == null ||
                                    hasStrongerRefresh.requestId <= inFlight.requestId
                                )
                        if (shouldStore) {
                            updateSnapshotsLocked { current -> current + (deviceId to snapshot) }
                            true
                        } else {
                            false
                        }
                    }
                    if (!didStore) {
                        logger.w(
                            TAG,
                            "statusCheck.staleResultIgnored device=$deviceId requestId=${inFlight.requestId} forceRefresh=$forceRefresh",
                        )
                    }
                    // Waiters get the loaded result even when it was not stored.
                    inFlight.deferred.complete(completed)
                    completed
                }
            }
        } catch (throwable: Throwable) {
            // This also catches cancellation of the starter's coroutine, so waiters fail with the
            // same exception.
            inFlight.deferred.completeExceptionally(throwable)
            throw throwable
        } finally {
            // Running under NonCancellable removes the entry even when the starter was cancelled.
            // Otherwise later callers would keep awaiting an already-failed deferred until it went
            // stale.
            withContext(NonCancellable) {
                lock.withLock {
                    val key = InFlightKey(deviceId = deviceId, forceRefresh = forceRefresh)
                    val current = inFlightChecks[key]
                    // The entry is removed only if it is still this request, because a newer check
                    // may have replaced it as stale.
                    if (current?.requestId == inFlight.requestId) {
                        inFlightChecks.remove(key)
                    }
                }
            }
        }
    }

    private fun prepareInFlightCheckLocked(
        key: InFlightKey,
        nowMs: Long,
        reason: String,
    ): CheckDecision {
        val current = inFlightChecks[key]
        // A running check that is not stale is shared, so concurrent callers for the same key
        // trigger a single loader call.
        if (current != null && !current.isStale(nowMs)) {
            return CheckDecision.Await(current)
        }

        if (current != null) {
            logger.w(
                TAG,
                "$reason.replaceStaleInFlight device=${key.deviceId} forceRefresh=${key.forceRefresh} requestId=${current.requestId} ageMs=${nowMs - current.startedAtMs}",
            )
        }

        // The replaced stale check's deferred is left alone. Its own starter still completes it,
        // and its result is not stored because its request id no longer matches.
        val created = InFlightCheck(
            requestId = ++nextInFlightRequestId,
            startedAtMs = nowMs,
            deferred = CompletableDeferred(),
        )
        inFlightChecks[key] = created
        return CheckDecision.Start(created)
    }

    private fun updateSnapshotsLocked(
        transform: (Map<String, DeviceStatusSnapshot>) -> Map<String, DeviceStatusSnapshot>,
    ) {
        // This read-modify-write is only atomic when the caller holds the lock, which every caller
        // does.
        _snapshots.value = transform(_snapshots.value)
    }

    private fun shouldReplaceSnapshot(
        existing: DeviceStatusSnapshot?,
        incoming: DeviceStatusSnapshot,
    ): Boolean {
        if (existing == null) {
            return true
        }
        // The later timestamp always wins. Tie-breaking applies only to equal timestamps.
        if (incoming.statusUpdatedAtMs > existing.statusUpdatedAtMs) {
            return true
        }
        if (incoming.statusUpdatedAtMs < existing.statusUpdatedAtMs) {
            return false
        }

        // Same timestamp: never let an Offline status overwrite a different, non-offline one.
        val incomingResolved = incoming.toAccessValidationStatus()
        val existingResolved = existing.toAccessValidationStatus()
        if (incomingResolved != existingResolved) {
            // With equal timestamps, a non-offline existing status is kept against an incoming
            // Offline one. An existing Offline status is replaced by any other status.
            return incomingResolved != DeviceStatus.Offline ||
                existingResolved == DeviceStatus.Offline
        }

        // When the resolved status matches, a change in supportsTimeFlag or timeStatus still
        // replaces the entry. A fully identical snapshot returns false, so no emission happens.
        if (incoming.supportsTimeFlag != existing.supportsTimeFlag) {
            return true
        }

        return incoming.timeStatus != existing.timeStatus
    }

    // The decision is made under the lock and acted on after it is released, so the loader and
    // awaits never run while the mutex is held.
    private sealed interface CheckDecision {
        data class Return(val snapshot: DeviceStatusSnapshot) : CheckDecision
        data class Await(val inFlight: InFlightCheck) : CheckDecision
        data class Start(val inFlight: InFlightCheck) : CheckDecision
    }

    private data class InFlightKey(
        val deviceId: String,
        val forceRefresh: Boolean,
    )

    private data class InFlightCheck(
        val requestId: Long,
        val startedAtMs: Long,
        val deferred: CompletableDeferred<AppResult<DeviceStatusSnapshot>>,
    ) {
        fun isStale(nowMs: Long): Boolean {
            // The comparison is inclusive: a check counts as stale exactly at the window length.
            return nowMs - startedAtMs >= STALE_IN_FLIGHT_WINDOW_MS
        }
    }
}
