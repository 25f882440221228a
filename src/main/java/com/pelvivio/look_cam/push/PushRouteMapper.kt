/*
 * Turns an FCM data map, plus the notification's title and body, into a PushRoute that says which
 * screen to open and with what device, link and preview files. fromFcmData first decodes an
 * optional base64 "payload" into a LegacyPayload. It then reads lowercased target and tab hints, a
 * web link and attachment URLs. The device id and title each come from a fallback chain, and the
 * target is picked by a fixed priority. The object keeps no state, and every helper depends only
 * on its arguments. Decoding goes through reflection, and its failures end in null rather than an
 * exception.
 */
package com.pelvivio.look_cam.push

import java.nio.charset.StandardCharsets

object PushRouteMapper {

    enum class PushTarget {
        Preview,      // 直播预览
        Cloud,        // 云存储
        MessageDetail, // 消息详情页（仅当消息含附件 URL）
        Message,      // 消息提醒列表 Tab
        Web            // 打开网页链接
    }

    /**
     * deviceId and title are null when blank; url carries the web link whatever the target is, and
     * previewUrls is empty unless attachment URLs were found.
     */
    data class PushRoute(
        val target: PushTarget,
        val deviceId: String?,
        val url: String?,
        val previewUrls: List<String> = emptyList(),
        val title: String?
    )

    /**
     * Built only from a decoded payload with at least one non-blank comma-separated part; deviceId
     * is always that first part.
     */
    data class LegacyPayload(
        val deviceId: String,
        val time: String?,
        val type: String?
    )

    fun fromFcmData(data: Map<String, String>, notificationTitle: String?, notificationBody: String? = null): PushRoute {
        /**
         * A missing or blank payload gives null, and only then can the Web and Preview branches
         * below be reached.
         */
        val payload = decodeLegacyPayload(data["payload"]?.trim())

        val explicitTarget = extractTargetHint(data)
        val openTabHint = extractTabHint(data)
        val marketingUrl = extractWebUrl(data)
        val attachmentUrls = extractPreviewUrls(
            data = data,
            fallbackUrl = marketingUrl,
            explicitTarget = explicitTarget,
            legacy = payload
        )

        /**
         * Sources are tried in order: legacy payload, three key spellings, then the first token of
         * the data body and of the notification body; for example a body "AB12-3 motion" gives
         * "AB12-3".
         */
        val deviceId =
            payload?.deviceId
                ?: data["deviceId"]
                ?: data["deviceid"]
                ?: data["devid"]
                ?: extractDeviceIdFromMessageBody(data["body"])
                ?: extractDeviceIdFromMessageBody(notificationBody)
                ?: ""
        /**
         * The "" fallback and whitespace-only ids become null here, so a blank id never reaches
         * the route.
         */
        val deviceIdOrNull = deviceId.trim().takeIf { it.isNotBlank() }

        val preferMessage = isMessageTarget(explicitTarget, openTabHint)

        /**
         * Cloud hints win even over attachments, and any attachment URL gives MessageDetail. Web
         * or Preview is possible only without a message hint, a legacy payload or a detail target.
         * For example, {target:"live"} alone gives Preview, but the same map with a valid payload
         * gives Message.
         */
        val target = when {
            isCloudTarget(explicitTarget, openTabHint, data) -> PushTarget.Cloud
            attachmentUrls.isNotEmpty() -> PushTarget.MessageDetail
            !preferMessage && payload == null && !isMessageDetailTarget(explicitTarget) -> {
                when {
                    !marketingUrl.isNullOrBlank() -> PushTarget.Web
                    isPreviewTarget(explicitTarget, openTabHint, data) -> PushTarget.Preview
                    else -> PushTarget.Message
                }
            }

            else -> PushTarget.Message
        }

        /**
         * Non-blank data keys take precedence over the notification's own title; a result that is
         * still blank becomes null in the route.
         */
        val title =
            data["title"]?.takeIf { it.isNotBlank() }?.trim()
                ?: data["notificationTitle"]?.takeIf { it.isNotBlank() }?.trim()
                ?: notificationTitle?.trim()

        return PushRoute(
            target = target,
            deviceId = deviceIdOrNull,
            url = marketingUrl,
            previewUrls = attachmentUrls,
            title = title?.takeIf { it.isNotBlank() }
        )
    }

    /**
     * The key order sets priority: the first key with a non-blank trimmed value wins.
     */
    private fun extractWebUrl(data: Map<String, String>): String? {
        val urlKeys = listOf("url", "link", "webUrl", "weburl", "openUrl", "jumpUrl")
        return urlKeys.firstNotNullOfOrNull { key -> data[key]?.trim()?.takeIf { it.isNotBlank() } }
    }

    /** 抽取消息详情里需要下载／预览的资源 URL（优先 fileUrl）。 */
    private fun extractPreviewUrls(
        data: Map<String, String>,
        fallbackUrl: String?,
        explicitTarget: String?,
        legacy: LegacyPayload?
    ): List<String> {
        val urlKeys = listOf(
            "fileUrl",
            "fileurl",
            "fileUrls",
            "fileurls",
            "imageUrl",
            "imageurl",
            "imgUrl",
            "",
            "pictureUrl",
            "pictureurl",
            "",
            "picurl",
            "snapshotUrl",
            "snapshoturl",
            "mediaUrl",
            "mediaurl"
        )

        // URLs from every listed key are concatenated in key order, so after distinct() the
        // earlier keys' URLs come first.
        val fromPayload = urlKeys.flatMap { key -> parseUrlList(data[key]) }
        if (fromPayload.isNotEmpty()) return fromPayload.distinct()

        // The web link is considered only when no attachment key produced a URL.
        if (!fallbackUrl.isNullOrBlank()) {
            val fb = fallbackUrl.trim()
            if (fb.isBlank()) return emptyList()

            // 仅在消息详情目标、旧版 payload 或链接像图片时才把网页链接当作预览资源
            if (isMessageDetailTarget(explicitTarget) || legacy != null || looksPreviewableUrl(fb)) {
                return listOf(fb)
            }
        }

        return emptyList()
    }

    /**
     * Accepts either a JSON-like array or a delimited string: one outer bracket pair and all
     * quotes are dropped, and "###", ";" and "," all act as separators. For example,
     * ["a.jpg","b.jpg"] gives a.jpg and b.jpg.
     */
    private fun parseUrlList(raw: String?): List<String> {
        val s = raw?.trim()
            .orEmpty()
            .removePrefix("[")
            .removeSuffix("]")
            .replace("\"", "")
            .replace("###", "\n")
            .replace(";", "\n")
            .replace(",", "\n")
        return s.lineSequence()
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
            .toList()
    }

    /**
     * The first key that is present wins even when its value is blank; a blank value then yields
     * null without falling through to later keys.
     */
    private fun extractTargetHint(data: Map<String, String>): String? {
        return (
            data["target"]
                ?: data["page"]
                ?: data["open"]
                ?: data["action"]
            )?.trim()?.lowercase()?.takeIf { it.isNotBlank() }
    }

    /**
     * openTab shadows tab the same way: a present but blank openTab gives null.
     */
    private fun extractTabHint(data: Map<String, String>): String? {
        return (data["openTab"] ?: data["tab"])?.trim()?.lowercase()?.takeIf { it.isNotBlank() }
    }

    private fun isCloudTarget(
        explicitTarget: String?,
        openTabHint: String?,
        data: Map<String, String>
    ): Boolean {
        // Flag keys count only as "1" or a case-insensitive "true"; any other value, or an absent
        // key, is false.
        return explicitTarget in setOf("cloud", "videos", "video", "cloudsd") ||
            openTabHint == "videos" ||
            data["openCloud"]?.trim()?.let { it == "1" || it.equals("true", ignoreCase = true) } == true ||
            data["cloud"]?.trim()?.let { it == "1" || it.equals("true", ignoreCase = true) } == true
    }

    private fun isPreviewTarget(
        explicitTarget: String?,
        openTabHint: String?,
        data: Map<String, String>
    ): Boolean {
        return explicitTarget in setOf("preview", "live", "device", "play") ||
            openTabHint == "device" ||
            data["openPreview"]?.trim()?.let { it == "1" || it.equals("true", ignoreCase = true) } == true
    }

    private fun isMessageTarget(explicitTarget: String?, openTabHint: String?): Boolean {
        return explicitTarget in setOf("message", "msg", "messages") || openTabHint == "message"
    }

    private fun isMessageDetailTarget(explicitTarget: String?): Boolean {
        return explicitTarget in setOf(
            "message_detail",
            "messagedetail",
            "message_preview",
            "messagepreview",
            "alarm",
            "alarm_message",
            "alarmmessage"
        )
    }

    private fun looksPreviewableUrl(url: String): Boolean {
        val cleaned = url.substringBefore('?').substringBefore('#').lowercase()
        return cleaned.endsWith(".jpg") ||
            cleaned.endsWith(".jpeg") ||
            cleaned.endsWith(".png") ||
            cleaned.endsWith("") ||
            cleaned.endsWith(".gif") ||
            cleaned.endsWith(".bmp") ||
            cleaned.endsWith(".heic") ||
            cleaned.endsWith(".heif")
    }

    /**
     * 只在 body 像「SN ...」时才解析，避免把「物体触发」等纯文案当成 deviceId。
     */
    private fun extractDeviceIdFromMessageBody(raw: String?): String? {
        val s = raw?.trim().orEmpty()
        if (s.isBlank()) return null
        // Only the text before the first space or newline is examined.
        val first = s.substringBefore(' ').substringBefore('\n').trim()
        // Tokens shorter than four characters are rejected.
        if (first.length < 4) return null
        val allowed = first.all { it.isLetterOrDigit() || it == '-' || it == '_' }
        if (!allowed) return null
        // Letters alone are not enough: "物体触发" passes the length and character checks, yet has no
        // digit, '-' or '_', so it gives null.
        val looksLikeDeviceId = first.any { it.isDigit() } || first.contains('-') || first.contains('_')
        return if (looksLikeDeviceId) first else null
    }

    /**
     * The decoded text is treated as a list like ["id","time","type"]. Brackets and quotes are
     * removed everywhere, it is split on commas, and blank parts are dropped before indexing.
     */
    private fun decodeLegacyPayload(payloadBase64: String?): LegacyPayload? {
        if (payloadBase64.isNullOrBlank()) return null

        // Any exception while decoding or parsing becomes a null payload.
        return runCatching {
            val decoded = decodeBase64ToUtf8OrNull(payloadBase64)?.trim().orEmpty()
            if (decoded.isBlank()) return@runCatching null

            decoded
                .replace("[", "")
                .replace("]", "")
                .replace("\"", "")
                .trim()
                .takeIf { it.isNotBlank() }
                ?.split(",")
                ?.map { it.trim() }
                ?.filter { it.isNotBlank() }
                ?.let { parts ->
                    val deviceIdPart = parts.getOrNull(0) ?: return@let null
                    LegacyPayload(
                        deviceId = deviceIdPart,
                        time = parts.getOrNull(1)?.takeIf { it.isNotBlank() },
                        type = parts.getOrNull(2)?.takeIf { it.isNotBlank() }
                    )
                }
        }.getOrNull()
    }

    /** 优先标准 MIME 解码（兼容含换行的 base64），失败再退回 Android 默认解码。 */
    private fun decodeBase64ToUtf8OrNull(payloadBase64: String): String? {
        // The java.util decoder is tried first and the Android one second; null from both means no
        // payload.
        val bytes = decodeWithJavaUtilBase64(payloadBase64) ?: decodeWithAndroidUtilBase64(payloadBase64) ?: return null
        return runCatching { String(bytes, StandardCharsets.UTF_8) }.getOrNull()
    }

    /**
     * 反射调用 java.util.Base64：优先 getMimeDecoder，其次 getDecoder。
     */
    private fun decodeWithJavaUtilBase64(payloadBase64: String): ByteArray? {
        // Reflection means a missing class or method ends in null here instead of a linkage error.
        return runCatching {
            val clazz = Class.forName("java.util.Base64")
            val getDecoder =
                runCatching { clazz.getMethod("getMimeDecoder") }.getOrElse { clazz.getMethod("getDecoder") }
            // getMimeDecoder and getDecoder are static, so they are invoked with a null receiver.
            val decoder = getDecoder.invoke(null)
            val decode = decoder.javaClass.getMethod("decode", String::class.java)
            decode.invoke(decoder, payloadBase64) as ByteArray
        }.getOrNull()
    }

    private fun decodeWithAndroidUtilBase64(payloadBase64: String): ByteArray? {
        return runCatching {
            val clazz = Class.forName("android.util.Base64")
            val m = clazz.getMethod("decode", String::class.java, Int::class.javaPrimitiveType)
            // The DEFAULT flag is read at runtime rather than hard-coded, and passed as decode's
            // flags argument.
            val defaultConstant = clazz.getField("DEFAULT").getInt(null)
            m.invoke(null, payloadBase64, defaultConstant) as ByteArray
        }.getOrNull()
    }
}
