/*
 * Stages of one download's MP4 conversion, as published per key.
 */
package com.pelvivio.look_cam.repository.cloud

enum class LegacyCloudConversionState {
    NotRequested,
    Converting,
    Ready,
    Failed,
}
