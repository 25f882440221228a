/*
 * Declares the cloud-storage operations for one device, keyed by deviceId. These cover service
 * info and index, storage region, the upload switch, orders with PayPal confirmation, prices and
 * order history, paged file lists, signed URLs, deletion, local downloads, the day ruler and
 * playback URLs. Network-facing calls suspend and wrap their results in AppResult, while the local
 * download lookups return plain values. The refresh and region-sync methods default to their load
 * or save counterparts, so they behave the same unless an implementation overrides them.
 */
package com.pelvivio.look_cam.repository.cloud

import com.pelvivio.look_cam.common.result.AppResult

interface CloudRepository {

    suspend fun getCloudDeviceInfo(deviceId: String): AppResult<CloudDeviceInfo>

    /**
     * Does nothing by default, so only implementations that override it react.
     */
    fun invalidateCloudDevice(deviceId: String) = Unit

    suspend fun getCloudIndex(deviceId: String): AppResult<CloudIndexInfo>

    /** 当前设备绑定 Region */
    fun getCloudObsRegion(deviceId: String): CloudObsRegion

    /** 保存当前 Region */
    suspend fun saveCloudObsRegion(deviceId: String, region: CloudObsRegion): AppResult<Unit>

    /** 仅在 Region 需要更新时保存 */
    suspend fun saveCloudObsRegionIfNeeded(deviceId: String, region: CloudObsRegion): AppResult<Unit>

    /** 时区变化后重新保存 Region */
    suspend fun syncCloudObsRegionForTimeZoneChange(
        deviceId: String,
        region: CloudObsRegion,
    ): AppResult<Unit> = saveCloudObsRegion(deviceId, region)

    suspend fun setCloudUploadEnabled(deviceId: String, enabled: Boolean): AppResult<Unit>

    suspend fun createCloudOrder(
        deviceId: String,
        serviceId: String,
        payType: CloudPayType,
    ): AppResult<CloudOrderCreated>

    suspend fun queryCloudOrder(deviceId: String, orderId: String): AppResult<CloudOrderStatus>

    suspend fun confirmPayPalCloudOrder(
        deviceId: String,
        orderId: String,
        payPalOrderId: String,
    ): AppResult<Unit>

    suspend fun loadCloudServicePriceList(deviceId: String): AppResult<CloudServicePriceList>

    suspend fun loadCloudServiceHistory(deviceId: String): AppResult<List<CloudServiceOrder>>

    /**
     * Falls back to a plain load by default; an overriding implementation decides how a refresh
     * differs.
     */
    suspend fun refreshCloudServiceHistory(deviceId: String): AppResult<List<CloudServiceOrder>> {
        return loadCloudServiceHistory(deviceId)
    }

    suspend fun loadCloudFileList(
        deviceId: String,
        day: String,
        page: Int,
        limit: Int,
    ): AppResult<CloudFilePage>

    suspend fun refreshCloudFileList(
        deviceId: String,
        day: String,
        page: Int,
        limit: Int,
    ): AppResult<CloudFilePage> {
        return loadCloudFileList(deviceId, day, page, limit)
    }

    suspend fun getCloudFileSignedUrl(deviceId: String, fileId: Int): AppResult<CloudSignedUrl>

    /**
     * Removes cloud files in the span from beginTime to endTime, both given as strings.
     */
    suspend fun deleteCloudFiles(
        deviceId: String,
        beginTime: String,
        endTime: String,
    ): AppResult<Unit>

    suspend fun deleteAllCloudFiles(deviceId: String): AppResult<Unit>

    /**
     * The caller supplies a cancellation check and an onProgress callback that receives downloaded
     * and total byte counts; a success carries a String.
     */
    suspend fun downloadCloudVideo(
        deviceId: String,
        fileId: Int,
        displayName: String,
        lastModifiedMs: Long?,
        isCanceled: () -> Boolean,
        onProgress: (downloadedBytes: Long, totalBytes: Long) -> Unit,
    ): AppResult<String>

    fun getDownloadedCloudVideoPath(deviceId: String, fileId: Int): String?

    fun listDownloadedCloudVideos(deviceId: String): List<DownloadedCloudVideo>

    fun deleteDownloadedCloudVideo(deviceId: String, fileId: Int): Boolean

    suspend fun loadCloudRuler(deviceId: String, day: String): AppResult<List<CloudRulerSegment>>

    suspend fun refreshCloudRuler(deviceId: String, day: String): AppResult<List<CloudRulerSegment>> {
        return loadCloudRuler(deviceId, day)
    }

    /**
     * Fetches signed playback items for the given begin time; each item carries its own URL, size
     * and second timestamps.
     */
    suspend fun loadCloudPlaybackSignedUrls(
        deviceId: String,
        beginTime: String,
    ): AppResult<List<CloudPlaySignedItem>>
}
