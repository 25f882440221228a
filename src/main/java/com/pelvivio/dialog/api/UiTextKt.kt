/*
 * Wraps a String as UiText.Raw; Java callers reach it through UiTextKt.
 */
@file:JvmName("UiTextKt")

package com.pelvivio.dialog.api

fun String.asUiText(): UiText = UiText.Raw(this)
