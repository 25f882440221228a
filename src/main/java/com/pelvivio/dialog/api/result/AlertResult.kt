/*
 * Outcomes of an alert: one of three buttons, or dismissal.
 */
package com.pelvivio.dialog.api.result

sealed interface AlertResult {
    data object Confirmed : AlertResult
    data object Cancelled : AlertResult
    data object Neutral : AlertResult
    data object Dismissed : AlertResult
}
