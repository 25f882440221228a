/*
 * Wraps another CloudRepository and serves three reads from in-memory TTL caches: cloud file
 * pages, per-day ruler segments and service order history. Every other call goes straight to the
 * delegate. A read returns a fresh cached entry when one exists; otherwise it calls the delegate
 * and stores only Success results. Calls that change a device's cloud state drop all cached
 * entries for that device, but only on success. They then pass the invalidation on to the
 * delegate. Keys use the normalized device id and the trimmed day, and each TTL depends on whether
 * that day is today in CLOUD_UTC_TIME_ZONE.
 */
package com.pelvivio.look_cam.repository.cloud

import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.time.todayStringYyyyMmDd
import com.pelvivio.look_cam.repository.cache.RepositoryCachePolicy
import com.pelvivio.look_cam.repository.cache.TtlMemoryCache

class CachedCloudRepository(
    private val delegate: CloudRepository,
    private val nowProvider: () -> Long = { System.currentTimeMillis() },
    private val cachePolicy: RepositoryCachePolicy = RepositoryCachePolicy.Default,
) : CloudRepository {
    // Keyed per page and limit, so each page of a day's list is cached and expires on its own; the
    // entry count is capped by the policy.
    private val cloudFileCache = TtlMemoryCache<CloudFileKey, CloudFilePage>(
        maxEntries = cachePolicy.cloudFileMaxEntries,
        nowProvider = nowProvider,
    )
    private val cloudRulerCache = TtlMemoryCache<CloudRulerKey, List<CloudRulerSegment>>(
        maxEntries = cachePolicy.cloudRulerMaxEntries,
        nowProvider = nowProvider,
    )
    private val cloudHistoryCache = TtlMemoryCache<CloudHistoryKey, List<CloudServiceOrder>>(
        maxEntries = cachePolicy.cloudHistoryMaxEntries,
        nowProvider = nowProvider,
    )

    // These pass-throughs are never cached, so each call reaches the delegate.
    override suspend fun getCloudDeviceInfo(deviceId: String): AppResult<CloudDeviceInfo> =
        delegate.getCloudDeviceInfo(deviceId)

    override suspend fun getCloudIndex(deviceId: String): AppResult<CloudIndexInfo> =
        delegate.getCloudIndex(deviceId)

    override fun getCloudObsRegion(deviceId: String): CloudObsRegion =
        delegate.getCloudObsRegion(deviceId)

    override suspend fun saveCloudObsRegion(deviceId: String, region: CloudObsRegion): AppResult<Unit> =
        delegate.saveCloudObsRegion(deviceId, region)

    override suspend fun saveCloudObsRegionIfNeeded(deviceId: String, region: CloudObsRegion): AppResult<Unit> =
        delegate.saveCloudObsRegionIfNeeded(deviceId, region)

    override suspend fun syncCloudObsRegionForTimeZoneChange(deviceId: String, region: CloudObsRegion): AppResult<Unit> =
        delegate.syncCloudObsRegionForTimeZoneChange(deviceId, region)

    // Invalidates only on Success; a failed toggle leaves every cached entry in place.
    override suspend fun setCloudUploadEnabled(deviceId: String, enabled: Boolean): AppResult<Unit> =
        delegate.setCloudUploadEnabled(deviceId, enabled).also { result ->
            if (result is AppResult.Success) {
                invalidateCloudDevice(deviceId)
            }
        }

    override suspend fun loadCloudServiceHistory(deviceId: String): AppResult<List<CloudServiceOrder>> {
        val key = CloudHistoryKey(deviceId.normalizedCacheDeviceId())
        // A fresh hit returns without calling the delegate; a miss or an expired entry falls
        // through to the fetch.
        cloudHistoryCache.getFresh(key, cachePolicy.cloudHistoryTtlMs)?.let { return AppResult.Success(it) }
        return fetchCloudServiceHistory(key = key, deviceId = deviceId)
    }

    override suspend fun refreshCloudServiceHistory(deviceId: String): AppResult<List<CloudServiceOrder>> {
        val key = CloudHistoryKey(deviceId.normalizedCacheDeviceId())
        // Removing the entry before fetching means a failed refresh leaves nothing cached, so the
        // next load also goes to the delegate.
        cloudHistoryCache.invalidate(key)
        return fetchCloudServiceHistory(key = key, deviceId = deviceId)
    }

    override suspend fun deleteCloudFiles(deviceId: String, beginTime: String, endTime: String): AppResult<Unit> =
        delegate.deleteCloudFiles(deviceId, beginTime, endTime).also { result ->
            if (result is AppResult.Success) {
                invalidateCloudDevice(deviceId)
            }
        }

    override suspend fun deleteAllCloudFiles(deviceId: String): AppResult<Unit> =
        delegate.deleteAllCloudFiles(deviceId).also { result ->
            if (result is AppResult.Success) {
                invalidateCloudDevice(deviceId)
            }
        }

    override suspend fun loadCloudRuler(deviceId: String, day: String): AppResult<List<CloudRulerSegment>> {
        // Only the key uses the trimmed day; the delegate still receives the day exactly as passed
        // in.
        val key = CloudRulerKey(deviceId.normalizedCacheDeviceId(), day.trim())
        // The TTL is chosen at read time, not at write time. An entry stored while its day was
        // today is judged with the history TTL once the UTC date moves on.
        cloudRulerCache.getFresh(key, ttlForCloudRuler(key.day))?.let { return AppResult.Success(it) }
        return fetchCloudRuler(key = key, deviceId = deviceId, day = day)
    }

    override suspend fun refreshCloudRuler(deviceId: String, day: String): AppResult<List<CloudRulerSegment>> {
        val key = CloudRulerKey(deviceId.normalizedCacheDeviceId(), day.trim())
        cloudRulerCache.invalidate(key)
        return fetchCloudRuler(key = key, deviceId = deviceId, day = day)
    }

    override suspend fun loadCloudPlaybackSignedUrls(
        deviceId: String,
        beginTime: String,
    ): AppResult<List<CloudPlaySignedItem>> =
        delegate.loadCloudPlaybackSignedUrls(deviceId, beginTime)

    override suspend fun loadCloudServicePriceList(deviceId: String): AppResult<CloudServicePriceList> =
        delegate.loadCloudServicePriceList(deviceId)

    override suspend fun createCloudOrder(
        deviceId: String,
        serviceId: String,
        payType: CloudPayType,
    ): AppResult<CloudOrderCreated> =
        delegate.createCloudOrder(deviceId, serviceId, payType)

    override suspend fun queryCloudOrder(deviceId: String, orderId: String): AppResult<CloudOrderStatus> =
        delegate.queryCloudOrder(deviceId, orderId).also { result ->
            if (result is AppResult.Success && result.data.isPaid) {
                invalidateCloudDevice(deviceId)
            }
        }

    override suspend fun confirmPayPalCloudOrder(
        deviceId: String,
        orderId: String,
        payPalOrderId: String,
    ): AppResult<Unit> =
        delegate.confirmPayPalCloudOrder(deviceId, orderId, payPalOrderId).also { result ->
            if (result is AppResult.Success) {
                invalidateCloudDevice(deviceId)
            }
        }

    override suspend fun loadCloudFileList(
        deviceId: String,
        day: String,
        page: Int,
        limit: Int,
    ): AppResult<CloudFilePage> {
        // Page and limit are coerced to at least 1 here but passed raw to the delegate. Page 0 and
        // page 1 therefore share one cache entry even though the delegate sees different numbers.
        val key = cloudFileKey(deviceId = deviceId, day = day, page = page, limit = limit)
        cloudFileCache.getFresh(
            key = key,
            ttlMs = ttlForCloudFiles(key.day),
        )?.let { return AppResult.Success(it) }

        return fetchCloudFileList(
            key = key,
            deviceId = deviceId,
            day = day,
            page = page,
            limit = limit,
        )
    }

    override suspend fun refreshCloudFileList(
        deviceId: String,
        day: String,
        page: Int,
        limit: Int,
    ): AppResult<CloudFilePage> {
        val key = cloudFileKey(deviceId = deviceId, day = day, page = page, limit = limit)
        // Refreshing page 1, or any page at or below 1, drops every cached page for the same
        // device, day and limit. Entries with a different limit survive. Refreshing a later page
        // drops only that page's own key.
        if (key.page <= 1) {
            cloudFileCache.invalidateWhere { cachedKey ->
                cachedKey.deviceId == key.deviceId && cachedKey.day == key.day && cachedKey.limit == key.limit
            }
        } else {
            cloudFileCache.invalidate(key)
        }
        return fetchCloudFileList(
            key = key,
            deviceId = deviceId,
            day = day,
            page = page,
            limit = limit,
        )
    }

    override suspend fun getCloudFileSignedUrl(deviceId: String, fileId: Int): AppResult<CloudSignedUrl> =
        delegate.getCloudFileSignedUrl(deviceId, fileId)

    override suspend fun downloadCloudVideo(
        deviceId: String,
        fileId: Int,
        displayName: String,
        lastModifiedMs: Long?,
        isCanceled: () -> Boolean,
        onProgress: (downloadedBytes: Long, totalBytes: Long) -> Unit,
    ): AppResult<String> =
        delegate.downloadCloudVideo(deviceId, fileId, displayName, lastModifiedMs, isCanceled, onProgress)

    override fun getDownloadedCloudVideoPath(deviceId: String, fileId: Int): String? =
        delegate.getDownloadedCloudVideoPath(deviceId, fileId)

    override fun listDownloadedCloudVideos(deviceId: String): List<DownloadedCloudVideo> =
        delegate.listDownloadedCloudVideos(deviceId)

    override fun deleteDownloadedCloudVideo(deviceId: String, fileId: Int): Boolean =
        delegate.deleteDownloadedCloudVideo(deviceId, fileId)

    // Results are stored under the normalized key while the delegate gets the raw arguments. A
    // failure stores nothing and leaves any existing entry as it was.
    private suspend fun fetchCloudFileList(
        key: CloudFileKey,
        deviceId: String,
        day: String,
        page: Int,
        limit: Int,
    ): AppResult<CloudFilePage> =
        delegate.loadCloudFileList(deviceId, day, page, limit).also { result ->
            if (result is AppResult.Success) {
                cloudFileCache.put(key, result.data)
            }
        }

    // Same pattern as fetchCloudFileList: only a Success is written into cloudRulerCache under the
    // given key.
    private suspend fun fetchCloudRuler(
        key: CloudRulerKey,
        deviceId: String,
        day: String,
    ): AppResult<List<CloudRulerSegment>> =
        delegate.loadCloudRuler(deviceId, day).also { result ->
            if (result is AppResult.Success) {
                cloudRulerCache.put(key, result.data)
            }
        }

    // Same pattern again for history: only a Success is written into cloudHistoryCache.
    private suspend fun fetchCloudServiceHistory(
        key: CloudHistoryKey,
        deviceId: String,
    ): AppResult<List<CloudServiceOrder>> =
        delegate.loadCloudServiceHistory(deviceId).also { result ->
            if (result is AppResult.Success) {
                cloudHistoryCache.put(key, result.data)
            }
        }

    // File and ruler entries are matched by predicate, clearing every day and page for the device.
    // History has one key per device, so a single invalidate is enough.
    override fun invalidateCloudDevice(deviceId: String) {
        val normalized = deviceId.normalizedCacheDeviceId()
        cloudFileCache.invalidateWhere { it.deviceId == normalized }
        cloudRulerCache.invalidateWhere { it.deviceId == normalized }
        cloudHistoryCache.invalidate(CloudHistoryKey(normalized))
        // The delegate receives the raw id, not the normalized one, so it can clear whatever state
        // of its own it keeps.
        delegate.invalidateCloudDevice(deviceId)
    }

    private fun cloudFileKey(
        deviceId: String,
        day: String,
        page: Int,
        limit: Int,
    ): CloudFileKey =
        CloudFileKey(
            deviceId = deviceId.normalizedCacheDeviceId(),
            day = day.trim(),
            page = page.coerceAtLeast(1),
            limit = limit.coerceAtLeast(1),
        )

    // This is a plain string comparison with todayStringYyyyMmDd output. A day in any other format
    // never equals today and always gets the history TTL.
    private fun ttlForCloudFiles(day: String): Long =
        if (day == todayString()) cachePolicy.cloudFileTodayTtlMs else cachePolicy.cloudFileHistoryTtlMs

    private fun ttlForCloudRuler(day: String): Long =
        if (day == todayString()) cachePolicy.cloudRulerTodayTtlMs else cachePolicy.cloudRulerHistoryTtlMs

    // Recomputed on every call from nowProvider in CLOUD_UTC_TIME_ZONE, not the phone's local
    // zone. Near midnight the two zones can disagree on which day counts as today.
    private fun todayString(): String =
        todayStringYyyyMmDd(
            nowMs = nowProvider(),
            timeZone = CLOUD_UTC_TIME_ZONE,
        )

    // A data class, so equality and hashing cover all four fields; a different limit produces a
    // separate entry.
    private data class CloudFileKey(
        val deviceId: String,
        val day: String,
        val page: Int,
        val limit: Int,
    )

    private data class CloudHistoryKey(
        val deviceId: String,
    )

    // Ruler entries are per device and day, with no paging, so one refresh replaces the whole day.
    private data class CloudRulerKey(
        val deviceId: String,
        val day: String,
    )
}
