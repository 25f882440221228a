/*
 * Null-safe Boolean helper used when reading the saved has-loaded flag.
 */
package com.pelvivio.look_cam.ui.device.settings.password

internal fun Boolean?.orFalse(): Boolean = this ?: false
