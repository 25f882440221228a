/*
 * The possible results of a region sync at startup: one of four skip reasons, a move from one
 * region to another, or a failure.
 */
package com.pelvivio.look_cam.repository.cloud

import com.pelvivio.look_cam.common.result.AppResult

sealed interface CloudObsRegionStartupSyncOutcome {
    object SkippedNoSavedRegion : CloudObsRegionStartupSyncOutcome
    data class SkippedManual(val region: CloudObsRegion) : CloudObsRegionStartupSyncOutcome
    data class SkippedSameRegion(val region: CloudObsRegion) : CloudObsRegionStartupSyncOutcome
    data class SkippedUnknownSource(val region: CloudObsRegion) : CloudObsRegionStartupSyncOutcome
    data class Synced(val from: CloudObsRegion, val to: CloudObsRegion) : CloudObsRegionStartupSyncOutcome
    /**
     * Keeps the source and target regions of the failed move together with the error.
     */
    data class Failed(
        val from: CloudObsRegion,
        val to: CloudObsRegion,
        val error: AppResult.Error,
    ) : CloudObsRegionStartupSyncOutcome
}
