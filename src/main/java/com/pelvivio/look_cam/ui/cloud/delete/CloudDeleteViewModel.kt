/*
 * Holds the form state for deleting a device's cloud files, either within a begin/end date-time
 * range or all at once. The four editable fields are trimmed on every edit and copied into
 * SavedStateHandle. initialState reads those fields back and otherwise defaults to the current UTC
 * day, from 00:00:00 to 23:59:59. Both delete calls check the device id and skip while a
 * submission is in progress. Each sets submittingAction for the duration of the repository call
 * and, on success, marks the device dirty in the optional refresh store before showing a toast.
 */
package com.pelvivio.look_cam.ui.cloud.delete

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.BaseViewModel
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.time.todayStringYyyyMmDd
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.repository.cloud.CloudRepository
import com.pelvivio.look_cam.ui.common.SingleFlightAction
import com.pelvivio.look_cam.ui.common.launchSingleFlight
import com.pelvivio.look_cam.ui.refresh.PageRefreshReason
import com.pelvivio.look_cam.ui.refresh.RefreshInvalidationStore

class CloudDeleteViewModel(
    private val savedStateHandle: SavedStateHandle,
    private val cloudRepository: CloudRepository,
    private val cloudRefreshInvalidationStore: RefreshInvalidationStore? = null,
    private val nowProvider: () -> Long = { System.currentTimeMillis() }
) : BaseViewModel<CloudDeleteUiState>(initialState(savedStateHandle, nowProvider)) {

    // Each delete has its own SingleFlightAction, so a running range delete does not share a guard
    // with a delete-all.
    private val deleteRangeAction = SingleFlightAction()
    private val deleteAllAction = SingleFlightAction()

    // Read on every access; a missing key yields an empty string, which both delete methods reject
    // with a device-not-found toast.
    private val deviceId: String
        get() = savedStateHandle.get<String>("deviceId").orEmpty()

    init {
        // Writes the restored or default values back at once, so a later restore reuses the same
        // default day instead of recomputing it from the clock.
        saveEditableState(uiState.value)
    }

    fun setBeginDate(value: String) {
        updateEditableState { state -> state.copy(beginDate = value.trim()) }
    }

    fun setBeginTime(value: String) {
        updateEditableState { state -> state.copy(beginTime = value.trim()) }
    }

    fun setEndDate(value: String) {
        updateEditableState { state -> state.copy(endDate = value.trim()) }
    }

    fun setEndTime(value: String) {
        updateEditableState { state -> state.copy(endTime = value.trim()) }
    }

    fun deleteRange() {
        val id = deviceId.trim()
        if (id.isBlank()) {
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.device_not_found)))
            return
        }

        val state = uiState.value
        // Both strings are rebuilt from the trimmed state fields with one space between date and
        // time; their format is never checked.
        val begin = "${state.beginDate.trim()} ${state.beginTime.trim()}"
        val end = "${state.endDate.trim()} ${state.endTime.trim()}"
        // Zero-padded date-time strings compare in chronological order.
        if (begin > end) {
            // Example: with the same date, beginTime 10:00:00 and endTime 09:30:00 make begin
            // greater than end and land here, while equal begin and end pass.
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.cloud_delete_time_invalid)))
            return
        }
        // Checked after validation, so invalid input still gets its toast while a submission runs.
        if (state.isSubmitting) return

        launchSingleFlight(
            scope = viewModelScope,
            action = deleteRangeAction
        ) {
            setState { it.copy(submittingAction = CloudDeleteSubmitAction.Range) }
            try {
                when (val result = cloudRepository.deleteCloudFiles(id, begin, end)) {
                    is AppResult.Success -> {
                        // Only a success marks the device dirty, and only when a store was
                        // supplied; an error result leaves the refresh store untouched.
                        cloudRefreshInvalidationStore?.markDirty(
                            id,
                            reason = PageRefreshReason.MutationSucceeded
                        )
                        emitEvent(UiEvent.Toast(UiText.Resource(R.string.global_operation_succeed)))
                    }

                    is AppResult.Error -> emitEvent(UiEvent.Toast(result.message))
                }
            } finally {
                // Inside finally, so the submitting flag is cleared after an error result or a
                // thrown exception as well.
                setState { it.copy(submittingAction = null) }
            }
        }
    }

    // No date-time fields are read or validated here; the repository is asked to remove every
    // cloud file for the device.
    fun deleteAll() {
        val id = deviceId.trim()
        if (id.isBlank()) {
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.device_not_found)))
            return
        }
        if (uiState.value.isSubmitting) return

        launchSingleFlight(
            scope = viewModelScope,
            action = deleteAllAction
        ) {
            setState { it.copy(submittingAction = CloudDeleteSubmitAction.All) }
            try {
                when (val result = cloudRepository.deleteAllCloudFiles(id)) {
                    is AppResult.Success -> {
                        cloudRefreshInvalidationStore?.markDirty(
                            id,
                            reason = PageRefreshReason.MutationSucceeded
                        )
                        emitEvent(UiEvent.Toast(UiText.Resource(R.string.global_operation_succeed)))
                    }

                    is AppResult.Error -> emitEvent(UiEvent.Toast(result.message))
                }
            } finally {
                setState { it.copy(submittingAction = null) }
            }
        }
    }

    private fun updateEditableState(transform: (CloudDeleteUiState) -> CloudDeleteUiState) {
        // Saving inside the transform keeps the saved handle equal to the state just produced.
        setState { state ->
            val next = transform(state)
            saveEditableState(next)
            next
        }
    }

    private fun saveEditableState(state: CloudDeleteUiState) {
        savedStateHandle[STATE_BEGIN_DATE] = state.beginDate
        savedStateHandle[STATE_BEGIN_TIME] = state.beginTime
        savedStateHandle[STATE_END_DATE] = state.endDate
        savedStateHandle[STATE_END_TIME] = state.endTime
    }

    class Factory(
        private val deviceId: String,
        private val cloudRepository: CloudRepository,
        private val savedStateHandle: SavedStateHandle? = null,
        private val cloudRefreshInvalidationStore: RefreshInvalidationStore? = null,
        private val nowProvider: () -> Long = { System.currentTimeMillis() }
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // A supplied handle is reused, but deviceId is always overwritten with the factory's
            // value; modelClass is not checked, so the cast assumes the caller asked for this
            // class.
            val stateHandle = savedStateHandle ?: SavedStateHandle(
                mapOf("deviceId" to deviceId)
            )
            stateHandle["deviceId"] = deviceId
            return CloudDeleteViewModel(
                savedStateHandle = stateHandle,
                cloudRepository = cloudRepository,
                cloudRefreshInvalidationStore = cloudRefreshInvalidationStore,
                nowProvider = nowProvider
            ) as T
        }
    }

    private companion object {
        private const val STATE_BEGIN_DATE = "cloud_delete_begin_date"
        private const val STATE_BEGIN_TIME = "cloud_delete_begin_time"
        private const val STATE_END_DATE = "cloud_delete_end_date"
        private const val STATE_END_TIME = "cloud_delete_end_time"

        private fun initialState(
            savedStateHandle: SavedStateHandle,
            nowProvider: () -> Long
        ): CloudDeleteUiState {
            // Blank or missing saved values fall back to defaults; nowProvider is called
            // separately for each date, so both dates default to today in UTC.
            return CloudDeleteUiState(
                beginDate = savedStateHandle.get<String>(STATE_BEGIN_DATE)
                    ?.takeIf { it.isNotBlank() } ?: todayString(nowProvider()),
                beginTime = savedStateHandle.get<String>(STATE_BEGIN_TIME)
                    ?.takeIf { it.isNotBlank() } ?: "00:00:00",
                endDate = savedStateHandle.get<String>(STATE_END_DATE)
                    ?.takeIf { it.isNotBlank() } ?: todayString(nowProvider()),
                endTime = savedStateHandle.get<String>(STATE_END_TIME)
                    ?.takeIf { it.isNotBlank() } ?: "23:59:59"
            )
        }

        /**
         * The default argument goes unused by initialState, which always passes nowProvider's
         * value.
         */
        private fun todayString(nowMs: Long = System.currentTimeMillis()): String {
            return todayStringYyyyMmDd(nowMs, timeZone = CLOUD_UTC_TIME_ZONE)
        }
    }
}
