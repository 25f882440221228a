/*
 * Works out a session's work mode by running the native session check, then testing the LAN search
 * flag against the current Wi-Fi, then reading the mode the check reported.
 */
package com.pelvivio.look_cam.ppcs.session

import android.content.Context
import com.p2p.pppp_api.PPCS_APIs
import com.p2p.pppp_api.st_PPCS_Session
import com.pelvivio.look_cam.common.network.ApNetworkDetector

class PpcsWorkModeResolverImpl(
    private val context: Context
) : PpcsWorkModeResolver {

    override fun resolve(sessionId: Int, lanSearch: Byte): PpcsWorkMode {
        val session = st_PPCS_Session()
        // A thrown check becomes Int.MIN_VALUE, so any failure or non-zero result gives Unknown
        // before the mode is read.
        val checkResult = runCatching { PPCS_APIs.PPCS_Check(sessionId, session) }.getOrDefault(Int.MIN_VALUE)
        if (checkResult != 0) return PpcsWorkMode.Unknown
        // AP needs both flag 0x3f and an AP-mode network; otherwise the reported mode decides.
        if (lanSearch.toInt() == LAN_SEARCH_AP && isApModeWifi()) {
            return PpcsWorkMode.Ap
        }
        // Any mode other than 0 counts as relay.
        return if (session.mode == PPCS_SESSION_MODE_P2P) PpcsWorkMode.P2p else PpcsWorkMode.Relay
    }

    private fun isApModeWifi(): Boolean =
        ApNetworkDetector.isApModeContext(context)

    private companion object {
        const val LAN_SEARCH_AP = 0x3f
        const val PPCS_SESSION_MODE_P2P = 0
    }
}
