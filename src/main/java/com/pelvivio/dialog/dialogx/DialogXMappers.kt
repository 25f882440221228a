/*
 * Turns the adapter's API types into DialogX values. UiText becomes a display string, theme and
 * style become DialogX constants, and CancelPolicy becomes a Cancelability triple. Each when is
 * used as an expression, so a new case will not compile until it is mapped here.
 */
package com.pelvivio.dialog.dialogx

import com.kongzue.dialogx.DialogX
import com.kongzue.dialogx.interfaces.DialogXStyle
import com.kongzue.dialogx.style.IOSStyle
import com.kongzue.dialogx.style.MaterialStyle
import com.pelvivio.dialog.api.CancelPolicy
import com.pelvivio.dialog.api.DialogStyle
import com.pelvivio.dialog.api.DialogTheme
import com.pelvivio.dialog.api.UiText

/** 将 UiText 解析为字符串。 */
internal fun UiText.resolve(): String {
    // For Res, the args are spread into getString as format arguments. This needs the context set
    // by initialize.
    return when (this) {
        is UiText.Raw -> value
        is UiText.Res -> DialogXRuntimeContext.appContext.getString(resId, *args.toTypedArray())
    }
}

/** 将统一主题映射到 DialogX 当前可识别的类型。 */
internal fun toDialogXTheme(theme: DialogTheme): DialogX.THEME {
    return when (theme) {
        DialogTheme.Light -> DialogX.THEME.LIGHT
        DialogTheme.Dark -> DialogX.THEME.DARK
        DialogTheme.Auto -> DialogX.THEME.AUTO
    }
}

/** 将统一风格映射到 DialogX 当前可识别的类型。 */
internal fun toDialogXStyle(style: DialogStyle): DialogXStyle {
    return when (style) {
        // Each call asks the style class for its style object, so the result is whatever that
        // factory returns.
        DialogStyle.Material -> MaterialStyle.style()
        DialogStyle.Ios -> IOSStyle.style()
    }
}

/** 将取消策略映射到 DialogX 当前可识别的 cancel 行为。 */
internal fun CancelPolicy.toCancelability(): Cancelability {
    // Only BlockAll makes a dialog non-cancelable. For example, BlockBack gives cancelable true,
    // interceptBack true and interceptMask false.
    return when (this) {
        CancelPolicy.AllowAll -> Cancelability(true, false, false)
        CancelPolicy.BlockBack -> Cancelability(true, true, false)
        CancelPolicy.BlockOutside -> Cancelability(true, false, true)
        CancelPolicy.BlockAll -> Cancelability(false, true, true)
    }
}
