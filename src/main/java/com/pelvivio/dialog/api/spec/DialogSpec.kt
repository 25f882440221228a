/*
 * The sealed contract every dialog spec shares: key, presentation and cancel policy.
 */
package com.pelvivio.dialog.api.spec

import com.pelvivio.dialog.api.CancelPolicy

sealed interface DialogSpec {
    val key: String?
    val presentation: DialogPresentation
    val cancelPolicy: CancelPolicy
}
