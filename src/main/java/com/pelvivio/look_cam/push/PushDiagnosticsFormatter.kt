/*
 * Builds the space-separated `push.startup` key=value summary line. A null Firebase field is
 * printed as the literal text `null`, so every key is always present. inferGoogleServicesPath
 * supplies the googleServices value and returns the same path string for any input.
 */
package com.pelvivio.look_cam.push

object PushDiagnosticsFormatter {
    fun formatStartupSummary(
        flavorName: String,
        applicationId: String,
        inferredGoogleServicesPath: String,
        projectId: String?,
        applicationIdFromFirebase: String?,
        gcmSenderId: String?,
    ): String = buildString {
        append("push.startup flavor=")
        append(flavorName)
        append(" appId=")
        append(applicationId)
        append(" googleServices=")
        append(inferredGoogleServicesPath)
        append(" projectId=")
        append(projectId ?: "null")
        append(" firebaseAppId=")
        append(applicationIdFromFirebase ?: "null")
        append(" gcmSenderId=")
        append(gcmSenderId ?: "null")
    }

    fun inferGoogleServicesPath(applicationId: String, oemId: Int): String =
        "app/src/LookCam/google-services.json"
}
