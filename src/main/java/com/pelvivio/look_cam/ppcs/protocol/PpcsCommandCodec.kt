/*
 * Sends PPCS commands through a session and turns the replies into typed results or loose value
 * maps. Raw JSON text is parsed into an envelope whose values are plain Kotlin types (Map, List,
 * String, Boolean, Long, Double). When a typed view is needed, those values are turned back into
 * kotlinx JsonElements. Each send path ends in decodeTypedResult, which turns decoder exceptions
 * into DecodeFailed instead of letting them propagate.
 */
package com.pelvivio.look_cam.ppcs.protocol

import com.pelvivio.look_cam.common.time.TimeUtil
import com.pelvivio.look_cam.ppcs.session.PpcsCommandRequest
import com.pelvivio.look_cam.ppcs.session.PpcsCommandResponse
import com.pelvivio.look_cam.ppcs.session.PpcsCommandResult
import com.pelvivio.look_cam.ppcs.session.PpcsSessionManager
import com.pelvivio.look_cam.ppcs.session.PpcsSessionPostLoginContext
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * 在保留 [PpcsCommandResult.NotConnected] / [PpcsCommandResult.Timeout]
 * 语义的同时，把成功响应映射为业务层需要的返回值。
 */
suspend inline fun <R> PpcsCommandResult.foldOneWayCommandResult(
    onSuccess: suspend () -> R,
    onFailure: suspend (PpcsCommandResult) -> R,
): R = when (this) {
    is PpcsCommandResult.Success -> onSuccess()
    // Both non-success cases go to onFailure with the original result, so the caller can still
    // tell a timeout from a missing connection.
    PpcsCommandResult.NotConnected,
    PpcsCommandResult.Timeout -> onFailure(this)
}

/**
 * 把设备原始 JSON 响应解析为通用命令包络。
 *
 * 响应无法解析或不是 JSON 对象时返回 null；缺少 `cmd` 时 commandName 为空字符串。
 */
fun parseCommandEnvelope(rawJson: String, rawPayload: ByteArray? = null): PpcsParsedCommandEnvelope? {
    // jsonObject throws for arrays and primitives, so non-object JSON and malformed text both end
    // in the null return.
    val payload = runCatching {
        ppcsCommandJson.parseToJsonElement(rawJson).jsonObject
    }.getOrNull() ?: return null

    // A missing or JSON-null cmd gives an empty command name. values holds converted Kotlin
    // values, not JsonElements.
    return PpcsParsedCommandEnvelope(
        cmd = payload["cmd"]?.jsonPrimitive?.contentOrNull.orEmpty(),
        response = PpcsCommandResponse(
            rawJson = rawJson,
            values = payload.toLinkedMap(),
            rawPayload = rawPayload,
        ),
    )
}

/**
 * 使用指定的反序列化策略将统一响应的负载映射为类型化对象。
 */
fun <T> PpcsCommandResponse.decodePayload(deserializer: DeserializationStrategy<T>): T {
    // The element comes from toPayloadJsonElement, so the raw text is re-parsed whenever it is
    // present.
    return ppcsCommandResponseJson.decodeFromJsonElement(deserializer, toPayloadJsonElement())
}

/**
 * 将统一响应的负载映射为类型化对象。
 */
inline fun <reified T> PpcsCommandResponse.decodePayload(): T {
    return ppcsCommandResponseJson.decodeFromJsonElement(toPayloadJsonElement())
}

/**
 * 发送命令并把响应解析为调用方指定的类型化结果。
 */
suspend fun <T> PpcsSessionManager.sendDecodedCommand(
    request: PpcsCommandRequest,
    decoder: PpcsCommandDecoder<T>,
): PpcsTypedCommandResult<T> {
    return sendCommand(request).decodeTypedResult(decoder)
}

/**
 * 使用 [PpcsJsonCommandRequest] 作为业务侧入口。
 */
suspend fun <T> PpcsSessionManager.sendDecodedCommand(
    virtualDeviceId: String,
    request: PpcsJsonCommandRequest,
    waitForCmd: String?,
    timeoutMs: Long,
    decoder: PpcsCommandDecoder<T>,
    timezoneHours: Int = TimeUtil.currentTimezoneOffsetHours(),
): PpcsTypedCommandResult<T> {
    // The timezone default is evaluated on each call, so it follows the device's current offset.
    return sendDecodedCommand(
        request = request.toCommandRequest(
            virtualDeviceId = virtualDeviceId,
            waitForCmd = waitForCmd,
            timeoutMs = timeoutMs,
            timezoneHours = timezoneHours,
        ),
        decoder = decoder,
    )
}

/**
 * 使用登录后上下文中的 [PpcsSessionPostLoginContext.virtualDeviceId] 发送命令并解码响应。
 */
suspend fun <T> PpcsSessionPostLoginContext.sendDecodedCommand(
    request: PpcsJsonCommandRequest,
    waitForCmd: String?,
    timeoutMs: Long,
    decoder: PpcsCommandDecoder<T>,
    timezoneHours: Int = TimeUtil.currentTimezoneOffsetHours(),
): PpcsTypedCommandResult<T> = sendCommand(
    request.toCommandRequest(
        virtualDeviceId = virtualDeviceId,
        waitForCmd = waitForCmd,
        timeoutMs = timeoutMs,
        timezoneHours = timezoneHours,
    ),
).decodeTypedResult(decoder)

/**
 * Any Throwable thrown by decode becomes DecodeFailed, which carries the decoder's commandName and
 * a log summary of the response. Timeout and NotConnected map one to one.
 */
private fun <T> PpcsCommandResult.decodeTypedResult(decoder: PpcsCommandDecoder<T>): PpcsTypedCommandResult<T> {
    return when (this) {
        is PpcsCommandResult.Success -> try {
            PpcsTypedCommandResult.Success(decoder.decode(response))
        } catch (throwable: Throwable) {
            PpcsTypedCommandResult.DecodeFailed(
                commandName = decoder.commandName,
                rawSummary = response.toSafeLogSummary(),
                cause = throwable,
            )
        }

        PpcsCommandResult.Timeout -> PpcsTypedCommandResult.Timeout
        PpcsCommandResult.NotConnected -> PpcsTypedCommandResult.NotConnected
    }
}

/**
 * 只关心执行结果的命令入口。
 */
suspend fun PpcsSessionManager.sendOneWayCommand(
    virtualDeviceId: String,
    request: PpcsJsonCommandRequest,
    timezoneHours: Int = TimeUtil.currentTimezoneOffsetHours(),
): PpcsCommandResult {
    // Builds the request with no waitForCmd and a zero timeoutMs, and returns the session result
    // unchanged.
    return sendCommand(
        request = request.toCommandRequest(
            virtualDeviceId = virtualDeviceId,
            waitForCmd = null,
            timeoutMs = 0L,
            timezoneHours = timezoneHours,
        ),
    )
}

/**
 * Non-Long numbers are truncated; for example 3.9 gives 3. Strings must parse as whole numbers, so
 * "12" gives 12 but "1.5" gives 0. null and any other type also give 0.
 */
fun Any?.toLongValue(): Long {
    return when (this) {
        is Long -> this
        is Int -> toLong()
        is Number -> toLong()
        is String -> toLongOrNull() ?: 0L
        else -> 0L
    }
}

/**
 * A Long outside the Int range keeps only its low 32 bits. Unparsable strings and other types give
 * defaultValue.
 */
fun Any?.toIntValue(defaultValue: Int = 0): Int {
    return when (this) {
        is Int -> this
        is Long -> toInt()
        is Number -> toInt()
        is String -> toIntOrNull() ?: defaultValue
        else -> defaultValue
    }
}

/**
 * LinkedHashMap keeps the JSON key order, and nested values are converted recursively.
 */
internal fun JsonObject.toLinkedMap(): Map<String, Any?> = LinkedHashMap<String, Any?>().apply {
    this@toLinkedMap.forEach { (key, value) ->
        put(key, value.toPpcsValue())
    }
}

internal fun Map<String, Any?>.toJsonObject(): JsonObject = JsonObject(
    entries.associate { (key, value) -> key to value.toPayloadJsonElement() }
)

/**
 * opt stores values as org.json returns them; nested JSONObject and JSONArray are only converted
 * later, by toPayloadJsonElement.
 */
internal fun JSONObject.toLinkedMap(): Map<String, Any?> = LinkedHashMap<String, Any?>().apply {
    val iterator = this@toLinkedMap.keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        put(key, this@toLinkedMap.opt(key))
    }
}

/**
 * rawJson takes priority, and values is used only when there is no raw text. Invalid rawJson makes
 * the parse throw.
 */
fun PpcsCommandResponse.toPayloadJsonElement(): JsonElement {
    return rawJson?.let(ppcsCommandResponseJson::parseToJsonElement) ?: values.toJsonObject()
}

/**
 * Null map keys become empty strings. Any unrecognized type becomes a JSON string of its
 * toString().
 */
private fun Any?.toPayloadJsonElement(): JsonElement {
    return when (this) {
        null -> JsonNull
        is JsonElement -> this
        is Map<*, *> -> JsonObject(
            entries.associate { (key, value) ->
                key?.toString().orEmpty() to value.toPayloadJsonElement()
            }
        )

        is List<*> -> JsonArray(map { it.toPayloadJsonElement() })

        is JSONArray -> JsonArray(
            buildList {
                // JSONArray is not a List, so it is walked by index.
                for (index in 0 until this@toPayloadJsonElement.length()) {
                    add(this@toPayloadJsonElement.opt(index).toPayloadJsonElement())
                }
            }
        )

        is JSONObject -> toLinkedMap().toJsonObject()
        is Boolean -> JsonPrimitive(this)
        is Number -> JsonPrimitive(this)
        else -> JsonPrimitive(toString())
    }
}

private fun JsonElement.toPpcsValue(): Any? {
    return when (this) {
        JsonNull -> null
        is JsonObject -> toLinkedMap()
        is JsonArray -> map { it.toPpcsValue() }
        is JsonPrimitive -> toPrimitiveValue()
    }
}

/**
 * Quoted JSON values stay strings even when numeric. Unquoted values are tried as Boolean, then
 * Long, then Double; for example 42 gives Long 42 and 4.5 gives Double 4.5.
 */
private fun JsonPrimitive.toPrimitiveValue(): Any? {
    if (isString) return content
    return booleanOrNull ?: longOrNull ?: doubleOrNull ?: contentOrNull
}
