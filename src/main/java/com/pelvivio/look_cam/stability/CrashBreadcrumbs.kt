package com.pelvivio.look_cam.stability

import androidx.lifecycle.Lifecycle
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale

/**
 * Process-wide FIFO of recent page and media events, written into crash reports beside the
 * navigation breadcrumbs. The oldest entry is dropped once [CAPACITY] is reached.
 */
object CrashBreadcrumbs {
    private const val CAPACITY = 30
    private val items = ArrayDeque<String>(CAPACITY)

    fun recordPageLifecycle(page: Any, state: Lifecycle.State) {
        record("page=$page state=$state")
    }

    fun recordMediaEvent(message: String, detail: String? = null) {
        record(if (detail.isNullOrBlank()) "media=$message" else "media=$message detail=$detail")
    }

    fun formatForCrashReport(): String {
        val snapshot = synchronized(items) { items.toList() }
        if (snapshot.isEmpty()) return "crashBreadcrumbs:\n<empty>"
        return "crashBreadcrumbs:\n" + snapshot.joinToString("\n") { "- $it" }
    }

    private fun record(text: String) {
        val time = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date())
        synchronized(items) {
            if (items.size >= CAPACITY) items.removeFirst()
            items.addLast("time=$time $text")
        }
    }
}
