/*
 * Tests DeviceDetailViewModel over the repository without the camera link. Each test saves CAM-1
 * as "front" with "pw1234", builds the view model through its Factory and waits for loading to
 * finish. One test edits the alias, id and password, then checks that the record now loads under
 * CAM-2 with the new values and that CAM-1 is gone. The other checks that a blank id or a
 * two-character password sets a field error and leaves the stored password unchanged.
 */
package com.pelvivio.look_cam.ui.device.detail

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.test.core.app.ApplicationProvider
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.ui.device.deviceRepositoryForTest
import com.pelvivio.look_cam.ui.device.idleUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Edit a saved camera's name, id and password. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DeviceDetailViewModelTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Built once per test instance; JUnit creates a new instance for each test, so every test
     * starts from freshly reset storage.
     */
    private val repository = deviceRepositoryForTest(app)

    private fun viewModel(): DeviceDetailViewModel {
        runBlocking { repository.addDevice("CAM-1", "front", "pw1234") }
        // The unchecked cast lets the Factory's generic create accept the concrete view model
        // class.
        return DeviceDetailViewModel.Factory("CAM-1", repository)
            .create(DeviceDetailViewModel::class.java as Class<ViewModel>) as DeviceDetailViewModel
    }

    @Test
    fun editedNameIdAndPasswordAreSaved() {
        val vm = viewModel()
        // Loading reads CAM-1's record, and only after that does alias hold "front".
        idleUntil { !vm.uiState.value.isLoading }
        assertEquals("front", vm.uiState.value.alias)

        vm.onAliasChanged("gate")
        // The spaces are trimmed, because the record is found under "CAM-2" afterwards.
        vm.onDeviceIdChanged(" CAM-2 ")
        vm.onPasswordChanged("pw9999")
        vm.save()
        idleUntil { vm.uiState.value.finish }

        val detail = runBlocking { repository.loadDeviceDetail("CAM-2") }
        detail as AppResult.Success
        assertEquals("gate", detail.data.alias)
        assertEquals("pw9999", detail.data.password)
        // The old id no longer loads, so the save replaced the record rather than adding a second
        // one.
        assertTrue(runBlocking { repository.loadDeviceDetail("CAM-1") } is AppResult.Error)
    }

    @Test
    fun emptyIdOrShortPasswordIsRefusedWithoutSaving() {
        val vm = viewModel()
        idleUntil { !vm.uiState.value.isLoading }

        vm.onDeviceIdChanged("  ")
        // save validates synchronously: the error is checked without idling the looper.
        vm.save()
        assertNotNull(vm.uiState.value.deviceIdError)

        vm.onDeviceIdChanged("CAM-1")
        // Two characters is refused here, while the six-character "pw9999" is accepted in the
        // other test.
        vm.onPasswordChanged("12")
        vm.save()
        assertNotNull(vm.uiState.value.passwordError)
        assertEquals(false, vm.uiState.value.finish)
        val detail = runBlocking { repository.loadDeviceDetail("CAM-1") } as AppResult.Success
        assertEquals("pw1234", detail.data.password)
    }
}
