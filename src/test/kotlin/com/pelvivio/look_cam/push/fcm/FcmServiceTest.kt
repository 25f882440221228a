/*
 * Checks that a push handed to LookCamFcmService posts notifications and that tapping them opens
 * the pushed camera's messages in the running MainActivity. Class setup fixes the camera list,
 * writes one stored message for BACK and starts a local cloud server whose URL the app reads;
 * StartRule then saves both cameras before the compose rule launches MainActivity. The first test
 * follows the tap intent through onNewIntent to the Message tab, and the second checks that the
 * group summary is allowed to alert again on each push.
 */
package com.pelvivio.look_cam.push.fcm

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import com.google.firebase.messaging.RemoteMessage
import com.pelvivio.look_cam.MainActivity
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.LookCamTopLevelTab
import com.pelvivio.look_cam.testing.StartRule
import com.pelvivio.stub.server.CameraCloudServer
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A push message handed to the FCM service becomes a notification whose tap opens its target. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class FcmServiceTest {
    companion object {
        private const val FRONT = "PPCS-000123-TESTA"
        private const val BACK = "PPCS-000456-TESTB"
        private lateinit var data: File
        private lateinit var server: CameraCloudServer

        @JvmStatic
        @BeforeClass
        fun startStandIns() {
            // Both cameras use "admin", matching the passwords saved in StartRule.
            System.setProperty("lookcam.camera.ids", "$FRONT=admin,$BACK=admin")
            data = Files.createTempDirectory("lookcam-server").toFile()
            // Gives BACK one stored message on the server, which the message tab later shows.
            File(data, "messages/$BACK").mkdirs()
            File(data, "messages/$BACK/21.properties")
                .writeText("uploadtime=2024-05-01 10:00:05\nname=3\nfiles=http://127.0.0.1:1/21.jpg\n")
            server = CameraCloudServer(data).start()
            System.setProperty("lookcam.server.url", server.url)
        }

        @JvmStatic
        @AfterClass
        fun stopStandIns() {
            server.stop()
            System.clearProperty("lookcam.server.url")
            System.clearProperty("lookcam.camera.ids")
            data.deleteRecursively()
        }
    }

    /**
     * Order 0 runs before the compose rule at order 1, so the devices are saved before
     * MainActivity starts.
     */
    @get:Rule(order = 0) val reset = StartRule {
        // Saved before the start, so the start's LAN import finds them known and adds none.
        runBlocking {
            ServiceLocator.deviceRepository.addDevice(FRONT, "Front door", "admin")
            ServiceLocator.deviceRepository.addDevice(BACK, "Back yard", "admin")
        }
    }

    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun messageBecomesANotificationWhoseTapOpensTheCamerasMessages() {
        // The "more" tab label appears only after the main screen is built, so the push arrives
        // while the app is already running.
        compose.waitUntil(30_000) {
            compose.onAllNodesWithText(compose.activity.getString(R.string.tabbar_more)).fetchSemanticsNodes().isNotEmpty()
        }
        val service = Robolectric.buildService(LookCamFcmService::class.java).create().get()
        // The message carries only the target camera's id under "deviceId".
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("deviceId", BACK) }))

        val manager = compose.activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val posted = shadowOf(manager).allNotifications
        // One push posts two notifications, both on the PushAlarmV2 channel.
        assertEquals(listOf("PushAlarmV2", "PushAlarmV2"), posted.map { it.channelId })
        // savedIntent is the intent wrapped by the notification's PendingIntent, which is what a
        // tap would send.
        val tap = shadowOf(posted.first().contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("message", tap.getStringExtra("push_open_tab"))
        assertEquals("message", tap.getStringExtra("push_target"))
        assertEquals(BACK, tap.getStringExtra("push_device_id"))

        // The tap reaches the running singleTask activity through onNewIntent. MainActivity keeps it
        // (setIntent); the launch intent is put back afterwards, as ActivityScenario finds its
        // activity by that intent and would wait forever when closing.
        val launch = compose.activity.intent
        compose.runOnUiThread {
            // onNewIntent is protected on Activity, so it is called through reflection to deliver
            // the tap the way a singleTask launch would.
            Activity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }
                .invoke(compose.activity, tap)
            assertEquals(tap, compose.activity.intent)
            compose.activity.intent = launch
        }
        // The tap's extras switch the navigator to the Message tab.
        compose.waitUntil(30_000) { compose.activity.requireLookCamNavigator().currentTopLevelTab == LookCamTopLevelTab.Message }
        // The new tab loads its cameras and selects the pushed one, then syncs its messages.
        compose.waitUntil(60_000) {
            // Waits for the pushed camera's name and for exactly one long-clickable node, matching
            // the single message file written for BACK.
            compose.onAllNodesWithText("Back yard", substring = true).fetchSemanticsNodes().isNotEmpty() &&
                compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick)).fetchSemanticsNodes().size == 1
        }
    }

    @Test
    fun theGroupSummaryAlertsForEachNewPush() {
        // The children stay silent (GROUP_ALERT_SUMMARY) and the summary keeps one id, so an
        // alert-once summary would mute every push after the first.
        val service = Robolectric.buildService(LookCamFcmService::class.java).create().get()
        // Two pushes for the same camera.
        repeat(2) { service.onMessageReceived(RemoteMessage(Bundle().apply { putString("deviceId", BACK) })) }

        val manager = compose.activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // singleOrNull gives null when there is no summary or more than one, so the next assertion
        // also proves the two pushes share a single summary.
        val summary = shadowOf(manager).allNotifications.singleOrNull { it.flags and Notification.FLAG_GROUP_SUMMARY != 0 }
        assertNotNull(summary)
        assertEquals(0, summary!!.flags and Notification.FLAG_ONLY_ALERT_ONCE)
    }
}
