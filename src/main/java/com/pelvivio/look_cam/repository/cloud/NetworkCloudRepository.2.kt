package com.pelvivio.look_cam.repository.cloud

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.repository.BaseRepository
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.datasource.cloud.CloudObsRegionSource
import com.pelvivio.look_cam.datasource.cloud.CloudRegionPrefs

class NetworkCloudRepository(
    private val logger: Logger,
    private val cloudRegionPrefs: CloudRegionPrefs,
) : BaseRepository(), CloudRepository {
    /**
     * Re-derives the region from the new time zone. Only a region saved as Auto, or a sourceless
     * one that matched the previous zone, is ever moved. A Manual choice is never overwritten.
     */
    internal suspend fun syncCloudObsRegionForTimeZoneChange(
        deviceId: String,
        previousTimeZoneId: String?,
        timeZone: CloudTimeZoneInfo,
    ): CloudObsRegionStartupSyncOutcome {
        val normalizedDeviceId = deviceId.trim()
        // A blank id reports SkippedNoSavedRegion, the same outcome as a missing saved region, so
        // callers cannot tell the two apart.
        if (normalizedDeviceId.isBlank()) {
            logger.w("CloudRepository", "obsRegion.startupSync.skip.invalidDeviceId")
            return CloudObsRegionStartupSyncOutcome.SkippedNoSavedRegion
        }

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

            null -> {
                val previousRegion = previousTimeZoneId?.trim()
                    ?.takeUnless { it.isBlank() }
                    ?.let { resolveTimeZoneRegionOrNull(it) }
                // Regions are compared by key. A null or blank previous zone id, or one that
                // resolves to no region, also leads to SkippedUnknownSource.
                if (previousRegion == null || previousRegion.key != currentRegion.key) {
                    logger.i(
                        "CloudRepository",
                        "obsRegion.startupSync.skip.unknownSource deviceId=$normalizedDeviceId region=${currentRegion.key}",
                    )
                    return CloudObsRegionStartupSyncOutcome.SkippedUnknownSource(currentRegion)
                }
                // true only marks the log lines with source=legacy. From here on the flow is the
                // same as for Auto.
                true
            }
        }
        val sourceSuffix = if (legacySource) " source=legacy" else ""

        val expectedRegion = CloudObsRegions.autoDetect(timeZone)
        // No save happens when the time zone still maps to the saved region.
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
        // The new region is always saved with the Auto source, including when the saved one had no
        // source.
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
                    fromRegion = currentRegion,
                    toRegion = expectedRegion,
                )
            }

            is AppResult.Error -> {
                logger.w(
                    "CloudRepository",
                    "obsRegion.startupSync.sync.failed deviceId=$normalizedDeviceId from=${currentRegion.key} to=${expectedRegion.key}$sourceSuffix",
                    result.throwable,
                )
                // The error result is passed on unchanged so the caller can use its message and
                // throwable.
                CloudObsRegionStartupSyncOutcome.Failed(
                    fromRegion = currentRegion,
                    toRegion = expectedRegion,
                    result = result,
                )
            }
        }
    }

    override suspend fun setCloudUploadEnabled(deviceId: String, enabled: Boolean): AppResult<Unit> {
        val normalizedDeviceId = normalizeDeviceId(deviceId)
        // A blank id fails with the generic command error before any request is made.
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

    override suspend fun loadCloudServiceHistory(deviceId: String): AppResult<List<CloudServiceOrder>> {
        val normalizedDeviceId = normalizeDeviceId(deviceId)
        if (normalizedDeviceId.isBlank()) {
            return AppResult.Error(
                message = UiText.Resource(R.string.live_view_error_command_failed),
            )
        }
        return safeCallResult {
            val response = getApi().getServiceList(normalizedDeviceId)
            // On failure, the message comes from the response's result code and any data is
            // ignored.
            if (!response.success) {
                return@safeCallResult AppResult.Error(
                    message = cloudMessageForErrorResult(response.result),
                )
            }
            // A null or blank item deviceId falls back to the requested id. For example, " "
            // becomes normalizedDeviceId. Other null text fields become empty strings.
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
}
