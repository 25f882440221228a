/*
 * Writes a PushRoute into an Intent as the flat extras named in PushIntents. Setting
 * EXTRA_OPEN_TAB here is what makes PushDeepLinkCompat.normalizeIntent skip the intent on a second
 * pass. Tab and target are always written. Device id, URL, URL list and title are written only
 * when non-blank after trimming, so readers must accept their absence.
 */
package com.pelvivio.look_cam.push

import android.content.Intent

object PushIntentPayloadWriter {
    fun writeRoute(intent: Intent, route: PushRouteMapper.PushRoute) {
        // Message, MessageDetail and Web all open the message tab; only EXTRA_TARGET tells them
        // apart. Both `when` blocks have no else branch, so a new PushTarget must be added here
        // before it compiles.
        intent.putExtra(
            PushIntents.EXTRA_OPEN_TAB,
            when (route.target) {
                PushRouteMapper.PushTarget.Preview -> PushIntents.TAB_DEVICE
                PushRouteMapper.PushTarget.Cloud -> PushIntents.TAB_VIDEOS
                PushRouteMapper.PushTarget.Message,
                PushRouteMapper.PushTarget.MessageDetail,
                PushRouteMapper.PushTarget.Web,
                -> PushIntents.TAB_MESSAGE
            },
        )
        intent.putExtra(
            PushIntents.EXTRA_TARGET,
            when (route.target) {
                PushRouteMapper.PushTarget.Preview -> PushIntents.TARGET_PREVIEW
                PushRouteMapper.PushTarget.Cloud -> PushIntents.TARGET_CLOUD
                PushRouteMapper.PushTarget.MessageDetail -> PushIntents.TARGET_MESSAGE_DETAIL
                PushRouteMapper.PushTarget.Message -> PushIntents.TARGET_MESSAGE
                PushRouteMapper.PushTarget.Web -> PushIntents.TARGET_WEB
            },
        )
        route.deviceId?.trim()?.takeIf { it.isNotBlank() }?.let { intent.putExtra(PushIntents.EXTRA_DEVICE_ID, it) }
        route.url?.trim()?.takeIf { it.isNotBlank() }?.let { intent.putExtra(PushIntents.EXTRA_URL, it) }
        // Entries are trimmed and blank ones removed. If none remain, no list extra is set at all
        // rather than an empty list.
        val previewUrls = route.previewUrls.mapNotNull { it.trim().takeIf { value -> value.isNotBlank() } }
        if (previewUrls.isNotEmpty()) {
            intent.putStringArrayListExtra(PushIntents.EXTRA_URL_LIST, ArrayList(previewUrls))
        }
        route.title?.trim()?.takeIf { it.isNotBlank() }?.let { intent.putExtra(PushIntents.EXTRA_TITLE, it) }
    }
}
