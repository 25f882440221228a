/*
 * Holds one edit action as immutable data: icon, label, enabled and destructive flags, and click
 * handler.
 */
package com.pelvivio.look_cam.ui.compose.component

import androidx.annotation.DrawableRes
import androidx.compose.runtime.Immutable

@Immutable
data class EditAction(
  val id: String,
  @DrawableRes val iconRes: Int,
  val text: String,
  val enabled: Boolean = true,
  val isDestructive: Boolean = false,
  val onClick: () -> Unit
)
