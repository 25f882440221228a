/*
 * Integer codes that tell whether an LED is controlled manually or by schedule.
 */
package com.pelvivio.look_cam.ppcs.protocol.config

object PpcsLedControlMode {
    const val MANUAL = 0
    const val SCHEDULED = 1
}
