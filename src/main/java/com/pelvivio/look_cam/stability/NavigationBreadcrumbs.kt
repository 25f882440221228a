/*
 * Keeps the most recent navigation steps in a bounded queue and renders them as text for a crash
 * report. record drops the oldest entry once capacity is reached and appends the new one. snapshot
 * copies the queue under the same lock, so formatting works on a stable list while other threads
 * keep recording.
 */
package com.pelvivio.look_cam.stability

import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale

class NavigationBreadcrumbs(
    private val capacity: Int = DEFAULT_CAPACITY
) {
    private val items = ArrayDeque<NavigationBreadcrumb>(capacity.coerceAtLeast(1))

    fun record(
        source: String,
        from: String,
        toTab: String?,
        toDestination: String?,
        argsKeys: List<String>,
        timestampMs: Long = System.currentTimeMillis()
    ) {
        synchronized(items) {
            // Eviction is from the head, so the deque holds the newest entries in time order; with
            // capacity 20, the 21st record drops the first.
            if (items.size >= capacity) {
                items.removeFirst()
            }
            items.addLast(
                NavigationBreadcrumb(
                    source = source,
                    from = from,
                    toTab = toTab,
                    toDestination = toDestination,
                    argsKeys = argsKeys,
                    timestampMs = timestampMs
                )
            )
        }
    }

    fun snapshot(): List<NavigationBreadcrumb> = synchronized(items) { items.toList() }

    fun formatForCrashReport(): String {
        val snapshot = snapshot()
        // An empty store still yields the section header, so the crash report always shows this
        // section.
        if (snapshot.isEmpty()) return "navigationBreadcrumbs:\n<empty>"
        val timeFormatter = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault())
        // trimEnd removes the last line break, so the caller's appendLine ends the section with
        // exactly one.
        return buildString {
            appendLine("navigationBreadcrumbs:")
            snapshot.forEach { item ->
                append("- time=")
                append(timeFormatter.format(Date(item.timestampMs)))
                append(" source=")
                append(item.source)
                append(" from=")
                append(item.from)
                append(" toTab=")
                // Null targets and empty key lists print as a dash, so every field always shows a
                // value.
                append(item.toTab ?: "-")
                append(" toDestination=")
                append(item.toDestination ?: "-")
                append(" argsKeys=")
                append(if (item.argsKeys.isNotEmpty()) item.argsKeys.joinToString(",") else "-")
                appendLine()
            }
        }.trimEnd()
    }

    companion object {
        private const val DEFAULT_CAPACITY = 20
    }
}
