package com.pelvivio.look_cam.ui.compose.component

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Shared holder, so every use of the empty row lambda reuses one instance.
 */
internal object ComposableSingletonsLookCamTopBarKt {

  // Empty row content used by the top bar
  val emptyRowContent: (@Composable RowScope.() -> Unit) = {
    
  }
}
