/*
 * Renders a device ID as a QR code on a fixed 1080×1240 white card, with the device name and a
 * labelled ID line beneath it, and saves the card as a PNG in the cache directory for sharing.
 * export validates the ID, ensures the export folder exists, gets the QR bitmap, has
 * createShareBitmap compose the card, and writes it to a temp file. Every failure returns null
 * rather than throwing, except cancellation. Both bitmaps are recycled once the file is written,
 * so callers get only the file and never hold a bitmap.
 */
package com.pelvivio.look_cam.ui.device

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import com.king.zxing.util.CodeUtils
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CancellationException

/**
 * Pixel layout constants: the QR sits at 120..840 vertically, and the three text baselines (930,
 * 1010, 1095) stack below it inside the 1240-pixel height.
 */
object DeviceQrShareImageExporter {
    private const val EXPORT_DIR = "device-qr-share"
    private const val IMAGE_WIDTH_PX = 1080
    private const val IMAGE_HEIGHT_PX = 1240
    private const val CONTENT_HORIZONTAL_PADDING_PX = 120
    private const val QR_CODE_TOP_PX = 120
    private const val QR_CODE_SIZE_PX = 720
    private const val DEVICE_NAME_BASELINE_PX = 930
    private const val DEVICE_NAME_TEXT_SIZE_PX = 48f
    private const val DEVICE_ID_LABEL_BASELINE_PX = 1010
    private const val DEVICE_ID_LABEL_TEXT_SIZE_PX = 34f
    private const val DEVICE_ID_BASELINE_PX = 1095
    private const val DEVICE_ID_TEXT_SIZE_PX = 42f

    fun export(
        cacheDir: File,
        deviceName: String,
        deviceId: String,
        deviceIdLabel: String
    ): File? {
        // The trimmed ID is what gets encoded and printed, so surrounding whitespace never reaches
        // the QR payload.
        val safeDeviceId = deviceId.trim()
        if (safeDeviceId.isBlank()) return null

        val exportDir = File(cacheDir, EXPORT_DIR)
        // A folder that already exists is reused; only a failed mkdirs on a missing folder aborts.
        if (!exportDir.exists() && !exportDir.mkdirs()) return null

        var qrBitmap: Bitmap? = null
        var shareBitmap: Bitmap? = null
        var output: File? = null
        try {
            // A null QR result returns early, and finally still runs with nothing to recycle.
            qrBitmap = CodeUtils.createQRCode(safeDeviceId, QR_CODE_SIZE_PX)
                ?: return null
            shareBitmap = createShareBitmap(
                qrBitmap = qrBitmap,
                deviceName = deviceName.ifBlank { safeDeviceId },
                deviceId = safeDeviceId,
                deviceIdLabel = deviceIdLabel
            )
            // createTempFile picks a unique name, so repeated exports never overwrite each other.
            val createdFile = File.createTempFile("device_qr_", ".png", exportDir)
            output = createdFile
            val saved = FileOutputStream(createdFile).use { stream ->
                shareBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
            }
            // compress can report failure without throwing, so the empty or partial file is
            // removed here too.
            if (!saved) {
                createdFile.delete()
                return null
            }
            return createdFile
        } catch (t: Throwable) {
            output?.delete()
            if (t is CancellationException) throw t
            return null
        } finally {
            // Safe to recycle here because the PNG bytes are already on disk.
            shareBitmap?.recycle()
            qrBitmap?.recycle()
        }
    }

    private fun createShareBitmap(
        qrBitmap: Bitmap,
        deviceName: String,
        deviceId: String,
        deviceIdLabel: String
    ): Bitmap {
        val bitmap = Bitmap.createBitmap(
            IMAGE_WIDTH_PX,
            IMAGE_HEIGHT_PX,
            Bitmap.Config.ARGB_8888
        )
        val namePaint = textPaint(
            Color.rgb(31, 31, 31),
            DEVICE_NAME_TEXT_SIZE_PX,
            Typeface.DEFAULT_BOLD,
            Paint.Align.CENTER
        )
        val labelPaint = textPaint(
            Color.rgb(117, 117, 117),
            DEVICE_ID_LABEL_TEXT_SIZE_PX,
            Typeface.DEFAULT,
            Paint.Align.LEFT
        )
        val idPaint = textPaint(
            Color.rgb(31, 31, 31),
            DEVICE_ID_TEXT_SIZE_PX,
            Typeface.DEFAULT_BOLD,
            Paint.Align.LEFT
        )
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        // Left edge 120*3/2 = 180 and right edge 180+720 = 900, leaving 180 px on each side of the
        // 1080-wide card, so the code is centred.
        val qrRect = Rect(
            CONTENT_HORIZONTAL_PADDING_PX * 3 / 2,
            QR_CODE_TOP_PX,
            CONTENT_HORIZONTAL_PADDING_PX * 3 / 2 + QR_CODE_SIZE_PX,
            QR_CODE_TOP_PX + QR_CODE_SIZE_PX
        )
        // Without smoothing, module edges stay hard instead of being blended when the bitmap is
        // drawn into the rect.
        val qrPaint = Paint().apply {
            isAntiAlias = false
            isFilterBitmap = false
        }
        canvas.drawBitmap(qrBitmap, null, qrRect, qrPaint)
        val safeDeviceName = deviceName.trim()
            .ifBlank { deviceId }
        // 1080 − 2×120 = 840 px of width for the centred name.
        val deviceNameMaxWidth =
            (IMAGE_WIDTH_PX - CONTENT_HORIZONTAL_PADDING_PX * 2).toFloat()
        drawFittedText(
            canvas = canvas,
            text = safeDeviceName,
            paint = namePaint,
            maxWidth = deviceNameMaxWidth,
            x = IMAGE_WIDTH_PX / 2f,
            baseline = DEVICE_NAME_BASELINE_PX.toFloat()
        )
        canvas.drawText(
            deviceIdLabel,
            CONTENT_HORIZONTAL_PADDING_PX.toFloat(),
            DEVICE_ID_LABEL_BASELINE_PX.toFloat(),
            labelPaint
        )
        drawFittedText(
            canvas = canvas,
            text = deviceId,
            paint = idPaint,
            maxWidth = (IMAGE_WIDTH_PX - CONTENT_HORIZONTAL_PADDING_PX * 2).toFloat(),
            x = CONTENT_HORIZONTAL_PADDING_PX.toFloat(),
            baseline = DEVICE_ID_BASELINE_PX.toFloat()
        )
        return bitmap
    }

    private fun textPaint(
        color: Int,
        textSize: Float,
        typeface: Typeface,
        textAlign: Paint.Align
    ): Paint {
        return Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            this.textSize = textSize
            this.typeface = typeface
            this.textAlign = textAlign
        }
    }

    // Shrinks the text size so the text fits into maxWidth, then restores the paint's original size.
    private fun drawFittedText(
        canvas: Canvas,
        text: String,
        paint: Paint,
        maxWidth: Float,
        x: Float,
        baseline: Float
    ) {
        val originalSize = paint.textSize
        val textWidth = paint.measureText(text)
        if (textWidth > maxWidth) {
            // The size scales linearly with measured width, e.g. 1000 px of text at 48 px with
            // maxWidth 840 drops to 840×48/1000 ≈ 40.3 px.
            paint.textSize = maxWidth * originalSize / textWidth
        }
        canvas.drawText(text, x, baseline, paint)
        paint.textSize = originalSize
    }
}
