package com.pelvivio.look_cam.ui.device.settings.alarm

/**
 * Treats null like false; only an explicit true yields true.
 */
private fun Boolean?.orFalse(): Boolean = this == true
