/*
 * Grants at most one native stream lease per device id at a time, and gives playback requests
 * priority over other kinds. Callers block in acquire and poll under one shared monitor until the
 * device is free. While playback requests are waiting, other kinds cannot acquire, and a
 * non-playback holder is asked once to give way through its onPreempted callback. Releasing clears
 * the slot only if the lease's token still matches, then wakes all waiters.
 */
package com.pelvivio.look_cam.ppcs.media.cloud

object CloudCsStreamNativeLeaseManager {
    private val monitor = Object()
    /**
     * Maps each device id to its current holder, and an absent key means the device is free.
     */
    private val activeLeases = LinkedHashMap<String, ActiveLease>()
    /**
     * Counts playback callers still waiting per device; decrementPendingPlaybackLocked keeps a key
     * only while its count is above zero.
     */
    private val pendingPlaybackRequestCounts = LinkedHashMap<String, Int>()

    fun acquire(
        deviceId: String,
        kind: CloudCsStreamNativeTaskKind,
        onPreempted: (() -> Unit)? = null,
    ): CloudCsStreamNativeLease {
        // Trimming makes " cam1 " and "cam1" share one lease, and every blank id shares the
        // fallback key.
        val resolvedDeviceId = deviceId.trim().ifBlank { "cloud_stream" }
        // Records whether this call is counted as a playback waiter, so it is uncounted exactly
        // once, on success or on interruption.
        var pendingRequestRegistered = false
        try {
            while (true) {
                val preemptionNotification =
                    synchronized(monitor) {
                        val activeLease = activeLeases[resolvedDeviceId]
                        val hasPlaybackWaiter = (pendingPlaybackRequestCounts[resolvedDeviceId] ?: 0) != 0
                        // Playback takes a free slot at once, but a non-playback caller also keeps
                        // waiting while any playback request is pending.
                        if (activeLease == null && (kind == CloudCsStreamNativeTaskKind.Playback || !hasPlaybackWaiter)) {
                            if (pendingRequestRegistered) {
                                decrementPendingPlaybackLocked(resolvedDeviceId)
                                pendingRequestRegistered = false
                            }
                            // A fresh object identifies this grant, so only this lease's release
                            // can clear it.
                            val token = Any()
                            activeLeases[resolvedDeviceId] = ActiveLease(token, kind, onPreempted)
                            return Lease(resolvedDeviceId, token)
                        }
                        var preemptionNotification: (() -> Unit)? = null
                        if (kind == CloudCsStreamNativeTaskKind.Playback && !pendingRequestRegistered) {
                            pendingPlaybackRequestCounts[resolvedDeviceId] =
                                (pendingPlaybackRequestCounts[resolvedDeviceId] ?: 0) + 1
                            pendingRequestRegistered = true
                        }
                        // Only playback preempts, only a non-playback holder, and only once per
                        // grant; this branch skips the wait so the callback runs promptly and the
                        // loop then rechecks.
                        if (kind == CloudCsStreamNativeTaskKind.Playback &&
                            activeLease != null &&
                            activeLease.kind != CloudCsStreamNativeTaskKind.Playback &&
                            !activeLease.preemptionRequested
                        ) {
                            activeLease.preemptionRequested = true
                            preemptionNotification = activeLease.onPreempted
                            preemptionNotification
                        } else {
                            // Waits up to LOCK_POLL_MS, or until a release wakes it, and frees the
                            // monitor while waiting.
                            monitor.wait(LOCK_POLL_MS)
                            preemptionNotification
                        }
                    }
                // Runs outside the lock, so the callback may release the holder's lease without
                // deadlocking on the monitor.
                preemptionNotification?.invoke()
            }
        } catch (error: InterruptedException) {
            // Uncounts this waiter and wakes the others, so non-playback callers it was holding
            // back can retry.
            if (pendingRequestRegistered) {
                synchronized(monitor) {
                    decrementPendingPlaybackLocked(resolvedDeviceId)
                    monitor.notifyAll()
                }
            }
            // Restores the interrupt flag cleared by wait, then rethrows with the original
            // exception as the cause.
            Thread.currentThread().interrupt()
            throw InterruptedException("CSStream native lease acquisition interrupted").apply {
                initCause(error)
            }
        }
    }

    private fun release(
        deviceId: String,
        token: Any,
    ) {
        synchronized(monitor) {
            // A token mismatch leaves the current holder untouched.
            if (activeLeases[deviceId]?.token === token) {
                activeLeases.remove(deviceId)
                monitor.notifyAll()
            }
        }
    }

    private fun decrementPendingPlaybackLocked(deviceId: String) {
        // A missing key counts as zero, so the result drops to -1 and the key is removed instead
        // of being stored negative.
        val pendingCount = (pendingPlaybackRequestCounts[deviceId] ?: 0) - 1
        if (pendingCount > 0) {
            pendingPlaybackRequestCounts[deviceId] = pendingCount
        } else {
            pendingPlaybackRequestCounts.remove(deviceId)
        }
    }

    private class Lease(
        private val deviceId: String,
        private val token: Any,
    ) : CloudCsStreamNativeLease {
        @Volatile
        private var released = false

        override fun release() {
            // Repeated calls return early, and the manager's token check also ignores any repeat.
            if (released) {
                return
            }
            released = true
            CloudCsStreamNativeLeaseManager.release(deviceId, token)
        }
    }

    private data class ActiveLease(
        val token: Any,
        val kind: CloudCsStreamNativeTaskKind,
        val onPreempted: (() -> Unit)?,
        var preemptionRequested: Boolean = false,
    )

    /**
     * Bounds each wait so that waiters recheck state even when no notifyAll arrives.
     */
    private const val LOCK_POLL_MS = 100L
}
