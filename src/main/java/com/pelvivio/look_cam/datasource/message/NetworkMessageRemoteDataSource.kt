/*
 * Fetches the latest alarm messages for one device from a remote API and turns them into entities.
 * Inputs are trimmed, then an ordered parameter map is built and signed with an MD5 over its
 * sorted values plus a token before the service call. A nonzero retCode or a thrown error becomes
 * an AppResult.Error, while cancellation is rethrown. On success, items without a device id and
 * blank file URLs are dropped.
 */
package com.pelvivio.look_cam.datasource.message

import com.pelvivio.look_cam.common.R
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.network.NetworkErrorMapper
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.network.api.NetworkClient
import com.pelvivio.look_cam.network.api.message.MessageApiService
import com.pelvivio.look_cam.network.api.message.QueryMsgFileDto
import com.pelvivio.look_cam.network.api.message.QueryMsgItemDto
import java.security.MessageDigest
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException

class NetworkMessageRemoteDataSource(
    private val baseUrl: String,
    private val logger: Logger,
    private val legacyNetworkClient: NetworkClient
) : MessageRemoteDataSource {

    /**
     * The service is created on first access, so constructing this class does not touch the
     * network client.
     */
    private val api: MessageApiService by lazy { legacyNetworkClient.create(MessageApiService::class.java) }

    private companion object {
        private const val TAG = "NetworkMessageRemoteDS"
        private const val SIGN_TOKEN = "YOUR_SIGN_TOKEN"
        private const val LOAD_TYPE_LATEST = "3"
        private const val FIRST_MESSAGE_ID = "0"
        private const val PAGE_SIZE = "100"
    }

    override suspend fun fetchLatestMessages(
        deviceId: String,
        password: String
    ): AppResult<List<RemoteAlarmMessageEntity>> {
        val normalizedDeviceId = deviceId.trim()
        // A blank password is replaced by a fixed default instead of being rejected.
        val normalizedPassword = password.trim().ifBlank { "123456" }
        // This is checked after trimming, so an id of "  " is rejected without any network call.
        if (normalizedDeviceId.isBlank()) {
            return AppResult.Error(
                message = UiText.Resource(R.string.common_error_unexpected)
            )
        }
        return runCatching {
            val params = linkedMapOf(
                "timestamp" to System.currentTimeMillis().toString(),
                "loadType" to LOAD_TYPE_LATEST,
                "id" to FIRST_MESSAGE_ID,
                "pageSize" to PAGE_SIZE,
                "deviceid" to normalizedDeviceId,
                "password" to normalizedPassword
            )
            // The sign is computed before it is inserted, so it covers only the six other
            // parameters.
            params["sign"] = buildSign(params)
            val response = api.queryMsg(params)
            // Any nonzero retCode returns an Error carrying that code, and the response data is
            // not parsed.
            if (response.retCode != 0) {
                logger.w(
                    TAG,
                    "queryMessages failed: deviceId=$normalizedDeviceId retCode=${response.retCode}"
                )
                return@runCatching AppResult.Error(
                    code = response.retCode,
                    message = UiText.Resource(R.string.common_error_unexpected)
                )
            }
            AppResult.Success(parseMessages(response.data))
        }.getOrElse { throwable ->
            if (throwable is CancellationException) throw throwable
            val mapped = NetworkErrorMapper.toAppError(throwable)
            // Server errors are logged with the base URL but without the throwable; other failures
            // include the throwable.
            if (NetworkErrorMapper.isServerError(mapped.code)) {
                logger.w(
                    TAG,
                    "queryMessages.http.5xx deviceId=$normalizedDeviceId code=${mapped.code} " +
                        "baseUrl=$baseUrl"
                )
            } else {
                logger.w(
                    TAG,
                    "queryMessages exception: deviceId=$normalizedDeviceId code=${mapped.code}",
                    throwable
                )
            }
            mapped
        }
    }

    private fun parseMessages(data: List<QueryMsgItemDto>): List<RemoteAlarmMessageEntity> {
        return data.mapNotNull { item ->
            val deviceId = item.deviceid.orEmpty().trim()
            // Items with a null or blank device id are skipped, so the result can be shorter than
            // the response list.
            if (deviceId.isBlank()) return@mapNotNull null
            RemoteAlarmMessageEntity(
                id = item.id,
                datetime = item.uploadtime.orEmpty().trim(),
                deviceId = deviceId,
                type = item.name,
                lat = item.lat,
                lng = item.lon,
                fileUrls = parseFileUrls(item.list)
            )
        }
    }

    private fun parseFileUrls(list: List<QueryMsgFileDto>): List<String> {
        // Null, empty or whitespace-only URLs are skipped, and the rest are kept trimmed.
        return list.mapNotNull { file ->
            file.fileUrl?.trim()?.takeIf { it.isNotBlank() }
        }
    }

    // Values ordered by lower-cased key, concatenated, token appended, then MD5 as lowercase hex.
    private fun buildSign(params: Map<String, String>): String {
        // Sorting by lower-cased key gives the order deviceid, id, loadType, pageSize, password,
        // timestamp, and the values are joined in that order with no separator.
        val source = params.toSortedMap(compareBy<String> { it.lowercase(Locale.getDefault()) }).values.joinToString(
            separator = "",
            postfix = SIGN_TOKEN
        )
        // MD5 always yields 16 bytes.
        val bytes = MessageDigest.getInstance("MD5").digest(source.toByteArray(Charsets.US_ASCII))
        // Masking with 0xFF turns a signed byte such as -1 into 255, which formats as "ff", so the
        // result is 32 hex characters.
        return bytes.joinToString(separator = "") { byte ->
            String.format(Locale.getDefault(), "%02x", byte.toInt() and 0xFF)
        }
    }
}
