/*
 * Maps a session id and its LAN search flag to a work mode.
 */
package com.pelvivio.look_cam.ppcs.session

fun interface PpcsWorkModeResolver {
    fun resolve(sessionId: Int, lanSearch: Byte): PpcsWorkMode
}
