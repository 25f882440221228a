package com.pelvivio.dialog.api.spec

/** Selection mode for list dialogs. */
enum class SelectionMode {
    /**
     * Reordering these constants changes their ordinals and anything that depends on them.
     */
    SingleImmediate,
    SingleConfirm,
    MultiConfirm
}
