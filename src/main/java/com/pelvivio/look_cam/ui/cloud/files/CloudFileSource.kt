/*
 * Marks whether a file item comes from the cloud or from local storage; CloudFileItemUi defaults
 * to Cloud.
 */
package com.pelvivio.look_cam.ui.cloud.files

enum class CloudFileSource {
    Cloud,
    Local,
}
