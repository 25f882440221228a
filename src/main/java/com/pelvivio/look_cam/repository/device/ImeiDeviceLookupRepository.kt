/*
 * Looks up a device by IMEI. The default lookupDeviceIdByImei keeps only deviceId from a
 * successful identity and passes errors through unchanged.
 */
package com.pelvivio.look_cam.repository.device

import com.pelvivio.look_cam.common.result.AppResult

interface ImeiDeviceLookupRepository {
    suspend fun lookupDeviceByImei(imei: String): AppResult<ImeiLookupDeviceIdentity>

    suspend fun lookupDeviceIdByImei(imei: String): AppResult<String> {
        return when (val result = lookupDeviceByImei(imei)) {
            is AppResult.Success -> AppResult.Success(result.data.deviceId)
            is AppResult.Error -> result
        }
    }
}
