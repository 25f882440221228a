/*
 * Tests the cloud page view models directly against CloudStandIn, with no UI: each test builds a
 * view model the way its factory or constructor does, then drives it and checks its uiState, its
 * emitted actions or play requests, and the server's files. The repository answers on IO threads
 * while state updates land on the main looper, which Robolectric only runs when idled, so every
 * wait goes through awaitMain. Paying is done by test code through paidOrder or markOrderPaid,
 * never by the view model.
 */
package com.pelvivio.look_cam.ui.cloud

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.repository.cloud.CloudPayType
import com.pelvivio.look_cam.ui.cloud.buy.CloudBuyAction
import com.pelvivio.look_cam.ui.cloud.buy.CloudBuyViewModel
import com.pelvivio.look_cam.ui.cloud.playback.CloudPlaybackPlayRequest
import com.pelvivio.look_cam.ui.cloud.playback.CloudPlaybackViewModel
import com.pelvivio.look_cam.ui.cloud.storage.CloudStorageViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import java.net.URL
import java.util.Locale
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The cloud pages' view models over the server stand-in, built as their route entries build them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CloudPagesJobsTest {
    /**
     * A fresh CloudStandIn per test, so orders and settings from one test never reach the next;
     * tearDown stops it.
     */
    private lateinit var cloud: CloudStandIn

    @Before
    fun setUp() {
        cloud = CloudStandIn(ApplicationProvider.getApplicationContext())
    }

    @After
    fun tearDown() = cloud.stop()

    /** Runs the main looper until [done] holds (the repository answers on IO threads). */
    private fun awaitMain(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Robolectric runs posted main-thread work only when the looper is idled; the 20 ms
            // sleep gives the IO threads time between passes, and check throws once 20 seconds
            // have passed.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun paidOrder(): String = runBlocking {
        // The cast throws if the order was not created, failing the test.
        val order = (cloud.repo.createCloudOrder(cloud.deviceId, "S1", CloudPayType.PayPal) as AppResult.Success).data
        cloud.server.markOrderPaid(cloud.cloudId, order.orderId)
        order.orderId
    }

    private fun storage() = CloudStorageViewModel.Factory(
        deviceId = cloud.deviceId,
        entry = "device",
        owner = UiEvent.TopLevelTabOwner.DEVICE,
        cloudRepository = cloud.repo,
    ).create(CloudStorageViewModel::class.java)

    @Test
    fun statusStaysClosedUnpaidAndTheUploadSwitchReachesTheServerOncePaid() {
        // A view model loaded before any order is paid must keep the cloud actions and the upload
        // switch disabled.
        val unpaid = storage()
        awaitMain { !unpaid.uiState.value.isLoading }
        assertFalse(unpaid.uiState.value.cloudActionsEnabled)
        assertFalse(unpaid.uiState.value.cloudUploadSwitchEnabled)

        paidOrder()
        // A new view model is built after paying, since the first one loaded its state while
        // unpaid.
        val vm = storage()
        awaitMain { !vm.uiState.value.isLoading }
        assertTrue(vm.uiState.value.cloudManageVisible)
        assertTrue(vm.uiState.value.cloudActionsEnabled)
        assertTrue(vm.uiState.value.cloudUploadEnabled)
        vm.setCloudUploadEnabled(false)
        // Once toggling ends, the server's info file must carry the new upload setting.
        awaitMain { !vm.uiState.value.isCloudUploadToggling }
        assertTrue(cloud.info().contains("upload=0"))
    }

    @Test
    fun buyCreatesAnOrderThatStaysUnpaidUntilTestCodePaysIt() {
        val vm = CloudBuyViewModel(cloud.deviceId, cloud.repo)
        val actions = mutableListOf<CloudBuyAction>()
        // Collected on Main, so actions are recorded as awaitMain idles the main looper.
        CoroutineScope(Dispatchers.Main).launch { vm.action.collect { actions += it } }
        awaitMain { !vm.uiState.value.isLoading }
        vm.selectPayType(CloudPayType.PayPal)
        vm.createOrder(skipRenewConfirm = true)
        awaitMain { actions.any { it is CloudBuyAction.StartPayPal } }
        val orderId = vm.uiState.value.orderId
        vm.onAliPayResult(9000)
        // The success code only starts the server's order check; a check asked while it runs is dropped.
        awaitMain { !vm.uiState.value.isExternalPaying && !vm.uiState.value.isCheckingOrder }
        assertFalse(actions.any { it is CloudBuyAction.PurchaseSucceeded })

        cloud.server.markOrderPaid(cloud.cloudId, orderId)
        vm.checkOrder()
        awaitMain { actions.any { it is CloudBuyAction.PurchaseSucceeded } }
    }

    /** The playback view model of a paid camera, its day loaded; its play requests go to [requests]. */
    private fun loadedPlayback(requests: MutableList<CloudPlaybackPlayRequest>): CloudPlaybackViewModel {
        paidOrder()
        // nowProvider fixes "now" at the clips' begin time in milliseconds, so the page loads the
        // day that holds both clips.
        val vm = CloudPlaybackViewModel.Factory(cloud.deviceId, cloud.repo, nowProvider = { cloud.begin * 1000 })
            .create(CloudPlaybackViewModel::class.java)
        CoroutineScope(Dispatchers.Main).launch { vm.playRequests.collect { requests += it } }
        awaitMain { !vm.uiState.value.isLoading }
        return vm
    }

    @Test
    fun playbackLoadsTheDaysTimelineAndPlaysTheClipAtTheChosenSecond() {
        val requests = mutableListOf<CloudPlaybackPlayRequest>()
        val vm = loadedPlayback(requests)
        // Two 3-second segments 600 seconds apart: [28800, 28803] and [29400, 29403].
        assertEquals(listOf(8 * 3600 to 8 * 3600 + 3, 8 * 3600 + 600 to 8 * 3600 + 603),
            vm.uiState.value.segments.map { it.beginSecond to it.endSecond })

        // Second 29401 falls inside [29400, 29403], so the request starts at that segment's begin,
        // 29400, with a single 3000 ms item.
        vm.playSecondIfRecorded(8 * 3600 + 601)
        awaitMain { requests.isNotEmpty() }
        val request = requests.single()
        assertEquals(cloud.day, request.day)
        assertEquals(8 * 3600 + 600, request.startSecond)
        assertEquals(listOf(3000L), request.itemDurationsMs)
        // The clip URL is fetched from the server and must return bytes.
        assertTrue(URL(request.urls.single()).readBytes().isNotEmpty())
    }

    @Test
    fun playbackAsksTheServerForAnAsciiDayUnderALocaleWithOtherDigits() {
        val saved = Locale.getDefault()
        // The default locale is JVM-wide, so it is restored in finally; under ar-EG the day and
        // the request must still match cloud.day and both segments must still load.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"))
        try {
            val requests = mutableListOf<CloudPlaybackPlayRequest>()
            val vm = loadedPlayback(requests)
            assertEquals(cloud.day, vm.uiState.value.day)
            assertEquals(2, vm.uiState.value.segments.size)

            vm.playSecondIfRecorded(8 * 3600 + 601)
            awaitMain { requests.isNotEmpty() }
            assertEquals(cloud.day, requests.single().day)
        } finally {
            Locale.setDefault(saved)
        }
    }
}
