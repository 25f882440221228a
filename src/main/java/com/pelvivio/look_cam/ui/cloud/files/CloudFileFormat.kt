/*
 * Distinguishes MP4 cloud files from items in the legacy stream format.
 */
package com.pelvivio.look_cam.ui.cloud.files

enum class CloudFileFormat {
    Mp4,
    LegacyCsStream,
}
