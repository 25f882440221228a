/*
 * Talks to the cloud recording service for one camera and manages the cloud videos it downloads
 * into the app cache. Every service call first turns the caller's device id into the form the
 * service expects, rejects a blank id locally, and maps the service's error codes to UI messages.
 * The storage region is kept per device in CloudRegionPrefs together with whether it was chosen by
 * hand or detected from the time zone, and it is written only after the service accepts it. A
 * download goes through fixed stages in one cache folder: fetch a signed link, stream into a
 * temporary file, remux to MP4, keep the raw stream beside it, try to add audio, then write a
 * small JSON metadata file. The cancel callback is checked between every stage, and each failed or
 * canceled stage removes the files of that attempt.
 */
package com.pelvivio.look_cam.repository.cloud

import android.content.Context
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.repository.BaseRepository
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.time.formatDateTimeYyyyMmDdHhMmSs
import com.pelvivio.look_cam.common.time.utcTimeZone
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.datasource.CacheRootPath
import com.pelvivio.look_cam.datasource.cloud.CloudObsRegionSource
import com.pelvivio.look_cam.datasource.cloud.CloudRegionPrefs
import com.pelvivio.look_cam.datasource.media.CloudDownloadedVideoArtifacts
import com.pelvivio.look_cam.network.api.NetworkClient
import com.pelvivio.look_cam.network.api.cloud.CloudApiService
import com.pelvivio.look_cam.payment.CloudPaymentConfig
import com.pelvivio.look_cam.ppcs.PpcsIdConverter
import com.pelvivio.look_cam.ppcs.media.cloud.CloudDownloadAudioExporter
import com.pelvivio.look_cam.ppcs.media.cloud.CloudDownloadAudioMuxer
import com.pelvivio.look_cam.ppcs.media.cloud.CloudMediaFailureReason
import com.pelvivio.look_cam.ppcs.media.cloud.CloudMediaOpResult
import com.pelvivio.look_cam.ppcs.media.cloud.CloudVideoRemuxer
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlin.text.Charsets
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Implements CloudRepository on top of BaseRepository. The timeZoneProvider parameter defaults to
 * CloudTimeZones.current() and is read again on each region lookup, so a test can pass a fixed
 * zone. Calls that return AppResult reject blank or invalid input before any network call, so
 * those errors never reach the service.
 */
class NetworkCloudRepository(
    private val context: Context,
    private val logger: Logger,
    private val networkClient: NetworkClient,
    private val cloudRegionPrefs: CloudRegionPrefs,
    private val cloudVideoRemuxer: CloudVideoRemuxer,
    private val cloudDownloadAudioExporter: CloudDownloadAudioExporter,
    private val cloudDownloadAudioMuxer: CloudDownloadAudioMuxer,
    private val timeZoneProvider: () -> CloudTimeZoneInfo = { CloudTimeZones.current() },
) : BaseRepository(), CloudRepository {
    // Built from networkClient on first use and then reused for every call; getApi returns this
    // same instance, so the two ways of reaching the service are interchangeable.
    private val api: CloudApiService by lazy { networkClient.create(CloudApiService::class.java) }
    @JvmName("cloudApi")
    private fun getApi(): CloudApiService = api

    // Used for the per-video metadata files. Unknown keys are ignored so files with extra fields
    // still decode, and encodeDefaults writes fields left at their null default as well.
    private val cloudVideoMetaJson = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    // The cloud service expects the virtual form of the PPCS device id.
    private fun normalizeDeviceId(deviceId: String): String {
        val raw = deviceId.trim()
        if (raw.isBlank()) return ""
        val normalized = PpcsIdConverter.realToVirtual(raw)
        if (normalized != raw) {
            logger.i(TAG, "normalize deviceId for cloud raw=$raw normalized=$normalized")
        }
        return normalized
    }

    // The device id is trimmed and converted before use; a blank result returns the command-failed
    // error without calling the service. Both the raw and converted ids are logged so a mismatch
    // shows up. The service reports each flag as a number and only exactly 1 counts as true, so 0,
    // 2 or any other value becomes false.
    override suspend fun getCloudDeviceInfo(deviceId: String): AppResult<CloudDeviceInfo> {
        val rawId = deviceId.trim()
        val id = normalizeDeviceId(rawId)
        if (id.isBlank()) {
            return AppResult.Error(message = UiText.Resource(R.string.live_view_error_command_failed))
        }
        return safeCall {
            logger.i(TAG, "getDeviceInfo.start raw=$rawId id=$id")
            val r = api.getDeviceInfo(id)
            logger.i(
                TAG,
                "getDeviceInfo.end id=$id open=${r.isOpenService} support=${r.isSupportService}",
            )
            CloudDeviceInfo(
                isOpenService = r.isOpenService == 1,
                isSupportService = r.isSupportService == 1,
            )
        }
    }

    // Maps the index response into CloudIndexInfo with defaults for missing fields: a null
    // userIsOpen becomes 0 and so false, a null serviceIsTimeout becomes 0, a null endTime becomes
    // an empty string, and a blank or whitespace-only price becomes null rather than an empty
    // string.
    override suspend fun getCloudIndex(deviceId: String): AppResult<CloudIndexInfo> {
        val id = normalizeDeviceId(deviceId)
        if (id.isBlank()) {
            return AppResult.Error(message = UiText.Resource(R.string.live_view_error_command_failed))
        }
        return safeCall {
            val r = api.getCloudIndex(id)
            CloudIndexInfo(
                endTime = r.endTime.orEmpty().trim(),
                userIsOpen = (r.userIsOpen ?: 0) == 1,
                serviceIsTimeout = r.serviceIsTimeout ?: 0,
                recordType = r.recordType,
                saveDay = r.saveDay,
                price = r.price.orEmpty().trim().ifBlank { null },
            )
        }
    }

    // Reads the saved region key for the device first; if nothing is saved, or
    // CloudObsRegions.fromKey does not recognise the key, it derives a region from the current
    // time zone instead. The derived region is not saved here, so the result can change when the
    // time zone changes until something is saved.
    override fun getCloudObsRegion(deviceId: String): CloudObsRegion {
        return CloudObsRegions.fromKey(
            cloudRegionPrefs.getSavedRegionKey(deviceId),
        ) ?: CloudObsRegions.autoDetect(timeZoneProvider())
    }

    // A region chosen by the user; it is stored with the Manual source, which later makes the
    // startup time-zone sync leave it alone.
    override suspend fun saveCloudObsRegion(
        deviceId: String,
        region: CloudObsRegion,
    ): AppResult<Unit> = saveCloudObsRegionInternal(
        deviceId = deviceId,
        region = region,
        source = CloudObsRegionSource.Manual,
        operation = "saveEndPoint.manual",
    )

    // Skips the service call and returns success whenever a recognised region is already saved,
    // whether it was Manual or Auto, so an automatic choice never replaces an earlier one here. A
    // saved key that fromKey cannot resolve counts as no region and leads to a save with the Auto
    // source.
    override suspend fun saveCloudObsRegionIfNeeded(
        deviceId: String,
        region: CloudObsRegion,
    ): AppResult<Unit> {
        val savedRegion = CloudObsRegions.fromKey(cloudRegionPrefs.getSavedRegionKey(deviceId))
        if (savedRegion != null) {
            logger.i(
                TAG,
                "saveEndPoint.skip deviceId=${deviceId.trim()} savedRegion=${savedRegion.key} source=${cloudRegionPrefs.getSavedRegionSource(deviceId)?.value ?: "unknown"}",
            )
            return AppResult.Success(Unit)
        }
        return saveCloudObsRegionInternal(
            deviceId = deviceId,
            region = region,
            source = CloudObsRegionSource.Auto,
            operation = "saveEndPoint.autoIfNeeded",
        )
    }

    // Saves the given region as Auto every time, without the checks against the saved source and
    // current time zone that the overload below performs.
    override suspend fun syncCloudObsRegionForTimeZoneChange(
        deviceId: String,
        region: CloudObsRegion,
    ): AppResult<Unit> = saveCloudObsRegionInternal(
        deviceId = deviceId,
        region = region,
        source = CloudObsRegionSource.Auto,
        operation = "obsRegion.startupSync.sync",
    )

    // Reads and writes straight through to CloudRegionPrefs on every access; nothing is cached in
    // this class.
    internal var lastRecordedTimeZoneId: String?
        get() = cloudRegionPrefs.getLastTimeZoneId()
        set(value) {
            cloudRegionPrefs.setLastTimeZoneId(value)
        }

    // Decides at startup whether the saved region should follow a time-zone change. It returns a
    // Skipped outcome when the id is blank, no recognised region is saved, the region was set by
    // hand, the source is unknown and cannot be confirmed, or the region already matches the zone;
    // otherwise it saves the region detected from the new zone. The saved region is looked up
    // under the trimmed id, while the save itself stores under the converted id.
    internal suspend fun syncCloudObsRegionForTimeZoneChange(
        deviceId: String,
        previousTimeZoneId: String?,
        timeZone: CloudTimeZoneInfo,
    ): CloudObsRegionStartupSyncOutcome {
        val normalizedDeviceId = deviceId.trim()
        if (normalizedDeviceId.isBlank()) {
            logger.w("CloudRepository", "obsRegion.startupSync.skip.invalidDeviceId")
            return CloudObsRegionStartupSyncOutcome.SkippedNoSavedRegion
        }

        // The run block returns from the whole function, so no later step runs when nothing usable
        // is saved.
        val currentRegion = CloudObsRegions.fromKey(cloudRegionPrefs.getSavedRegionKey(normalizedDeviceId))
            ?: run {
                logger.i(
                    "CloudRepository",
                    "obsRegion.startupSync.skip.noSavedRegion deviceId=$normalizedDeviceId timezone=${timeZone.id}",
                )
                return CloudObsRegionStartupSyncOutcome.SkippedNoSavedRegion
            }

        // A region saved without a source counts as auto-detected only if it matches the previous time zone.
        val legacySource = when (cloudRegionPrefs.getSavedRegionSource(normalizedDeviceId)) {
            CloudObsRegionSource.Manual -> {
                logger.i(
                    "CloudRepository",
                    "obsRegion.startupSync.skip.manual deviceId=$normalizedDeviceId region=${currentRegion.key}",
                )
                return CloudObsRegionStartupSyncOutcome.SkippedManual(currentRegion)
            }

            CloudObsRegionSource.Auto -> false

            // Example: a region saved with no source while the previous zone id resolves to the
            // same region key is treated as auto and may be moved; if the previous id is null,
            // blank, unknown to CloudTimeZones, or maps to a different key, the region is left as
            // it is.
            null -> {
                val previousRegion = previousTimeZoneId?.trim()
                    ?.takeUnless { it.isBlank() }
                    ?.let { resolveTimeZoneRegionOrNull(it) }
                if (previousRegion == null || previousRegion.key != currentRegion.key) {
                    logger.i(
                        "CloudRepository",
                        "obsRegion.startupSync.skip.unknownSource deviceId=$normalizedDeviceId region=${currentRegion.key}",
                    )
                    return CloudObsRegionStartupSyncOutcome.SkippedUnknownSource(currentRegion)
                }
                true
            }
        }
        // Marks log lines of regions that were accepted through the no-source path so they can be
        // told apart from regions saved as Auto.
        val sourceSuffix = if (legacySource) " source=legacy" else ""

        // The target region comes from the zone passed in, not from timeZoneProvider, so the
        // caller controls which zone is compared.
        val expectedRegion = CloudObsRegions.autoDetect(timeZone)
        if (currentRegion.key == expectedRegion.key) {
            logger.d(
                "CloudRepository",
                "obsRegion.startupSync.skip.sameRegion deviceId=$normalizedDeviceId region=${currentRegion.key} timezone=${timeZone.id}$sourceSuffix",
            )
            return CloudObsRegionStartupSyncOutcome.SkippedSameRegion(currentRegion)
        }
        logger.i(
            "CloudRepository",
            "obsRegion.startupSync.sync.start deviceId=$normalizedDeviceId from=${currentRegion.key} to=${expectedRegion.key} timezone=${timeZone.id}$sourceSuffix",
        )
        // On success the new region and the Auto source have already been stored by
        // saveCloudObsRegionInternal; on failure the prefs are untouched and the Failed outcome
        // carries the original error.
        return when (
            val result = saveCloudObsRegionInternal(
                normalizedDeviceId,
                expectedRegion,
                CloudObsRegionSource.Auto,
                "obsRegion.startupSync.sync",
            )
        ) {
            is AppResult.Success -> {
                logger.i(
                    "CloudRepository",
                    "obsRegion.startupSync.sync.success deviceId=$normalizedDeviceId from=${currentRegion.key} to=${expectedRegion.key}$sourceSuffix",
                )
                CloudObsRegionStartupSyncOutcome.Synced(
                    from = currentRegion,
                    to = expectedRegion,
                )
            }

            is AppResult.Error -> {
                logger.w(
                    "CloudRepository",
                    "obsRegion.startupSync.sync.failed deviceId=$normalizedDeviceId from=${currentRegion.key} to=${expectedRegion.key}$sourceSuffix",
                    result.throwable,
                )
                CloudObsRegionStartupSyncOutcome.Failed(
                    from = currentRegion,
                    to = expectedRegion,
                    error = result,
                )
            }
        }
    }

    // The flag is sent as 1 when enabled and 0 when disabled. The error message comes from the
    // response's result string, read as a number by cloudMessageForErrorResult.
    override suspend fun setCloudUploadEnabled(deviceId: String, enabled: Boolean): AppResult<Unit> {
        val normalizedDeviceId = normalizeDeviceId(deviceId)
        if (normalizedDeviceId.isBlank()) {
            return AppResult.Error(
                message = UiText.Resource(R.string.live_view_error_command_failed),
            )
        }
        return safeCallResult {
            val response = getApi().setCloudUploadEnabled(
                normalizedDeviceId,
                if (enabled) 1 else 0,
            )
            if (response.success) {
                AppResult.Success(Unit)
            } else {
                AppResult.Error(
                    message = cloudMessageForErrorResult(response.result),
                )
            }
        }
    }

    // Returns the device's past service orders, or an error built from the result string when the
    // service reports failure.
    override suspend fun loadCloudServiceHistory(deviceId: String): AppResult<List<CloudServiceOrder>> {
        val normalizedDeviceId = normalizeDeviceId(deviceId)
        if (normalizedDeviceId.isBlank()) {
            return AppResult.Error(
                message = UiText.Resource(R.string.live_view_error_command_failed),
            )
        }
        return safeCallResult {
            val response = getApi().getServiceList(normalizedDeviceId)
            if (!response.success) {
                return@safeCallResult AppResult.Error(
                    message = cloudMessageForErrorResult(response.result),
                )
            }
            // Each item falls back to the converted request id when its own device id is missing
            // or blank; every other text field is trimmed and becomes an empty string when null,
            // so callers never see null there.
            AppResult.Success(
                response.data.map { item ->
                    CloudServiceOrder(
                        type = item.type,
                        deviceId = item.deviceId?.trim().takeUnless { it.isNullOrBlank() } ?: normalizedDeviceId,
                        recordType = item.recordType,
                        endTime = item.endTime?.trim().orEmpty(),
                        monthCount = item.monthCount,
                        saveDay = item.saveDay?.trim().orEmpty(),
                        beginTime = item.beginTime?.trim().orEmpty(),
                        orderId = item.orderId?.trim().orEmpty(),
                    )
                },
            )
        }
    }

    /*
     * This file holds one section of NetworkCloudRepository: the cloud calls that
     * delete recordings, load ruler segments and playback links, and read the
     * service price list. The rest of the class lives in other parts.
     *
     * Members declared elsewhere in the class that this section uses:
     *
     *   private fun getApi(): CloudApiService
     *   private fun normalizeDeviceId(deviceId: String): String
     *   private fun cloudMessageForErrorCode(code: Int?): UiText
     *   private fun cloudMessageForErrorResult(result: String, returnCode: Int? = null): UiText
     *   private fun cloudPriceTypeForLocale(): Int
     *   private fun nowDateTimeString(): String
     */
    override suspend fun deleteCloudFiles(
        deviceId: String,
        beginTime: String,
        endTime: String
    ): AppResult<Unit> {
        // Begin and end are only trimmed and checked for blankness; their format is passed to the
        // service unchanged, and any of the three being blank returns the command-failed error
        // locally.
        val normalizedId = normalizeDeviceId(deviceId)
        val begin = beginTime.trim()
        val end = endTime.trim()
        if (normalizedId.isBlank() || begin.isBlank() || end.isBlank()) {
            return AppResult.Error(
                message = UiText.Resource(R.string.live_view_error_command_failed)
            )
        }
        return safeCallResult {
            val response = getApi().deleteCloudFiles(
                deviceId = normalizedId,
                beginTime = begin,
                endTime = end
            )
            if (response.success) {
                AppResult.Success(Unit)
            } else {
                AppResult.Error(message = cloudMessageForErrorResult(response.result))
            }
        }
    }

    override suspend fun deleteAllCloudFiles(deviceId: String): AppResult<Unit> {
        val normalizedId = normalizeDeviceId(deviceId)
        if (normalizedId.isBlank()) {
            return AppResult.Error(
                message = UiText.Resource(R.string.live_view_error_command_failed)
            )
        }
        return safeCallResult {
            // The request sends 1 for the file flag and 0 for the service flag; the method returns
            // only success or the mapped error, with no data.
            val response = getApi().deleteAllCloudFiles(
                deviceId = normalizedId,
                isDeleteFile = 1,
                isDeleteService = 0
            )
            if (response.success) {
                AppResult.Success(Unit)
            } else {
                AppResult.Error(message = cloudMessageForErrorResult(response.result))
            }
        }
    }

    // Loads the time segments that have recordings for one day. Unlike the calls above, failures
    // here are mapped from the numeric returnCode, not from the result string.
    override suspend fun loadCloudRuler(
        deviceId: String,
        day: String
    ): AppResult<List<CloudRulerSegment>> {
        val normalizedId = normalizeDeviceId(deviceId)
        val queryDay = day.trim()
        if (normalizedId.isBlank() || queryDay.isBlank()) {
            return AppResult.Error(
                message = UiText.Resource(R.string.live_view_error_command_failed)
            )
        }
        return safeCallResult {
            val response = getApi().getCloudFileRuler(
                deviceId = normalizedId,
                day = queryDay
            )
            if (!response.success) {
                return@safeCallResult AppResult.Error(
                    message = cloudMessageForErrorCode(response.returnCode)
                )
            }
            AppResult.Success(
                response.dataList.mapNotNull { segment ->
                    val begin = segment.timeBegin?.trim().orEmpty()
                    val end = segment.timeEnd?.trim().orEmpty()
                    // Segments missing either time text are dropped rather than failing the whole
                    // list, and negative timestamps are clamped to 0, so a value of -5 becomes 0.
                    if (begin.isBlank() || end.isBlank()) {
                        null
                    } else {
                        CloudRulerSegment(
                            timeBegin = begin,
                            timeEnd = end,
                            timestampBeginSeconds = segment.timestampBeginSeconds.coerceAtLeast(0L),
                            timestampEndSeconds = segment.timestampEndSeconds.coerceAtLeast(0L)
                        )
                    }
                }
            )
        }
    }

    // Lists signed playback links for recordings starting at beginTime.
    // tryFinalizeCloudVideoWithAudio also calls this to find the source it takes audio from.
    override suspend fun loadCloudPlaybackSignedUrls(
        deviceId: String,
        beginTime: String
    ): AppResult<List<CloudPlaySignedItem>> {
        val normalizedId = normalizeDeviceId(deviceId)
        val begin = beginTime.trim()
        if (normalizedId.isBlank() || begin.isBlank()) {
            return AppResult.Error(
                message = UiText.Resource(R.string.live_view_error_command_failed)
            )
        }
        return safeCallResult {
            val response = getApi().getPlayPresignedUrl(
                deviceId = normalizedId,
                beginTime = begin
            )
            if (!response.success) {
                return@safeCallResult AppResult.Error(
                    message = cloudMessageForErrorCode(response.returnCode)
                )
            }
            // Items with a blank link are dropped; file size and both timestamps are clamped to at
            // least 0.
            AppResult.Success(
                response.dataList.mapNotNull { item ->
                    val fileUrl = item.fileUrl?.trim().orEmpty()
                    if (fileUrl.isBlank()) {
                        null
                    } else {
                        CloudPlaySignedItem(
                            fileId = item.fileId,
                            fileUrl = fileUrl,
                            fileSize = item.fileSize.coerceAtLeast(0L),
                            timestampBeginSeconds = item.timestampBeginSeconds.coerceAtLeast(0L),
                            timestampEndSeconds = item.timestampEndSeconds.coerceAtLeast(0L)
                        )
                    }
                }
            )
        }
    }

    // Fetches the service plans for sale, priced by the locale's price type and stamped with the
    // current local date-time text.
    override suspend fun loadCloudServicePriceList(
        deviceId: String
    ): AppResult<CloudServicePriceList> {
        val normalizedId = normalizeDeviceId(deviceId)
        if (normalizedId.isBlank()) {
            return AppResult.Error(
                message = UiText.Resource(R.string.live_view_error_command_failed)
            )
        }
        return safeCallResult {
            val priceType = cloudPriceTypeForLocale()
            val timestamp = nowDateTimeString()
            val response = getApi().getServicePriceList(
                deviceId = normalizedId,
                dateTime = timestamp,
                priceType = priceType
            )
            // Only an explicit failure flag is treated as an error; a missing flag is not.
            if (response.success == false) {
                return@safeCallResult AppResult.Error(
                    message = cloudMessageForErrorResult(response.result, response.returnCode)
                )
            }

            // Flattens three levels: record type, then storage-day option, then month option.
            // Example: 2 record types with 3 day options of 4 month options each give up to 24
            // entries, fewer when a month option has a blank serviceId, since those are dropped.
            // monthCount is clamped to at least 0.
            val cloudServiceOptions = response.cloudServiceData.flatMap { recordType ->
                recordType.data.flatMap { dayOption ->
                    dayOption.data.mapNotNull { monthOption ->
                        val serviceId = monthOption.serviceId?.trim().orEmpty()
                        if (serviceId.isBlank()) {
                            null
                        } else {
                            CloudServicePriceOption(
                                serviceId = serviceId,
                                recordType = recordType.recordType,
                                saveDay = dayOption.saveDay,
                                monthCount = monthOption.monthCount.coerceAtLeast(0),
                                price = monthOption.price?.trim().orEmpty(),
                                endTime = monthOption.endTime?.trim().orEmpty()
                            )
                        }
                    }
                }
            }

            // Message plans follow the same rule: a blank serviceId drops the entry, a null price
            // becomes an empty string, and only isOpenMessage == 1 counts as open.
            val messageServiceOptions = response.messageServiceData.mapNotNull { message ->
                val serviceId = message.serviceId?.trim().orEmpty()
                if (serviceId.isBlank()) {
                    null
                } else {
                    CloudServiceMessageOption(
                        serviceId = serviceId,
                        price = message.messagePrice?.trim().orEmpty(),
                        isOpenMessage = message.isOpenMessage == 1
                    )
                }
            }

            AppResult.Success(
                CloudServicePriceList(
                    options = cloudServiceOptions,
                    messageOptions = messageServiceOptions
                )
            )
        }
    }

    // Creates a payment order for one service plan. The order serial number is required; a
    // successful response without one still becomes the generic operation-failed error.
    override suspend fun createCloudOrder(
        deviceId: String,
        serviceId: String,
        payType: CloudPayType,
    ): AppResult<CloudOrderCreated> {
        val normalizedDeviceId = normalizeDeviceId(deviceId)
        val normalizedServiceId = serviceId.trim()
        if (normalizedDeviceId.isBlank() || normalizedServiceId.isBlank()) {
            return AppResult.Error(message = UiText.Resource(R.string.live_view_error_command_failed))
        }
        return safeCallResult {
            val response = getApi().createOrder(
                normalizedDeviceId,
                normalizedServiceId,
                payType.value,
            )
            if (!response.success) {
                return@safeCallResult AppResult.Error(
                    message = cloudMessageForErrorResult(response.result),
                )
            }
            val orderId = response.data?.orderSerialNumber?.trim().orEmpty()
            if (orderId.isBlank()) {
                return@safeCallResult AppResult.Error(message = UiText.Resource(R.string.global_operation_failed))
            }
            // The WeChat Pay request is only offered when every field it needs is present.
            val weChatPayPayload = if (
                !response.data?.partnerid.isNullOrBlank() &&
                !response.data?.prepayid.isNullOrBlank() &&
                !response.data?.packageValue.isNullOrBlank() &&
                !response.data?.noncestr.isNullOrBlank() &&
                !response.data?.timestamp.isNullOrBlank() &&
                !response.data?.sign.isNullOrBlank()
            ) {
                CloudWeChatPayRequest(
                    response.data?.partnerid.orEmpty(),
                    response.data?.prepayid.orEmpty(),
                    response.data?.packageValue.orEmpty(),
                    response.data?.noncestr.orEmpty(),
                    response.data?.timestamp.orEmpty(),
                    response.data?.sign.orEmpty(),
                )
            } else {
                null
            }
            // The string-signed payment payload is passed on as an empty string when absent,
            // whereas the structured payload above is null unless all six of its fields are
            // present.
            AppResult.Success(
                CloudOrderCreated(
                    orderId,
                    response.data?.aliPaySignPayStr?.trim().orEmpty(),
                    weChatPayPayload,
                ),
            )
        }
    }

    // Asks the service whether an order has been paid.
    override suspend fun queryCloudOrder(
        deviceId: String,
        orderId: String,
    ): AppResult<CloudOrderStatus> {
        val normalizedDeviceId = normalizeDeviceId(deviceId)
        val normalizedOrderId = orderId.trim()
        if (normalizedDeviceId.isBlank() || normalizedOrderId.isBlank()) {
            return AppResult.Error(message = UiText.Resource(R.string.live_view_error_command_failed))
        }
        return safeCallResult {
            val response = getApi().queryOrder(
                normalizedDeviceId,
                normalizedOrderId,
            )
            if (!response.success) {
                return@safeCallResult AppResult.Error(message = cloudMessageForErrorCode(response.returnCode))
            }
            // A missing payStatus is read as 0, so only an explicit 1 reports the order as paid.
            AppResult.Success(CloudOrderStatus((response.payStatus ?: 0) == 1))
        }
    }

    // Reports an externally approved order back to the service so it can be confirmed. The
    // environment label is chosen from CloudPaymentConfig, so a sandbox approval is sent with the
    // sandbox label.
    override suspend fun confirmPayPalCloudOrder(
        deviceId: String,
        orderId: String,
        payPalOrderId: String,
    ): AppResult<Unit> {
        val normalizedDeviceId = normalizeDeviceId(deviceId)
        val normalizedOrderId = orderId.trim()
        val normalizedPayPalOrderId = payPalOrderId.trim()
        if (normalizedDeviceId.isBlank() || normalizedOrderId.isBlank() || normalizedPayPalOrderId.isBlank()) {
            return AppResult.Error(message = UiText.Resource(R.string.live_view_error_command_failed))
        }
        return safeCallResult {
            val response = getApi().paypalCallbackByApp(
                normalizedDeviceId,
                normalizedOrderId,
                normalizedPayPalOrderId,
                if (CloudPaymentConfig.isPayPalSandboxEnvironment()) "sandbox" else "live",
            )
            if (!response.success) {
                return@safeCallResult AppResult.Error(message = cloudMessageForErrorCode(response.returnCode))
            }
            AppResult.Success(Unit)
        }
    }

    // Loads one page of a day's cloud files. It uses safeCall, so the block returns the page
    // itself rather than an AppResult and no response success flag is checked here.
    override suspend fun loadCloudFileList(
        deviceId: String,
        day: String,
        page: Int,
        limit: Int,
    ): AppResult<CloudFilePage> {
        val normalizedDeviceId = normalizeDeviceId(deviceId)
        val normalizedDay = day.trim()
        if (normalizedDeviceId.isBlank() || normalizedDay.isBlank()) {
            return AppResult.Error(message = UiText.Resource(R.string.live_view_error_command_failed))
        }
        // Example: page 0 becomes 1 and limit -5 becomes 1. The clamped page, not the requested
        // one, is reported back in CloudFilePage. The service takes the limit before the page.
        val safePage = page.coerceAtLeast(1)
        val safeLimit = limit.coerceAtLeast(1)
        return safeCall {
            val response = getApi().getCloudFileList(
                normalizedDeviceId,
                normalizedDay,
                safeLimit,
                safePage,
            )
            val files = response.dataList
                .mapNotNull { dto ->
                    val fileId = dto.fileId
                    // Entries whose fileId is 0 or negative are skipped, because later download
                    // and lookup calls reject such ids.
                    if (fileId <= 0) {
                        return@mapNotNull null
                    }
                    // The title is the first non-blank of the trimmed title, the trimmed file
                    // name, or the id as text; the start time goes from seconds to milliseconds,
                    // so 90 becomes 90000, and a negative value becomes 0.
                    CloudFileItem(
                        fileId,
                        dto.title?.trim()?.takeIf { it.isNotBlank() }
                            ?: dto.fileName?.trim()?.takeIf { it.isNotBlank() }
                            ?: fileId.toString(),
                        dto.timestampBeginSeconds.coerceAtLeast(0L) * 1000L,
                    )
                }
            // totalCount is clamped to at least 0 and describes the whole listing, not just this
            // page.
            CloudFilePage(
                safePage,
                response.totalCount.coerceAtLeast(0),
                files,
            )
        }
    }

    // Requests a signed download link for one file. Success depends only on a non-blank link being
    // returned; a blank link gives the generic operation-failed error. The size is clamped to at
    // least 0 and used later as the progress total when the server sends no length.
    override suspend fun getCloudFileSignedUrl(
        deviceId: String,
        fileId: Int,
    ): AppResult<CloudSignedUrl> {
        val normalizedDeviceId = normalizeDeviceId(deviceId)
        if (normalizedDeviceId.isBlank() || fileId <= 0) {
            return AppResult.Error(
                message = UiText.Resource(R.string.live_view_error_command_failed),
            )
        }
        return safeCallResult {
            val body = getApi().getDownPresignedUrl(
                deviceId = normalizedDeviceId,
                fileId = fileId,
            )
            val url = body.fileUrl?.trim().orEmpty()
            if (url.isBlank()) {
                AppResult.Error(message = UiText.Resource(R.string.global_operation_failed))
            } else {
                AppResult.Success(
                    CloudSignedUrl(
                        url = url,
                        fileSize = body.fileSize.coerceAtLeast(0L),
                    )
                )
            }
        }
    }

    // Downloads one cloud file and returns the absolute path of the final MP4. The stages share
    // the file names built by the cloudVideo helpers: a .temp file during the transfer, a
    // .download file after it, the .mp4 produced by remuxing, then the raw stream renamed to its
    // codec extension, and a .meta JSON file. A positive lastModifiedMs is applied to the outputs
    // and also selects the audio source.
    override suspend fun downloadCloudVideo(
        deviceId: String,
        fileId: Int,
        displayName: String,
        lastModifiedMs: Long?,
        isCanceled: () -> Boolean,
        onProgress: (downloadedBytes: Long, totalBytes: Long) -> Unit,
    ): AppResult<String> {
        val normalizedDeviceId = normalizeDeviceId(deviceId)
        if (normalizedDeviceId.isBlank() || fileId <= 0) {
            return AppResult.Error(
                message = UiText.Resource(R.string.live_view_error_command_failed),
            )
        }
        return safeCallResult {
            // The link is fetched with the already converted id; converting it again inside the
            // call must give the same id for the lookup to match.
            val signedUrl = getCloudFileSignedUrl(
                deviceId = normalizedDeviceId,
                fileId = fileId,
            )
            val signedUrlData = when (signedUrl) {
                is AppResult.Error -> return@safeCallResult signedUrl
                is AppResult.Success -> signedUrl.data
            }
            // mkdirs result is not checked; if the folder cannot be made, the later file writes
            // fail and the download reports an error.
            val videoDir = File(CacheRootPath.get(context), "Video").apply {
                if (!exists()) {
                    mkdirs()
                }
            }
            // All names derive from device id and file id, so a second download of the same file
            // reuses and overwrites the same names.
            val targetFile = cloudVideoTargetFile(
                dir = videoDir,
                deviceId = normalizedDeviceId,
                fileId = fileId,
            )
            val tempFile = cloudVideoTempFile(
                dir = videoDir,
                deviceId = normalizedDeviceId,
                fileId = fileId,
            )
            val remuxedOutput = cloudVideoRemuxedTargetFile(
                dir = videoDir,
                deviceId = normalizedDeviceId,
                fileId = fileId,
            )
            // Each cancel check routes through canceledCloudDownloadResult, which removes this
            // attempt's files and returns the canceled message; the stage label only appears in
            // the cleanup log.
            if (isCanceled()) {
                return@safeCallResult canceledCloudDownloadResult(
                    remuxedOutput = remuxedOutput,
                    deviceId = normalizedDeviceId,
                    fileId = fileId,
                    stage = "before_download",
                )
            }
            // A leftover temp file from an earlier attempt is removed before streaming, since the
            // next step writes it from the start.
            runCatching { if (tempFile.exists()) tempFile.delete() }

            val downloadResult = downloadUrlToFile(
                url = signedUrlData.url,
                tempFile = tempFile,
                isCanceled = isCanceled,
                onProgress = onProgress,
                expectedTotalBytes = signedUrlData.fileSize,
            )
            // downloadUrlToFile already deleted the temp file on its own failure paths; the extra
            // cleanup runs only for a cancellation. Any other download error is returned as it is.
            if (downloadResult is AppResult.Error) {
                if (isCanceled() || downloadResult.isCanceledCloudDownload()) {
                    cleanupCloudDownloadAttemptArtifacts(
                        remuxedOutput = remuxedOutput,
                        deviceId = normalizedDeviceId,
                        fileId = fileId,
                        stage = "download",
                    )
                }
                return@safeCallResult downloadResult
            }
            if (isCanceled()) {
                return@safeCallResult canceledCloudDownloadResult(
                    remuxedOutput = remuxedOutput,
                    deviceId = normalizedDeviceId,
                    fileId = fileId,
                    stage = "after_download",
                )
            }

            // renameTo does not replace an existing file on every platform, so an older .download
            // file is deleted first.
            if (targetFile.exists()) {
                runCatching { targetFile.delete() }
            }
            // A failed rename becomes the download-failed error rather than an exception, because
            // runCatching turns a throw into false.
            val renamedRaw = runCatching { tempFile.renameTo(targetFile) }.getOrDefault(false)
            if (!renamedRaw) {
                cleanupCloudDownloadAttemptArtifacts(
                    remuxedOutput = remuxedOutput,
                    deviceId = normalizedDeviceId,
                    fileId = fileId,
                    stage = "raw_rename",
                )
                return@safeCallResult AppResult.Error(
                    message = UiText.Resource(R.string.cloudsd_download_failed),
                )
            }
            if (isCanceled()) {
                return@safeCallResult canceledCloudDownloadResult(
                    remuxedOutput = remuxedOutput,
                    deviceId = normalizedDeviceId,
                    fileId = fileId,
                    stage = "after_raw_rename",
                )
            }
            // The remuxer reads the raw .download file and writes the .mp4; on success it also
            // reports the raw stream's extension used below.
            val remuxResult = cloudVideoRemuxer.remuxToMp4(
                inputPath = targetFile.absolutePath,
                outputPath = remuxedOutput.absolutePath,
            )
            val remuxMeta = when (remuxResult) {
                is CloudMediaOpResult.Success -> remuxResult.value
                is CloudMediaOpResult.Failure -> {
                    cleanupCloudDownloadAttemptArtifacts(
                        remuxedOutput = remuxedOutput,
                        deviceId = normalizedDeviceId,
                        fileId = fileId,
                        stage = "remux",
                    )
                    // A remux failure that happened while canceled reports the canceled message
                    // rather than the remuxer's own reason.
                    if (isCanceled()) {
                        return@safeCallResult AppResult.Error(
                            message = UiText.Resource(R.string.cloudsd_download_canceled),
                        )
                    }
                    return@safeCallResult AppResult.Error(
                        message = remuxResult.reason.toUiMessage(),
                    )
                }
            }

            if (isCanceled()) {
                return@safeCallResult canceledCloudDownloadResult(
                    remuxedOutput = remuxedOutput,
                    deviceId = normalizedDeviceId,
                    fileId = fileId,
                    stage = "after_remux",
                )
            }
            // Keep the downloaded raw stream next to the remuxed output, named by its detected extension.
            val rawVideoTargetFile = cloudVideoRawFile(
                dir = videoDir,
                deviceId = normalizedDeviceId,
                fileId = fileId,
                rawExtension = remuxMeta.rawVideoExtension.ifBlank { "h264" },
            )
            if (rawVideoTargetFile.exists()) {
                runCatching { rawVideoTargetFile.delete() }
            }
            // After this rename the .download file no longer exists; the raw stream lives under
            // its codec extension, which findCloudVideoRawFile later locates when listing
            // downloads.
            val renamedRawVideo = runCatching { targetFile.renameTo(rawVideoTargetFile) }.getOrDefault(false)
            if (!renamedRawVideo) {
                cleanupCloudDownloadAttemptArtifacts(
                    remuxedOutput = remuxedOutput,
                    deviceId = normalizedDeviceId,
                    fileId = fileId,
                    stage = "sidecar_rename",
                )
                return@safeCallResult AppResult.Error(
                    message = UiText.Resource(R.string.cloudsd_download_failed),
                )
            }
            if (isCanceled()) {
                return@safeCallResult canceledCloudDownloadResult(
                    remuxedOutput = remuxedOutput,
                    deviceId = normalizedDeviceId,
                    fileId = fileId,
                    stage = "after_sidecar_rename",
                )
            }
            // Zero or negative times are ignored, so the files keep the time they were written.
            val targetLastModifiedMs = lastModifiedMs?.takeIf { it > 0L }
            if (targetLastModifiedMs != null) {
                rawVideoTargetFile.setLastModified(targetLastModifiedMs)
                remuxedOutput.setLastModified(targetLastModifiedMs)
            }
            // This step may replace the .mp4 with a version that has audio. Falling back to silent
            // video still counts as success; only a cancel or a preempted audio export comes back
            // as an error, and then this attempt's files are cleaned up.
            val finalizeResult = tryFinalizeCloudVideoWithAudio(
                devId = normalizedDeviceId,
                fileId = fileId,
                silentMp4 = remuxedOutput,
                startLocalMs = lastModifiedMs,
                isCanceled = isCanceled,
            )
            val finalizedVideoPath = when (finalizeResult) {
                is AppResult.Error -> {
                    cleanupCloudDownloadAttemptArtifacts(
                        remuxedOutput = remuxedOutput,
                        deviceId = normalizedDeviceId,
                        fileId = fileId,
                        stage = "audio_finalize",
                    )
                    return@safeCallResult finalizeResult
                }

                is AppResult.Success -> finalizeResult.data.outputFile
            }
            if (isCanceled()) {
                return@safeCallResult canceledCloudDownloadResult(
                    remuxedOutput = remuxedOutput,
                    deviceId = normalizedDeviceId,
                    fileId = fileId,
                    stage = "after_audio_finalize",
                )
            }
            // The meta file records the display name and how the audio step ended, for
            // listDownloadedCloudVideos to read back later.
            writeCloudVideoMeta(
                metaFile = cloudVideoMetaFile(
                    dir = videoDir,
                    deviceId = normalizedDeviceId,
                    fileId = fileId,
                ),
                displayName = displayName,
                audioExportStatus = finalizeResult.data.metaAudioExportStatus,
                audioExportFailureMessage = finalizeResult.data.metaAudioExportFailureMessage,
            )
            if (isCanceled()) {
                return@safeCallResult canceledCloudDownloadResult(
                    remuxedOutput = remuxedOutput,
                    deviceId = normalizedDeviceId,
                    fileId = fileId,
                    stage = "after_meta",
                )
            }
            logger.i(
                TAG,
                "cloud.download.success deviceId=$normalizedDeviceId " +
                    "fileId=$fileId raw=${rawVideoTargetFile.name} output=${finalizedVideoPath.name} audioStatus=${finalizeResult.data.metaAudioExportStatus}",
            )
            AppResult.Success(finalizedVideoPath.absolutePath)
        }
    }

    // Returns the cached MP4 path only when it exists, is not empty, and is not an older-style raw
    // MP4 that CloudDownloadedVideoArtifacts flags; in every other case, including a blank id or a
    // fileId of 0 or below, it returns null.
    override fun getDownloadedCloudVideoPath(deviceId: String, fileId: Int): String? {
        val normalizedDeviceId = normalizeDeviceId(deviceId)
        if (normalizedDeviceId.isBlank() || fileId <= 0) return null
        val dir = File(CacheRootPath.get(context), "Video")
        val target = cloudVideoRemuxedTargetFile(dir, normalizedDeviceId, fileId)
        if (!target.exists()) return null
        if (target.length() <= 0L) return null
        if (CloudDownloadedVideoArtifacts.isLegacyRawMp4(target)) return null
        return target.absolutePath
    }

    // Lists this device's finished downloads by scanning the cache folder, newest first by file
    // modification time, and returns an empty list when the id is blank or the folder is missing.
    override fun listDownloadedCloudVideos(deviceId: String): List<DownloadedCloudVideo> {
        val normalizedDeviceId = normalizeDeviceId(deviceId)
        if (normalizedDeviceId.isBlank()) return emptyList()
        val dir = File(CacheRootPath.get(context), "Video")
        if (!dir.exists() || !dir.isDirectory) return emptyList()
        // The prefix must match the naming in cloudVideoRemuxedTargetFile exactly.
        val prefix = "$normalizedDeviceId-cloud-"
        return dir.listFiles()
            ?.asSequence()
            ?.filter { file ->
                file.isFile &&
                    file.extension.equals("mp4", ignoreCase = true) &&
                    !CloudDownloadedVideoArtifacts.isLegacyRawMp4(file)
            }
            ?.mapNotNull { file ->
                val baseName = file.nameWithoutExtension
                // Example: "D-cloud-42.mp4" gives base name "D-cloud-42" and file id 42. Temporary
                // files such as "D-cloud-42.mux.tmp.mp4" or "D-cloud-42.silent.bak.mp4" leave
                // "42.mux.tmp" or "42.silent.bak" after the prefix, which is not a number, so they
                // are skipped. Another device's files fail the prefix test.
                if (!baseName.startsWith(prefix)) return@mapNotNull null
                // Missing or unreadable metadata still lists the video, using the file name as the
                // display name and an Unknown audio status.
                val fileId = baseName.removePrefix(prefix).toIntOrNull() ?: return@mapNotNull null
                val meta = readCloudVideoMeta(cloudVideoMetaFile(dir, normalizedDeviceId, fileId))
                val rawFile = findCloudVideoRawFile(dir, normalizedDeviceId, fileId)
                DownloadedCloudVideo(
                    fileId = fileId,
                    absolutePath = file.absolutePath,
                    displayName = meta?.displayName?.takeIf { it.isNotBlank() } ?: file.name,
                    lastModified = file.lastModified(),
                    sizeBytes = file.length().coerceAtLeast(0L),
                    rawAbsolutePath = rawFile?.absolutePath,
                    audioExportStatus = meta?.audioExportStatus.toDownloadedAudioExportStatus(),
                    audioExportFailureMessage = meta?.audioExportFailureMessage?.takeIf { it.isNotBlank() },
                )
            }
            ?.sortedByDescending { it.lastModified }
            ?.toList()
            .orEmpty()
    }

    // A file that is already gone counts as deleted and returns true; otherwise the result
    // reflects whether CloudDownloadedVideoArtifacts removed the MP4 and its related files.
    override fun deleteDownloadedCloudVideo(deviceId: String, fileId: Int): Boolean {
        val normalizedDeviceId = normalizeDeviceId(deviceId)
        if (normalizedDeviceId.isBlank() || fileId <= 0) return false
        val target = cloudVideoRemuxedTargetFile(
            dir = File(CacheRootPath.get(context), "Video"),
            deviceId = normalizedDeviceId,
            fileId = fileId,
        )
        // Existence is checked on the MP4 only, so related files left without an MP4 are not
        // removed by this call.
        if (!target.exists()) return true
        val result = CloudDownloadedVideoArtifacts.deleteTargetAndSidecars(target)
        return result.isSuccess
    }

    // Name of the finished raw download before it is remuxed; it lives only between the transfer
    // and the sidecar rename.
    private fun cloudVideoTargetFile(dir: File, deviceId: String, fileId: Int): File {
        return File(dir, "$deviceId-cloud-$fileId.download")
    }

    private fun cloudVideoRemuxedTargetFile(dir: File, deviceId: String, fileId: Int): File {
        return File(dir, "$deviceId-cloud-$fileId.mp4")
    }

    private fun cloudVideoTempFile(dir: File, deviceId: String, fileId: Int): File {
        return File(dir, "$deviceId-cloud-$fileId.temp")
    }

    private fun cloudVideoMetaFile(dir: File, deviceId: String, fileId: Int): File {
        return File(dir, "$deviceId-cloud-$fileId.meta")
    }

    // The extension is lowercased with Locale.ROOT, so "H265" becomes ".h265" and matches the
    // names that findCloudVideoRawFile checks for.
    private fun cloudVideoRawFile(dir: File, deviceId: String, fileId: Int, rawExtension: String): File {
        val normalizedExt = rawExtension.lowercase(Locale.ROOT)
        return File(dir, "$deviceId-cloud-$fileId.$normalizedExt")
    }

    // Tries the extensions in the order listed and returns the first existing, non-empty regular
    // file; if none qualify, the listed video has no raw path.
    private fun findCloudVideoRawFile(dir: File, deviceId: String, fileId: Int): File? {
        return listOf("h264", "h265", "hevc", "264", "265")
            .asSequence()
            .map { ext -> cloudVideoRawFile(dir, deviceId, fileId, ext) }
            .firstOrNull { it.exists() && it.isFile && it.length() > 0L }
    }

    // Cleans up like any failed stage, then returns the canceled message, which
    // isCanceledCloudDownload recognises.
    private fun canceledCloudDownloadResult(
        remuxedOutput: File,
        deviceId: String,
        fileId: Int,
        stage: String,
    ): AppResult.Error {
        cleanupCloudDownloadAttemptArtifacts(
            remuxedOutput = remuxedOutput,
            deviceId = deviceId,
            fileId = fileId,
            stage = stage,
        )
        return AppResult.Error(message = UiText.Resource(R.string.cloudsd_download_canceled))
    }

    // Deletion goes through CloudDownloadedVideoArtifacts starting from the MP4 name; failures are
    // only logged with the stage and the file names, never thrown, so the caller's own error still
    // reaches the user.
    private fun cleanupCloudDownloadAttemptArtifacts(
        remuxedOutput: File,
        deviceId: String,
        fileId: Int,
        stage: String,
    ) {
        val result = CloudDownloadedVideoArtifacts.deleteTargetAndSidecars(remuxedOutput)
        if (!result.isSuccess) {
            logger.w(
                "CloudRepository",
                "cloud.download.cleanup.failed deviceId=$deviceId fileId=$fileId stage=$stage files=${result.failedFiles.joinToString(",") { it.name }}",
            )
        }
    }

    // Cancellation is recognised only by comparing the message with the canceled resource, so any
    // error built with that resource counts as a cancellation here.
    private fun AppResult.Error.isCanceledCloudDownload(): Boolean {
        return message == UiText.Resource(R.string.cloudsd_download_canceled)
    }

    // Writes the per-video metadata as JSON; values are trimmed and blank ones are stored as null.
    private fun writeCloudVideoMeta(
        metaFile: File,
        displayName: String?,
        audioExportStatus: String? = null,
        audioExportFailureMessage: String? = null,
    ) {
        val normalizedDisplayName = displayName?.trim().orEmpty()
        val normalizedAudioStatus = audioExportStatus?.trim().orEmpty()
        val normalizedFailureMessage = audioExportFailureMessage?.trim().orEmpty()
        // When all three values are blank there is nothing to keep, so a stale meta file is
        // deleted instead of writing an empty object.
        if (
            normalizedDisplayName.isBlank() &&
            normalizedAudioStatus.isBlank() &&
            normalizedFailureMessage.isBlank()
        ) {
            if (metaFile.exists()) runCatching { metaFile.delete() }
            return
        }
        // A write failure is swallowed; the video stays usable and is listed under its file name.
        val payload = CloudVideoMetaPayload(
            displayName = normalizedDisplayName.takeIf { it.isNotBlank() },
            audioExportStatus = normalizedAudioStatus.takeIf { it.isNotBlank() },
            audioExportFailureMessage = normalizedFailureMessage.takeIf { it.isNotBlank() },
        )
        runCatching {
            metaFile.writeText(
                text = cloudVideoMetaJson.encodeToString(CloudVideoMetaPayload.serializer(), payload),
                charset = Charsets.UTF_8,
            )
        }
    }

    // Returns null when the file is missing, not a regular file, unreadable or blank, and falls
    // back to treating non-JSON text as a plain display name.
    private fun readCloudVideoMeta(metaFile: File): CloudVideoMetaPayload? {
        if (!metaFile.exists() || !metaFile.isFile) return null
        val rawText = runCatching { metaFile.readText(Charsets.UTF_8).trim() }.getOrNull().orEmpty()
        if (rawText.isBlank()) return null
        return runCatching {
            cloudVideoMetaJson.decodeFromString(CloudVideoMetaPayload.serializer(), rawText)
        }.getOrElse {
            // Content that is not JSON is taken as a plain display name.
            CloudVideoMetaPayload(displayName = rawText)
        }
    }

    // Case and surrounding spaces are ignored, so " FULL " maps to Full; null and any other text
    // map to Unknown.
    private fun String?.toDownloadedAudioExportStatus(): DownloadedCloudVideoAudioExportStatus {
        return when (this?.trim()?.lowercase(Locale.ROOT)) {
            "full" -> DownloadedCloudVideoAudioExportStatus.Full
            "fallback_silent" -> DownloadedCloudVideoAudioExportStatus.FallbackSilent
            else -> DownloadedCloudVideoAudioExportStatus.Unknown
        }
    }

    // Fetches the matching cloud audio, exports it to WAV, muxes it into the silent video and
    // swaps the result in place; any failed step falls back to the silent file.
    private suspend fun tryFinalizeCloudVideoWithAudio(
        devId: String,
        fileId: Int,
        silentMp4: File,
        startLocalMs: Long?,
        isCanceled: () -> Boolean,
    ): AppResult<CloudDownloadFinalizeResult> {
        // The begin time below is what links the downloaded file to a playback entry that carries
        // its audio.
        if (isCanceled()) return canceledCloudDownloadError()

        // Example: a start of 0 or null yields an empty string and skips audio. A positive value
        // is formatted as date-time text in UTC, which is the begin time sent to the playback
        // lookup.
        val beginTime = startLocalMs
            ?.takeIf { it > 0L }
            ?.let { formatDateTimeYyyyMmDdHhMmSs(it, timeZone = utcTimeZone()) }
            .orEmpty()

        if (beginTime.isBlank()) {
            logger.w(
                TAG,
                "cloud.download.audio.skip deviceId=$devId fileId=$fileId reason=missingBeginTime",
            )
            return AppResult.Success(
                CloudDownloadFinalizeResult(
                    silentMp4,
                    "fallback_silent",
                    fallbackAudioExportMessage("missing_begin_time"),
                ),
            )
        }

        // A lookup failure is not fatal: the silent MP4 is kept and the status is recorded as
        // fallback_silent.
        val playLookup = loadCloudPlaybackSignedUrls(devId, beginTime)
        if (playLookup is AppResult.Error) {
            logger.w(
                TAG,
                "cloud.download.audio.lookup.failed deviceId=$devId fileId=$fileId begin=$beginTime message=${playLookup.message}",
            )
            return AppResult.Success(
                CloudDownloadFinalizeResult(
                    silentMp4,
                    "fallback_silent",
                    fallbackAudioExportMessage("source_not_found"),
                ),
            )
        }

        val playData = (playLookup as AppResult.Success).data
        if (isCanceled()) return canceledCloudDownloadError()

        // Prefers the entry with the same file id and otherwise takes the first entry, so audio
        // can come from a neighbouring file when no id matches; an empty list gives a blank link
        // and the silent fallback.
        val matched = playData.firstOrNull { it.fileId == fileId } ?: playData.firstOrNull()
        val audioVideoUrl = matched?.fileUrl?.trim().orEmpty()
        if (audioVideoUrl.isBlank()) {
            logger.w(
                TAG,
                "cloud.download.audio.lookup.empty deviceId=$devId fileId=$fileId begin=$beginTime",
            )
            return AppResult.Success(
                CloudDownloadFinalizeResult(
                    silentMp4,
                    "fallback_silent",
                    fallbackAudioExportMessage("source_not_found"),
                ),
            )
        }

        logger.i(
            TAG,
            "cloud.download.audio.source.matched deviceId=$devId fileId=$fileId matchedFileId=${matched?.fileId} begin=$beginTime",
        )

        // The WAV and the muxed output sit beside the silent MP4 and share its base name, so
        // "D-cloud-42.mp4" uses "D-cloud-42.wav" and "D-cloud-42.mux.tmp.mp4".
        val parent = requireNotNull(silentMp4.parentFile) { "missing parent dir" }
        val baseName = silentMp4.nameWithoutExtension
        val audioWav = File(parent, "$baseName.wav")
        val muxedMp4 = File(parent, "$baseName.mux.tmp.mp4")
        // Leftovers from an earlier attempt are removed so the exporter and muxer start from empty
        // targets.
        runCatching { audioWav.delete() }
        runCatching { muxedMp4.delete() }

        if (isCanceled()) return canceledCloudDownloadError()

        val exportRes = cloudDownloadAudioExporter.exportToWav(
            devId,
            audioVideoUrl,
            audioWav.absolutePath,
            isCanceled,
        )
        // A cancel during export, seen either through the callback or the Canceled reason, returns
        // an error so the caller removes the whole attempt; this is the only kind of failure that
        // stops the download.
        if (exportRes is CloudMediaOpResult.Failure) {
            if (isCanceled() || exportRes.reason is CloudMediaFailureReason.Canceled) {
                runCatching { audioWav.delete() }
                runCatching { muxedMp4.delete() }
                return canceledCloudDownloadError()
            }
            // A preempted export also stops the download, returned with its own error code and the
            // reason's message; every other export failure falls back to silent video.
            if (exportRes.reason is CloudMediaFailureReason.Preempted) {
                runCatching { audioWav.delete() }
                runCatching { muxedMp4.delete() }
                return AppResult.Error(
                    CLOUD_DOWNLOAD_ERROR_PREEMPTED,
                    exportRes.reason.toUiMessage(),
                )
            }
            logger.w(
                TAG,
                "cloud.download.audio.export.failed deviceId=$devId fileId=$fileId reason=${exportRes.reason}",
            )
            return AppResult.Success(
                CloudDownloadFinalizeResult(
                    silentMp4,
                    "fallback_silent",
                    fallbackAudioExportMessage("audio_export_failed"),
                ),
            )
        }

        if (isCanceled()) {
            runCatching { audioWav.delete() }
            runCatching { muxedMp4.delete() }
            return canceledCloudDownloadError()
        }

        // The muxer combines the silent MP4 and the WAV into the temporary mux file; the original
        // MP4 is not touched until the swap below.
        val muxRes = cloudDownloadAudioMuxer.muxToMp4(
            silentMp4.absolutePath,
            audioWav.absolutePath,
            muxedMp4.absolutePath,
        )
        // Cancel is checked before the mux result, so a cancel during muxing wins even if the mux
        // succeeded.
        if (isCanceled()) {
            runCatching { audioWav.delete() }
            runCatching { muxedMp4.delete() }
            return canceledCloudDownloadError()
        }
        if (muxRes is CloudMediaOpResult.Failure) {
            logger.w(
                TAG,
                "cloud.download.audio.mux.failed deviceId=$devId fileId=$fileId reason=${muxRes.reason}",
            )
            runCatching { audioWav.delete() }
            runCatching { muxedMp4.delete() }
            return AppResult.Success(
                CloudDownloadFinalizeResult(
                    silentMp4,
                    "fallback_silent",
                    fallbackAudioExportMessage("audio_mux_failed"),
                ),
            )
        }

        // The swap keeps a backup: the silent MP4 is renamed aside, the mux output takes its name,
        // then the WAV and backup are removed. A failure in the first two steps throws inside
        // runCatching and leads to the onFailure branch.
        val backupSilent = File(parent, "$baseName.silent.bak.mp4")
        runCatching { backupSilent.delete() }

        // replaced is true only when both renames worked; a failed backup deletion after that is
        // logged but still counts as success.
        val replaced = runCatching {
            if (silentMp4.exists() && !silentMp4.renameTo(backupSilent)) {
                error("backup silent output failed")
            }
            if (!muxedMp4.renameTo(silentMp4)) {
                error("rename mux output failed")
            }
            runCatching { audioWav.delete() }
            if (backupSilent.exists() && !backupSilent.delete()) {
                logger.w(
                    TAG,
                    "cloud.download.audio.backup.cleanup.failed deviceId=$devId fileId=$fileId file=${backupSilent.name}",
                )
            }
        }.onFailure { err ->
            logger.w(
                TAG,
                "cloud.download.audio.replace.failed deviceId=$devId fileId=$fileId",
                err,
            )
            // Restores the silent MP4 from the backup when the swap left no file under the MP4
            // name, so the caller always gets a file at silentMp4's path.
            if (!silentMp4.exists() && backupSilent.exists()) {
                runCatching { backupSilent.renameTo(silentMp4) }
            }
            runCatching { audioWav.delete() }
            runCatching { muxedMp4.delete() }
        }.isSuccess

        // A cancel after the swap still discards the attempt, even though the MP4 may already have
        // audio.
        if (isCanceled()) {
            runCatching { audioWav.delete() }
            runCatching { muxedMp4.delete() }
            runCatching { backupSilent.delete() }
            return canceledCloudDownloadError()
        }

        if (!replaced) {
            return AppResult.Success(
                CloudDownloadFinalizeResult(
                    silentMp4,
                    "fallback_silent",
                    fallbackAudioExportMessage("replace_failed"),
                ),
            )
        }

        // Applies the same start time as the caller, since the rename gave the MP4 the mux file's
        // time.
        val stTime = startLocalMs?.takeIf { it > 0L }
        if (stTime != null) {
            silentMp4.setLastModified(stTime)
            audioWav.setLastModified(stTime)
        }
        return AppResult.Success(
            CloudDownloadFinalizeResult(
                silentMp4,
                "full",
                null,
            ),
        )
    }

    // Same message as canceledCloudDownloadResult but with no cleanup; the caller removes this
    // attempt's files when it sees the error.
    private fun canceledCloudDownloadError(): AppResult.Error {
        return AppResult.Error(null, UiText.Resource(R.string.cloudsd_download_canceled))
    }

    // Every reason, including unknown ones, maps to the same localised fallback text, so the
    // stored failure message does not tell the reasons apart.
    private fun fallbackAudioExportMessage(reason: String): String {
        return when (reason) {
            "audio_export_failed" -> context.getString(R.string.cloud_download_audio_fallback_silent)
            "audio_mux_failed" -> context.getString(R.string.cloud_download_audio_fallback_silent)
            "replace_failed" -> context.getString(R.string.cloud_download_audio_fallback_silent)
            "missing_begin_time" -> context.getString(R.string.cloud_download_audio_fallback_silent)
            "source_not_found" -> context.getString(R.string.cloud_download_audio_fallback_silent)
            else -> context.getString(R.string.cloud_download_audio_fallback_silent)
        }
    }

    // Streams the URL into tempFile, overwriting it, and reports progress after each chunk. It
    // returns the canceled message when stopped and the download-failed message on any exception,
    // and in both cases the partial file is deleted.
    private fun downloadUrlToFile(
        url: String,
        tempFile: File,
        isCanceled: () -> Boolean,
        onProgress: (Long, Long) -> Unit,
        expectedTotalBytes: Long
    ): AppResult<Unit> {
        if (url.isBlank()) return AppResult.Error(null, UiText.Resource(R.string.cloudsd_download_failed))
        // Connect timeout is 8000 ms and read timeout is 12000 ms; redirects are followed. Failure
        // to open the connection, such as a malformed URL, returns the download-failed error
        // before anything is written.
        val connected = runCatching {
            (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 8000
                readTimeout = 12000
                instanceFollowRedirects = true
            }
        }.getOrNull() ?: return AppResult.Error(null, UiText.Resource(R.string.cloudsd_download_failed))
        val result: AppResult<Unit> = runCatching {
            connected.connect()
            // Uses the server's Content-Length when it is positive, otherwise the size from the
            // signed link, which can be 0; callers must allow a total of 0 in progress updates.
            val total = connected.contentLengthLong.takeIf { it > 0 } ?: expectedTotalBytes
            // Both streams are closed by use on every path, including the early return on cancel,
            // which leaves the function directly from inside the loop.
            connected.inputStream.use { input ->
                FileOutputStream(tempFile, false).use { out ->
                    val buffer = ByteArray(32 * 1024)
                    var downloaded = 0L
                    while (true) {
                        // Cancel is checked before each read of up to 32768 bytes, so a stop takes
                        // effect within one chunk or one read timeout.
                        if (isCanceled()) {
                            // Canceled: drop the connection and the partial file, then return at once.
                            runCatching { connected.disconnect() }
                            runCatching { tempFile.delete() }
                            return AppResult.Error(null, UiText.Resource(R.string.cloudsd_download_canceled))
                        }
                        // Any non-positive read count, which includes end of stream, ends the
                        // loop.
                        val read = input.read(buffer)
                        if (read <= 0) break
                        out.write(buffer, 0, read)
                        downloaded += read.toLong()
                        onProgress(downloaded, total)
                    }
                    out.flush()
                }
            }
            AppResult.Success(Unit)
        }.getOrElse { error ->
            logger.w("CloudDownload", "download failed url=$url", error)
            runCatching { tempFile.delete() }
            AppResult.Error(null, UiText.Resource(R.string.cloudsd_download_failed), error)
        }
        // Runs after both success and failure; the cancel path has already disconnected and
        // returned before reaching this.
        runCatching { connected.disconnect() }
        return result
    }

    // Maps the service's numeric codes 1, 2, 101, 102 and 103 to specific messages; any other
    // code, and null, gives the generic operation-failed message.
    private fun cloudMessageForErrorCode(code: Int?): UiText {
        return when (code) {
            1 -> UiText.Resource(R.string.cloud_error_invalid_param)
            2 -> UiText.Resource(R.string.cloud_error_syserr)
            101 -> UiText.Resource(R.string.cloud_error_neterror)
            102 -> UiText.Resource(R.string.cloud_error_verify_failed)
            103 -> UiText.Resource(R.string.cloud_error_invalid_order)
            else -> UiText.Resource(R.string.global_operation_failed)
        }
    }

    // The result string wins when it parses as an integer after trimming. Example: " 102 " gives
    // 102, the verify-failed message; "ok" or null falls back to returnCode; if that is null too,
    // the generic message is used.
    private fun cloudMessageForErrorResult(result: String?, returnCode: Int? = null): UiText {
        val code = result?.trim()?.toIntOrNull() ?: returnCode
        return cloudMessageForErrorCode(code)
    }

    // The price type comes from CloudPaymentConfig on every call, so it follows the current
    // setting.
    private fun cloudPriceTypeForLocale(): Int = CloudPaymentConfig.cloudPriceType()

    // Built from the device clock at call time for the price list request.
    private fun nowDateTimeString(): String = formatDateTimeYyyyMmDdHhMmSs(System.currentTimeMillis())

    // Returns null either when the zone id is unknown to CloudTimeZones or when no region is found
    // for that zone.
    private fun resolveTimeZoneRegionOrNull(zoneId: String): CloudObsRegion? {
        val tzInfo = CloudTimeZones.fromId(zoneId) ?: return null
        return CloudObsRegions.autoDetectOrNull(tzInfo)
    }

    // Sends the region's endpoint and bucket to the service for the converted id, and only after
    // the service accepts them stores the key and source together in prefs. A failed call leaves
    // the previous saved region and source as they were.
    private suspend fun saveCloudObsRegionInternal(
        deviceId: String,
        region: CloudObsRegion,
        source: CloudObsRegionSource,
        operation: String
    ): AppResult<Unit> {
        val id = normalizeDeviceId(deviceId)
        if (id.isBlank()) {
            return AppResult.Error(null, UiText.Resource(R.string.live_view_error_command_failed))
        }
        return safeCallResult {
            logger.i(
                TAG,
                "$operation.start id=$id region=${region.key} bucket=${region.bucketName} endpoint=${region.endPoint} source=${source.value}"
            )
            val response = getApi().saveEndPoint(
                deviceId = id,
                endPoint = region.endPoint,
                bucketName = region.bucketName
            )
            // Key and source are written together, so later reads see a matching pair, under the
            // converted id rather than the id the caller passed in.
            if (response.success) {
                cloudRegionPrefs.setSavedRegionKey(id, region.key)
                cloudRegionPrefs.setSavedRegionSource(id, source)
                logger.i(TAG, "$operation.success id=$id region=${region.key} source=${source.value}")
                AppResult.Success(Unit)
            } else {
                logger.w(
                    TAG,
                    "$operation.failed id=$id region=${region.key} source=${source.value} result=${response.result.orEmpty()}"
                )
                AppResult.Error(
                    null,
                    cloudMessageForErrorResult(response.result)
                )
            }
        }
    }

    // Carries the MP4 path plus the audio status and message that writeCloudVideoMeta stores; in
    // every shown case the path is the silent MP4's own path, with or without audio.
    private data class CloudDownloadFinalizeResult(
        val outputFile: File,
        val metaAudioExportStatus: String,
        val metaAudioExportFailureMessage: String?
    )

    // Shape of the .meta JSON. Every field defaults to null, so files missing a key, or holding
    // only a display name, still decode.
    @Serializable
    private data class CloudVideoMetaPayload(
        val displayName: String? = null,
        val audioExportStatus: String? = null,
        val audioExportFailureMessage: String? = null
    )

    // TAG matches the literal "CloudRepository" that several log calls in this class pass
    // directly.
    private companion object {
        const val TAG = "CloudRepository"

        /**
         * Same numbers that cloudMessageForErrorCode maps to specific messages.
         */
        const val CLOUD_ERROR_INVALID_PARAM = 1
        const val CLOUD_ERROR_SYSERR = 2
        const val CLOUD_ERROR_NETERROR = 101
        const val CLOUD_ERROR_VERIFY_FAILED = 102
        const val CLOUD_ERROR_INVALID_ORDER = 103
        const val AUDIO_EXPORT_STATUS_FULL = "full"
        const val AUDIO_EXPORT_STATUS_FALLBACK_SILENT = "fallback_silent"
        const val CLOUD_DOWNLOAD_AUDIO_FALLBACK_REASON_SOURCE_NOT_FOUND = "source_not_found"
        const val CLOUD_DOWNLOAD_AUDIO_FALLBACK_REASON_MISSING_BEGIN_TIME =
            "missing_begin_time"
        const val CLOUD_DOWNLOAD_AUDIO_FALLBACK_REASON_MUX_FAILED = "audio_mux_failed"
        const val CLOUD_DOWNLOAD_AUDIO_FALLBACK_REASON_EXPORT_FAILED = "audio_export_failed"
        const val CLOUD_DOWNLOAD_AUDIO_FALLBACK_REASON_REPLACE_FAILED = "replace_failed"
    }

}
