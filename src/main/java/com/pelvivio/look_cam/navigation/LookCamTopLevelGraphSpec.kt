/*
 * Describes one tab's graph: its id, start destination and member destination ids.
 */
package com.pelvivio.look_cam.navigation

data class LookCamTopLevelGraphSpec(
    val tab: LookCamTopLevelTab,
    val graphId: Int,
    val startDestinationId: Int,
    val destinationIds: Set<Int>,
)
