package com.pelvivio.look_cam.ppcs.media.live

import com.pelvivio.look_cam.ppcs.protocol.PpcsTypedCmdEvent
import com.pelvivio.look_cam.ppcs.session.PpcsSessionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Live 媒体层对 Cmd Channel 事件的订阅桥接。
 *
 * 设计边界：
 * 1) 仅监听事件并回调，不在此层做会话重连策略决策。
 * 2) 订阅生命周期跟随调用方 scope。
 */
internal class LivePreviewCmdEventBridge(
    private val sessionManager: PpcsSessionManager
) {

    /**
     * 启动 Cmd 事件订阅。
     *
     * @param scope 订阅协程作用域，建议复用 Live 会话生命周期 scope。
     * @param virtualDeviceId 目标虚拟设备 ID，用于选定对应设备的 Cmd 流。
     * @param onEvent 收到 Cmd 事件后的回调。
     * @return 返回订阅 Job，调用方可在资源释放时取消。
     */
    fun subscribe(
        scope: CoroutineScope,
        virtualDeviceId: String,
        onEvent: (PpcsTypedCmdEvent) -> Unit
    ): Job {
        // The Job is a child of scope, so cancelling either stops collection. onEvent runs inside
        // the collector, so a slow callback delays later events.
        return scope.launch {
            sessionManager.cmdEvents(virtualDeviceId).collect { cmdEvent ->
                onEvent(cmdEvent)
            }
        }
    }
}
