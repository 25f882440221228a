/*
 * Gives the two swipe directions that the edge swipe modifier checks and reports.
 */
package com.pelvivio.look_cam.ui.common

enum class HorizontalSwipeDirection {
    Left,
    Right
}
