/*
 * Tests the QR capture screen by starting CaptureActivity with its 4G-mode extra, handing one
 * bitmap to CameraFrameSource and then running the main looper so the decode result is handled. A
 * frame that holds a code should finish the activity with RESULT_OK and the decoded text as the
 * "result" extra. In 4G mode the IMEI carried by the code also goes back as "lookup_imei". A blank
 * frame must leave the activity open with no result intent.
 */
package com.pelvivio.look_cam.ui.device.add

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.pelvivio.stub.camera.CameraFrameSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer

/** The QR scan as the add-device screen starts it, with frames handed in through the camera stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CaptureActivityTest {
    /** The overlay's scan line repeats forever; unpaused, every frame it asks for runs at once. */
    @Before
    fun pauseFrames() = ShadowChoreographer.setPaused(true)

    private fun launch(fourG: Boolean): CaptureActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), CaptureActivity::class.java)
            .putExtra("capture.isFourGMode", fourG)
        // setup() takes the activity through create, start and resume before any frame is
        // delivered.
        return Robolectric.buildActivity(CaptureActivity::class.java, intent).setup().get()
    }

    private fun frame(text: String?): Bitmap {
        // The matrix is requested at the bitmap's own size, so each true cell becomes one black
        // pixel on the white ground.
        val size = 240
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        // A null text leaves a plain white frame that holds no code.
        if (text != null) {
            val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
            for (x in 0 until size) for (y in 0 until size) if (matrix[x, y]) bitmap.setPixel(x, y, Color.BLACK)
        }
        return bitmap
    }

    private fun scan(activity: CaptureActivity, text: String?) {
        CameraFrameSource.deliver(frame(text))
        // idle() runs the tasks the delivery posted to the main looper, so the result and the
        // finishing state can be read once it returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aFrameWithADeviceIdCodeReturnsTheId() {
        val activity = launch(fourG = false)
        scan(activity, "ABCD-123456-EFGH")
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("ABCD-123456-EFGH", shadowOf(activity).resultIntent.getStringExtra("result"))
    }

    @Test
    fun aFrameWithoutACodeKeepsTheScanOpen() {
        val activity = launch(fourG = false)
        scan(activity, null)
        assertFalse(activity.isFinishing)
        assertNull(shadowOf(activity).resultIntent)
    }

    @Test
    fun inFourGModeTheImeiTheCodeCarriesGoesBackForTheLookup() {
        val activity = launch(fourG = true)
        // The whole text is still returned as the result; only the digits after "IMEI:" go into
        // lookup_imei.
        scan(activity, "SN:1;IMEI:861234567890123")
        val result = shadowOf(activity).resultIntent
        assertEquals("SN:1;IMEI:861234567890123", result.getStringExtra("result"))
        assertEquals("861234567890123", result.getStringExtra("lookup_imei"))
    }
}
