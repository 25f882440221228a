package com.pelvivio.look_cam.repository.cloud

import android.content.Context
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.repository.BaseRepository
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.datasource.cloud.CloudObsRegionSource
import com.pelvivio.look_cam.datasource.cloud.CloudRegionPrefs
import com.pelvivio.look_cam.network.api.NetworkClient
import com.pelvivio.look_cam.network.api.cloud.CloudApiService
import com.pelvivio.look_cam.ppcs.PpcsIdConverter
import com.pelvivio.look_cam.ppcs.media.cloud.CloudDownloadAudioExporter
import com.pelvivio.look_cam.ppcs.media.cloud.CloudDownloadAudioMuxer
import com.pelvivio.look_cam.ppcs.media.cloud.CloudVideoRemuxer
import kotlinx.serialization.json.Json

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
    // The service is created on first use, not at construction.
    private val api: CloudApiService by lazy { networkClient.create(CloudApiService::class.java) }

    // ignoreUnknownKeys lets metadata with extra fields still decode. encodeDefaults writes fields
    // even when they hold default values.
    private val cloudVideoMetaJson = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    // The cloud service expects the virtual form of the PPCS device id.
    private fun normalizeDeviceId(deviceId: String): String {
        val raw = deviceId.trim()
        // Blank input returns "" without calling the converter, so callers can reject it before
        // any request is made.
        if (raw.isBlank()) return ""
        val normalized = PpcsIdConverter.realToVirtual(raw)
        if (normalized != raw) {
            logger.i(TAG, "normalize deviceId for cloud raw=$raw normalized=$normalized")
        }
        return normalized
    }

    override suspend fun getCloudDeviceInfo(deviceId: String): AppResult<CloudDeviceInfo> {
        val rawId = deviceId.trim()
        val id = normalizeDeviceId(rawId)
        // The blank check runs after normalization, so a whitespace-only id fails here and never
        // reaches the API.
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
            // The server sends flags as integers, and only exactly 1 counts as true.
            CloudDeviceInfo(
                isOpenService = r.isOpenService == 1,
                isSupportService = r.isSupportService == 1,
            )
        }
    }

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

    // A recognised saved key always wins. Otherwise the region is derived from the current time
    // zone on every call, and nothing is persisted here.
    override fun getCloudObsRegion(deviceId: String): CloudObsRegion {
        return CloudObsRegions.fromKey(
            cloudRegionPrefs.getSavedRegionKey(deviceId),
        ) ?: CloudObsRegions.autoDetect(timeZoneProvider())
    }

    override suspend fun saveCloudObsRegion(
        deviceId: String,
        region: CloudObsRegion,
    ): AppResult<Unit> = saveCloudObsRegionInternal(
        deviceId = deviceId,
        region = region,
        source = CloudObsRegionSource.Manual,
        operation = "saveEndPoint.manual",
    )

    override suspend fun saveCloudObsRegionIfNeeded(
        deviceId: String,
        region: CloudObsRegion,
    ): AppResult<Unit> {
        // Any saved region that parses, whether manual or auto, blocks the auto save. A stored key
        // that fromKey does not recognise counts as none, so it gets overwritten.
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

    // There is no saved-region check here, unlike saveCloudObsRegionIfNeeded, so an existing
    // choice is replaced and recorded as Auto.
    override suspend fun syncCloudObsRegionForTimeZoneChange(
        deviceId: String,
        region: CloudObsRegion,
    ): AppResult<Unit> = saveCloudObsRegionInternal(
        deviceId = deviceId,
        region = region,
        source = CloudObsRegionSource.Auto,
        operation = "obsRegion.startupSync.sync",
    )

    // This reads and writes the prefs directly with no cached copy.
    internal var lastRecordedTimeZoneId: String?
        get() = cloudRegionPrefs.lastTimeZoneId
        set(value) {
            cloudRegionPrefs.lastTimeZoneId = value
        }

    private companion object {
        const val TAG = "CloudRepository"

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
