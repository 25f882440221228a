/*
 * Builds the JSON init string for the PPCS SDK. The trimmed init string is always included, and
 * each option is added only when it is non-null.
 */
package com.pelvivio.look_cam.ppcs

import org.json.JSONObject

data class PpcsJsonInitOptions(
    val maxNumSess: Int? = null,
    val sessAliveSec: Int? = null,
    val allowArp2p: Boolean? = null,
    val apiLogFile: String? = null,
    val p2pPunchRange: Int? = null,
    val quickListen: Boolean? = null,
) {
    fun toJsonInitString(initString: String): String {
        val obj = JSONObject()
        obj.put("InitString", initString.trim())
        maxNumSess?.let { obj.put("MaxNumSess", it) }
        sessAliveSec?.let { obj.put("SessAliveSec", it) }
        p2pPunchRange?.let { obj.put("P2PPunchRange", it) }
        apiLogFile?.let { obj.put("APILogFile", it) }
        // Booleans are written as 1 or 0, not as JSON true or false; for example, quickListen =
        // true yields "QuickListen":1.
        quickListen?.let { obj.put("QuickListen", if (it) 1 else 0) }
        allowArp2p?.let { obj.put("AllowARP2P", if (it) 1 else 0) }
        return obj.toString().trim()
    }
}
