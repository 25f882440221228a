/*
 * Retrofit lookup of device details by IMEI and app package.
 */
package com.pelvivio.look_cam.network.api.device

import com.pelvivio.look_cam.network.api.ApiService

import retrofit2.http.GET
import retrofit2.http.Query

/**
 * 设备信息查询接口
 */
interface ImeiLookupApiService : ApiService {
    /**
     * Both arguments are sent as URL query parameters.
     */
    @GET("device")
    suspend fun lookupDevice(
        @Query("imei") imei: String,
        @Query("package") packageName: String
    ): ImeiLookupResponse
}
