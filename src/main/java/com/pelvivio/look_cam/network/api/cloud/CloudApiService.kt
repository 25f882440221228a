/*
 * Declares the cloud-storage HTTP endpoints as suspend functions that a NetworkClient turns into
 * callable proxies. Every call takes the device id. All but saveEndPoint post form-encoded fields,
 * and saveEndPoint sends query parameters over GET. Responses are decoded into the classes named
 * as return types.
 */
package com.pelvivio.look_cam.network.api.cloud

import com.pelvivio.look_cam.network.api.ApiService
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/** 云存储相关接口。 */
interface CloudApiService : ApiService {

    /**
     * The leading slash makes Retrofit resolve each path from the host root, so any path segment
     * in the base URL is dropped.
     */
    @FormUrlEncoded
    @POST("/app/cloudIndex")
    suspend fun getCloudIndex(@Field("device_id") deviceId: String): CloudIndexResponse

    @FormUrlEncoded
    @POST("/app/getDeviceInfo")
    suspend fun getDeviceInfo(@Field("device_id") deviceId: String): CloudDeviceInfoResponse

    /**
     * The on/off choice travels as an Int form field, not a Boolean.
     */
    @FormUrlEncoded
    @POST("/app/cloudConfig")
    suspend fun setCloudUploadEnabled(
        @Field("device_id") deviceId: String,
        @Field("user_is_open") userIsOpen: Int
    ): CloudActionResponse

    @FormUrlEncoded
    @POST("/app/getCloudFileRuler")
    suspend fun getCloudFileRuler(
        @Field("device_id") deviceId: String,
        @Field("day") day: String
    ): CloudRulerResponse

    /**
     * Paging is controlled by the limit and start fields, which are passed through unchanged.
     */
    @FormUrlEncoded
    @POST("/app/getCloudFileList")
    suspend fun getCloudFileList(
        @Field("device_id") deviceId: String,
        @Field("day") day: String,
        @Field("limit") limit: Int,
        @Field("start") start: Int
    ): CloudFileListResponse

    /**
     * Deletes by a time range given as begin_time and end_time strings; no format is enforced
     * here.
     */
    @FormUrlEncoded
    @POST("/app/deleteVideoFile")
    suspend fun deleteCloudFiles(
        @Field("device_id") deviceId: String,
        @Field("begin_time") beginTime: String,
        @Field("end_time") endTime: String
    ): CloudActionResponse

    /**
     * Both deletion switches travel as separate Int fields, so file removal and service removal
     * are sent independently.
     */
    @FormUrlEncoded
    @POST("/app/removeAllVideoFile")
    suspend fun deleteAllCloudFiles(
        @Field("device_id") deviceId: String,
        @Field("is_delete_file") isDeleteFile: Int,
        @Field("is_delete_service") isDeleteService: Int
    ): CloudActionResponse

    @FormUrlEncoded
    @POST("/app/serviceList")
    suspend fun getServiceList(@Field("device_id") deviceId: String): CloudServiceListResponse

    @FormUrlEncoded
    @POST("/app/getServicePriceList")
    suspend fun getServicePriceList(
        @Field("device_id") deviceId: String,
        @Field("date_time") dateTime: String,
        @Field("price_type") priceType: Int
    ): CloudServicePriceListResponse

    @FormUrlEncoded
    @POST("/app/createOrder")
    suspend fun createOrder(
        @Field("device_id") deviceId: String,
        @Field("service_id") serviceId: String,
        @Field("pay_type") payType: Int
    ): CloudCreateOrderResponse

    /**
     * Because this suspend function returns the body type, Retrofit throws on a non-2xx status
     * instead of returning a response object.
     */
    @FormUrlEncoded
    @POST("/app/queryOrder")
    suspend fun queryOrder(
        @Field("device_id") deviceId: String,
        @Field("order_id") orderId: String
    ): CloudQueryOrderResponse

    @FormUrlEncoded
    @POST("/app/paypalCallbackByAPP")
    suspend fun paypalCallbackByApp(
        @Field("device_id") deviceId: String,
        @Field("order_id") orderId: String,
        @Field("sign_string") signString: String,
        @Field("system_type") systemType: String
    ): CloudPayPalCallbackResponse

    /**
     * Unlike the other calls this is a GET, so its three values go into the URL query string
     * rather than a form body.
     */
    @GET("/app/saveEndPoint")
    suspend fun saveEndPoint(
        @Query("device_id") deviceId: String,
        @Query("end_point") endPoint: String,
        @Query("bucket_name") bucketName: String
    ): CloudActionResponse

    @FormUrlEncoded
    @POST("/app/getPlayPresignedURL") // path 为 APP 命名空间 + 接口名
    suspend fun getPlayPresignedUrl(
        @Field("device_id") deviceId: String,
        @Field("begin_time") beginTime: String
    ): CloudPlaySignedListResponse

    /**
     * Addresses one file by its numeric file_id, the same value carried in
     * CloudFileItemDto.fileId.
     */
    @FormUrlEncoded
    @POST("/app/getDownPresignedURL")
    suspend fun getDownPresignedUrl(
        @Field("device_id") deviceId: String,
        @Field("file_id") fileId: Int
    ): CloudSignedUrlResponse

}
