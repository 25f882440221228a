/*
 * Works out which phase a device's cloud video service is in and builds a CloudServiceSnapshot for
 * it, from device flags, optional cloud index info and order history. Checks run in a fixed order
 * and the first match wins: unsupported device, then an active plan taken from an order or from
 * the index, then a recently expired plan still inside its saveDay retention window, then waiting
 * type 2 orders, then expired or none. Only orders and index entries with record type 1 or 2 are
 * considered. The object keeps no state, and every time comparison is between the caller's
 * nowMillis and strings parsed by parseCloudTime.
 */
package com.pelvivio.look_cam.repository.cloud

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale

object CloudServiceStateResolver {

    /**
     * One day in milliseconds, the divisor used to round remaining time up to whole days.
     */
    private const val MillisPerDay = 24L * 60L * 60L * 1000L
    /**
     * Patterns are tried in this order when parsing, and the first one is also the only output
     * format.
     */
    private val datePatterns = listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm")

    /** The live view's call form: no local downloads; a positive mixDemoNowMs stands in for now. */
    fun resolve(
        device: CloudDeviceInfo,
        indexInfo: CloudIndexInfo?,
        historyItems: List<CloudServiceOrder>,
        mixDemoNowMs: Long,
        nowMs: Long
    ): CloudServiceSnapshot = resolve(
        deviceInfo = device,
        cloudIndex = indexInfo,
        history = historyItems,
        localDownloadCount = 0,
        nowMillis = mixDemoNowMs.takeIf { it > 0L } ?: nowMs
    )

    /**
     * Full form: nowMillis is the single reference time for every expiry and retention check
     * below.
     */
    fun resolve(
        deviceInfo: CloudDeviceInfo,
        cloudIndex: CloudIndexInfo?,
        history: List<CloudServiceOrder>,
        localDownloadCount: Int,
        nowMillis: Long
    ): CloudServiceSnapshot {
        val indexInfo = cloudIndex
        val orders = history
        // An unsupported device returns before any orders are read, though the upload flag still
        // mirrors userIsOpen through emptySnapshot.
        if (!deviceInfo.isSupportService) {
            return emptySnapshot(
                phase = CloudServicePhase.Unsupported,
                indexInfo = indexInfo,
                localDownloadCount = localDownloadCount
            )
        }

        val videoOrders = orders.filter(::isVideoOrder)
        // Orders with a parseable begin time sort earliest first, and unparseable ones go last
        // through Long.MAX_VALUE. Ties keep their history order through the index, so for C at t1,
        // B at t2 and A with no time, where t1 < t2, the list is C, B, A.
        val pendingOrders = videoOrders
            .asSequence()
            .filter { it.type == 2 }
            .withIndex()
            .sortedWith(
                compareBy<IndexedValue<CloudServiceOrder>> { indexed ->
                    parseCloudTime(indexed.value.beginTime)?.time ?: Long.MAX_VALUE
                }.thenBy { indexed -> indexed.index }
            )
            .map { it.value }
            .toList()

        val activeOrder = selectActiveOrder(
            orders = videoOrders,
            currentEndTime = indexInfo?.endTime.orEmpty(),
            nowMillis = nowMillis
        )
        // The index-derived plan is used only as a fallback when no type 1 order qualifies.
        val activePlan = activeOrder?.toSnapshot() ?: buildIndexPlan(indexInfo, deviceInfo.isOpenService, nowMillis)
        if (activePlan != null) {
            val endTime = parseCloudTime(activePlan.endTime)
            // remainingServiceDays stays null when the plan's end time can't be parsed, and
            // uploadMutable is true only when index info exists.
            return CloudServiceSnapshot(
                phase = CloudServicePhase.Active,
                currentPlan = activePlan,
                pendingPlanCount = pendingOrders.size,
                nextPendingBeginTime = pendingOrders.firstOrNull()?.beginTime.orEmpty().trim(),
                hasContinuousPendingPlan = hasContinuousPendingPlan(
                    activeEnd = endTime,
                    pendingOrders = pendingOrders
                ),
                uploadEnabled = indexInfo?.userIsOpen == true,
                uploadMutable = indexInfo != null,
                cloudActionsEnabled = true,
                estimatedRetentionUntil = "",
                remainingServiceDays = endTime?.let { remainingDays(it.time, nowMillis) },
                localDownloadCount = localDownloadCount.coerceAtLeast(0)
            )
        }

        // Reached only when nothing is active; retention needs a positive saveDay and a window
        // that ends after now.
        val recentExpiredPlan = selectRecentExpiredPlan(videoOrders, indexInfo, nowMillis)
        val retentionUntil = recentExpiredPlan?.let(::estimatedRetentionUntil)
        if (retentionUntil != null && retentionUntil.time > nowMillis) {
            return CloudServiceSnapshot(
                phase = CloudServicePhase.Retention,
                currentPlan = recentExpiredPlan,
                pendingPlanCount = pendingOrders.size,
                nextPendingBeginTime = pendingOrders.firstOrNull()?.beginTime.orEmpty().trim(),
                hasContinuousPendingPlan = false,
                uploadEnabled = false,
                uploadMutable = false,
                cloudActionsEnabled = true,
                estimatedRetentionUntil = formatCloudTime(retentionUntil),
                remainingServiceDays = null,
                localDownloadCount = localDownloadCount.coerceAtLeast(0)
            )
        }

        // Waiting orders on their own leave cloud actions disabled.
        if (pendingOrders.isNotEmpty()) {
            return CloudServiceSnapshot(
                phase = CloudServicePhase.Pending,
                currentPlan = null,
                pendingPlanCount = pendingOrders.size,
                nextPendingBeginTime = pendingOrders.firstOrNull()?.beginTime.orEmpty().trim(),
                hasContinuousPendingPlan = false,
                uploadEnabled = false,
                uploadMutable = false,
                cloudActionsEnabled = false,
                estimatedRetentionUntil = "",
                remainingServiceDays = null,
                localDownloadCount = localDownloadCount.coerceAtLeast(0)
            )
        }

        // Any video order, or a video record type in the index, gives Expired rather than None.
        val expiredPhase = when {
            videoOrders.isNotEmpty() -> CloudServicePhase.Expired
            indexInfo != null && isVideoRecordType(indexInfo.recordType) -> CloudServicePhase.Expired
            else -> CloudServicePhase.None
        }
        return emptySnapshot(
            phase = expiredPhase,
            indexInfo = indexInfo,
            localDownloadCount = localDownloadCount
        )
    }

    private fun emptySnapshot(
        phase: CloudServicePhase,
        indexInfo: CloudIndexInfo?,
        localDownloadCount: Int
    ): CloudServiceSnapshot {
        return CloudServiceSnapshot(
            phase = phase,
            currentPlan = null,
            pendingPlanCount = 0,
            nextPendingBeginTime = "",
            hasContinuousPendingPlan = false,
            uploadEnabled = indexInfo?.userIsOpen == true,
            uploadMutable = false,
            cloudActionsEnabled = false,
            estimatedRetentionUntil = "",
            remainingServiceDays = null,
            localDownloadCount = localDownloadCount.coerceAtLeast(0)
        )
    }

    /**
     * Picks among type 1 orders that haven't ended; an order with an unparseable end time counts
     * as still running.
     */
    private fun selectActiveOrder(
        orders: List<CloudServiceOrder>,
        currentEndTime: String,
        nowMillis: Long
    ): CloudServiceOrder? {
        val activeOrders = orders
            .filter { it.type == 1 }
            .filter { order ->
                parseCloudTime(order.endTime)?.time?.let { it > nowMillis } ?: true
            }
        if (activeOrders.isEmpty()) return null

        val normalizedCurrentEnd = currentEndTime.trim()
        // The order whose end matches the index's end time wins. Otherwise the latest end wins,
        // and an unparseable end ranks highest.
        activeOrders.firstOrNull { it.endTime.trim() == normalizedCurrentEnd }?.let { return it }
        return activeOrders.maxByOrNull { parseCloudTime(it.endTime)?.time ?: Long.MAX_VALUE }
    }

    private fun buildIndexPlan(
        indexInfo: CloudIndexInfo?,
        isOpenService: Boolean,
        nowMillis: Long
    ): CloudVideoPlanSnapshot? {
        // Each guard returns null, so resolve moves on to the retention and pending checks.
        if (indexInfo == null) return null
        val recordType = indexInfo.recordType ?: return null
        if (!isOpenService || !isVideoRecordType(recordType)) return null
        // Only a parseable end at or before now rejects the plan; a missing or malformed end
        // leaves it active.
        parseCloudTime(indexInfo.endTime)?.let { endTime ->
            if (endTime.time <= nowMillis) return null
        }
        return CloudVideoPlanSnapshot(
            type = 1,
            recordType = recordType,
            beginTime = "",
            endTime = indexInfo.endTime.trim(),
            saveDay = indexInfo.saveDay?.coerceAtLeast(0) ?: 0,
            orderId = ""
        )
    }

    private fun selectRecentExpiredPlan(
        orders: List<CloudServiceOrder>,
        indexInfo: CloudIndexInfo?,
        nowMillis: Long
    ): CloudVideoPlanSnapshot? {
        // Type 3 orders count whenever their end parses, even if that end lies in the future; type
        // 1 orders count only once ended. The latest end wins.
        val latestExpiredOrder = orders
            .filter { order ->
                val endTime = parseCloudTime(order.endTime) ?: return@filter false
                order.type == 3 || (order.type == 1 && endTime.time <= nowMillis)
            }
            .maxByOrNull { parseCloudTime(it.endTime)?.time ?: Long.MIN_VALUE }
            ?.toSnapshot()
        if (latestExpiredOrder != null) return latestExpiredOrder

        // Falls back to the index only when no order qualified, and only for a video record type
        // whose end has passed.
        val recordType = indexInfo?.recordType ?: return null
        val endTime = parseCloudTime(indexInfo.endTime) ?: return null
        if (!isVideoRecordType(recordType) || endTime.time > nowMillis) return null
        return CloudVideoPlanSnapshot(
            type = 3,
            recordType = recordType,
            beginTime = "",
            endTime = indexInfo.endTime.trim(),
            saveDay = indexInfo.saveDay?.coerceAtLeast(0) ?: 0,
            orderId = ""
        )
    }

    private fun hasContinuousPendingPlan(
        activeEnd: Date?,
        pendingOrders: List<CloudServiceOrder>
    ): Boolean {
        if (activeEnd == null) return false
        // pendingOrders is already sorted, so this is the earliest parseable begin time.
        val nextBegin = pendingOrders.firstNotNullOfOrNull { parseCloudTime(it.beginTime) } ?: return false

        // 下一个待生效套餐在当前套餐结束后一天内开始即视为连续。
        val continuousBoundary = GregorianCalendar().apply {
            // The calendar uses the default time zone, so across a daylight-saving change the
            // one-day margin can be 23 or 25 hours.
            time = activeEnd
            add(Calendar.DAY_OF_YEAR, 1)
        }.time
        return nextBegin.time <= continuousBoundary.time
    }

    private fun estimatedRetentionUntil(plan: CloudVideoPlanSnapshot): Date? {
        // A null result here means this plan can't put resolve into the Retention phase.
        if (plan.saveDay <= 0) return null
        val endTime = parseCloudTime(plan.endTime) ?: return null

        // 按 saveDay 推算保留截止时间。
        return GregorianCalendar().apply {
            time = endTime
            add(Calendar.DAY_OF_YEAR, plan.saveDay)
        }.time
    }

    private fun remainingDays(endMillis: Long, nowMillis: Long): Int {
        val remainingMillis = (endMillis - nowMillis).coerceAtLeast(0L)
        // Ceiling division: 1 ms left gives 1 day, exactly 24 h gives 1, 24 h plus 1 ms gives 2,
        // and an end already past gives 0.
        return ((remainingMillis + MillisPerDay - 1L) / MillisPerDay).toInt()
    }

    /**
     * saveDay arrives as text, and blank, non-numeric or negative values become 0.
     */
    private fun CloudServiceOrder.toSnapshot(): CloudVideoPlanSnapshot {
        return CloudVideoPlanSnapshot(
            type = type,
            recordType = recordType,
            beginTime = beginTime.trim(),
            endTime = endTime.trim(),
            saveDay = saveDay.trim().toIntOrNull()?.coerceAtLeast(0) ?: 0,
            orderId = orderId.trim()
        )
    }

    private fun isVideoOrder(order: CloudServiceOrder): Boolean {
        return isVideoRecordType(order.recordType)
    }

    private fun isVideoRecordType(recordType: Int?): Boolean {
        return recordType == 1 || recordType == 2
    }

    /**
     * Returns null for blank or unmatched input; a match counts only if the whole trimmed text is
     * consumed.
     */
    private fun parseCloudTime(value: String): Date? {
        val trimmed = value.trim()
        if (trimmed.isEmpty()) return null
        for (pattern in datePatterns) {
            // A non-lenient formatter makes out-of-range fields such as month 13 fail rather than
            // roll over; times are read in the default time zone.
            val formatter = SimpleDateFormat(pattern, Locale.US).apply {
                isLenient = false
            }
            val position = ParsePosition(0)
            val time = formatter.parse(trimmed, position)
            if (time != null && position.index == trimmed.length) {
                return time
            }
        }
        return null
    }

    private fun formatCloudTime(value: Date): String {
        // Always writes seconds, so a time that was read without seconds comes back ending in
        // ":00".
        return SimpleDateFormat(datePatterns.first(), Locale.US).format(value)
    }
}
