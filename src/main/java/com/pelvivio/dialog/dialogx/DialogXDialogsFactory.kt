/*
 * This is the public entry point that wires up the DialogX backend. create sets the DialogX
 * globals from the UI and renderer configs, then builds a DialogXDialogs with fresh presenters.
 * updateRendererConfig can later reapply only the renderer settings. createBackDispatcher exposes
 * the shared back dispatcher. create must run before any resource text is resolved, because it
 * stores the application context that resolution reads.
 */
package com.pelvivio.dialog.dialogx

import android.app.Application
import com.pelvivio.dialog.api.DialogBackDispatcher
import com.pelvivio.dialog.api.DialogUiConfig
import com.pelvivio.dialog.api.Dialogs
import com.pelvivio.dialog.dialogx.presenter.DialogXActionSheetPresenter
import com.pelvivio.dialog.dialogx.presenter.DialogXAlertPresenter
import com.pelvivio.dialog.dialogx.presenter.DialogXCustomPresenter
import com.pelvivio.dialog.dialogx.presenter.DialogXInputPresenter
import com.pelvivio.dialog.dialogx.presenter.DialogXNotificationPresenter
import com.pelvivio.dialog.dialogx.presenter.DialogXTipPresenter
import com.pelvivio.dialog.dialogx.presenter.DialogXWaitPresenter

/** 构造 DialogX 底层适配实现的唯一入口。 */

object DialogXDialogsFactory {
    /**
     * Returns the same stateless object on every call.
     */
    fun createBackDispatcher(): DialogBackDispatcher = DialogXBackDispatcher

    fun updateRendererConfig(
        rendererConfig: DialogXRendererConfig,
    ) {
        // Only non-null fields of the config are applied. Every other DialogX value stays as it
        // was.
        DialogXInitializer.updateRendererConfig(rendererConfig)
    }

    /**
     * Each call reinitializes the DialogX globals and returns a new instance, so the configs of
     * the latest call win.
     */
    fun create(
        application: Application,
        uiConfig: DialogUiConfig = DialogUiConfig(),
        rendererConfig: DialogXRendererConfig = DialogXRendererConfig(),
    ): Dialogs {
        // This runs before the presenters are built, so every dialog they show sees the configured
        // globals and context.
        DialogXInitializer.initialize(
            application = application,
            uiConfig = uiConfig,
            rendererConfig = rendererConfig,
        )
        return DialogXDialogs(
            alertPresenter = DialogXAlertPresenter(),
            inputPresenter = DialogXInputPresenter(),
            actionSheetPresenter = DialogXActionSheetPresenter(),
            customPresenter = DialogXCustomPresenter(),
            tipPresenter = DialogXTipPresenter(),
            notificationPresenter = DialogXNotificationPresenter(),
            waitPresenter = DialogXWaitPresenter(),
        )
    }
}
