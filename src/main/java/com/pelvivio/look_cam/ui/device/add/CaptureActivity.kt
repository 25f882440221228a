package com.pelvivio.look_cam.ui.device.add

import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import com.king.zxing.util.CodeUtils
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeTheme
import com.pelvivio.stub.camera.CameraFrameSource

/**
 * Uses system density and truncates, so 10.dp at density 2.75 gives 27.
 */
private val Int.dp: Int
    get() = (this * Resources.getSystem().displayMetrics.density).toInt()

/**
 * The QR scan that the add-device screen starts. The newest camera frame shows under the scan
 * overlay, and each frame, or a picked picture, is decoded with ZXing. The first code found ends
 * the scan with RESULT_OK and its text as "result"; in 4G mode an IMEI that the text carries also
 * goes back as "lookup_imei". The camera is [CameraFrameSource], a stand-in.
 */
class CaptureActivity : ComponentActivity() {
    private var isFourGMode = false
    private var preview by mutableStateOf<Bitmap?>(null)
    private val frameReader: (Bitmap) -> Unit = { frame -> runOnUiThread { onFrame(frame) } }
    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { contentResolver.openInputStream(it)?.use(BitmapFactory::decodeStream) }?.let(::decode)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isFourGMode = intent.getBooleanExtra("capture.isFourGMode", false)
        setContent {
            LookCamComposeTheme {
                Box(Modifier.fillMaxSize()) {
                    preview?.let {
                        Image(it.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                    }
                    CaptureScanOverlay(onNavigateUp = ::finish, onPickQrImage = { pickImage.launch("image/*") })
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        CameraFrameSource.open(frameReader)
    }

    override fun onPause() {
        CameraFrameSource.close(frameReader)
        super.onPause()
    }

    private fun onFrame(frame: Bitmap) {
        if (isFinishing) return
        preview = frame
        decode(frame)
    }

    private fun decode(picture: Bitmap) {
        val text = CodeUtils.parseQRCode(picture)?.trim().orEmpty()
        if (text.isEmpty()) return
        val data = Intent().putExtra("result", text)
        if (isFourGMode) {
            (AddDeviceScanPayloadParser.parse(text) as? AddDeviceScanPayload.Imei)
                ?.let { data.putExtra("lookup_imei", it.value) }
        }
        setResult(RESULT_OK, data)
        finish()
    }
}
