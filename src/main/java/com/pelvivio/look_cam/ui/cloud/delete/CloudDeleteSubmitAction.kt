/*
 * Names the two delete requests, a chosen range or everything, that can be in progress.
 */
package com.pelvivio.look_cam.ui.cloud.delete

enum class CloudDeleteSubmitAction {
    Range,
    All
}
