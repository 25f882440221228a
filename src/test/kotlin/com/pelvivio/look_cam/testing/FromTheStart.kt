package com.pelvivio.look_cam.testing

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import com.google.firebase.provider.FirebaseInitProvider
import com.pelvivio.look_cam.datasource.prefs.MMKVManager
import com.pelvivio.look_cam.di.ServiceLocator
import java.io.File
import java.time.Duration
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Outer rule of the tests that launch MainActivity: Android creates the manifest's Firebase init provider
 * before any activity (Robolectric does not), then [setUp] prepares what the test needs before the start;
 * ServiceLocator is reset after the activity is gone, so the next App starts fresh. Robolectric keeps
 * static state from test to test, where Android starts a new process: MMKVManager forgets the last
 * test's files folder, so each test's MMKV starts empty in its own.
 */
class StartRule(private val tearDown: () -> Unit = {}, private val setUp: () -> Unit = {}) : ExternalResource() {
    override fun before() {
        warmNativeGraphics()
        MMKVManager::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
        (MMKVManager::class.java.getDeclaredField("instances").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.view.ppcs.firebaseinitprovider")
        setUp()
    }

    override fun after() {
        ServiceLocator.resetForTest()
        tearDown()
    }
}

/**
 * Robolectric's native graphics fill their JNI class cache on first use, unguarded: two threads that
 * start at once (the Photos tab's thumbnail decoders, Coil) abort the JVM ("F JniConstants: Class not
 * found: java/nio/FloatBuffer") or hold it at a safepoint for good. A decode here, on the test's thread
 * before the app starts any other, fills it.
 */
fun warmNativeGraphics() {
    val empty = File.createTempFile("warm", ".jpg")
    BitmapFactory.decodeFile(empty.path)
    empty.delete()
}

/** Writes a [width] x [height] JPEG of one [color], as a camera's snapshot is stored. */
fun File.writeJpeg(color: Int, width: Int = 320, height: Int = 240): File = apply {
    parentFile?.mkdirs()
    val picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
    outputStream().use { picture.compress(Bitmap.CompressFormat.JPEG, 90, it) }
}

private fun View.shownTexts(): Sequence<TextView> = sequence {
    if (this@shownTexts is TextView && this@shownTexts !is EditText && isShown) yield(this@shownTexts)
    if (this@shownTexts is ViewGroup) for (i in 0 until childCount) yieldAll(getChildAt(i).shownTexts())
}

/** The newest shown text view with [text] (DialogX dialogs and tips are views over the Compose content). */
fun AndroidComposeTestRule<*, out ComponentActivity>.dialogText(text: String, substring: Boolean = false): TextView? =
    activity.window.decorView.shownTexts().lastOrNull { if (substring) it.text.contains(text) else it.text.toString() == text }

/** Taps a DialogX button or menu row by its text, as a finger would. */
fun AndroidComposeTestRule<*, out ComponentActivity>.clickDialog(text: String, substring: Boolean = false) {
    waitUntil(30_000) { dialogText(text, substring) != null }
    // DialogX takes clicks once its opening animation has run: move the paused looper's clock on.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    val view = dialogText(text, substring)!!
    // A menu row is an item of its list and takes a click only after a touch (DialogX tells taps from drags).
    var row: View = view
    while (row.parent !is AdapterView<*> && row.parent is View) row = row.parent as View
    val list = row.parent as? AdapterView<*>
    if (list == null) {
        view.performClick()
    } else {
        val x = row.left + row.width / 2f
        val y = row.top + row.height / 2f
        val t = SystemClock.uptimeMillis()
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
    }
    // The dialog answers once its closing animation has run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    waitForIdle()
}
