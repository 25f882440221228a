package com.pelvivio.look_cam.ui.common

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.Job

/**
 * 串行入口状态：第一个调用方成功取得后才允许继续，其他调用方保持 `false`；持有方必须在成功或失败路径完成后释放。
 */
class SingleFlightAction {
    private val acquired = AtomicBoolean(false)

    /**
     * 使用无锁比较交换原子取得入口所有权。
     *
     * @return 取得所有权时为 `true`；已有持有者时为 `false`。
     */
    fun tryAcquire(): Boolean = acquired.compareAndSet(false, true)

    /**
     * 释放入口所有权，供成功、失败和取消路径共同调用。
     */
    fun release() {
        // This clears the flag whoever calls it, so only the current holder may call it.
        acquired.set(false)
    }

    /** The job launched under this entry by launchSingleFlight, so [cancel] can stop it. */
    @Volatile
    internal var job: Job? = null

    /** Runs [block] only when the entry is free, holding it meanwhile; `false` when rejected. */
    fun tryRun(block: () -> Unit): Boolean {
        if (!tryAcquire()) return false
        try {
            block()
        } finally {
            release()
        }
        return true
    }

    /** Cancels the flow still running under this entry (e.g. when its screen goes); that flow frees the entry as it ends. */
    fun cancel() {
        val current = job
        job = null
        if (current != null) current.cancel() else release()
    }

    /** Frees the entry without cancelling anything. */
    fun reset() {
        job = null
        release()
    }
}
