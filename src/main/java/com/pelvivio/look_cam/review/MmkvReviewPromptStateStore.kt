/*
 * Persists ReviewPromptState in MMKV, one key per field, inside the review_prompt_state storage
 * ID. Every read and write first initializes MMKVManager, so callers need no earlier setup step.
 * Missing keys read back as 0, matching the defaults of ReviewPromptState, so a fresh install
 * yields the empty state.
 */
package com.pelvivio.look_cam.review

import android.content.Context
import com.pelvivio.look_cam.datasource.prefs.MMKVManager

class MmkvReviewPromptStateStore(
    private val context: Context,
) : ReviewPromptStateStore {
    override fun read(): ReviewPromptState {
        MMKVManager.initialize(context)
        // The zero defaults matter because the policy treats a 0 timestamp as unset, so an absent
        // key means not seen, not in flight and not completed.
        return ReviewPromptState(
            firstDeviceSeenAtMs = MMKVManager.decodeLong(STORAGE_ID, KEY_FIRST_DEVICE_SEEN_AT, 0L),
            successfulPreviewCount = MMKVManager.decodeInt(STORAGE_ID, KEY_SUCCESSFUL_PREVIEW_COUNT, 0),
            successfulMediaActionCount = MMKVManager.decodeInt(STORAGE_ID, KEY_SUCCESSFUL_MEDIA_ACTION_COUNT, 0),
            requestInFlightAtMs = MMKVManager.decodeLong(STORAGE_ID, KEY_REQUEST_IN_FLIGHT_AT, 0L),
            requestCompletedAtMs = MMKVManager.decodeLong(STORAGE_ID, KEY_REQUEST_COMPLETED_AT, 0L),
        )
    }

    override fun write(state: ReviewPromptState) {
        MMKVManager.initialize(context)
        // All five fields are written on every call, including those that did not change.
        MMKVManager.encode(STORAGE_ID, KEY_FIRST_DEVICE_SEEN_AT, state.firstDeviceSeenAtMs)
        MMKVManager.encode(STORAGE_ID, KEY_SUCCESSFUL_PREVIEW_COUNT, state.successfulPreviewCount)
        MMKVManager.encode(STORAGE_ID, KEY_SUCCESSFUL_MEDIA_ACTION_COUNT, state.successfulMediaActionCount)
        MMKVManager.encode(STORAGE_ID, KEY_REQUEST_IN_FLIGHT_AT, state.requestInFlightAtMs)
        MMKVManager.encode(STORAGE_ID, KEY_REQUEST_COMPLETED_AT, state.requestCompletedAtMs)
    }

    private companion object {
        /**
         * Renaming the storage ID or any key makes previously saved state unreadable and resets
         * the prompt's progress.
         */
        private const val STORAGE_ID = "review_prompt_state"
        private const val KEY_FIRST_DEVICE_SEEN_AT = "first_device_seen_at"
        private const val KEY_SUCCESSFUL_PREVIEW_COUNT = "successful_preview_count"
        private const val KEY_SUCCESSFUL_MEDIA_ACTION_COUNT = "successful_media_action_count"
        private const val KEY_REQUEST_IN_FLIGHT_AT = "request_in_flight_at"
        private const val KEY_REQUEST_COMPLETED_AT = "request_completed_at"
    }
}
