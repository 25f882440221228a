/*
 * Holds the state of the cloud storage screen as one immutable data class, covering device
 * selection, loading and error flags, the current plan and its pending plans, the upload switch,
 * purchase options and the storage region. Text fields use UiText, so they can hold either a
 * string resource or dynamic text, and nullable fields mean the value is absent.
 */
package com.pelvivio.look_cam.ui.cloud.storage

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.repository.cloud.CloudObsRegion
import com.pelvivio.look_cam.repository.cloud.CloudObsRegions
import com.pelvivio.look_cam.repository.cloud.CloudServicePhase

/**
 * A no-argument instance starts in loading with no error and no devices, and actions, upload and
 * buying all disabled. Since it is a data class, a change is a copy() with only the altered fields
 * set.
 */
data class CloudStorageUiState(
    val title: UiText = UiText.Resource(R.string.cloudsd_segment_cloud),
    val selectedDeviceId: String? = null,
    val deviceOptions: List<CloudStorageDeviceOption> = emptyList(),
    val isLoading: Boolean = true,
    val isError: Boolean = false,
    val errorMessage: UiText? = null,
    val isRefreshing: Boolean = false,
    val showCloudGuide: Boolean = false,
    val cloudManageVisible: Boolean = false,
    val cloudManageStatus: UiText = UiText.Dynamic(""),
    val cloudRecordType: Int = 1,
    val cloudSaveDay: Int = 0,
    val cloudPrice: String = "",
    val cloudExpireTime: String = "",
    val cloudPlans: List<CloudManagePlanUi> = emptyList(),
    val cloudPhase: CloudServicePhase = CloudServicePhase.None,
    val cloudPendingPlanCount: Int = 0,
    val cloudNextPendingBeginTime: String = "",
    val cloudHasContinuousPendingPlan: Boolean = false,
    val cloudEstimatedRetentionUntil: String = "",
    val cloudRemainingServiceDays: Int? = null,
    val cloudLocalDownloadCount: Int = 0,
    val cloudUploadEnabled: Boolean = false,
    val cloudUploadSwitchEnabled: Boolean = false,
    val cloudActionsEnabled: Boolean = false,
    val isCloudUploadToggling: Boolean = false,
    val cloudBuyVisible: Boolean = false,
    val cloudBuyEnabled: Boolean = false,
    val cloudBuyButtonText: UiText = UiText.Resource(R.string.cloud_buy_now),
    val cloudBuyBlockMessage: UiText? = null,
    val cloudObsRegion: CloudObsRegion = CloudObsRegions.default,
    val isCloudObsRegionSaving: Boolean = false
)
