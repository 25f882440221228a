/*
 * Draws a full-screen scan overlay. The overlay is a light mask with a centered square window,
 * blue marks at the window's corners, a scan line that sweeps inside the window, and a top bar
 * with back and pick-image actions. CaptureScanOverlay measures the space it gets, computes one
 * crop size through captureCropSize, and hands that same Dp to both the Canvas mask and the
 * scan-line box. Because both are centered at that size, the line always stays inside the window.
 * The two callbacks are only forwarded, and the only state is the infinite line animation.
 */
package com.pelvivio.look_cam.ui.device.add

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.ui.compose.component.LookCamTopBar
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeTheme

@Composable
fun CaptureScanOverlay(
  onNavigateUp: () -> Unit,
  onPickQrImage: () -> Unit,
  modifier: Modifier = Modifier,
) {
  BoxWithConstraints(
    modifier = modifier.fillMaxSize(),
  ) {
    // Example: for a 360 x 640 dp area, widthBased is 328, heightBased is 480, and the minimum
    // with 300 gives a 300 dp window.
    val cropSize = captureCropSize(maxWidth, maxHeight)

    Box(
      modifier = Modifier.fillMaxSize(),
    ) {
      Canvas(
        modifier = Modifier.fillMaxSize(),
      ) {
        // The window is centered on the whole canvas, so it matches the scan-line box, which is
        // also centered at the same cropSize.
        drawCaptureMaskAndWindow(
          cropSizePx = cropSize.toPx(),
        )
      }
      CaptureScanLine(
        cropSize = cropSize,
        modifier = Modifier.align(Alignment.Center),
      )
      // Box draws later children on top, so the top bar is drawn last to stay above the mask and
      // the line.
      LookCamTopBar(
        title = stringResource(R.string.add_dev_scan),
        onNavigateUp = onNavigateUp,
        navigationContentDescription = stringResource(R.string.global_cancel),
        navigationIconColor = LookCamComposeColors.themeBlue,
        actions = {
          CapturePickImageAction(
            onClick = onPickQrImage,
          )
        },
      )
    }
  }
}

@Composable
private fun RowScope.CapturePickImageAction(
  onClick: () -> Unit,
) {
  IconButton(
    onClick = onClick,
    modifier = Modifier.size(48.dp),
  ) {
    Icon(
      imageVector = Icons.Rounded.Image,
      contentDescription = stringResource(R.string.add_dev_pick_photo),
    )
  }
}

@Composable
private fun CaptureScanLine(
  cropSize: Dp,
  modifier: Modifier = Modifier,
) {
  val transition = rememberInfiniteTransition(label = "capture-scan-line")
  // Progress runs linearly from 0 to 1 over 1500 ms and then back again, so the line moves down
  // and then up without jumping.
  val progress by transition.animateFloat(
    initialValue = 0f,
    targetValue = 1f,
    animationSpec = infiniteRepeatable(
      animation = tween(
        durationMillis = 1_500,
        easing = LinearEasing,
      ),
      repeatMode = RepeatMode.Reverse,
    ),
    label = "capture-scan-line-progress",
  )
  // Vertical distance the line can move inside the padded crop window
  val travel = (
    cropSize - CaptureScanLineInset - CaptureScanLineInset - CaptureScanLineHeight
  ).coerceAtLeast(0.dp)

  Box(
    modifier = modifier
      .size(cropSize)
      .padding(CaptureScanLineInset),
  ) {
    Image(
      painter = painterResource(id = R.mipmap.scan_line),
      contentDescription = null,
      modifier = Modifier
        .fillMaxWidth()
        .height(CaptureScanLineHeight)
        .offset(y = travel * progress),
      contentScale = ContentScale.FillBounds,
    )
  }
}

/**
 * Each bound is raised to the 180 dp floor before the minimum is taken, so the result always stays
 * between 180 and 300 dp. For example, a 200 dp width gives 168, which is raised to 180, so the
 * window can be wider than the width minus its padding.
 */
private fun captureCropSize(
  maxWidth: Dp,
  maxHeight: Dp,
): Dp {
  val widthBased = (maxWidth - CaptureScreenEdgePadding).coerceAtLeast(CaptureCropMinSize)
  val heightBased = (maxHeight - CaptureVerticalReservedSpace).coerceAtLeast(CaptureCropMinSize)
  return minOf(CaptureCropSize, widthBased, heightBased)
}

// Masks everything outside a centered square window and marks its corners
private fun DrawScope.drawCaptureMaskAndWindow(
  cropSizePx: Float,
) {
  // These are the window edges in pixels, centered on the canvas so that the margins on each side
  // are equal.
  val left = (size.width - cropSizePx) / 2f
  val top = (size.height - cropSizePx) / 2f
  val right = left + cropSizePx
  val bottom = top + cropSizePx

  fun drawMask(
    mLeft: Float,
    mTop: Float,
    mRight: Float,
    mBottom: Float,
  ) {
    drawRect(
      color = CaptureMaskColor,
      topLeft = Offset(mLeft, mTop),
      size = Size(mRight - mLeft, mBottom - mTop),
    )
  }

  // The top and bottom bands span the full width, and the side bands only fill the rows between
  // them. The four rectangles therefore tile the area outside the window without overlapping.
  drawMask(0f, 0f, size.width, top)
  drawMask(0f, bottom, size.width, size.height)
  drawMask(0f, top, left, bottom)
  drawMask(right, top, size.width, bottom)

  val strokeWidth = 3.dp.toPx()
  val lineLength = 28.dp.toPx()
  val color = LookCamComposeColors.themeBlue

  // Each corner mark is two lines of lineLength drawn from the corner point. The square cap
  // extends each end by half the stroke width, so the two arms meet cleanly.
  fun drawCorner(
    startX: Float,
    startY: Float,
    horizontalDirection: Float,
    verticalDirection: Float,
  ) {
    drawLine(
      color = color,
      start = Offset(startX, startY),
      end = Offset(startX + horizontalDirection * lineLength, startY),
      strokeWidth = strokeWidth,
      cap = StrokeCap.Square,
    )
    drawLine(
      color = color,
      start = Offset(startX, startY),
      end = Offset(startX, startY + verticalDirection * lineLength),
      strokeWidth = strokeWidth,
      cap = StrokeCap.Square,
    )
  }

  // A direction of +1 points right or down and -1 points left or up, so every pair of arms points
  // into the window.
  drawCorner(left, top, horizontalDirection = 1f, verticalDirection = 1f)
  drawCorner(right, top, horizontalDirection = -1f, verticalDirection = 1f)
  drawCorner(left, bottom, horizontalDirection = 1f, verticalDirection = -1f)
  drawCorner(right, bottom, horizontalDirection = -1f, verticalDirection = -1f)
}

@Preview(
  name = "CaptureScanOverlay",
  showBackground = true,
  showSystemUi = true,
)
@Composable
private fun CaptureScanOverlayPreview() {
  LookCamComposeTheme {
    CaptureScanOverlay(
      onNavigateUp = {},
      onPickQrImage = {},
    )
  }
}

/**
 * This is the largest window size; smaller screens shrink it through captureCropSize.
 */
private val CaptureCropSize = 300.dp
private val CaptureCropMinSize = 180.dp
private val CaptureScreenEdgePadding = 32.dp
/**
 * This height is subtracted from the available height before the window is sized.
 */
private val CaptureVerticalReservedSpace = 160.dp
private val CaptureScanLineInset = 4.dp
private val CaptureScanLineHeight = 8.dp
private val CaptureMaskColor = Color(0xFFF3F3F3)
