/*
 * Sets DialogX global defaults from an Application: iOS style, a theme that follows the system,
 * calls run on the UI thread, dialogs that can be cancelled, and a background color taken from
 * resources.
 */
package com.pelvivio.look_cam.ui.dialog

import android.app.Application
import androidx.core.content.ContextCompat
import com.kongzue.dialogx.DialogX
import com.kongzue.dialogx.style.IOSStyle
import com.kongzue.dialogx.util.TextInfo
import com.pelvivio.look_cam.R

/**
 * Read as scaled pixels, because menuTextInfo below sets FONT_SIZE_UNIT.SP together with this
 * size.
 */
private const val DIALOGX_BOTTOM_MENU_TEXT_SIZE_SP = 16

fun initDialogX(application: Application) {
    DialogX.init(application)
    DialogX.DEBUGMODE = false
    DialogX.globalStyle = IOSStyle.style()
    DialogX.globalTheme = DialogX.THEME.AUTO
    DialogX.autoRunOnUIThread = true
    DialogX.cancelable = true
    DialogX.backgroundColor = ContextCompat.getColor(application, R.color.dialogx_ios_dialog_background)
    DialogX.menuTextInfo = TextInfo()
        .setFontSize(DIALOGX_BOTTOM_MENU_TEXT_SIZE_SP)
        .setFontSizeUnit(TextInfo.FONT_SIZE_UNIT.SP)
        .setBold(true)
}
