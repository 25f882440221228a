/*
 * Posts caller-supplied form fields to the message query endpoint.
 */
package com.pelvivio.look_cam.network.api.message

import com.pelvivio.look_cam.network.api.ApiService

import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface MessageApiService : ApiService {
    /**
     * Each map entry becomes one URL-encoded form field in the request body.
     */
    @FormUrlEncoded
    @POST("msgfileApi/api/queryMsg")
    suspend fun queryMsg(
        @FieldMap fields: Map<String, String>
    ): QueryMsgResponse
}
