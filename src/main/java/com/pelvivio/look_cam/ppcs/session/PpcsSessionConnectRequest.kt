/*
 * Carries what a session connect needs: device id, password, LAN-search byte and whether an
 * existing session for the same device may be reused.
 */
package com.pelvivio.look_cam.ppcs.session

data class PpcsSessionConnectRequest(
    val virtualDeviceId: String,
    val password: String,
    val lanSearch: Byte = DEFAULT_LAN_SEARCH,
    /**
     * 是否允许复用已建立的相同设备会话；需要强制独立链路时必须显式传 false。
     */
    val allowWarmSessionReuse: Boolean = true,
) {
    companion object {
        const val DEFAULT_LAN_SEARCH: Byte = 0x7E
        const val AP_LAN_SEARCH: Byte = 0x3F
    }
}
