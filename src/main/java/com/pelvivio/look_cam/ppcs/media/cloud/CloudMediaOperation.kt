/*
 * Lists the cloud media operations that a CloudMediaFailureReason can name as its source.
 */
package com.pelvivio.look_cam.ppcs.media.cloud

enum class CloudMediaOperation {
    Remux,
    AudioExport,
    AudioMux,
}
