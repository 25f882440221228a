/*
 * Groups file rows with three boolean flags about legacy, convertible and exportable status.
 */
package com.pelvivio.look_cam.ui.cloud.files

internal data class LocalFileSelection(
    val items: List<CloudFileItemUi>,
    val allLegacy: Boolean,
    val hasConvertibleLegacy: Boolean,
    val allExportable: Boolean
)
