/*
 * Holds the delete screen's title, the begin and end date and time strings, and which submission,
 * if any, is running.
 */
package com.pelvivio.look_cam.ui.cloud.delete

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.ui.UiText

data class CloudDeleteUiState(
    val title: UiText = UiText.Resource(
        R.string.cloud_delete_title,
    ),
    val beginDate: String,
    val beginTime: String,
    val endDate: String,
    val endTime: String,
    val submittingAction: CloudDeleteSubmitAction? = null,
) {
    /**
     * This is derived from submittingAction rather than stored, so the two can never disagree; a
     * null action means nothing is submitting.
     */
    val isSubmitting: Boolean
        get() = submittingAction != null
}
