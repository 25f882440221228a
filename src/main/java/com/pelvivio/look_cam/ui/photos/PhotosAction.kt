package com.pelvivio.look_cam.ui.photos

/**
 * Page intents of the photos tab: first load, pull to refresh and reaching the end of the list.
 */
sealed interface PhotosAction {
    data object Load : PhotosAction
    data object Refresh : PhotosAction
    data object EndReached : PhotosAction
}
