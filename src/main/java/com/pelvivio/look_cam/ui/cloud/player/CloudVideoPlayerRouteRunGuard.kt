/*
 * Tracks whether the player route is active and hands out run generations. A run stays current
 * only while the guard is active and no later beginRun or deactivate has bumped the counter.
 */
package com.pelvivio.look_cam.ui.cloud.player

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * 云端播放器 route 的运行生命周期守卫。
 *
 * 停用后推进 generation，使此前开始的运行不再被视为当前运行。
 */
internal class CloudVideoPlayerRouteRunGuard {
    private val active = AtomicBoolean(true)

    private val runGeneration = AtomicLong(0L)

    fun isActive(): Boolean = active.get()

    fun currentRunGeneration(): Long = runGeneration.get()

    fun beginRun(): Long = runGeneration.incrementAndGet()

    fun deactivate() {
        active.set(false)
        runGeneration.incrementAndGet()
    }

    /**
     * E.g. beginRun returns 1; after deactivate the counter is 2, so isCurrentRun(1) is false.
     */
    fun isCurrentRun(generation: Long): Boolean = active.get() && runGeneration.get() == generation
}
