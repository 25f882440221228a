/*
 * Removes deleted media paths from the view model, then empties the saved-state entry so the same
 * deletions are not applied again.
 */
package com.pelvivio.look_cam.ui.photos

import androidx.lifecycle.SavedStateHandle

internal fun removeDeletedMediaPaths(
    paths: ArrayList<String>?,
    vm: PhotosViewModel,
    currentEntryHandle: SavedStateHandle
) {
    // Trims, drops blanks and dedupes, so [" a", "a", " "] becomes ["a"].
    val deletedPaths = paths.orEmpty()
        .mapNotNull { path -> path.trim().ifBlank { null } }
        .distinct()
    if (deletedPaths.isEmpty()) {
        return
    }

    vm.removeMediaPaths(deletedPaths)
    currentEntryHandle["mediaPreviewDeletedPaths"] = arrayListOf<String>()
}
