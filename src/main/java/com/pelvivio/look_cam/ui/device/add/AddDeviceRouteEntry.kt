/*
 * Hosts the add-device screen within navigation. It gets an AddDeviceViewModel from the
 * navigator's route-scoped store, keyed by the route's entry token, and renders its state through
 * AddDeviceScreen. State changes drive side effects: a submission toggles a wait dialog, and a
 * finish flag notifies the device list of the route's tab graph and navigates up once. The scan
 * button asks for camera permission, launches CaptureActivity and passes the scanned number, plus
 * any IMEI or ICCID, back to the view model. Back presses close an open dialog before leaving the
 * screen.
 */
package com.pelvivio.look_cam.ui.device.add

import android.app.Activity
import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.base.permission.AppPermission
import com.pelvivio.look_cam.base.permission.PermissionResult
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.AddDeviceLanRoute
import com.pelvivio.look_cam.navigation.AddDeviceRoute
import com.pelvivio.look_cam.navigation.DeviceListResult
import com.pelvivio.look_cam.navigation.LookCamNavigator
import com.pelvivio.look_cam.ui.compose.interop.CollectUiEventsWithLifecycle
import com.pelvivio.look_cam.ui.compose.interop.rememberMainActivity
import com.pelvivio.look_cam.ui.dialog.consumeDialogBackIfNeeded
import com.pelvivio.look_cam.ui.dialog.createAppWaitDialog

@Composable
fun AddDeviceRouteEntry(
    route: AddDeviceRoute,
    navigator: LookCamNavigator,
    onNavigateUp: () -> Unit,
    onUiEvent: (UiEvent) -> Unit,
) {
    val context = LocalContext.current
    val resources = LocalResources.current
    val activity = rememberMainActivity()
    val waitDialogMessage = resources.getString(R.string.wait)
    // Keyed on context and message, so a new context or a different localized string builds a new
    // controller; the DisposableEffect below dismisses the replaced one.
    val waitDialogController = remember(context, waitDialogMessage) {
        createAppWaitDialog(waitDialogMessage)
    }

    val entryToken = route.entryToken
    val viewModelFactory = AddDeviceViewModel.Factory(
        ServiceLocator.deviceRepository,
        ServiceLocator.imeiDeviceLookupRepository,
        ServiceLocator.reviewPromptTracker,
    )
    val routeActivity = rememberMainActivity()
    // The store comes from navigator state for this route, so the view model outlives
    // recomposition but stays scoped to this route entry.
    val routeStore = remember(routeActivity, route.entryToken) {
        routeActivity.requireLookCamNavigator().state.routeViewModelStore(route)
    }
    // A null or blank token uses the provider's default key, so such entries share one instance in
    // the store; each distinct token gets its own instance.
    val viewModel = remember(routeStore, entryToken, viewModelFactory) {
        val provider = ViewModelProvider.create(routeStore, viewModelFactory)
        if (entryToken.isNullOrBlank()) {
            provider.get(AddDeviceViewModel::class)
        } else {
            provider.get(entryToken, AddDeviceViewModel::class)
        }
    }
    val state by viewModel.uiState.collectAsStateWithLifecycle()

    // Guards against handling the same finish state more than once (survives recreation).
    var handledFinish by rememberSaveable(route.entryToken) { mutableStateOf(false) }
    // Tracks whether the wait dialog is currently shown for a submission.
    var lastSubmitting by remember(route.entryToken) { mutableStateOf(false) }
    // Results count only with RESULT_OK and a non-blank "result" extra. For example, "result" = "
    // ABC " with empty lookup extras becomes "ABC" and only reaches onScanResult.
    val scanLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode != Activity.RESULT_OK) return@rememberLauncherForActivityResult
        val scannedNo = result.data?.getStringExtra("result").orEmpty().trim()
        if (scannedNo.isBlank()) return@rememberLauncherForActivityResult
        val scannedImei = result.data?.getStringExtra("lookup_imei").orEmpty().trim()
        val scannedIccid = result.data?.getStringExtra("lookup_iccid").orEmpty().trim()
        // The network identity is cached only when at least one of IMEI or ICCID came back.
        if (scannedImei.isNotBlank() || scannedIccid.isNotBlank()) {
            viewModel.cacheScannedNetworkIdentity(
                scannedNo,
                scannedImei,
                scannedIccid,
            )
        }
        viewModel.onScanResult(scannedNo)
    }

    BackHandler {
        // A true return means an open dialog took the back press, so the screen stays.
        if (!activity.consumeDialogBackIfNeeded()) {
            onNavigateUp()
        }
    }

    // Runs on first composition and again whenever the route's entry mode changes.
    LaunchedEffect(route.entryMode) {
        viewModel.setEntryMode(AddDeviceEntryMode.fromNavValue(route.entryMode))
    }
    // handledFinish is set before notifying, so the rerun this triggers (it is a key) exits at
    // once. Being saveable, it also stops a restored finished state from notifying twice.
    LaunchedEffect(state.finish, state.deviceId, handledFinish) {
        if (!state.finish || handledFinish) return@LaunchedEffect
        handledFinish = true
        DeviceListResult.notifyChanged(navigator.graphHandle(route.topLevelTab), state.deviceId)
        onNavigateUp()
    }
    // lastSubmitting detects transitions, so show and dismiss each run once per false-to-true or
    // true-to-false change rather than on every relaunch.
    LaunchedEffect(state.isSubmitting, waitDialogMessage) {
        if (state.isSubmitting && !lastSubmitting) {
            lastSubmitting = true
            waitDialogController.show(waitDialogMessage)
        } else if (!state.isSubmitting && lastSubmitting) {
            lastSubmitting = false
            waitDialogController.dismiss()
        }
    }

    CollectUiEventsWithLifecycle(viewModel.uiEvent, onUiEvent)
    // When the screen leaves composition or the controller is replaced, the dialog is dismissed
    // and the flag reset, so no wait dialog outlives the screen.
    DisposableEffect(waitDialogController) {
        onDispose {
            lastSubmitting = false
            waitDialogController.dismiss()
        }
    }

    AddDeviceScreen(
        state = state,
        onBack = onNavigateUp,
        onAliasChange = viewModel::onAliasChanged,
        onDeviceNoChange = viewModel::onDeviceIdChanged,
        onPasswordChange = viewModel::onPasswordChanged,
        onOpenWifi = {
            navigator.navigate(
                AddDeviceLanRoute(
                    AddDeviceLanMode.Wifi.navValue,
                    AddDeviceLanSelectionAction.AddOnly.navValue,
                ),
            )
        },
        onScanClick = {
            ServiceLocator.permissionRequester.request(activity, listOf(AppPermission.Camera)) { permissionResult ->
                when (permissionResult) {
                    PermissionResult.Granted -> {
                        val intent = Intent(context, CaptureActivity::class.java).apply {
                            // Reads the entry mode at click time and tells the capture screen
                            // whether 4G mode is active.
                            putExtra("capture.isFourGMode", state.entryMode == AddDeviceEntryMode.FourG)
                        }
                        scanLauncher.launch(intent)
                    }

                    is PermissionResult.Denied -> ServiceLocator.toaster.show(
                        context.getString(R.string.toast_permission_denied),
                    )
                }
            }
        },
        onSubmit = viewModel::submit,
        onClose = onNavigateUp,
    )
}
