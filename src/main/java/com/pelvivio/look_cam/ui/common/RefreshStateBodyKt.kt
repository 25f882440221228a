/*
 * Wraps caller content in a full-size, scrollable one-item list whose single item fills the
 * viewport, so the content sits centred over the container colour.
 */
package com.pelvivio.look_cam.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors

/**
 * 刷新状态共用的有边界高度载体，内容在可滚动区域内居中。
 */
@Composable
internal fun RefreshStateBody(
    modifier: Modifier = Modifier,
    containerColor: Color = LookCamComposeColors.surface,
    contentPadding: PaddingValues = PaddingValues(horizontal = 16.dp),
    content: @Composable () -> Unit,
) {
    // The lazy list gives the bounded height that fillParentMaxSize measures against, and
    // background comes after fillMaxSize so the colour covers the whole area.
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(containerColor),
        state = rememberLazyListState(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
        contentPadding = contentPadding,
    ) {
        item(contentType = "refresh_state_body") {
            // fillParentMaxSize sizes the item to the list viewport; the 30dp bottom padding lifts
            // the centred content by half of that, 15dp, above true centre.
            Box(
                modifier = Modifier
                    .fillParentMaxSize()
                    .padding(bottom = 30.dp),
                contentAlignment = Alignment.Center,
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    // Several children are stacked and centred across the full width, so they line
                    // up as one column.
                    content()
                }
            }
        }
    }
}
