package com.pelvivio.look_cam.ui.cloud.buy

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.payment.CloudPaymentConfig
import com.pelvivio.look_cam.repository.cloud.CloudPayType

/**
 * 云存储购买页面的统一 UI 状态。
 */
data class CloudBuyUiState(
    val title: UiText = UiText.Resource(R.string.cloud_buy_title),
    val deviceId: String = "",
    val isLoading: Boolean = true,
    val isError: Boolean = false,
    val errorMessage: UiText? = null,
    val isRefreshing: Boolean = false,
    val priceUnit: String = com.pelvivio.look_cam.ui.cloud.buy.priceUnit(),
    val recordMode: CloudBuyRecordMode = CloudBuyRecordMode.AllDay,
    val alarmMode: CloudBuyAlarmMode = CloudBuyAlarmMode.AlarmRecord,
    val showAlarmModeSection: Boolean = false,
    val showCycleSection: Boolean = false,
    val showServiceSection: Boolean = false,
    val showPictureServiceSection: Boolean = false,
    val cycleOptions: List<CloudBuyCycleUi> = emptyList(),
    val serviceOptions: List<CloudBuyServiceUi> = emptyList(),
    val pictureOption: CloudBuyPictureUi? = null,
    val selectedServiceId: String? = null,
    val expireDateText: UiText = UiText.Dynamic(""),
    val confirmText: UiText = UiText.Resource(R.string.cloud_buy_confirm),
    val shouldShowRenewConfirm: Boolean = false,
    val renewConfirmMessage: UiText = UiText.Dynamic(""),
    val payType: CloudPayType = CloudPaymentConfig.defaultPayType(),
    val showAliPay: Boolean = true,
    val showWeixin: Boolean = true,
    val showPayPal: Boolean = false,
    val isCreatingOrder: Boolean = false,
    val isExternalPaying: Boolean = false,
    val orderId: String = "",
    val isCheckingOrder: Boolean = false,
    val createButtonEnabled: Boolean = false
)
