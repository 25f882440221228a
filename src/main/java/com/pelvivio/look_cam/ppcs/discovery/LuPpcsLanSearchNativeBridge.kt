/*
 * Implements the native bridge as a singleton that forwards each call unchanged to the matching
 * static method of LuPPCSParseTool, adding no state or checks.
 */
package com.pelvivio.look_cam.ppcs.discovery

import mykj.ppcstool.com.LuPPCSParseTool

internal object LuPpcsLanSearchNativeBridge : LanSearchNativeBridge {
    override fun registLanSearch(callback: LuPPCSParseTool.LuLanSearchCallback) {
        LuPPCSParseTool.registLanSearch(callback)
    }

    override fun doLanSearch(ipaddr: String) {
        LuPPCSParseTool.doLanSearch(ipaddr)
    }

    override fun stopLanSearch() {
        LuPPCSParseTool.stopLanSearch()
    }
}
