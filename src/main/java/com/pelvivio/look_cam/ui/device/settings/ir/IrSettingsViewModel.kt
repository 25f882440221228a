package com.pelvivio.look_cam.ui.device.settings.ir

/**
 * Null counts as false, so only an explicit true returns true.
 */
private fun Boolean?.orFalse(): Boolean = this == true
