package com.pelvivio.look_cam.ui.device.settings.sd

/**
 * Null counts as false; only an exact true gives true.
 */
private fun Boolean?.orFalse(): Boolean = this == true
