/*
 * Holds shared TextStyle values for Compose screens.
 */
package com.pelvivio.look_cam.ui.compose.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Shared text styles for Compose screens. */
object LookCamTextStyles {
    /**
     * 13 sp text on an 18 sp line height, normal weight.
     */
    val BodySmallRegular: TextStyle = TextStyle(
        fontSize = 13.sp,
        lineHeight = 18.sp,
        fontWeight = FontWeight.Normal,
    )
}
