package com.pelvivio.look_cam.ppcs.media.devfile

/**
 * The result of one list attempt, and whether a retry on a fresh session should follow.
 */
internal data class TfVideoListAttemptResult(
    val result: DeviceFileOpResult<TfVideoListPageEntity>,
    val shouldRetryFresh: Boolean
)
