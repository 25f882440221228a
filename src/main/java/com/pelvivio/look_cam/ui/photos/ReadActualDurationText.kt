/*
 * Returns a video's duration text read from local metadata; the result may be null.
 */
package com.pelvivio.look_cam.ui.photos

internal fun readActualDurationText(normalized: String): String? {
    return LocalVideoMetadata.readDurationText(normalized)
}
