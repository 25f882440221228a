package com.pelvivio.look_cam.repository.cloud

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.repository.BaseRepository
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.payment.CloudPaymentConfig

class NetworkCloudRepository : BaseRepository(), CloudRepository {

    override suspend fun createCloudOrder(
        deviceId: String,
        serviceId: String,
        payType: CloudPayType,
    ): AppResult<CloudOrderCreated> {
        val normalizedDeviceId = normalizeDeviceId(deviceId)
        val normalizedServiceId = serviceId.trim()
        // Blank ids are rejected here, before any network call.
        if (normalizedDeviceId.isBlank() || normalizedServiceId.isBlank()) {
            return AppResult.Error(message = UiText.Resource(R.string.live_view_error_command_failed))
        }
        return safeCallResult {
            val response = getApi().createOrder(
                normalizedDeviceId,
                normalizedServiceId,
                payType.value,
            )
            if (!response.success) {
                return@safeCallResult AppResult.Error(
                    message = cloudMessageForErrorResult(response.result),
                )
            }
            // A successful response without an order number is still treated as a failure.
            val orderId = response.data?.orderSerialNumber?.trim().orEmpty()
            if (orderId.isBlank()) {
                return@safeCallResult AppResult.Error(message = UiText.Resource(R.string.global_operation_failed))
            }
            // The WeChat Pay request is only offered when every field it needs is present.
            val weChatPayPayload = if (
                !response.data?.partnerid.isNullOrBlank() &&
                !response.data?.prepayid.isNullOrBlank() &&
                !response.data?.packageValue.isNullOrBlank() &&
                !response.data?.noncestr.isNullOrBlank() &&
                !response.data?.timestamp.isNullOrBlank() &&
                !response.data?.sign.isNullOrBlank()
            ) {
                CloudWeChatPayRequest(
                    response.data?.partnerid.orEmpty(),
                    response.data?.prepayid.orEmpty(),
                    response.data?.packageValue.orEmpty(),
                    response.data?.noncestr.orEmpty(),
                    response.data?.timestamp.orEmpty(),
                    response.data?.sign.orEmpty(),
                )
            } else {
                null
            }
            // The Alipay string may be empty and the WeChat payload null; callers must check which
            // method is available.
            AppResult.Success(
                CloudOrderCreated(
                    orderId,
                    response.data?.aliPaySignPayStr?.trim().orEmpty(),
                    weChatPayPayload,
                ),
            )
        }
    }

    override suspend fun queryCloudOrder(
        deviceId: String,
        orderId: String,
    ): AppResult<CloudOrderStatus> {
        val normalizedDeviceId = normalizeDeviceId(deviceId)
        val normalizedOrderId = orderId.trim()
        if (normalizedDeviceId.isBlank() || normalizedOrderId.isBlank()) {
            return AppResult.Error(message = UiText.Resource(R.string.live_view_error_command_failed))
        }
        return safeCallResult {
            val response = getApi().queryOrder(
                normalizedDeviceId,
                normalizedOrderId,
            )
            // Query failures map from returnCode, while order creation maps from the result field.
            if (!response.success) {
                return@safeCallResult AppResult.Error(message = cloudMessageForErrorCode(response.returnCode))
            }
            // Only a payStatus of exactly 1 counts as paid; a missing status is read as 0, so it
            // reports unpaid rather than failing.
            AppResult.Success(CloudOrderStatus((response.payStatus ?: 0) == 1))
        }
    }

    override suspend fun confirmPayPalCloudOrder(
        deviceId: String,
        orderId: String,
        payPalOrderId: String,
    ): AppResult<Unit> {
        val normalizedDeviceId = normalizeDeviceId(deviceId)
        val normalizedOrderId = orderId.trim()
        val normalizedPayPalOrderId = payPalOrderId.trim()
        if (normalizedDeviceId.isBlank() || normalizedOrderId.isBlank() || normalizedPayPalOrderId.isBlank()) {
            return AppResult.Error(message = UiText.Resource(R.string.live_view_error_command_failed))
        }
        return safeCallResult {
            val response = getApi().paypalCallbackByApp(
                normalizedDeviceId,
                normalizedOrderId,
                normalizedPayPalOrderId,
                if (CloudPaymentConfig.isPayPalSandboxEnvironment()) "sandbox" else "live",
            )
            if (!response.success) {
                return@safeCallResult AppResult.Error(message = cloudMessageForErrorCode(response.returnCode))
            }
            AppResult.Success(Unit)
        }
    }

    override suspend fun loadCloudFileList(
        deviceId: String,
        day: String,
        page: Int,
        limit: Int,
    ): AppResult<CloudFilePage> {
        val normalizedDeviceId = normalizeDeviceId(deviceId)
        val normalizedDay = day.trim()
        if (normalizedDeviceId.isBlank() || normalizedDay.isBlank()) {
            return AppResult.Error(message = UiText.Resource(R.string.live_view_error_command_failed))
        }
        // Page and limit below 1 are raised to 1, e.g. page 0 requests page 1, and the page
        // reported back is the raised value.
        val safePage = page.coerceAtLeast(1)
        val safeLimit = limit.coerceAtLeast(1)
        return safeCall {
            // The API takes the limit before the page; swapping these would still compile.
            val response = getApi().getCloudFileList(
                normalizedDeviceId,
                normalizedDay,
                safeLimit,
                safePage,
            )
            val files = response.dataList
                .mapNotNull { dto ->
                    val fileId = dto.fileId
                    // Entries with a zero or negative fileId are dropped, so a page can hold fewer
                    // items than the limit even when more files exist.
                    if (fileId <= 0) {
                        return@mapNotNull null
                    }
                    // The display name falls back from title to fileName to the id as text. Begin
                    // time goes from seconds to milliseconds with negatives clamped to 0, e.g. 90
                    // becomes 90000.
                    CloudFileItem(
                        fileId,
                        dto.title?.trim()?.takeIf { it.isNotBlank() }
                            ?: dto.fileName?.trim()?.takeIf { it.isNotBlank() }
                            ?: fileId.toString(),
                        dto.timestampBeginSeconds.coerceAtLeast(0L) * 1000L,
                    )
                }
            CloudFilePage(
                safePage,
                response.totalCount.coerceAtLeast(0),
                files,
            )
        }
    }

}
