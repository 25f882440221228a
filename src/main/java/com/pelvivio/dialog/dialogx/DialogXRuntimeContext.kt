/*
 * Holds one process-wide application Context, which must be assigned before it is read.
 */
package com.pelvivio.dialog.dialogx

import android.content.Context

internal object DialogXRuntimeContext {
    lateinit var appContext: Context
}
