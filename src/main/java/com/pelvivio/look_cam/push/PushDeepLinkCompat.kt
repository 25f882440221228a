/*
 * Turns an `agoo` deep-link VIEW intent into the app's own push extras so later code only reads
 * one format. normalizeIntent first checks the action and URI with shouldHandle. It then has
 * resolveRoute build a PushRoute, trying the URI query first, then a legacy JSON message body,
 * then a fixed set of string extras. Finally it hands the route to PushIntentPayloadWriter.
 * resolveRoute is internal and takes plain values, so the same lookup runs without an Intent.
 */
package com.pelvivio.look_cam.push

import android.content.Intent
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import org.json.JSONObject

object PushDeepLinkCompat {
    private const val SCHEME_AGOO = "agoo"
    private const val PATH_THIRD_PUSH = "/thirdpush"
    /**
     * Finds a deviceid field in raw or escaped JSON: for `\"deviceid\":\"ABC1\"` or
     * `"deviceid":"ABC1"` group 1 is ABC1.
     */
    private val legacyDeviceIdRegex = Regex("""deviceid\\?"\s*:\s*\\?"([^"\\]+)""")

    fun normalizeIntent(intent: Intent): Boolean {
        if (!shouldHandle(intent.action, intent.dataString)) return false
        // An intent that already carries the open-tab extra was normalized before, so its extras
        // are left alone and false is returned.
        if (intent.hasExtra(PushIntents.EXTRA_OPEN_TAB)) return false
        val route = resolveRoute(
            action = intent.action,
            dataString = intent.dataString,
            extras = collectStringExtras(intent),
        ) ?: return false
        PushIntentPayloadWriter.writeRoute(intent, route)
        return true
    }

    internal fun resolveRoute(
        action: String?,
        dataString: String?,
        extras: Map<String, String>,
    ): PushRouteMapper.PushRoute? {
        if (!shouldHandle(action, dataString)) return null
        // The first source that yields a route wins. The URI query prefers title over
        // notificationTitle, while plain extras prefer notificationTitle.
        return routeFromUriString(dataString)
            ?: routeFromLegacyMessageBody(extras)
            ?: extras.takeIf { it.isNotEmpty() }?.let {
                PushRouteMapper.fromFcmData(it, notificationTitle = extras["notificationTitle"] ?: extras["title"])
            }
    }

    private fun shouldHandle(action: String?, dataString: String?): Boolean {
        if (!Intent.ACTION_VIEW.equals(action, ignoreCase = true)) return false
        val uri = runCatching { java.net.URI(requireNotNull(dataString)) }.getOrNull() ?: return false
        return SCHEME_AGOO.equals(uri.scheme, ignoreCase = true) && uri.path == PATH_THIRD_PUSH
    }

    private fun routeFromUriString(dataString: String?): PushRouteMapper.PushRoute? {
        val uri = runCatching { java.net.URI(requireNotNull(dataString)) }.getOrNull() ?: return null
        val map = linkedMapOf<String, String>()
        val query = uri.rawQuery?.trim().orEmpty()
        if (query.isBlank()) return null
        query.split('&').forEach { pair ->
            if (pair.isBlank()) return@forEach
            // The pair is split at its first '=', so `url=a=b` gives key url and value `a=b`. A
            // pair with no '=' gets an empty value and is dropped below.
            val idx = pair.indexOf('=')
            val rawKey = if (idx >= 0) pair.substring(0, idx) else pair
            val rawValue = if (idx >= 0) pair.substring(idx + 1) else ""
            val key = decodeComponent(rawKey)
            val value = decodeComponent(rawValue)
            // Blank keys or values, such as `c=%20`, are skipped. A repeated key keeps its last
            // value.
            if (key.isNotBlank() && value.isNotBlank()) {
                map[key] = value
            }
        }
        return map.takeIf { it.isNotEmpty() }?.let {
            PushRouteMapper.fromFcmData(it, notificationTitle = it["title"] ?: it["notificationTitle"])
        }
    }

    private fun routeFromLegacyMessageBody(extras: Map<String, String>): PushRouteMapper.PushRoute? {
        val rawBody = extras[PushIntents.EXTRA_LEGACY_MESSAGE_BODY]?.trim().orEmpty()
        if (rawBody.isBlank()) return null
        // Expects `extra.transmission` to be a string holding a second JSON object with deviceid.
        // Any parse failure or blank result falls back to the regex over the raw body.
        val deviceId = runCatching {
            val json = JSONObject(rawBody)
            json.optJSONObject("extra")
                ?.optString("transmission")
                ?.trim()
                ?.takeIf { it.isNotBlank() }
                ?.let { JSONObject(it).optString("deviceid").trim() }
                ?.takeIf { it.isNotBlank() }
        }.getOrNull() ?: legacyDeviceIdRegex.find(rawBody)?.groupValues?.getOrNull(1)?.trim()
            ?.takeIf { it.isNotBlank() }
        return deviceId?.let {
            PushRouteMapper.PushRoute(
                target = PushRouteMapper.PushTarget.Preview,
                deviceId = it,
                url = null,
                previewUrls = emptyList(),
                title = null,
            )
        }
    }

    private fun collectStringExtras(intent: Intent): Map<String, String> {
        val keys = listOf(
            PushIntents.EXTRA_LEGACY_MESSAGE_BODY,
            "payload",
            "body",
            "deviceId",
            "deviceid",
            "devid",
            "target",
            "openTab",
            "tab",
            "url",
            "link",
            "webUrl",
            "openUrl",
            "fileUrl",
            "fileurls",
            "imageUrl",
            "pictureUrl",
            "snapshotUrl",
            "mediaUrl",
            "title",
            "notificationTitle",
        )
        // Only the listed keys are read. getStringExtra gives null for values that are not
        // strings, and those, like blank values, are left out.
        return keys.mapNotNull { key ->
            intent.getStringExtra(key)?.trim()?.takeIf { it.isNotBlank() }?.let { key to it }
        }.toMap()
    }

    /**
     * URLDecoder also turns '+' into a space. On a malformed escape such as `%zz` the raw text is
     * kept.
     */
    private fun decodeComponent(raw: String): String =
        runCatching { URLDecoder.decode(raw, StandardCharsets.UTF_8.name()) }
            .getOrDefault(raw)
}
