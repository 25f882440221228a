/*
 * A single-method interface, so a lambda can supply the dialog's View.
 */
package com.pelvivio.dialog.api.spec

import android.view.View

fun interface DialogViewFactory {
    fun create(): View
}
