/*
 * Captures one message item with the view model, resources, navigator and route, so the action
 * dialog for that item can be opened later through a no-argument suspend call.
 */
package com.pelvivio.look_cam.ui.message

import android.content.res.Resources
import com.pelvivio.look_cam.navigation.LookCamNavigator
import com.pelvivio.look_cam.navigation.MessageHomeRoute

internal class MessageActionDialogAction(
    private val item: MessageItemUi,
    private val viewModel: MessageViewModel,
    private val resources: Resources,
    private val navigator: LookCamNavigator,
    private val route: MessageHomeRoute,
) {
    suspend operator fun invoke() {
        showMessageActionDialog(
            viewModel = viewModel,
            resources = resources,
            navigator = navigator,
            route = route,
            item = item,
        )
    }
}
