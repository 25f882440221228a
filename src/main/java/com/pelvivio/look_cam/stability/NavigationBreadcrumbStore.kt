/*
 * Holds one process-wide NavigationBreadcrumbs with its default capacity, so any caller can record
 * steps and CrashHandler can read them back as text.
 */
package com.pelvivio.look_cam.stability

object NavigationBreadcrumbStore {
    private val breadcrumbs = NavigationBreadcrumbs()

    fun record(
        source: String,
        from: String,
        toTab: String?,
        toDestination: String?,
        argsKeys: List<String>
    ) {
        breadcrumbs.record(
            source = source,
            from = from,
            toTab = toTab,
            toDestination = toDestination,
            argsKeys = argsKeys
        )
    }

    fun formatForCrashReport(): String = breadcrumbs.formatForCrashReport()
}
