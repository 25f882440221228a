/*
 * Storage formats a legacy download can have; only CsStream exists.
 */
package com.pelvivio.look_cam.repository.cloud

internal enum class LegacyCloudDownloadFormat {
    CsStream,
}
