/*
 * Drives the cloud storage purchase screen for one device. It loads a price list and the device's
 * cloud index from CloudRepository and turns them into selectable record modes, retention cycles
 * and services. It then walks an order through creation, an AliPay, WeChat or PayPal hand-off, and
 * server verification. Loads go through requestLoad, whose latest-request scheduler discards stale
 * results before the cached price list and index are stored and rebuildUiState recomputes every
 * derived field. The selection lives in private vars that buildRenderSelection both reads and
 * normalizes, so each select method updates one var and rebuilds. Order work is gated by the
 * isCreatingOrder, isCheckingOrder and isExternalPaying flags, while SDK launches and purchase
 * success go out on the action flow and toasts go through emitEvent.
 */
package com.pelvivio.look_cam.ui.cloud.buy

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.BaseViewModel
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.payment.CloudPaymentConfig
import com.pelvivio.look_cam.repository.cloud.CloudIndexInfo
import com.pelvivio.look_cam.repository.cloud.CloudOrderCreated
import com.pelvivio.look_cam.repository.cloud.CloudPayType
import com.pelvivio.look_cam.repository.cloud.CloudRepository
import com.pelvivio.look_cam.repository.cloud.CloudServicePriceList
import com.pelvivio.look_cam.ui.common.SingleFlightAction
import com.pelvivio.look_cam.ui.common.launchSingleFlight
import com.pelvivio.look_cam.ui.refresh.AutoRefreshGate
import com.pelvivio.look_cam.ui.refresh.AutoRefreshPolicy
import com.pelvivio.look_cam.ui.refresh.LatestRefreshScheduler
import com.pelvivio.look_cam.ui.refresh.PageRefreshReason
import com.pelvivio.look_cam.ui.refresh.RefreshInvalidationStore
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/**
 * The initial state trims the device id and picks payment visibility from the locale check: when
 * it is true AliPay and Weixin are shown and PayPal is hidden, otherwise the reverse.
 */
class CloudBuyViewModel(
    private val deviceId: String,
    private val cloudRepository: CloudRepository,
    private val cloudRefreshInvalidationStore: RefreshInvalidationStore? = null,
    private val nowProvider: () -> Long = { System.currentTimeMillis() }
) : BaseViewModel<CloudBuyUiState>(
    CloudBuyUiState(
        deviceId = deviceId.trim(),
        payType = CloudPaymentConfig.defaultPayType(),
        showAliPay = CloudPaymentConfig.isChinaLocale(),
        showWeixin = CloudPaymentConfig.isChinaLocale(),
        showPayPal = !CloudPaymentConfig.isChinaLocale()
    )
) {
    // Records load attempts and successes using nowProvider as the clock, so onStart can ask it
    // whether the current content is stale.
    private val autoRefreshGate = AutoRefreshGate(nowProvider)
    private val autoRefreshPolicy = AutoRefreshPolicy(AUTO_REFRESH_STALE_WINDOW_MS)
    // Every load is submitted here, and results are applied only while isLatest still holds for
    // that request's token, so an older load finishing late cannot overwrite the state of a newer
    // one.
    private val loadScheduler = LatestRefreshScheduler<CloudBuyLoadRequest>()
    // Separate single-flight guards for order creation and order checking, each passed to
    // launchSingleFlight.
    private val createOrderAction = SingleFlightAction()
    private val checkOrderAction = SingleFlightAction()

    // No replay and one buffer slot, so an action reaches only collectors subscribed when it is
    // emitted; emitAction falls back to a suspending emit when the slot is taken.
    private val _action = MutableSharedFlow<CloudBuyAction>(extraBufferCapacity = 1)
    val action: SharedFlow<CloudBuyAction> = _action.asSharedFlow()

    // Price list and cloud index from the last successful load. buildRenderSelection derives
    // everything from these, and the index is reset to null whenever getCloudIndex fails.
    private var cachedPriceList: CloudServicePriceList = CloudServicePriceList(emptyList())
    private var cachedCloudIndex: CloudIndexInfo? = null

    // Current user selection. buildRenderSelection may overwrite any of these four when the cached
    // price list does not offer the chosen value.
    private var selectedRecordMode: CloudBuyRecordMode = CloudBuyRecordMode.AllDay
    private var selectedAlarmMode: CloudBuyAlarmMode = CloudBuyAlarmMode.AlarmRecord
    private var selectedSaveDay: Int? = null
    private var selectedServiceId: String? = null

    init {
        // The first load shows the full-screen loader rather than the pull indicator.
        requestLoad(
            reason = PageRefreshReason.Initial,
            showLoading = true,
            useRefreshIndicator = false
        )
    }

    // Leaves loaded options on screen and shows the refresh-failed error only when neither service
    // options nor a picture option exist; the order flags are not touched here.
    override fun onUnhandledException(t: Throwable) {
        // 渲染异常不能把已经加载成功的套餐页硬切换成空态，否则用户会误以为套餐数据都不存在。
        setState {
            it.copy(
                isLoading = false,
                isRefreshing = false,
                isError = !hasAnyOption(it),
                errorMessage = if (!hasAnyOption(it)) {
                    UiText.Resource(R.string.global_refresh_failed)
                } else {
                    null
                }
            )
        }
    }

    // Retry entry. With options already on screen showLoading is false, so a failed reload keeps
    // the old content and only toasts.
    fun reload() {
        requestLoad(
            reason = PageRefreshReason.Initial,
            showLoading = !hasAnyOption(uiState.value),
            useRefreshIndicator = false
        )
    }

    // useRefreshIndicator makes the load set isRefreshing instead of the full loader.
    fun refresh() {
        requestLoad(
            reason = PageRefreshReason.PullToRefresh,
            showLoading = false,
            useRefreshIndicator = true
        )
    }

    // The store's latest entry for this device is fed to the gate first, so a purchase marked
    // dirty elsewhere can trigger a refresh; no refresh starts while an order is being created,
    // checked or paid externally.
    fun onStart() {
        autoRefreshGate.syncDirty(cloudRefreshInvalidationStore?.latestFor(deviceId))
        if (!uiState.value.isCreatingOrder &&
            !uiState.value.isCheckingOrder &&
            !uiState.value.isExternalPaying &&
            autoRefreshGate.shouldRefresh(
                policy = autoRefreshPolicy,
                hasContent = hasAnyOption(uiState.value),
                isError = uiState.value.isError
            )
        ) {
            requestLoad(
                reason = PageRefreshReason.Resume,
                showLoading = false,
                useRefreshIndicator = true
            )
        }
    }

    // Leaving Alarm resets the alarm sub-mode to AlarmRecord. Any selection change clears orderId,
    // so checkOrder cannot query an order made for a different package.
    fun selectRecordMode(mode: CloudBuyRecordMode) {
        if (mode == selectedRecordMode) return
        selectedRecordMode = mode
        if (mode != CloudBuyRecordMode.Alarm) {
            selectedAlarmMode = CloudBuyAlarmMode.AlarmRecord
        }
        rebuildUiState(clearOrderId = true)
    }

    fun selectAlarmMode(mode: CloudBuyAlarmMode) {
        // Ignored unless Alarm is the record mode, since alarm sub-modes only apply there.
        if (selectedRecordMode != CloudBuyRecordMode.Alarm || mode == selectedAlarmMode) return
        selectedAlarmMode = mode
        rebuildUiState(clearOrderId = true)
    }

    // The day is not validated here; if no option of the current record type has it,
    // buildRenderSelection replaces it with the first available day.
    fun selectCycle(saveDay: Int) {
        val currentSelectedSaveDay = selectedSaveDay
        if (currentSelectedSaveDay != null && saveDay == currentSelectedSaveDay) return
        selectedSaveDay = saveDay
        rebuildUiState(clearOrderId = true)
    }

    // Blank ids are ignored after trimming. An id not offered for the current save day is replaced
    // by that day's first service on rebuild.
    fun selectService(serviceId: String) {
        val safeServiceId = serviceId.trim()
        if (safeServiceId.isBlank() || safeServiceId == selectedServiceId) return
        selectedServiceId = safeServiceId
        rebuildUiState(clearOrderId = true)
    }

    // Locked while an order is being created, checked or paid externally, and a no-op when the
    // type is unchanged.
    fun selectPayType(payType: CloudPayType) {
        if (uiState.value.isCreatingOrder || uiState.value.isCheckingOrder || uiState.value.isExternalPaying) return
        if (payType == uiState.value.payType) return
        setState { it.copy(payType = payType) }
    }

    // Checks run in order: device id, selected service, already-purchased picture service, pending
    // renew confirmation, then the busy flags. With a renewal confirmation pending the call
    // returns with no effect, so the order is created only when the caller calls again with
    // skipRenewConfirm = true.
    fun createOrder(skipRenewConfirm: Boolean = false) {
        val safeDeviceId = deviceId.trim()
        if (safeDeviceId.isBlank()) {
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.device_not_found)))
            return
        }

        // This snapshot is taken before launching, so the pay type sent to the server and the one
        // handed to handleCreateOrderSuccess are the same.
        val state = uiState.value
        val safeServiceId = state.selectedServiceId?.trim().orEmpty()
        if (safeServiceId.isBlank()) {
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.cloud_buy_need_select)))
            return
        }

        if (state.showPictureServiceSection && state.pictureOption?.purchased == true) {
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.cloud_did_buy_push_picture_msg)))
            return
        }

        if (state.shouldShowRenewConfirm && !skipRenewConfirm) {
            return
        }

        if (state.isCreatingOrder || state.isCheckingOrder || state.isExternalPaying) return
        // The price is read from the cached selection before the suspending call and reaches
        // handleCreateOrderSuccess for the PayPal amount.
        val orderPrice = currentSelectedPrice()
        launchSingleFlight(viewModelScope, createOrderAction) {
            setState {
                it.copy(
                    isCreatingOrder = true
                )
            }
            try {
                // On success handleCreateOrderSuccess stores orderId and sets isExternalPaying; an
                // error only toasts the repository message.
                when (val result = cloudRepository.createCloudOrder(safeDeviceId, safeServiceId, state.payType)) {
                    is AppResult.Success -> handleCreateOrderSuccess(state.payType, result.data, orderPrice)
                    is AppResult.Error -> emitEvent(UiEvent.Toast(result.message))
                }
            } finally {
                // “创建订单”只负责发起支付调用，不能把页面长期锁成不可操作；
                // 支付宝/微信/PayPal 的真实结果由各自回调接着收口。
                setState {
                    it.copy(
                        isCreatingOrder = false
                    )
                }
            }
        }
    }

    // Manually verifies the stored orderId; does nothing when no order is stored or another order
    // step is running.
    fun checkOrder() {
        val safeDeviceId = deviceId.trim()
        val orderId = uiState.value.orderId.trim()
        if (safeDeviceId.isBlank() || orderId.isBlank()) return
        if (uiState.value.isCheckingOrder || uiState.value.isCreatingOrder || uiState.value.isExternalPaying) return

        launchSingleFlight(viewModelScope, checkOrderAction) {
            verifyOrder(safeDeviceId, orderId)
        }
    }

    fun onAliPayResult(resultStatus: Int) {
        // 6001 is handled as a cancellation, 9000, 8000 and 6004 all lead to server verification,
        // and any other code is a failure. Whether the order was paid is then taken from
        // queryCloudOrder, not from the code.
        when (resultStatus) {
            6001 -> {
                setState { it.copy(isExternalPaying = false) }
                emitEvent(UiEvent.Toast(UiText.Resource(R.string.cloud_did_cancel_order)))
            }
            9000, 8000, 6004 -> launchCatching {
                val orderId = uiState.value.orderId.trim()
                val safeDeviceId = deviceId.trim()
                // If orderId was cleared, for example by a selection change while paying, there is
                // nothing to verify, so the page is unlocked with a generic failure toast.
                if (safeDeviceId.isBlank() || orderId.isBlank()) {
                    setState { it.copy(isExternalPaying = false) }
                    emitEvent(UiEvent.Toast(UiText.Resource(R.string.global_operation_failed)))
                    return@launchCatching
                }
                verifyOrder(safeDeviceId, orderId)
            }
            else -> {
                setState { it.copy(isExternalPaying = false) }
                emitEvent(UiEvent.Toast(UiText.Resource(R.string.cloud_apple_buy_failed)))
            }
        }
    }

    // Only a failed dispatch is handled; a successful send leaves isExternalPaying set until
    // onWeChatPayResult arrives.
    fun onWeChatPayRequestDispatched(sent: Boolean) {
        if (sent) return
        setState { it.copy(isExternalPaying = false) }
        emitEvent(UiEvent.Toast(UiText.Resource(R.string.cloud_call_weixin_failed)))
    }

    fun onWeChatPayResult(errCode: Int) {
        // 0 leads to server verification, -2 is shown as a cancellation, and any other code as a
        // payment failure.
        when (errCode) {
            0 -> launchCatching {
                val orderId = uiState.value.orderId.trim()
                val safeDeviceId = deviceId.trim()
                if (safeDeviceId.isBlank() || orderId.isBlank()) {
                    setState { it.copy(isExternalPaying = false) }
                    emitEvent(UiEvent.Toast(UiText.Resource(R.string.global_operation_failed)))
                    return@launchCatching
                }
                verifyOrder(safeDeviceId, orderId)
            }
            -2 -> {
                setState { it.copy(isExternalPaying = false) }
                emitEvent(UiEvent.Toast(UiText.Resource(R.string.cloud_did_cancel_order)))
            }
            else -> {
                setState { it.copy(isExternalPaying = false) }
                emitEvent(UiEvent.Toast(UiText.Resource(R.string.cloud_apple_buy_failed)))
            }
        }
    }

    // Clears isExternalPaying and shows the cancel toast without any server call.
    fun onPayPalCancelled() {
        setState { it.copy(isExternalPaying = false) }
        emitEvent(UiEvent.Toast(UiText.Resource(R.string.cloud_did_cancel_order)))
    }

    // A non-blank reason is trimmed and shown through the formatted failure string; null or blank
    // falls back to the generic failure text.
    fun onPayPalError(reason: String?) {
        setState { it.copy(isExternalPaying = false) }
        val safeReason = reason?.trim().orEmpty()
        if (safeReason.isBlank()) {
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.cloud_apple_buy_failed)))
        } else {
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.cloud_buy_pay_failed_reason_format, listOf(safeReason))))
        }
    }

    // Confirms a PayPal payment on the server using both the stored order id and the PayPal order
    // id. Any blank id unlocks the page with a generic failure instead of calling the repository.
    fun confirmPayPalOrder(payPalOrderId: String) {
        val safeDeviceId = deviceId.trim()
        val orderId = uiState.value.orderId.trim()
        val safePayPalOrderId = payPalOrderId.trim()
        if (safeDeviceId.isBlank() || orderId.isBlank() || safePayPalOrderId.isBlank()) {
            setState { it.copy(isExternalPaying = false) }
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.global_operation_failed)))
            return
        }

        launchCatching {
            // Same flag transition as verifyOrder: the external step ends and the page stays
            // locked as checking until the finally block.
            setState {
                it.copy(
                    isExternalPaying = false,
                    isCheckingOrder = true
                )
            }
            try {
                when (val result = cloudRepository.confirmPayPalCloudOrder(safeDeviceId, orderId, safePayPalOrderId)) {
                    is AppResult.Success -> handlePurchaseSucceeded(safeDeviceId)
                    is AppResult.Error -> emitEvent(UiEvent.Toast(result.message))
                }
            } finally {
                setState { it.copy(isCheckingOrder = false) }
            }
        }
    }

    // Shared entry for every load. markAttempt runs before the device id check, so even a load
    // that cannot start counts as an attempt for the gate.
    private fun requestLoad(
        reason: PageRefreshReason,
        showLoading: Boolean,
        useRefreshIndicator: Boolean
    ) {
        autoRefreshGate.markAttempt()
        val safeDeviceId = deviceId.trim()
        // A blank device id ends in the error view plus a toast, and nothing is submitted.
        if (safeDeviceId.isBlank()) {
            setState {
                it.copy(
                    isLoading = false,
                    isRefreshing = false,
                    isError = true,
                    errorMessage = UiText.Resource(R.string.device_not_found)
                )
            }
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.device_not_found)))
            return
        }

        // onError applies the same keep-content rule as onUnhandledException. In the main block
        // the token is checked after the price list call, before any cache or state is written.
        loadScheduler.submit(
            scope = viewModelScope,
            request = CloudBuyLoadRequest(
                reason = reason,
                showLoading = showLoading,
                useRefreshIndicator = useRefreshIndicator
            ),
            onError = {
                setState { state ->
                    state.copy(
                        isLoading = false,
                        isRefreshing = false,
                        isError = !hasAnyOption(state),
                        errorMessage = if (!hasAnyOption(state)) {
                            UiText.Resource(R.string.global_refresh_failed)
                        } else {
                            null
                        }
                    )
                }
            }
        ) { latestRequest ->
            if (latestRequest.value.useRefreshIndicator) {
                // The refresh indicator takes precedence, so a request with both flags shows
                // isRefreshing, not the full loader.
                setState { it.copy(isRefreshing = true, isError = false, errorMessage = null) }
            } else if (latestRequest.value.showLoading) {
                setState { it.copy(isLoading = true, isRefreshing = false, isError = false, errorMessage = null) }
            } else {
                // 既不显示加载也不显示刷新条时静默刷新，只清除错误状态。
                setState { it.copy(isError = false, errorMessage = null) }
            }

            // Example: a resume refresh (showLoading false) that fails while two services are
            // listed only stops the spinners and toasts. The same failure on the first load, with
            // showLoading true, replaces the page with the error view.
            when (val priceResult = cloudRepository.loadCloudServicePriceList(safeDeviceId)) {
                is AppResult.Error -> {
                    if (!loadScheduler.isLatest(latestRequest.token)) return@submit
                    // 自动恢复和后台翻新失败时静默保留旧内容，并仅吐司提示，避免刚进页面就被重新打回错误视图。
                    if (hasAnyOption(uiState.value) && !latestRequest.value.showLoading) {
                        setState { it.copy(isLoading = false, isRefreshing = false) }
                        emitEvent(UiEvent.Toast(priceResult.message))
                        return@submit
                    }
                    setState {
                        it.copy(
                            isLoading = false,
                            isRefreshing = false,
                            isError = true,
                            errorMessage = priceResult.message
                        )
                    }
                    emitEvent(UiEvent.Toast(priceResult.message))
                    return@submit
                }

                is AppResult.Success -> {
                    if (!loadScheduler.isLatest(latestRequest.token)) return@submit
                    cachedPriceList = priceResult.data
                    // An index failure does not fail the page: cachedCloudIndex becomes null,
                    // which removes the expiry fallback and the renew confirmation, and the price
                    // list still renders.
                    val indexResult = cloudRepository.getCloudIndex(safeDeviceId)
                    cachedCloudIndex = (indexResult as? AppResult.Success)?.data

                    // Only a successful price list load reaches markSuccess.
                    autoRefreshGate.markSuccess()
                    rebuildUiState(
                        isLoading = false,
                        isRefreshing = false,
                        isError = false,
                        errorMessage = null
                    )
                }
            }
        }
    }

    // Recomputes all selection-derived fields from the cached data. Each status parameter defaults
    // to the current value, so selection handlers change only derived fields; clearOrderId drops
    // the stored order.
    private fun rebuildUiState(
        isLoading: Boolean = uiState.value.isLoading,
        isRefreshing: Boolean = uiState.value.isRefreshing,
        isError: Boolean = uiState.value.isError,
        errorMessage: UiText? = uiState.value.errorMessage,
        clearOrderId: Boolean = false
    ) {
        val state = uiState.value
        // This call also rewrites the selected vars, so recordMode and alarmMode below are read
        // after normalization.
        val rendered = buildRenderSelection()
        setState {
            it.copy(
                isLoading = isLoading,
                isRefreshing = isRefreshing,
                isError = isError,
                errorMessage = errorMessage,
                recordMode = selectedRecordMode,
                alarmMode = selectedAlarmMode,
                showAlarmModeSection = rendered.showAlarmModeSection,
                showCycleSection = rendered.showCycleSection,
                showServiceSection = rendered.showServiceSection,
                showPictureServiceSection = rendered.showPictureServiceSection,
                cycleOptions = rendered.cycleOptions,
                serviceOptions = rendered.serviceOptions,
                pictureOption = rendered.pictureOption,
                selectedServiceId = rendered.selectedServiceId,
                expireDateText = rendered.expireDateText,
                confirmText = rendered.confirmText,
                shouldShowRenewConfirm = rendered.shouldShowRenewConfirm,
                renewConfirmMessage = rendered.renewConfirmMessage,
                orderId = if (clearOrderId) "" else state.orderId,
                createButtonEnabled = rendered.selectedServiceId != null
            )
        }
    }

    // Normalizes the selection against cachedPriceList and returns what the page should show.
    // Record type 1 backs the AllDay mode and 2 the Alarm mode, and only the first entry of
    // messageOptions is used as the picture-push option.
    private fun buildRenderSelection(): RenderSelection {
        val allDayOptions = cachedPriceList.options
        val pictureOption = cachedPriceList.messageOptions.firstOrNull()

        val hasAllDayOption = allDayOptions.any { it.recordType == 1 }
        val hasAlarmOption = allDayOptions.any { it.recordType == 2 }
        val hasPictureOption = pictureOption != null

        // AllDay falls back to Alarm whenever no type 1 option exists, even if Alarm has nothing
        // either. Alarm falls back to AllDay only when it has neither alarm records nor a picture
        // option and AllDay has options.
        if (selectedRecordMode == CloudBuyRecordMode.AllDay && !hasAllDayOption) {
            selectedRecordMode = CloudBuyRecordMode.Alarm
        } else if (
            selectedRecordMode == CloudBuyRecordMode.Alarm &&
            !hasAlarmOption &&
            !hasPictureOption &&
            hasAllDayOption
        ) {
            selectedRecordMode = CloudBuyRecordMode.AllDay
        }

        if (selectedRecordMode == CloudBuyRecordMode.Alarm) {
            // With only the picture option available the sub-mode is forced to PicturePush;
            // PicturePush without a picture option drops back to AlarmRecord.
            if (!hasAlarmOption && hasPictureOption) {
                selectedAlarmMode = CloudBuyAlarmMode.PicturePush
            } else if (selectedAlarmMode == CloudBuyAlarmMode.PicturePush && !hasPictureOption) {
                selectedAlarmMode = CloudBuyAlarmMode.AlarmRecord
            }
        } else {
            selectedAlarmMode = CloudBuyAlarmMode.AlarmRecord
        }

        if (
            selectedRecordMode == CloudBuyRecordMode.Alarm &&
            selectedAlarmMode == CloudBuyAlarmMode.PicturePush &&
            pictureOption != null
        ) {
            // Picture-push mode shows only the picture section; a blank service id leaves nothing
            // selected, which disables the create button.
            selectedServiceId = pictureOption.serviceId.trim().takeIf { it.isNotBlank() }
            return RenderSelection(
                showAlarmModeSection = true,
                showCycleSection = false,
                showServiceSection = false,
                showPictureServiceSection = true,
                cycleOptions = emptyList(),
                serviceOptions = emptyList(),
                pictureOption = CloudBuyPictureUi(
                    serviceId = pictureOption.serviceId,
                    price = pictureOption.price,
                    purchased = pictureOption.isOpenMessage
                ),
                selectedServiceId = selectedServiceId,
                expireDateText = UiText.Resource(R.string.cloud_never_expire),
                confirmText = if (pictureOption.isOpenMessage) {
                    UiText.Resource(R.string.cloud_did_buy_push_picture)
                } else {
                    UiText.Resource(
                        R.string.cloud_buy_confirm_price_format,
                        listOf(priceUnit(), pictureOption.price.ifBlank { "0" })
                    )
                },
                shouldShowRenewConfirm = false,
                renewConfirmMessage = UiText.Dynamic("")
            )
        }

        // Example: options (type 1, 7 days, a), (type 1, 30 days, b), (type 1, 7 days, c) in
        // AllDay with no saved day give days 7 and 30 in first-seen order. Day 7 is selected,
        // services a and c are listed, and a is selected.
        val selectedRecordType = if (selectedRecordMode == CloudBuyRecordMode.AllDay) 1 else 2
        val optionsByRecordType = allDayOptions.filter { it.recordType == selectedRecordType }
        val availableSaveDays = optionsByRecordType.map { it.saveDay }.distinct()
        if (selectedSaveDay == null || availableSaveDays.none { it == selectedSaveDay }) {
            selectedSaveDay = availableSaveDays.firstOrNull()
        }

        val payload = optionsByRecordType
        val cycleOptions = availableSaveDays.map { day ->
            CloudBuyCycleUi(
                saveDay = day,
                selected = day == selectedSaveDay
            )
        }
        val daySpecificOptions = payload.filter { it.saveDay == selectedSaveDay }
        // A service id that the chosen day does not offer, such as one left from the previous
        // cycle, is replaced by that day's first service, or by null if the day has none.
        if (selectedServiceId.isNullOrBlank() || daySpecificOptions.none { it.serviceId == selectedServiceId }) {
            selectedServiceId = daySpecificOptions.firstOrNull()?.serviceId
        }

        val serviceOptions = daySpecificOptions.map { option ->
            CloudBuyServiceUi(
                serviceId = option.serviceId,
                monthCount = option.monthCount,
                price = option.price,
                endTime = option.endTime,
                selected = option.serviceId == selectedServiceId
            )
        }

        val selectedOption = daySpecificOptions.firstOrNull { it.serviceId == selectedServiceId }
        // The selected option's endTime wins, the cloud index endTime is the fallback, and with
        // neither the header text is empty.
        val expireDate = selectedOption?.endTime?.trim()?.takeIf { it.isNotBlank() }
            ?: cachedCloudIndex?.endTime?.trim()?.takeIf { it.isNotBlank() }
        val expireDateText: UiText = if (expireDate != null) {
            UiText.Resource(R.string.cloud_buy_expire_header_format, listOf(shortDate(expireDate)))
        } else {
            UiText.Dynamic("")
        }

        // A missing index counts as serviceIsTimeout 0. Values 0 and 3 never ask for confirmation.
        // Any other value asks only when an option is selected and the index has a non-blank
        // endTime, whose short date goes into the message.
        val shouldShowRenewConfirm = selectedOption != null &&
            (cachedCloudIndex?.serviceIsTimeout ?: 0) !in setOf(0, 3) &&
            !cachedCloudIndex?.endTime.isNullOrBlank()
        val renewConfirmMessage: UiText = if (shouldShowRenewConfirm) {
            UiText.Resource(
                R.string.cloud_did_buy_confirm,
                listOf(shortDate(cachedCloudIndex?.endTime.orEmpty()))
            )
        } else {
            UiText.Dynamic("")
        }

        // Without a selected option the button asks the user to choose instead of showing a price;
        // a blank price is shown as 0.
        val confirmText: UiText = if (selectedOption != null) {
            UiText.Resource(
                R.string.cloud_buy_confirm_price_format,
                listOf(priceUnit(), selectedOption.price.ifBlank { "0" })
            )
        } else {
            UiText.Resource(R.string.cloud_buy_need_select)
        }

        return RenderSelection(
            showAlarmModeSection = selectedRecordMode == CloudBuyRecordMode.Alarm &&
                (hasAlarmOption || hasPictureOption),
            showCycleSection = cycleOptions.isNotEmpty(),
            showServiceSection = serviceOptions.isNotEmpty(),
            showPictureServiceSection = false,
            cycleOptions = cycleOptions,
            serviceOptions = serviceOptions,
            pictureOption = null,
            selectedServiceId = selectedServiceId,
            expireDateText = expireDateText,
            confirmText = confirmText,
            shouldShowRenewConfirm = shouldShowRenewConfirm,
            renewConfirmMessage = renewConfirmMessage
        )
    }

    // The page counts as having content when it lists at least one service or the picture option.
    // Load failures, resume checks and reload use this to choose between keeping content and
    // showing the error view.
    private fun hasAnyOption(state: CloudBuyUiState): Boolean {
        return state.serviceOptions.isNotEmpty() || state.pictureOption != null
    }

    // Shared by checkOrder and the AliPay and WeChat callbacks. Only a paid order counts as a
    // purchase; an unpaid one just toasts and keeps orderId, so checkOrder can be tried again.
    private suspend fun verifyOrder(deviceId: String, orderId: String) {
        setState {
            it.copy(
                isExternalPaying = false,
                isCheckingOrder = true
            )
        }
        try {
            when (val orderResult = cloudRepository.queryCloudOrder(deviceId, orderId)) {
                is AppResult.Success -> {
                    if (orderResult.data.isPaid) {
                        handlePurchaseSucceeded(deviceId)
                    } else {
                        emitEvent(UiEvent.Toast(UiText.Resource(R.string.cloud_buy_unpaid)))
                    }
                }

                is AppResult.Error -> emitEvent(UiEvent.Toast(orderResult.message))
            }
        } finally {
            setState { it.copy(isCheckingOrder = false) }
        }
    }

    // Starts the payment matching the captured pay type. Each failure path returns before
    // isExternalPaying is set, so the finally in createOrder leaves the page usable.
    private fun handleCreateOrderSuccess(
        payType: CloudPayType,
        orderResult: CloudOrderCreated,
        orderPrice: String
    ) {
        val orderId = orderResult.orderId.trim()
        if (orderId.isBlank()) {
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.global_operation_failed)))
            return
        }

        // Each supported type stores orderId and sets isExternalPaying before emitting its action,
        // so the callbacks and verifyOrder can read the order id.
        when (payType) {
            CloudPayType.AliPay -> {
                val signPayStr = orderResult.aliPaySignPayStr.trim()
                if (signPayStr.isBlank()) {
                    emitEvent(UiEvent.Toast(UiText.Resource(R.string.global_operation_failed)))
                    return
                }
                setState { it.copy(isExternalPaying = true, orderId = orderId) }
                emitAction(CloudBuyAction.StartAliPay(orderId = orderId, signPayInfo = signPayStr))
            }

            CloudPayType.Weixin -> {
                val payToWx = orderResult.weChatPayRequest
                if (payToWx == null) {
                    emitEvent(UiEvent.Toast(UiText.Resource(R.string.global_operation_failed)))
                    return
                }
                setState { it.copy(isExternalPaying = true, orderId = orderId) }
                emitAction(CloudBuyAction.StartWeChatPay(orderId = orderId, request = payToWx))
            }

            CloudPayType.PayPal -> {
                setState { it.copy(isExternalPaying = true, orderId = orderId) }
                // The amount is the price captured when the order was requested. It is "0" if that
                // selection matched no option.
                val amount = orderPrice.ifBlank { "0" }
                emitAction(CloudBuyAction.StartPayPal(orderId = orderId, price = amount))
            }

            CloudPayType.Apple -> {
                // Apple IAP is not supported on Android.
                emitEvent(UiEvent.Toast(UiText.Resource(R.string.global_operation_failed)))
            }
        }
    }

    // Invalidates the repository's data for the device and marks the shared store dirty with
    // MutationSucceeded, so pages that sync with the store in onStart can refresh. Only then is
    // PurchaseSucceeded emitted.
    private fun handlePurchaseSucceeded(deviceId: String) {
        cloudRepository.invalidateCloudDevice(deviceId)
        cloudRefreshInvalidationStore?.markDirty(
            deviceId = deviceId,
            reason = PageRefreshReason.MutationSucceeded
        )
        emitAction(CloudBuyAction.PurchaseSucceeded(deviceId = deviceId))
    }

    // Looks the price up in the cached list for the current selection, and returns an empty string
    // when nothing matches.
    private fun currentSelectedPrice(): String {
        if (selectedRecordMode == CloudBuyRecordMode.Alarm && selectedAlarmMode == CloudBuyAlarmMode.PicturePush) {
            return cachedPriceList.messageOptions.firstOrNull { it.serviceId == selectedServiceId }?.price.orEmpty()
        }
        val recordType = if (selectedRecordMode == CloudBuyRecordMode.AllDay) 1 else 2
        return cachedPriceList.options
            .firstOrNull {
                it.recordType == recordType &&
                    it.saveDay == selectedSaveDay &&
                    it.serviceId == selectedServiceId
            }
            ?.price
            .orEmpty()
    }

    // tryEmit succeeds while the one-slot buffer has room. Otherwise a coroutine suspends on emit,
    // so the action waits instead of being lost.
    private fun emitAction(action: CloudBuyAction) {
        if (_action.tryEmit(action)) return
        viewModelScope.launch {
            _action.emit(action)
        }
    }

    // Parameters of one load; the scheduler hands the latest of these back together with its
    // token.
    private data class CloudBuyLoadRequest(
        val reason: PageRefreshReason,
        val showLoading: Boolean,
        val useRefreshIndicator: Boolean
    )

    private companion object {
        /**
         * 10 × 60,000 ms = 600,000 ms, a ten-minute window passed to AutoRefreshPolicy.
         */
        private const val AUTO_REFRESH_STALE_WINDOW_MS = 10L * 60_000L
    }

    // Builds the view model with the same defaults as the constructor. modelClass is not checked,
    // so the unchecked cast relies on callers requesting CloudBuyViewModel.
    class Factory(
        private val deviceId: String,
        private val cloudRepository: CloudRepository,
        private val cloudRefreshInvalidationStore: RefreshInvalidationStore? = null,
        private val nowProvider: () -> Long = { System.currentTimeMillis() }
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return CloudBuyViewModel(
                deviceId = deviceId,
                cloudRepository = cloudRepository,
                cloudRefreshInvalidationStore = cloudRefreshInvalidationStore,
                nowProvider = nowProvider
            ) as T
        }
    }
}
