package com.pelvivio.look_cam.common

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.pelvivio.look_cam.common.log.LoggerFactory
import com.pelvivio.look_cam.common.log.XLogInitializer
import com.pelvivio.look_cam.datasource.prefs.LegacyAppPreferenceStore
import com.pelvivio.look_cam.datasource.prefs.MMKVManager
import com.tencent.mmkv.MMKV
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Logging and preference storage that App.onCreate sets up first. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CoreInfrastructureTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun loggerWritesRecordsToTheLogFolder() {
        // LoggerFactory configures XLog once per process; an App started by an earlier test in this
        // JVM pointed it at that test's folder, so this test's folder is configured first.
        XLogInitializer.init(app, isDebug = true)
        LoggerFactory.create(app, isDebug = true).i("CoreTest", "camera list loaded")

        val logDir = File(app.filesDir, "logs/xlog")
        val deadline = System.currentTimeMillis() + 5_000
        var text = ""
        while (System.currentTimeMillis() < deadline && !text.contains("camera list loaded")) {
            Thread.sleep(50)
            text = logDir.listFiles().orEmpty().joinToString { it.readText() }
        }
        assertTrue(text, text.contains("camera list loaded"))
    }

    @Test
    fun oldSharedPreferencesMoveIntoMmkvOnce() {
        MMKV.initialize(app)
        MMKVManager.resetForTest()
        app.getSharedPreferences(LegacyAppPreferenceStore.STORAGE_ID, Context.MODE_PRIVATE)
            .edit().putString(LegacyAppPreferenceStore.KEY_DEVICE_INFO, "W10=").commit()

        MMKVManager.initialize(app)
        assertEquals("W10=", LegacyAppPreferenceStore.getDeviceInfoRaw(app))
        assertTrue(app.getSharedPreferences(LegacyAppPreferenceStore.STORAGE_ID, Context.MODE_PRIVATE).all.isEmpty())

        // A second start finds the marker and does not import the file again.
        LegacyAppPreferenceStore.setDeviceInfoRaw(app, "newer")
        app.getSharedPreferences(LegacyAppPreferenceStore.STORAGE_ID, Context.MODE_PRIVATE)
            .edit().putString(LegacyAppPreferenceStore.KEY_DEVICE_INFO, "stale").commit()
        MMKV.initialize(app)
        MMKVManager.resetForTest()
        MMKVManager.initialize(app)
        assertEquals("newer", LegacyAppPreferenceStore.getDeviceInfoRaw(app))
    }
}
