package com.pelvivio.look_cam.ppcs.protocol.session

/** Value a camera capability field holds when the feature is supported. */
object PpcsCapabilityFlag {
    /**
     * Fields are compared for equality, so any other value, or a missing one, means unsupported.
     */
    const val SUPPORTED = 1
}
