package com.pelvivio.look_cam.ui.photos

/**
 * Which local list the photos tab shows: still images under Photo or recordings under Video.
 */
enum class AlbumMode {
    Photo,
    Video,
}
