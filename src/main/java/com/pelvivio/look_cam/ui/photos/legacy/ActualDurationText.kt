/*
 * Delegates duration-text lookup for a normalized path to LocalVideoMetadata; may return null.
 */
package com.pelvivio.look_cam.ui.photos.legacy

import com.pelvivio.look_cam.ui.photos.LocalVideoMetadata

private suspend fun readActualDurationText(normalized: String): String? =
    LocalVideoMetadata.readDurationText(normalized)
