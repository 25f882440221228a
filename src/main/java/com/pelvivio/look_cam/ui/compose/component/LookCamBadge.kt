/*
 * Draws small single-line text badges in Compose. LookCamTextBadge paints a shaped background
 * behind the text, pads it, and truncates overflow with an ellipsis. LookCamThumbnailCornerBadge
 * calls it with white text on a translucent dark fill.
 */
package com.pelvivio.look_cam.ui.compose.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Every styling parameter has a default, so callers need to pass only the text and the two colors.
 */
@Composable
fun LookCamTextBadge(
  text: String,
  contentColor: Color,
  containerColor: Color,
  modifier: Modifier = Modifier,
  shape: Shape = RoundedCornerShape(10.dp),
  horizontalPadding: Dp = 8.dp,
  verticalPadding: Dp = 3.dp,
  fontSize: TextUnit = 11.sp,
  lineHeight: TextUnit = 14.sp,
  fontWeight: FontWeight = FontWeight.Bold
) {
  Text(
    text = text,
    modifier = modifier
      .background(
        color = containerColor,
        shape = shape
      )
      .padding(
        horizontal = horizontalPadding,
        vertical = verticalPadding
      ),
    color = contentColor,
    fontSize = fontSize,
    fontWeight = fontWeight,
    lineHeight = lineHeight,
    overflow = TextOverflow.Ellipsis,
    maxLines = 1
  )
}

@Composable
fun LookCamThumbnailCornerBadge(
  text: String,
  modifier: Modifier = Modifier
) {
  // In Color(0xCC111827) the leading 0xCC byte is alpha, 204 of 255, so the fill is about 80%
  // opaque. Vertical padding and corner radius are smaller than the defaults.
  LookCamTextBadge(
    text = text,
    contentColor = Color.White,
    containerColor = Color(0xCC111827),
    shape = RoundedCornerShape(8.dp),
    horizontalPadding = 8.dp,
    verticalPadding = 2.dp,
    fontSize = 11.sp,
    lineHeight = 14.sp,
    fontWeight = FontWeight.Bold,
    modifier = modifier
  )
}
