package com.pelvivio.look_cam.ui.videos

import android.content.res.Resources
import kotlinx.coroutines.CoroutineScope

/**
 * 删除已选确认动作类。
 *
 * **线程与契约**：[invoke] 同步委托给 [showDeleteSelectedConfirmDialog]，
 * 并透传 [scope]。
 *
 * @property sdVm SD 卡 VM 引用。
 * @property resources [Resources] 引用。
 * @property scope 协程作用域。
 */
internal class DeleteSelectedConfirmAction(
    private val sdVm: SdVideoViewModel,
    private val resources: Resources,
    private val scope: CoroutineScope,
) : () -> Unit {
    /**
     * Only shows the confirmation dialog; nothing is deleted here, and scope is passed on
     * unchanged.
     */
    override operator fun invoke() {
        showDeleteSelectedConfirmDialog(sdVm, resources, scope)
    }
}
