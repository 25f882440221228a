/*
 * Single-choice list request holding the items, the preselected index and a callback that receives
 * the chosen index.
 */
package com.pelvivio.look_cam.ui.dialog

data class SingleChoiceDialogRequest(
    val title: String? = null,
    val items: List<String>,
    val selectedIndex: Int,
    val onSelected: (Int) -> Unit,
)
