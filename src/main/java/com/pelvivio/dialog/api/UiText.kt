/*
 * Models display text as a resource id with format args, or a literal string.
 */
package com.pelvivio.dialog.api

/**
 * 文案：资源或纯字符串。
 */
sealed interface UiText {
    data class Res(val resId: Int, val args: List<Any> = emptyList()) : UiText
    data class Raw(val value: String) : UiText
}
