/*
 * Names the integer codes for the four maintenance actions.
 */
package com.pelvivio.look_cam.ppcs.protocol.maintenance

object PpcsMaintenanceAction {
    const val RESTART = 1
    const val FACTORY_RESET = 2
    const val SYNC_TIME = 3
    const val RESTORE_DEFAULTS = 4
}
