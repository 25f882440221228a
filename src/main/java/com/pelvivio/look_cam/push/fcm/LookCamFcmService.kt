/*
 * Receives Firebase Cloud Messaging callbacks. New registration tokens are passed to the push
 * coordinator, and each incoming message becomes a visible Android notification. For each message
 * it logs a summary, maps the data payload to a route through PushRouteMapper, picks a title and
 * body with string-resource fallbacks, and posts the notification. When extra push diagnostics are
 * on, it also logs raw metadata, notification and data dumps. showNotification registers the
 * high-importance channel on API 26+, builds a tap intent that carries the route into
 * MainActivity, and then posts the single notification followed by a fixed-ID group summary. The
 * quote and format helpers keep every logged value on one escaped line.
 */
package com.pelvivio.look_cam.push.fcm

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.net.toUri
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.pelvivio.look_cam.DebugEntryConfig
import com.pelvivio.look_cam.MainActivity
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.push.PushIntentPayloadWriter
import com.pelvivio.look_cam.push.PushRouteMapper

class LookCamFcmService : FirebaseMessagingService() {

    /**
     * Only the token length and its first 12 characters are logged, never the whole token; the
     * token itself goes to the push coordinator with "onNewToken" as the source label.
     */
    override fun onNewToken(token: String) {
        // Initialization has to run first because the next lines read the logger and coordinator
        // from ServiceLocator.
        ensureServiceLocatorInitialized()
        ServiceLocator.logger.i(
            TAG,
            "onNewToken.hit len=${token.length} prefix=${token.take(12)} appId=${applicationContext.packageName}",
        )
        ServiceLocator.pushCoordinator.onNewFcmToken(token, "onNewToken")
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        ensureServiceLocatorInitialized()
        val data = remoteMessage.data
        val notification = remoteMessage.notification
        val logger = ServiceLocator.logger
        // The diagnostics flag is read once per message and gates the three raw dumps here and the
        // route log below.
        val includeRawPushApi = DebugEntryConfig.showMorePushDiagnostics()

        // The summary line is always logged at info level and lists only the data keys, not their
        // values.
        logger.i(TAG, buildReceiveSummaryLog(remoteMessage, data, notification))
        if (includeRawPushApi) {
            logger.d(TAG, buildRawMetaLog(remoteMessage))
            logger.d(TAG, buildRawNotificationLog(notification))
            logger.d(TAG, buildRawDataLog(data))
        }

        // The notification title and body are passed in alongside the data map so the mapper can
        // use them when building the route.
        val route = PushRouteMapper.fromFcmData(
            data = data,
            notificationTitle = notification?.title,
            notificationBody = notification?.body,
        )
        // An absent device ID becomes an empty string, which the content fallback below treats as
        // "no ID".
        val rawId = route.deviceId ?: ""

        if (includeRawPushApi) {
            logger.d(TAG, buildRouteLog(route))
        }

        // The title is the trimmed notification title; if it is missing or blank it falls back to
        // the app string, so a title of "  " trims to "" and push_notification_title is used.
        val nTitle = notification?.title?.trim().orEmpty().ifBlank {
            getString(R.string.push_notification_title)
        }
        // The body falls back in order: trimmed notification body, then the device-format string
        // filled with a non-blank device ID, then the raw data map's toString, for example "{k=v}"
        // for a data-only message without a device ID.
        val nContent = notification?.body?.trim().orEmpty().ifBlank {
            rawId.takeIf { it.isNotBlank() }
                ?.let { getString(R.string.push_notification_content_device_format, it) }
                ?: data.toString()
        }

        showNotification(applicationContext, nTitle, nContent, route)
    }

    /**
     * Keys are sorted so the logged order is stable between messages with the same payload.
     */
    private fun buildReceiveSummaryLog(
        message: RemoteMessage,
        data: Map<String, String>,
        notification: RemoteMessage.Notification?,
    ): String {
        return buildString {
            append("onMessageReceived.hit")
            append(" from=").append(quote(message.from))
            append(" hasNotification=").append(notification != null)
            append(" dataSize=").append(data.size)
            append(" dataKeys=").append(data.keys.sorted().joinToString(prefix = "[", postfix = "]"))
        }
    }

    private fun buildRawMetaLog(message: RemoteMessage): String {
        return buildString {
            append("onMessageReceived.meta")
            append(" from=").append(quote(message.from))
            append(" messageId=").append(quote(message.messageId))
            append(" messageType=").append(quote(message.messageType))
            append(" collapseKey=").append(quote(message.collapseKey))
            append(" sentTime=").append(message.sentTime)
            append(" ttl=").append(message.ttl)
            append(" priority=").append(message.priority)
            append(" originalPriority=").append(message.originalPriority)
        }
    }

    /**
     * deviceId is printed unquoted, with null shown as nothing, while title and url go through
     * quote so null and empty stay distinguishable.
     */
    private fun buildRouteLog(route: PushRouteMapper.PushRoute): String {
        return buildString {
            append("onMessageReceived.route")
            append(" target=").append(route.target)
            append(" deviceId=").append(route.deviceId ?: "")
            append(" title=").append(quote(route.title))
            append(" url=").append(quote(route.url))
            append(" previewUrls=").append(formatStringList(route.previewUrls))
        }
    }

    /**
     * A data-only message has no notification block, so a fixed marker line is returned instead of
     * the field dump.
     */
    private fun buildRawNotificationLog(notification: RemoteMessage.Notification?): String {
        if (notification == null) {
            return "onMessageReceived.notification null"
        }
        return buildString {
            append("onMessageReceived.notification")
            append(" title=").append(quote(notification.title))
            append(" body=").append(quote(notification.body))
            append(" titleLocKey=").append(quote(notification.titleLocalizationKey))
            append(" titleLocArgs=").append(formatStringArray(notification.titleLocalizationArgs))
            append(" bodyLocKey=").append(quote(notification.bodyLocalizationKey))
            append(" bodyLocArgs=").append(formatStringArray(notification.bodyLocalizationArgs))
            append(" icon=").append(quote(notification.icon))
            append(" imageUrl=").append(quote(notification.imageUrl?.toString()))
            append(" sound=").append(quote(notification.sound))
            append(" tag=").append(quote(notification.tag))
            append(" color=").append(quote(notification.color))
            append(" clickAction=").append(quote(notification.clickAction))
            append(" channelId=").append(quote(notification.channelId))
            append(" link=").append(quote(notification.link?.toString()))
        }
    }

    /**
     * Entries are sorted by key and every value is quoted, so embedded newlines or spaces cannot
     * split one entry across log fields.
     */
    private fun buildRawDataLog(data: Map<String, String>): String {
        if (data.isEmpty()) {
            return "onMessageReceived.data empty=true"
        }
        return buildString {
            append("onMessageReceived.data")
            append(" size=").append(data.size)
            data.entries.sortedBy { it.key }.forEach { entry ->
                append(' ')
                append(entry.key)
                append('=')
                append(quote(entry.value))
            }
        }
    }

    /**
     * A null array and an empty one both print as "[]", so the log cannot tell them apart.
     */
    private fun formatStringArray(values: Array<String>?): String {
        if (values.isNullOrEmpty()) {
            return "[]"
        }
        return values.joinToString(prefix = "[", postfix = "]") { quote(it) }
    }

    private fun formatStringList(values: List<String>): String {
        if (values.isEmpty()) {
            return "[]"
        }
        return values.joinToString(prefix = "[", postfix = "]") { quote(it) }
    }

    /**
     * Backslashes are escaped first so the backslashes added for quotes and control characters are
     * not doubled. For example a"b becomes "a\"b". A null value prints as bare null, which differs
     * from the quoted string "null".
     */
    private fun quote(value: String?): String {
        return value?.let { "\"" + it.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t") + "\"" } ?: "null"
    }

    /**
     * 用 Application 上下文初始化 [ServiceLocator]；上下文不是 Application 时跳过。
     */
    private fun ensureServiceLocatorInitialized() {
        val app = applicationContext as? Application ?: return
        ServiceLocator.init(app)
    }

    private companion object {
        const val TAG = "LookCamFcmService"
        /**
         * On API 26+ the channel's sound and vibration are kept by the system once it exists under
         * this ID; the before/after channel log shows what the system actually kept.
         */
        const val CHANNEL_ID = "PushAlarmV2"
        const val NOTIFICATION_GROUP_KEY = "lookcam_push_group"
        /**
         * This label appears in logs below API 26, where notifications have no channel.
         */
        const val LEGACY_NOTIFICATION_CHANNEL_ID = "legacy-no-channel"
        /**
         * Because the summary ID is fixed, each post replaces the previous summary instead of
         * adding another.
         */
        const val SUMMARY_NOTIFICATION_ID = 5000016
    }

    private fun showNotification(
        context: Context,
        title: String,
        content: String?,
        route: PushRouteMapper.PushRoute,
    ) {
        // The !! throws if the system service is unavailable; this happens before the runCatching
        // below, so such a failure is not caught there.
        val notificationManager = context.getSystemService(NotificationManager::class.java)!!
        val compatManager = NotificationManagerCompat.from(context)
        val logger = ServiceLocator.logger
        val includeRawPushApi = DebugEntryConfig.showMorePushDiagnostics()
        // The same sound URI feeds both the channel on API 26+ and the builder's setSound, which
        // takes effect on older versions.
        val soundUri = "android.resource://${context.packageName}/${R.raw.ding}".toUri()
        val poster = BitmapFactory.decodeResource(context.resources, R.mipmap.icon)
        // The ID is the current milliseconds XOR the device-ID hash, truncated to Int. Two
        // messages for the same device within the same millisecond get the same ID, and the second
        // replaces the first.
        val notificationId = (System.currentTimeMillis() xor (route.deviceId
            .orEmpty()
            .hashCode()
            .toLong())).toInt()
        if (includeRawPushApi) {
            logger.d(
                TAG,
                buildNotificationPostLog(
                    notificationId = notificationId,
                    compatManager = compatManager,
                    title = title,
                    content = content,
                    route = route,
                ),
            )
        }

        // ====== 渠道（自定义提示音）======
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel state before creation is read only for the diagnostic before/after
            // comparison.
            val beforeChannel = notificationManager.getNotificationChannel(CHANNEL_ID)
            val ch = NotificationChannel(
                /* id = */ CHANNEL_ID,
                /* name = */ context.getString(R.string.push_channel_name),
                /* importance = */ NotificationManager.IMPORTANCE_HIGH
            ).apply {
                enableVibration(true)
                setSound(
                    soundUri,
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
            }
            // This runs on every message; for an existing channel Android does not reset its
            // sound, so repeated calls are harmless to user changes.
            notificationManager.createNotificationChannel(ch)
            if (includeRawPushApi) {
                val afterChannel = notificationManager.getNotificationChannel(CHANNEL_ID)
                logger.d(
                    TAG,
                    buildChannelLog(
                        before = beforeChannel,
                        after = afterChannel,
                    ),
                )
            }
        }

        // ====== 点击进入 Activity ======
        val intent = Intent(context, MainActivity::class.java).apply {
            // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity on top of the task receives
            // the intent through onNewIntent instead of a new instance being created.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            // The route is stored as intent extras, which MainActivity reads to open the matching
            // screen.
            PushIntentPayloadWriter.writeRoute(this, route)
        }
        // Using the notification ID as the request code gives each notification its own
        // PendingIntent, so FLAG_UPDATE_CURRENT does not overwrite the route extras of earlier
        // notifications. FLAG_IMMUTABLE is required when targeting API 31+.
        val pendingIntent = PendingIntent.getActivity(
            context,
            notificationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // With GROUP_ALERT_SUMMARY the child stays silent inside the group and the summary makes
        // the sound. The vibration pattern is 0 ms delay, 250 on, 180 off, 250 on.
        val singleNotification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_small)
            .setContentTitle(title)
            .setContentText(content)
            .setStyle(NotificationCompat.BigTextStyle().bigText(content))
            .setLargeIcon(poster)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setGroup(NOTIFICATION_GROUP_KEY)
            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY)
            .setSound(soundUri)
            .setVibrate(longArrayOf(0L, 250L, 180L, 250L))
            .build()
        // Failures from notify are caught and logged rather than crashing the service. Because
        // both posts share this block, a failed child post means the summary is never posted.
        val notifyResult = runCatching {
            notificationManager.notify(notificationId, singleNotification)
            // The summary is reposted under the same ID on every message, so it always shows the
            // latest title, content and tap target.
            notificationManager.notify(
                SUMMARY_NOTIFICATION_ID,
                buildGroupSummaryNotification(
                    context = context,
                    title = title,
                    content = content,
                    soundUri = soundUri,
                    poster = poster,
                    pendingIntent = pendingIntent,
                ),
            )
        }
        // The success log is at info level; the extra active-notifications dump only runs with
        // diagnostics on.
        if (notifyResult.isSuccess) {
            logger.i(
                TAG,
                buildNotificationSummaryLog(
                    event = "showNotification.complete",
                    notificationId = notificationId,
                    compatManager = compatManager,
                    route = route,
                ),
            )
            if (includeRawPushApi) {
                logger.d(
                    TAG,
                    buildActiveNotificationsLog(
                        notificationManager = notificationManager,
                        notificationId = notificationId,
                    ),
                )
            }
        }
        // The throwable is passed to the error log along with the same summary fields used on
        // success.
        notifyResult.onFailure {
            logger.e(
                TAG,
                buildNotificationSummaryLog(
                    event = "showNotification.failed",
                    notificationId = notificationId,
                    compatManager = compatManager,
                    route = route,
                ),
                it,
            )
        }
    }

    /**
     * Unlike the child, this notification is marked as the group summary and has
     * setOnlyAlertOnce(false), so each repost alerts again. It shares the child's PendingIntent,
     * so tapping it opens the newest route.
     */
    private fun buildGroupSummaryNotification(
        context: Context,
        title: String,
        content: String?,
        soundUri: Uri,
        poster: Bitmap,
        pendingIntent: PendingIntent,
    ): Notification {
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_small)
            .setContentTitle(title)
            .setContentText(content)
            .setStyle(NotificationCompat.BigTextStyle().bigText(content))
            .setLargeIcon(poster)
            .setAutoCancel(true)
            .setOnlyAlertOnce(false)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setGroup(NOTIFICATION_GROUP_KEY)
            .setGroupSummary(true)
            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY)
            .setSound(soundUri)
            .setVibrate(longArrayOf(0L, 250L, 180L, 250L))
            .build()
    }

    /**
     * areNotificationsEnabled is queried when the log is built, which helps explain posts the user
     * never sees.
     */
    private fun buildNotificationSummaryLog(
        event: String,
        notificationId: Int,
        compatManager: NotificationManagerCompat,
        route: PushRouteMapper.PushRoute,
    ): String {
        return buildString {
            append(event)
            append(" notifyId=").append(notificationId)
            append(" sdk=").append(Build.VERSION.SDK_INT)
            append(" notificationsEnabled=").append(compatManager.areNotificationsEnabled())
            append(" routeTarget=").append(route.target)
            append(" routeDeviceId=").append(quote(route.deviceId))
        }
    }

    /**
     * The small icon is logged as a fixed name, not read from the builder.
     */
    private fun buildNotificationPostLog(
        notificationId: Int,
        compatManager: NotificationManagerCompat,
        title: String,
        content: String?,
        route: PushRouteMapper.PushRoute,
    ): String {
        return buildString {
            append("showNotification.start")
            append(" notifyId=").append(notificationId)
            append(" sdk=").append(Build.VERSION.SDK_INT)
            append(" notificationsEnabled=").append(compatManager.areNotificationsEnabled())
            append(" smallIconRes=ic_notification_small")
            append(" title=").append(quote(title))
            append(" content=").append(quote(content))
            append(" routeTarget=").append(route.target)
            append(" routeDeviceId=").append(quote(route.deviceId))
        }
    }

    private fun buildChannelLog(
        before: NotificationChannel?,
        after: NotificationChannel?,
    ): String {
        return buildString {
            append("showNotification.channel")
            append(" before=").append(formatChannel(before))
            append(" after=").append(formatChannel(after))
        }
    }

    /**
     * Reading activeNotifications can throw, so runCatching turns any error into a single failure
     * line; a null result is treated as an empty array.
     */
    private fun buildActiveNotificationsLog(
        notificationManager: NotificationManager,
        notificationId: Int,
    ): String {
        return runCatching {
            notificationManager.activeNotifications ?: emptyArray()
        }.fold(
            onSuccess = { activeNotifications ->
                buildString {
                    append("showNotification.activeNotifications")
                    append(" notifyId=").append(notificationId)
                    append(" count=").append(activeNotifications.size)
                    append(" ids=")
                        .append(
                            activeNotifications.joinToString(prefix = "[", postfix = "]") { item ->
                                "{id=${item.id},tag=${quote(item.tag)},channel=${quote(formatPostedNotificationChannelId(item.notification))}}"
                            },
                        )
                }
            },
            onFailure = { throwable ->
                "showNotification.activeNotifications failed notifyId=$notificationId error=${quote(throwable.message)}"
            },
        )
    }

    /**
     * Notification.channelId only exists from API 26, so older versions report the legacy label.
     */
    private fun formatPostedNotificationChannelId(notification: Notification): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification.channelId
        } else {
            LEGACY_NOTIFICATION_CHANNEL_ID
        }
    }

    /**
     * Below API 26 there are no channels, so both null and non-null inputs print the legacy label;
     * on API 26+ a null result means the channel does not exist.
     */
    private fun formatChannel(channel: NotificationChannel?): String {
        if (channel == null) {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                "null"
            } else {
                "{id=${quote(LEGACY_NOTIFICATION_CHANNEL_ID)}}"
            }
        }
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            "{id=${quote(channel.id)},name=${quote(channel.name?.toString())},importance=${channel.importance},sound=${quote(channel.sound?.toString())},vibration=${channel.shouldVibrate()}}"
        } else {
            "{id=${quote(LEGACY_NOTIFICATION_CHANNEL_ID)}}"
        }
    }
}
