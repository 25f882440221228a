/*
 * Wraps a session lease's suspending close in a Runnable, blocking whichever thread runs it until
 * close returns.
 */
package com.pelvivio.look_cam.ui.device.live

import com.pelvivio.look_cam.ppcs.session.PpcsSessionLease
import kotlinx.coroutines.runBlocking

/**
 * 在当前线程上阻塞地关闭给定的会话租约。
 */
internal class LiveViewRouteEntryCloseTask(
    private val lease: PpcsSessionLease,
) : Runnable {
    override fun run() {
        runBlocking {
            lease.close()
        }
    }
}
