/*
 * Holds one navigation step as recorded by NavigationBreadcrumbs and printed in crash reports.
 */
package com.pelvivio.look_cam.stability

data class NavigationBreadcrumb(
    val source: String,
    val from: String,
    val toTab: String?,
    val toDestination: String?,
    val argsKeys: List<String>,
    val timestampMs: Long
)
