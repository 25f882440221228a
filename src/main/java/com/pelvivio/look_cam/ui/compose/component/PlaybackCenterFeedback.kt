/*
 * Draws a fixed 88 dp dark translucent circle with a faint white outline and centres a play or
 * pause image in it. The 24 dp inner padding leaves the image a 40 dp square (88 − 2 × 24). The
 * caller's modifier is applied before the size, clip and styling.
 */
package com.pelvivio.look_cam.ui.compose.component

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.pelvivio.look_cam.R

@Composable
fun PlaybackCenterFeedback(
    isPlaying: Boolean,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .size(88.dp)
            .clip(CircleShape)
            .background(Color.Black.copy(alpha = 0.48f))
            .border(
                width = 1.dp,
                color = Color.White.copy(alpha = 0.18f),
                shape = CircleShape
            )
            .padding(24.dp),
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(
                id = if (isPlaying) R.mipmap.playback_pause else R.mipmap.playback_play
            ),
            contentDescription = null,
            modifier = Modifier.fillMaxSize()
        )
    }
}
