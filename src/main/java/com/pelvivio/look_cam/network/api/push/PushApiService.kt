package com.pelvivio.look_cam.network.api.push

import com.pelvivio.look_cam.network.api.ApiService
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface PushApiService : ApiService {
    /** Signed form body; each map entry is one URL-encoded field. */
    @FormUrlEncoded
    @POST("pushAction/api/uploadToken")
    suspend fun uploadToken(@FieldMap fields: Map<String, String>): PushUploadTokenResponse
}
