/*
 * Abstracts native LAN search: register a callback, start a search, stop it.
 */
package com.pelvivio.look_cam.ppcs.discovery

import mykj.ppcstool.com.LuPPCSParseTool

interface LanSearchNativeBridge {
    fun registLanSearch(callback: LuPPCSParseTool.LuLanSearchCallback)

    fun doLanSearch(ipaddr: String)

    fun stopLanSearch()
}
