/*
 * Sends the FCM token and device ids to the push backend as a signed form body. The token and ids
 * are trimmed first, and a blank token is rejected before any network call. The code then builds
 * the request fields from the project id, locale and current time, adds an MD5 signature over
 * them, and posts through a lazily created PushApiService. A non-zero retCode or a thrown error
 * becomes an AppResult.Error.
 */
package com.pelvivio.look_cam.push

import com.pelvivio.look_cam.common.R
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.network.NetworkErrorMapper
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.network.api.NetworkClient
import com.pelvivio.look_cam.network.api.push.PushApiService
import java.security.MessageDigest
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException

/**
 * 真实推送仓库实现
 *
 * 负责什么：
 * - 作为 PushRepository 的网络实现类，上传 FCM token 与设备列表。
 */
class NetworkPushRepository(
    private val baseUrl: String,
    private val logger: Logger,
    private val projectId: Int,
    private val legacyNetworkClient: NetworkClient,
) : PushRepository {
    /**
     * The service is created on first use, not when the repository is constructed.
     */
    private val api: PushApiService by lazy {
        legacyNetworkClient.create(PushApiService::class.java)
    }



    override suspend fun uploadFcmToken(
        token: String,
        deviceIds: List<String>,
    ): AppResult<Unit> {
        val normalizedToken = token.trim()
        // Blank ids are dropped, so [" a ", ""] becomes ["a"].
        val normalizedDeviceIds = deviceIds
            .map { it.trim() }
            .filter { it.isNotBlank() }
        if (normalizedToken.isBlank()) {
            return AppResult.Error(
                message = UiText.Resource(R.string.common_error_unexpected),
            )
        }
        return try {
            // An empty list is sent as an empty string, and ["a","b"] becomes "a,b".
            val devices = if (normalizedDeviceIds.isEmpty()) {
                ""
            } else {
                normalizedDeviceIds.joinToString(",")
            }
            val appId = legacyAppId(projectId)
            val secretKey = PushSecrets.fcmSecretKey(projectId)
            // Removes trailing slashes from the base URL, which is used only in the log line
            // below.
            val baseEndpoint = baseUrl.trimEnd('/')
            // Only the first 12 characters of the token are logged.
            logger.i(
                TAG,
                "uploadFcmToken.prepare " +
                    "endpoint=$baseEndpoint/pushAction/api/uploadToken " +
                    "oemId=$projectId appId=$appId devices=$normalizedDeviceIds " +
                    "tokenPrefix=${normalizedToken.take(12)}",
            )
            val rawParams = linkedMapOf(
                "token" to normalizedToken,
                "devices" to devices,
                "appId" to appId,
                "appType" to "3",
                "secretKey" to secretKey,
                "language" to legacyLanguageIndex(Locale.getDefault()).toString(),
                "timestamp" to System.currentTimeMillis().toString(),
            )
            // Signed form body: parameter values sorted by key + SIGN_TOKEN.
            val params = rawParams.plus("sign" to buildSign(rawParams))
            val response = api.uploadToken(params)
            // Any non-zero retCode is treated as failure, and the server code is carried in the
            // error.
            if (response.retCode != 0) {
                logger.w(
                    TAG,
                    "uploadFcmToken failed: retCode=${response.retCode} devices=${normalizedDeviceIds.size}",
                )
                return AppResult.Error(
                    code = response.retCode,
                    message = UiText.Resource(R.string.common_error_unexpected),
                )
            }
            AppResult.Success(Unit)
        } catch (throwable: Throwable) {
            // Cancellation is rethrown so coroutine cancellation still propagates instead of being
            // mapped to an error.
            if (throwable is CancellationException) throw throwable
            logger.w(TAG, "uploadFcmToken exception", throwable)
            NetworkErrorMapper.toAppError(throwable)
        }
    }

    /**
     * oemIds 3, 5 and 6 share one appId, and every other id gets the second value.
     */
    private fun legacyAppId(oemId: Int): String {
        return when (oemId) {
            3, 5, 6 -> "com.view.aiboxcam.activity.MainActivity"
            else -> "com.view.ppcs.activity.MainActivity"
        }
    }

    private fun buildSign(params: Map<String, String>): String {
        // Values are ordered by their keys, so {b=2, a=1} gives "12" plus SIGN_TOKEN, whatever the
        // insertion order.
        val raw = params.toSortedMap().values.joinToString(separator = "") + SIGN_TOKEN
        val digest = MessageDigest.getInstance("MD5").digest(raw.toByteArray(Charsets.US_ASCII))
        // Masking with 0xFF makes each byte unsigned, so a byte of -1 prints as "ff"; the result
        // is 32 lowercase hex characters.
        return digest.joinToString(separator = "") { byte ->
            "%02x".format(Locale.getDefault(), byte.toInt() and 0xFF)
        }
    }

    private fun legacyLanguageIndex(locale: Locale): Int {
        val supported = listOf(
            "en",
            "zh",
            "zh-Hant",
            "de",
            "fr",
            "it",
            "es",
            "ru",
            "el",
            "fi",
            "da",
            "pt",
            "sk",
            "sv",
            "bg",
            "hr",
            "cs",
            "pl",
        )
        // Exact tag first, then language-script, then language, else en; the result is 1-based.
        // E.g. de-DE matches de at 3 and returns 4; ja returns 1.
        val tag = locale.toLanguageTag()
        // For zh-Hant-TW, the full tag misses, then "zh-Hant" matches at index 2, so the method
        // returns 3.
        val language = locale.language
        val index = supported.indexOf(tag)
            .takeIf { it != -1 }
            ?: supported.indexOf("$language-${locale.script}").takeIf { it != -1 }
            ?: supported.indexOf(language).takeIf { it != -1 }
            ?: 0
        return index + 1
    }

    private companion object {
        private const val TAG = "NetworkPushRepository"
        /**
         * This value is appended after the sorted parameter values before hashing.
         */
        private const val SIGN_TOKEN = "YOUR_SIGN_TOKEN"
    }
}
