package com.pelvivio.look_cam.repository.cloud

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.repository.BaseRepository
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText

/*
 * This file holds one section of NetworkCloudRepository: the cloud calls that
 * delete recordings, load ruler segments and playback links, and read the
 * service price list. The rest of the class lives in other parts.
 *
 * Members declared elsewhere in the class that this section uses:
 *
 *   private fun getApi(): CloudApiService
 *   private fun normalizeDeviceId(deviceId: String): String
 *   private fun cloudMessageForErrorCode(code: Int?): UiText
 *   private fun cloudMessageForErrorResult(result: String, returnCode: Int? = null): UiText
 *   private fun cloudPriceTypeForLocale(): Int
 *   private fun nowDateTimeString(): String
 */
class NetworkCloudRepository : BaseRepository(), CloudRepository {

    override suspend fun deleteCloudFiles(
        deviceId: String,
        beginTime: String,
        endTime: String
    ): AppResult<Unit> {
        val normalizedId = normalizeDeviceId(deviceId)
        val begin = beginTime.trim()
        val end = endTime.trim()
        // Blank input after trimming fails locally without calling the API. The trimmed values are
        // what gets sent.
        if (normalizedId.isBlank() || begin.isBlank() || end.isBlank()) {
            return AppResult.Error(
                message = UiText.Resource(R.string.live_view_error_command_failed)
            )
        }
        return safeCallResult {
            val response = getApi().deleteCloudFiles(
                deviceId = normalizedId,
                beginTime = begin,
                endTime = end
            )
            if (response.success) {
                AppResult.Success(Unit)
            } else {
                AppResult.Error(message = cloudMessageForErrorResult(response.result))
            }
        }
    }

    override suspend fun deleteAllCloudFiles(deviceId: String): AppResult<Unit> {
        val normalizedId = normalizeDeviceId(deviceId)
        if (normalizedId.isBlank()) {
            return AppResult.Error(
                message = UiText.Resource(R.string.live_view_error_command_failed)
            )
        }
        return safeCallResult {
            val response = getApi().deleteAllCloudFiles(
                deviceId = normalizedId,
                oper = 1,
                startType = 0
            )
            if (response.success) {
                AppResult.Success(Unit)
            } else {
                AppResult.Error(message = cloudMessageForErrorResult(response.result))
            }
        }
    }

    override suspend fun loadCloudRuler(
        deviceId: String,
        day: String
    ): AppResult<List<CloudRulerSegment>> {
        val normalizedId = normalizeDeviceId(deviceId)
        val queryDay = day.trim()
        if (normalizedId.isBlank() || queryDay.isBlank()) {
            return AppResult.Error(
                message = UiText.Resource(R.string.live_view_error_command_failed)
            )
        }
        return safeCallResult {
            val response = getApi().getCloudFileRuler(
                deviceId = normalizedId,
                day = queryDay
            )
            // Ruler and playback failures map the numeric returnCode to a message, while the
            // delete calls map the result string instead.
            if (!response.success) {
                return@safeCallResult AppResult.Error(
                    message = cloudMessageForErrorCode(response.returnCode)
                )
            }
            // An empty dataList still yields Success with an empty list, not an error.
            AppResult.Success(
                response.dataList.mapNotNull { segment ->
                    val begin = segment.timeBegin?.trim().orEmpty()
                    val end = segment.timeEnd?.trim().orEmpty()
                    // Segments missing either bound are dropped rather than failing the whole day.
                    // The rest keep their order.
                    if (begin.isBlank() || end.isBlank()) {
                        null
                    } else {
                        // Negative timestamps are clamped to 0, so a segment can end up with equal
                        // or zero seconds.
                        CloudRulerSegment(
                            timeBegin = begin,
                            timeEnd = end,
                            timestampBeginSeconds = segment.timestampBeginSeconds.coerceAtLeast(0L),
                            timestampEndSeconds = segment.timestampEndSeconds.coerceAtLeast(0L)
                        )
                    }
                }
            )
        }
    }

    override suspend fun loadCloudPlaybackSignedUrls(
        deviceId: String,
        beginTime: String
    ): AppResult<List<CloudPlaySignedItem>> {
        val normalizedId = normalizeDeviceId(deviceId)
        val begin = beginTime.trim()
        if (normalizedId.isBlank() || begin.isBlank()) {
            return AppResult.Error(
                message = UiText.Resource(R.string.live_view_error_command_failed)
            )
        }
        return safeCallResult {
            val response = getApi().getPlayPresignedUrl(
                deviceId = normalizedId,
                beginTime = begin
            )
            if (!response.success) {
                return@safeCallResult AppResult.Error(
                    message = cloudMessageForErrorCode(response.returnCode)
                )
            }
            AppResult.Success(
                response.dataList.mapNotNull { item ->
                    val fileUrl = item.fileUrl?.trim().orEmpty()
                    // Entries without a usable URL are skipped. fileId is passed through
                    // unchecked.
                    if (fileUrl.isBlank()) {
                        null
                    } else {
                        CloudPlaySignedItem(
                            fileId = item.fileId,
                            fileUrl = fileUrl,
                            fileSize = item.fileSize.coerceAtLeast(0L),
                            timestampBeginSeconds = item.timestampBeginSeconds.coerceAtLeast(0L),
                            timestampEndSeconds = item.timestampEndSeconds.coerceAtLeast(0L)
                        )
                    }
                }
            )
        }
    }

    override suspend fun loadCloudServicePriceList(
        deviceId: String
    ): AppResult<CloudServicePriceList> {
        val normalizedId = normalizeDeviceId(deviceId)
        if (normalizedId.isBlank()) {
            return AppResult.Error(
                message = UiText.Resource(R.string.live_view_error_command_failed)
            )
        }
        return safeCallResult {
            // The price type and timestamp are computed on every call, so each request carries the
            // current time and locale.
            val priceType = cloudPriceTypeForLocale()
            val timestamp = nowDateTimeString()
            val response = getApi().getServicePriceList(
                deviceId = normalizedId,
                timestamp = timestamp,
                priceType = priceType
            )
            // Only an explicit failure flag is treated as an error; a missing flag is not.
            if (response.success == false) {
                // The price list error passes both the result string and the returnCode to the
                // message mapping.
                return@safeCallResult AppResult.Error(
                    message = cloudMessageForErrorResult(response.result, response.returnCode)
                )
            }

            // Flattens three levels (record type, then save-day option, then month option) into
            // one list, copying each parent's recordType and saveDay onto every month option. For
            // example, 2 record types with 2 day options each and 3 months each give up to 12
            // options.
            val cloudServiceOptions = response.cloudServiceData.flatMap { recordType ->
                recordType.data.flatMap { dayOption ->
                    dayOption.data.mapNotNull { monthOption ->
                        val serviceId = monthOption.serviceId?.trim().orEmpty()
                        if (serviceId.isBlank()) {
                            null
                        } else {
                            // Only a blank serviceId drops an option. A missing price or endTime
                            // is kept as an empty string, and a negative monthCount becomes 0.
                            CloudServicePriceOption(
                                serviceId = serviceId,
                                recordType = recordType.recordType,
                                saveDay = dayOption.saveDay,
                                monthCount = monthOption.monthCount.coerceAtLeast(0),
                                price = monthOption.price?.trim().orEmpty(),
                                endTime = monthOption.endTime?.trim().orEmpty()
                            )
                        }
                    }
                }
            }

            // Message options are read separately from the cloud options and filtered by the same
            // blank-serviceId rule.
            val messageServiceOptions = response.messageServiceData.mapNotNull { message ->
                val serviceId = message.serviceId?.trim().orEmpty()
                if (serviceId.isBlank()) {
                    null
                } else {
                    CloudServiceMessageOption(
                        serviceId = serviceId,
                        messagePrice = message.messagePrice?.trim().orEmpty(),
                        isOpenMessage = message.isOpenMessage == 1
                    )
                }
            }

            AppResult.Success(
                CloudServicePriceList(
                    cloudServiceOptions = cloudServiceOptions,
                    messageServiceOptions = messageServiceOptions
                )
            )
        }
    }

}
