/*
 * Pairs card capacity info with recording settings, as load returns them.
 */
package com.pelvivio.look_cam.repository.device

data class SdCardState(
    val info: SdCardInfo,
    val settings: SdRecordSettings,
)
