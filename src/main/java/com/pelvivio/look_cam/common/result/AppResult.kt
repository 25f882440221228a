/*
 * Holds an outcome: a typed success value, or an error with an optional code, a UiText message and
 * an optional cause.
 */
package com.pelvivio.look_cam.common.result

import com.pelvivio.look_cam.common.ui.UiText

sealed class AppResult<out T> {
    data class Success<T>(val data: T) : AppResult<T>()
    data class Error(
        val code: Int? = null,
        val message: UiText,
        val throwable: Throwable? = null
    ) : AppResult<Nothing>()
}
