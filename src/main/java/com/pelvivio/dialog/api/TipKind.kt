/*
 * Enumerates the four semantic kinds a black toast tip can show.
 */
package com.pelvivio.dialog.api

/** 黑吐司提示的语义类型。 */
enum class TipKind {
    Success,
    Error,
    Warning,
    Wait,
}
