/*
 * Resolves an IMEI to a device identity through a remote lookup API and reports every outcome as
 * an AppResult. lookupDeviceByImei validates the input, calls the lazily built API service and
 * checks the response. It then converts the returned real id to a virtual id before building the
 * identity, while coroutine cancellation is rethrown.
 */
package com.pelvivio.look_cam.repository.device

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.network.NetworkErrorMapper
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.network.api.NetworkClient
import com.pelvivio.look_cam.network.api.device.ImeiLookupApiService
import com.pelvivio.look_cam.ppcs.PpcsIdConverter
import kotlin.coroutines.cancellation.CancellationException

class NetworkImeiDeviceLookupRepository(
    private val baseUrl: String,
    private val appId: String,
    private val logger: Logger,
    private val networkClient: NetworkClient
) : ImeiDeviceLookupRepository {
    /**
     * Built by networkClient on the first lookup rather than at construction, then reused for
     * later calls.
     */
    private val api by lazy {
        networkClient.create(ImeiLookupApiService::class.java)
    }

    override suspend fun lookupDeviceByImei(imei: String): AppResult<ImeiLookupDeviceIdentity> {
        // An all-whitespace IMEI trims to blank and is rejected before any network call.
        val normalizedImei = imei.trim()
        if (normalizedImei.isBlank()) {
            return AppResult.Error(
                message = UiText.Resource(R.string.device_add_id_invalid)
            )
        }
        return try {
            // baseUrl only feeds this log line; trimEnd keeps a base ending in '/' from logging a
            // double slash before device.
            logger.i(
                TAG,
                "imeiLookup.start endpoint=${baseUrl.trimEnd('/')}/device imei=$normalizedImei package=$appId"
            )
            val response = api.lookupDevice(normalizedImei, appId)
            val code = response.code
            val status = response.status
            val realDeviceId = response.data?.deviceId.orEmpty().trim()
            // All three must pass: code 0 and status 0 with no data object or a blank id still
            // counts as not found.
            if (code != 0 || status != 0 || realDeviceId.isBlank()) {
                logger.w(
                    TAG,
                    "imeiLookup.failed imei=$normalizedImei code=$code status=$status hasDeviceId=${realDeviceId.isNotBlank()}"
                )
                return AppResult.Error(message = UiText.Resource(R.string.device_not_found))
            }
            // Only the virtual id goes into the result, and a blank conversion is treated like a
            // missing device.
            val virtualDeviceId = PpcsIdConverter.realToVirtual(realDeviceId).trim()
            if (virtualDeviceId.isBlank()) {
                logger.w(
                    TAG,
                    "imeiLookup.failed imei=$normalizedImei reason=blankVirtualId realDeviceId=$realDeviceId"
                )
                return AppResult.Error(message = UiText.Resource(R.string.device_not_found))
            }
            logger.i(
                TAG,
                "imeiLookup.success imei=$normalizedImei realDeviceId=$realDeviceId virtualDeviceId=$virtualDeviceId"
            )
            // The IMEI falls back to the trimmed input when the response has none; a missing ICCID
            // stays an empty string.
            AppResult.Success(
                ImeiLookupDeviceIdentity(
                    virtualDeviceId,
                    response.data?.imei
                        .orEmpty()
                        .trim()
                        .ifBlank { normalizedImei },
                    response.data?.iccid.orEmpty().trim()
                )
            )
        } catch (t: Throwable) {
            // Cancellation propagates; every other throwable becomes an error result instead of
            // propagating.
            if (t is CancellationException) throw t
            // The mapped error itself is returned as the result, and its code is logged with the
            // throwable.
            val error = NetworkErrorMapper.toAppError(t)
            logger.w(TAG, "imeiLookup.exception imei=$normalizedImei code=${error.code}", t)
            error
        }
    }

    private companion object {
        private const val TAG = "ImeiLookupRepository"
    }
}
