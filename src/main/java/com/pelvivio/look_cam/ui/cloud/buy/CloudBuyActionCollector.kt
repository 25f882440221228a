package com.pelvivio.look_cam.ui.cloud.buy

import android.content.Context
import android.content.res.Resources
import androidx.compose.runtime.MutableState
import com.pelvivio.look_cam.MainActivity
import com.pelvivio.look_cam.navigation.CloudBuyRoute
import com.pelvivio.look_cam.navigation.LookCamNavigationState
import com.pelvivio.look_cam.ui.dialog.AppDialogHandle
import kotlinx.coroutines.CoroutineScope

/**
 * activity and context may be null and are forwarded unchanged.
 */
suspend fun collectCloudBuyActions(
    vm: CloudBuyViewModel,
    resources: Resources,
    navigationState: LookCamNavigationState,
    route: CloudBuyRoute,
    onNavigateUp: () -> Unit,
    scope: CoroutineScope,
    activity: MainActivity?,
    context: Context?,
    dialogMaskColor: Int,
    payPalDialogState: MutableState<AppDialogHandle?>,
) {
    // Suspends for as long as the calling coroutine runs. Actions are handled one at a time in
    // emission order, so a slow handler delays later ones.
    vm.action.collect { action ->
        handleAction(
            resources,
            navigationState,
            route,
            onNavigateUp,
            scope,
            activity,
            vm,
            context,
            dialogMaskColor,
            payPalDialogState,
            action,
        )
    }
}
