/*
 * Holds toolbar helpers for tinting icons and theming the popup menu. A menu item's icon gets a
 * color state list with a pressed color and a normal color, and the overflow popup theme is
 * applied by rebuilding the menu.
 */
package com.pelvivio.look_cam.ui.widget

import android.content.res.ColorStateList
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.google.android.material.appbar.MaterialToolbar
import com.pelvivio.look_cam.R

fun MaterialToolbar.applyNavigationIconSelectorTint(
    pressedColorRes: Int = R.color.line_color,
    normalColorRes: Int = R.color.generalTextBlackColor
) {
    // 不对导航图标做染色。
}

fun MaterialToolbar.applyMenuItemIconSelectorTint(
    itemId: Int,
    pressedColorRes: Int = R.color.line_color,
    normalColorRes: Int = R.color.title_blue
) {
    // A missing item or icon leaves the toolbar unchanged.
    val menuItem = menu.findItem(itemId) ?: return
    val icon = menuItem.icon ?: return
    val colors = intArrayOf(
        ContextCompat.getColor(context, pressedColorRes),
        ContextCompat.getColor(context, normalColorRes)
    )
    // The pressed spec must come first, because a color state list uses the first matching spec
    // and a pressed icon also matches the enabled spec.
    val states = arrayOf(
        intArrayOf(android.R.attr.state_pressed),
        intArrayOf(android.R.attr.state_enabled)
    )
    val tintList = ColorStateList(states, colors)
    // Mutating the wrapped copy keeps the tint from spreading to other users of the same icon
    // drawable.
    val wrapped = DrawableCompat.wrap(icon).mutate()
    DrawableCompat.setTintList(wrapped, tintList)
    menuItem.icon = wrapped
}

fun MaterialToolbar.forcePopupThemeAndReinflateMenu(
    menuResId: Int,
    popupThemeResId: Int = R.style.ThemeOverlay_LookCam_ToolbarPopup
) {
    // 设置 popup 主题并重建 menu。
    popupTheme = popupThemeResId
    // Clearing first stops the newly inflated items from being added next to the old ones.
    menu.clear()
    inflateMenu(menuResId)
}
