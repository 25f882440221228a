/*
 * Gives each playback run within a route a number taken from an increasing counter. A caller keeps
 * the number returned by beginRun and later asks isCurrentRun whether its run is still the latest
 * one and the route is still active.
 */
package com.pelvivio.look_cam.ui.cloud.playback

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * 路由级 generation token：每次 beginRun/cancelCurrentRun 都会使之前的 generation 失效；
 * deactivate 之后 isCurrentRun 对任何 generation 都返回 false。
 */
internal class CloudPlaybackRouteRunGuard {
    private val active = AtomicBoolean(true)
    private val runGeneration = AtomicLong(0L)

    fun isActive(): Boolean = active.get()

    fun currentRunGeneration(): Long = runGeneration.get()

    fun beginRun(): Long = runGeneration.incrementAndGet()

    fun cancelCurrentRun() {
        runGeneration.incrementAndGet()
    }

    /**
     * No method sets active back to true, so deactivation is final for this guard.
     */
    fun deactivate() {
        active.set(false)
        runGeneration.incrementAndGet()
    }

    /**
     * For example, beginRun returns 1 and cancelCurrentRun moves the counter to 2, so
     * isCurrentRun(1) is false.
     */
    fun isCurrentRun(generation: Long): Boolean =
        active.get() && runGeneration.get() == generation
}
