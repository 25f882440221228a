/*
 * Copies the adapter's config into DialogX's static globals and records the application for
 * resolving resource strings. initialize sets every UI-config field unconditionally, then applies
 * the renderer config. updateRendererConfig applies only the renderer part. Because the settings
 * are process-wide, a later call changes dialogs shown afterwards.
 */
package com.pelvivio.dialog.dialogx

import android.app.Application
import com.kongzue.dialogx.DialogX
import com.kongzue.dialogx.util.TextInfo
import com.pelvivio.dialog.api.DialogUiConfig

/** 集中收口当前 DialogX 适配的初始化。 */

internal object DialogXInitializer {
    fun initialize(
        application: Application,
        uiConfig: DialogUiConfig,
        rendererConfig: DialogXRendererConfig,
    ) {
        // UiText.Res resolution reads this context, so it must be set before any resource text is
        // resolved.
        DialogXRuntimeContext.appContext = application
        DialogX.init(application)
        DialogX.globalStyle = toDialogXStyle(uiConfig.style)
        DialogX.globalTheme = toDialogXTheme(uiConfig.theme)
        DialogX.autoRunOnUIThread = uiConfig.autoRunOnUiThread
        DialogX.cancelable = uiConfig.cancelable
        DialogX.onlyOnePopTip = uiConfig.onlyOnePopTip
        DialogX.useHaptic = uiConfig.useHaptic
        // Renderer settings come last, so a non-null tip theme or colour overrides what
        // DialogX.init left.
        applyRendererConfig(rendererConfig)
    }

    fun updateRendererConfig(
        rendererConfig: DialogXRendererConfig,
    ) {
        applyRendererConfig(rendererConfig)
    }

    /**
     * Each renderer field is optional. A null field is skipped and keeps its previous DialogX
     * value, so a partial update is possible.
     */
    private fun applyRendererConfig(rendererConfig: DialogXRendererConfig) {
        rendererConfig.tipTheme?.let { DialogX.tipTheme = toDialogXTheme(it) }
        rendererConfig.dialogMaxWidthPx?.let { DialogX.dialogMaxWidth = it }
        rendererConfig.backgroundColor?.let { DialogX.backgroundColor = it }
        // A new TextInfo is built on every apply. A value of 16 gives bold menu text of 16 sp.
        rendererConfig.bottomMenuTextSizeSp?.let {
            DialogX.menuTextInfo = TextInfo()
                .setFontSize(it)
                .setFontSizeUnit(TextInfo.FONT_SIZE_UNIT.SP)
                .setBold(true)
        }
        rendererConfig.tipBackgroundColor?.let { DialogX.tipBackgroundColor = it }
        rendererConfig.tipProgressColor?.let { DialogX.tipProgressColor = it }
    }
}
