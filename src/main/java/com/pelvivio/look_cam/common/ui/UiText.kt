/*
 * Holds display text as a resource ID with format arguments or as a literal string, turned into a
 * String once a Context is given.
 */
package com.pelvivio.look_cam.common.ui

import android.content.Context

sealed class UiText {
    data class Resource(
        val resId: Int,
        val args: List<Any> = emptyList(),
    ) : UiText()

    data class Dynamic(val value: String) : UiText()

    fun asString(context: Context): String =
        when (this) {
            is Resource -> if (args.isEmpty()) context.getString(resId) else context.getString(resId, *args.toTypedArray())
            is Dynamic -> value
        }
}
