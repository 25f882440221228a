package com.pelvivio.dialog.api.result

/**
 * Sealed, so a when expression over InputResult must cover all three outcomes.
 */
sealed interface InputResult {
    data class Confirmed(val value: String) : InputResult
    data object Cancelled : InputResult
    data object Dismissed : InputResult
}
