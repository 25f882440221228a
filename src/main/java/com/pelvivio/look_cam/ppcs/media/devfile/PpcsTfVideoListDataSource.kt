/*
 * Turns the outcome of a TF video list command into an attempt result. A failure reason is mapped
 * to a device file failure. A successful response page and its items are copied field by field
 * into entity types.
 */
package com.pelvivio.look_cam.ppcs.media.devfile

import com.pelvivio.look_cam.ppcs.protocol.storage.PpcsTfVideoListResponse

internal fun DevFileCommandOutcome<PpcsTfVideoListResponse>.toAttemptResult(): TfVideoListAttemptResult {
    val deviceResult: DeviceFileOpResult<TfVideoListPageEntity> = when (this) {
        is DevFileCommandOutcome.Failure -> {
            DeviceFileOpResult.Failure(reason.toDeviceFileFailureReason())
        }

        is DevFileCommandOutcome.Success -> {
            val response = value
            DeviceFileOpResult.Success(
                TfVideoListPageEntity(
                    page = response.page,
                    count = response.count,
                    allCount = response.allCount,
                    result = response.result,
                    items = response.items.map { item ->
                        TfVideoFileEntity(
                            name = item.name,
                            patch = item.patch,
                            sizeBytes = item.sizeBytes,
                            timeSeconds = item.timeSeconds,
                        )
                    },
                ),
            )
        }
    }

    // The shouldRetryFresh flag is passed on from the outcome for both success and failure, so the
    // caller decides on a retry in either case.
    return TfVideoListAttemptResult(
        result = deviceResult,
        shouldRetryFresh = shouldRetryFresh,
    )
}
