/*
 * Drives the app-wide push token upload and the WeChat pay result from the entry points Android
 * calls, using the real App and its ServiceLocator wiring against a local cloud server. The server
 * starts once for the class and its URL goes into a system property before Robolectric creates
 * App; after each test ServiceLocator is reset, and at the end the server stops and its data
 * folder is deleted. Uploads are asynchronous, so the test polls the server's token file until it
 * shows the expected value.
 */
package com.pelvivio.look_cam.push

import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.payment.CloudPaymentCoordinator
import com.pelvivio.stub.server.CameraCloudServer
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import com.view.ppcs.wxapi.WXPayEntryActivity
import java.io.File
import java.nio.file.Files
import java.util.Properties
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The push token upload and the WeChat pay result from the entries Android calls, with the App that
 * ServiceLocator joins.
 */
@RunWith(RobolectricTestRunner::class)
class PushAndPayCallbackTest {
    companion object {
        /**
         * The server's data folder; uploaded tokens end up in push/tokens.properties under it.
         */
        private lateinit var data: File
        private lateinit var server: CameraCloudServer

        // Before Robolectric creates App, so ServiceLocator reads the server-url setting.
        @JvmStatic
        @BeforeClass
        fun startServer() {
            data = Files.createTempDirectory("push-data").toFile()
            server = CameraCloudServer(data).start()
            System.setProperty("lookcam.server.url", server.url)
        }

        @JvmStatic
        @AfterClass
        fun stopServer() {
            System.clearProperty("lookcam.server.url")
            server.stop()
            data.deleteRecursively()
        }
    }

    @After
    fun tearDown() = ServiceLocator.resetForTest()

    /**
     * Returns empty properties while the server has not yet written the file, so callers can poll
     * without a missing-file error.
     */
    private fun uploadedTokens(): Properties {
        val file = File(data, "push/tokens.properties")
        return Properties().apply { if (file.isFile) file.inputStream().use { load(it) } }
    }

    /**
     * Polls every 50 ms for up to 10 s; when time runs out, check throws IllegalStateException
     * with the message naming what was awaited.
     */
    private fun waitFor(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!check()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(50)
        }
    }

    @Test
    fun newTokenIsUploadedAndUploadedAgainWhenTheDeviceListChanges() = runBlocking {
        // The spaces around the token are deliberate: the wait below expects the stored key to be
        // "tok-1".
        ServiceLocator.pushCoordinator.onNewFcmToken(" tok-1 ")
        // With no devices saved yet, the token is stored with an empty value.
        waitFor("token upload") { uploadedTokens().getProperty("tok-1") == "" }

        ServiceLocator.deviceRepository.addDevice("PPCS-000042-PUSHA", "porch", "pw4242")
        // Adding a device triggers a new upload, and the token's value becomes that device's id.
        waitFor("upload with the device") { uploadedTokens().getProperty("tok-1") == "PPCS-000042-PUSHA" }
    }

    @Test
    fun weChatPayResultReachesThePaymentCoordinatorAndTheScreenCloses() {
        val activity = Robolectric.buildActivity(WXPayEntryActivity::class.java).setup().get()
        // The pay response enters through the activity's onResp, the method the WeChat SDK calls.
        activity.onResp(PayResp().apply { errCode = BaseResp.ErrCode.ERR_USER_CANCEL })
        // The coordinator keeps the latest pay response as a shared value, so the error code can
        // be read straight back.
        assertEquals(BaseResp.ErrCode.ERR_USER_CANCEL, CloudPaymentCoordinator.weChatPayResult.value?.errCode)
        assertTrue(activity.isFinishing)
    }
}
