/*
 * Holds AboutUiState and decides which device the cloud-purchase promo points at, from the loaded
 * devices, the shared device selection and the devices last used for file and album operations.
 * That lookup runs once at construction and again whenever the route asks. A promo click reads the
 * stored target id and emits either a toast or a purchase-navigation event. Ad visibility switches
 * between the promo ad and the cloud fallback.
 */
package com.pelvivio.look_cam.ui.about

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.BaseViewModel
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.datasource.media.MediaOperatePrefs
import com.pelvivio.look_cam.repository.device.DeviceRepository
import com.pelvivio.look_cam.ui.device.filter.SharedDeviceSelectionStore
import com.pelvivio.look_cam.ui.promo.buildCloudPromoTargetUi

class AboutViewModel(
    private val deviceRepository: DeviceRepository,
    private val operatePrefs: MediaOperatePrefs,
    private val sharedDeviceSelectionStore: SharedDeviceSelectionStore,
) : BaseViewModel<AboutUiState>(AboutUiState()) {

    init {
        refreshCloudTarget()
    }

    fun refreshCloudTarget() {
        launchCatching {
            // A load error becomes an empty list instead of ending the call, so the target is
            // still rebuilt from the selection and recent ids.
            val devices = when (val result = deviceRepository.loadDevices()) {
                is AppResult.Success -> result.data
                is AppResult.Error -> emptyList()
            }
            val target = buildCloudPromoTargetUi(
                sharedDeviceSelectionStore.currentSelection(),
                devices,
                listOf(
                    operatePrefs.lastDevFileOperateDeviceId.orEmpty(),
                    operatePrefs.lastAlbumOperateDeviceId.orEmpty(),
                ),
            )
            setState {
                it.copy(
                    cloudTargetDeviceId = target.deviceId,
                    cloudTargetLabel = target.label,
                )
            }
        }
    }

    fun onAdVisibilityChanged(visible: Boolean) {
        setState {
            // After this call the two flags are always opposite.
            it.copy(
                showPromoAd = visible,
                showCloudFallback = !visible,
            )
        }
    }

    fun onCloudPromoClick() {
        // Trimming makes an all-space id count as missing, like null, so both lead to the toast.
        val deviceId = uiState.value.cloudTargetDeviceId?.trim().orEmpty()
        if (deviceId.isBlank()) {
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.about_cloud_promo_no_device)))
        } else {
            emitEvent(UiEvent.OpenCloudBuy(UiEvent.TopLevelTabOwner.MORE, deviceId))
        }
    }

    class Factory(
        private val deviceRepository: DeviceRepository,
        private val operatePrefs: MediaOperatePrefs,
        private val sharedDeviceSelectionStore: SharedDeviceSelectionStore,
    ) : ViewModelProvider.Factory {
        /**
         * Unchecked: whatever class is requested, an AboutViewModel is returned.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return AboutViewModel(
                deviceRepository = deviceRepository,
                operatePrefs = operatePrefs,
                sharedDeviceSelectionStore = sharedDeviceSelectionStore,
            ) as T
        }
    }
}
