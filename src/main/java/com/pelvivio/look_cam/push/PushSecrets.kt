package com.pelvivio.look_cam.push

object PushSecrets {
    /**
     * Legacy FCM server key for the given OEM; empty when none is configured.
     */
    fun fcmSecretKey(oemId: Int): String =
        when (oemId) {
            1 -> "YOUR_FCM_SERVER_KEY_OEM_1"
            // Both OEM 2 and unknown ids return an empty string.
            2 -> ""
            // OEMs 3, 5 and 6 share one key.
            3, 5, 6 -> "YOUR_FCM_SERVER_KEY_OEM_3"
            else -> ""
        }
}
