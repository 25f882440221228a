/*
 * Checks, under Robolectric, that devices written through a CachingDeviceRepository over a
 * LocalDeviceRepository and DevicePrefsLocalDataSource reach Room and the legacy preference list,
 * and are read back correctly. Each test builds its repositories with repository(), so a second
 * instance only sees what the first one wrote to storage. The @Before step restarts MMKV so each
 * test's preferences come from its own files. The tests cover adding, refusing duplicates and
 * renames onto a taken id, importing a base64 JSON legacy list, and opening a hand-built version 6
 * database.
 */
package com.pelvivio.look_cam.repository.device

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import com.pelvivio.look_cam.common.log.NoOpLogger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.datasource.device.DevicePrefsLocalDataSource
import com.pelvivio.look_cam.datasource.prefs.LegacyAppPreferenceStore
import com.pelvivio.look_cam.datasource.prefs.MMKVManager
import com.pelvivio.look_cam.ppcs.PpcsAccessChecker
import com.pelvivio.look_cam.ppcs.PpcsAccessResult
import com.pelvivio.look_cam.ppcs.session.PpcsSessionPurpose
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Devices saved and read back through the repository chain ServiceLocator builds, on Room and MMKV. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DeviceStorageTest {
    /**
     * Robolectric's application context, used by the data source, the legacy preference store and
     * the database path.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * A checker that throws if called, so any status check reached by these tests fails the test
     * with this message.
     */
    private val unusedAccessChecker = object : PpcsAccessChecker {
        override suspend fun checkAccess(
            virtualDeviceId: String,
            password: String,
            allowWarmSessionReuse: Boolean,
            purpose: PpcsSessionPurpose,
        ): PpcsAccessResult = error("no status check in these tests")
    }

    /**
     * MMKV is initialised first, then MMKVManager is reset and initialised again, so the manager
     * does not keep state from an earlier test in the same JVM.
     */
    @Before
    fun pointPrefsAtThisTestsFiles() {
        MMKV.initialize(app)
        MMKVManager.resetForTest()
        MMKVManager.initialize(app)
    }

    /**
     * Each call builds a new chain. The local repository gets no PPCS SDK and the throwing
     * checker, and the tests use a second instance to read back what an earlier one wrote.
     */
    private fun repository(): DeviceRepository = CachingDeviceRepository(
        delegate = LocalDeviceRepository(
            localDataSource = DevicePrefsLocalDataSource(app, NoOpLogger),
            ppcsSdk = null,
            accessChecker = unusedAccessChecker,
            logger = NoOpLogger,
        ),
        logger = NoOpLogger,
    )

    @Test
    fun addedDeviceIsReadBackByANewRepository() = runBlocking {
        // The id is given with surrounding spaces and with a blank alias and password. The
        // read-back below expects the id trimmed.
        assertTrue(repository().addDevice(" CAM-000001-ABCDE ", "", "") is AppResult.Success)

        val reopened = repository()
        val devices = (reopened.loadDevices() as AppResult.Success).data
        assertEquals(listOf("CAM-000001-ABCDE"), devices.map { it.deviceId })
        // The detail is looked up by the trimmed id, which only works if the trimmed form was
        // stored.
        val detail = (reopened.loadDeviceDetail("CAM-000001-ABCDE") as AppResult.Success).data
        // A blank alias becomes the id and a blank password the default one.
        assertEquals("CAM-000001-ABCDE", detail.alias)
        assertEquals("123456", detail.password)
        // The legacy preference list mirrors the database.
        val legacy = JSONArray(String(Base64.decode(LegacyAppPreferenceStore.getDeviceInfoRaw(app), Base64.DEFAULT)))
        // The decoded array holds the single added device at index 0, with its id under
        // g_devIdKey.
        assertEquals("CAM-000001-ABCDE", legacy.getJSONObject(0).getString("g_devIdKey"))
    }

    /**
     * CAM-1 and CAM-2 are added first. Adding CAM-1 again and renaming CAM-1 onto CAM-2 must both
     * fail, while renaming onto the free CAM-3 succeeds.
     */
    @Test
    fun duplicateIdAndRenameOntoTakenIdAreRefused() = runBlocking {
        val repository = repository()
        repository.addDevice("CAM-1", "front", "pw1")
        repository.addDevice("CAM-2", "back", "pw2")

        // The id already exists, so the add is refused even though the alias and password differ.
        assertTrue(repository.addDevice("CAM-1", "again", "x") is AppResult.Error)
        // CAM-2 is held by another device, so this rename fails and leaves CAM-2's alias as back,
        // as checked below.
        assertTrue(repository.updateDeviceConnectionInfo("CAM-1", "CAM-2", "front", "pw1") is AppResult.Error)
        // CAM-3 is unused, so CAM-1 is replaced by it and takes the alias gate and the password
        // pw3.
        assertTrue(repository.updateDeviceConnectionInfo("CAM-1", "CAM-3", "gate", "pw3") is AppResult.Success)

        val devices = (repository.loadDevices() as AppResult.Success).data
        // Compared as a set because the list order is not part of what is checked.
        assertEquals(setOf("CAM-2", "CAM-3"), devices.map { it.deviceId }.toSet())
        assertEquals("back", (repository.loadDeviceDetail("CAM-2") as AppResult.Success).data.alias)
        assertEquals("pw3", (repository.loadDeviceDetail("CAM-3") as AppResult.Success).data.password)
    }

    @Test
    fun legacyPreferenceListIsImportedInItsSavedOrder() = runBlocking {
        // The entries are out of order: CAM-B has index 1, a blank id has index 5, and CAM-A has
        // index 0 and a password but no alias.
        val legacy = JSONArray()
            .put(JSONObject().put("g_devIdKey", "CAM-B").put("g_camAliasKey", "second").put("g_indexKey", 1))
            .put(JSONObject().put("g_devIdKey", " ").put("g_indexKey", 5))
            .put(JSONObject().put("g_devIdKey", "CAM-A").put("g_camPwdKey", "secret").put("g_indexKey", 0))
        // Written as base64 of the JSON text, the same encoding the first test decodes, before any
        // repository exists, so the first loadDevices must take its devices from this list.
        LegacyAppPreferenceStore.setDeviceInfoRaw(
            app,
            Base64.encodeToString(legacy.toString().toByteArray(), Base64.DEFAULT),
        )

        val repository = repository()
        val devices = (repository.loadDevices() as AppResult.Success).data
        // Sorted by sortIndex, CAM-A (g_indexKey 0) comes before CAM-B (1). The entry with a blank
        // id is not in the list.
        assertEquals(listOf("CAM-A", "CAM-B"), devices.sortedBy { it.sortIndex }.map { it.deviceId })
        assertEquals("secret", (repository.loadDeviceDetail("CAM-A") as AppResult.Success).data.password)
        assertEquals("second", (repository.loadDeviceDetail("CAM-B") as AppResult.Success).data.alias)
    }

    @Test
    fun versionSixDatabaseIsMigratedKeepingItsDevices() = runBlocking {
        // The database file is created by hand under the name look_cam.db, and the databases
        // folder is made first so the open can succeed.
        val file = app.getDatabasePath("look_cam.db").apply { parentFile?.mkdirs() }
        // The schema is built with plain SQLite, so the repository has to upgrade this file rather
        // than create it. use closes the connection before the repository opens it.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE `AlarmMessageTable` (`id` INTEGER NOT NULL, `datetime` TEXT NOT NULL, `devid` TEXT NOT NULL, `type` INTEGER NOT NULL, `lat` REAL NOT NULL, `lng` REAL NOT NULL, `fileurls` TEXT NOT NULL, `delflag` INTEGER, PRIMARY KEY(`id`))")
            // Columns with a DEFAULT may be left out of the insert below.
            db.execSQL("CREATE TABLE `DeviceTable` (`device_id` TEXT NOT NULL, `alias` TEXT NOT NULL, `password` TEXT NOT NULL, `hd_mode` INTEGER NOT NULL, `stream` INTEGER NOT NULL, `res_arr_raw` TEXT NOT NULL, `sort_index` INTEGER NOT NULL, `support_time_flag` INTEGER NOT NULL DEFAULT 0, `time_status` INTEGER NOT NULL DEFAULT 0, `device_type` TEXT NOT NULL DEFAULT '', `suppress_default_password_prompt` INTEGER NOT NULL DEFAULT 0, `imei` TEXT NOT NULL DEFAULT '', `iccid` TEXT NOT NULL DEFAULT '', PRIMARY KEY(`device_id`))")
            // Only the columns without defaults, plus imei, are filled in. hd_mode 1 is read back
            // below as hdMode true.
            db.execSQL(
                "INSERT INTO DeviceTable (device_id, alias, password, hd_mode, stream, res_arr_raw, sort_index, imei) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                arrayOf<Any>("CAM-OLD", "porch", "pw", 1, 1, "[]", 0, "860000000000001"),
            )
            // This sets SQLite's user_version, which Room reads as the schema version of the file.
            db.version = 6
        }

        val repository = repository()
        // The write goes through the migrated table, and with true it makes the detail report
        // isFourGDevice.
        assertTrue(repository.updateExpectedNetworkTypeCache("CAM-OLD", true) is AppResult.Success)
        val detail = (repository.loadDeviceDetail("CAM-OLD") as AppResult.Success).data
        assertEquals("porch", detail.alias)
        assertEquals("860000000000001", detail.imei)
        assertTrue(detail.hdMode)
        assertTrue(detail.isFourGDevice)
    }
}
