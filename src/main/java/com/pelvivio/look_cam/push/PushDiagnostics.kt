/*
 * Logs one info line at startup describing the Firebase setup. It reads the first FirebaseApp's
 * options and hands them, with fixed app identifiers, to PushDiagnosticsFormatter. A missing
 * FirebaseApp leaves projectId, app id and sender id null.
 */
package com.pelvivio.look_cam.push

import android.content.Context
import com.google.firebase.FirebaseApp
import com.pelvivio.look_cam.common.log.Logger

object PushDiagnostics {
    private const val TAG = "PushDiagnostics"

    fun logStartupSummary(
        context: Context,
        logger: Logger,
        oemId: Int,
    ) {
        val app = FirebaseApp.getApps(context).firstOrNull()
        val options = app?.options
        logger.i(
            TAG,
            PushDiagnosticsFormatter.formatStartupSummary(
                flavorName = "LookCam".ifBlank { "LookCam" },
                applicationId = "com.view.ppcs",
                inferredGoogleServicesPath = PushDiagnosticsFormatter.inferGoogleServicesPath("com.view.ppcs", oemId),
                projectId = options?.projectId,
                applicationIdFromFirebase = options?.applicationId,
                gcmSenderId = options?.gcmSenderId,
            ),
        )
    }
}
