/*
 * Checks that starting the manifest's App leaves ServiceLocator with a working device store. A
 * device added through the repository can be read back both by id and in the device list.
 */
package com.pelvivio.look_cam

import androidx.test.core.app.ApplicationProvider
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.common.result.AppResult
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start's first half: Robolectric creates the manifest's App, whose onCreate runs ServiceLocator.init. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * Clears the ServiceLocator state that this start set up, so it does not reach later tests.
     */
    @After
    fun tearDown() = ServiceLocator.resetForTest()

    @Test
    fun appStartJoinsTheDeviceStoreThroughServiceLocator() = runBlocking {
        assertTrue(ApplicationProvider.getApplicationContext<android.app.Application>() is App)
        val repository = ServiceLocator.deviceRepository
        assertTrue(repository.addDevice("CAM-000042-START", "porch", "pw4242") is AppResult.Success)

        val detail = (repository.loadDeviceDetail("CAM-000042-START") as AppResult.Success).data
        assertEquals("porch", detail.alias)
        // The list holds exactly the one added id, so the store had no other devices at this
        // point.
        assertEquals(listOf("CAM-000042-START"), (repository.loadDevices() as AppResult.Success).data.map { it.deviceId })
    }
}
