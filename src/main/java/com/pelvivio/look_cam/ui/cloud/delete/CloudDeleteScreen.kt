/*
 * Draws a screen for deleting cloud content, either over a chosen begin-to-end date and time range
 * or all at once. It holds no state of its own. Every value comes from CloudDeleteUiState, and
 * every tap goes to a lambda the caller supplies, so picking dates and running deletions happen
 * outside these composables. CloudDeleteScreen places the top bar and progress bar and hands the
 * rest to CloudDeleteContent. CloudDeleteContent builds the range card from DateTimeRow and the
 * two primary buttons. isSubmitting disables every button and shows the progress bar and hint,
 * while submittingAction chooses which button shows a submitting label and keeps full color.
 */
package com.pelvivio.look_cam.ui.cloud.delete

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemGestures
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.ui.compose.component.LookCamTopBar
import com.pelvivio.look_cam.ui.compose.text.asStringResource
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeTheme

/**
 * Stacks the top bar, an optional progress bar and the scrollable content in one column. For
 * example, if the navigation bar reports 24.dp and the gesture area reports 32.dp, the bottom
 * padding is 32.dp.
 */
@Composable
fun CloudDeleteScreen(
    state: CloudDeleteUiState,
    onNavigateUp: () -> Unit,
    onBeginDateClick: () -> Unit,
    onBeginTimeClick: () -> Unit,
    onEndDateClick: () -> Unit,
    onEndTimeClick: () -> Unit,
    onDeleteRangeClick: () -> Unit,
    onDeleteAllClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Keep content above whichever is larger: the navigation bar or the gesture area
    val systemBottom = maxOf(
        WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding(),
        WindowInsets.systemGestures.asPaddingValues().calculateBottomPadding()
    )

    // Background is applied before padding, so the inset strip at the bottom is still painted with
    // the screen background and not left bare.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(LookCamComposeColors.background)
            .padding(bottom = systemBottom)
    ) {
        LookCamTopBar(
            title = state.title.asStringResource(),
            onNavigateUp = onNavigateUp,
            containerColor = LookCamComposeColors.themeBlue
        )
        // Shown only while a delete is running. Because it sits in the column, it pushes the
        // content down by its 3.dp height while visible.
        if (state.isSubmitting) {
            LinearProgressIndicator(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(3.dp),
                color = LookCamComposeColors.themeBlue,
                trackColor = LookCamComposeColors.background
            )
        }
        // fillMaxSize here takes the height left after the top bar and any progress bar, which
        // gives the scroll container a bounded height.
        CloudDeleteContent(
            state = state,
            onBeginDateClick = onBeginDateClick,
            onBeginTimeClick = onBeginTimeClick,
            onEndDateClick = onEndDateClick,
            onEndTimeClick = onEndTimeClick,
            onDeleteRangeClick = onDeleteRangeClick,
            onDeleteAllClick = onDeleteAllClick,
            modifier = Modifier.fillMaxSize()
        )
    }
}

@Composable
private fun CloudDeleteContent(
    state: CloudDeleteUiState,
    onBeginDateClick: () -> Unit,
    onBeginTimeClick: () -> Unit,
    onEndDateClick: () -> Unit,
    onEndTimeClick: () -> Unit,
    onDeleteRangeClick: () -> Unit,
    onDeleteAllClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // verticalScroll comes before padding, so the 12.dp padding sits inside the scrolled area and
    // moves with the content instead of staying fixed at the edges.
    Column(
        modifier = modifier
            .verticalScroll(rememberScrollState())
            .padding(12.dp)
    ) {
        SectionTitle(text = stringResource(R.string.cloud_delete_custom_title))
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = LookCamComposeColors.surface),
            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(12.dp)
            ) {
                TimeRangeLabel(text = stringResource(R.string.cloud_delete_begin))
                // All four picker buttons share enabled = !isSubmitting, so the begin and end
                // values cannot be changed while a deletion is in flight.
                DateTimeRow(
                    date = state.beginDate,
                    time = state.beginTime,
                    enabled = !state.isSubmitting,
                    onDateClick = onBeginDateClick,
                    onTimeClick = onBeginTimeClick,
                    modifier = Modifier.padding(top = 6.dp)
                )
                HorizontalDivider(
                    modifier = Modifier.padding(top = 10.dp),
                    color = LookCamComposeColors.divider
                )
                TimeRangeLabel(
                    text = stringResource(R.string.cloud_delete_end),
                    modifier = Modifier.padding(top = 10.dp)
                )
                DateTimeRow(
                    date = state.endDate,
                    time = state.endTime,
                    enabled = !state.isSubmitting,
                    onDateClick = onEndDateClick,
                    onTimeClick = onEndTimeClick,
                    modifier = Modifier.padding(top = 6.dp)
                )
                // The submitting label appears only when the running action is Range. If
                // isSubmitting is true with action All, this button keeps its normal label and is
                // drawn dimmed at 0.6 alpha.
                CloudDeletePrimaryButton(
                    text = stringResource(
                        if (state.submittingAction == CloudDeleteSubmitAction.Range) {
                            R.string.cloud_delete_submitting_range
                        } else {
                            R.string.cloud_delete_custom_action
                        }
                    ),
                    enabled = !state.isSubmitting,
                    activeWhileDisabled = state.submittingAction == CloudDeleteSubmitAction.Range,
                    onClick = onDeleteRangeClick,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 12.dp)
                )
                // This checks only isSubmitting, not submittingAction. So the hint appears inside
                // the range card even while the delete-all action is the one running.
                if (state.isSubmitting) {
                    Text(
                        text = stringResource(R.string.cloud_delete_submitting_hint),
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 10.dp),
                        color = LookCamComposeColors.textSecondary,
                        fontSize = 12.sp
                    )
                }
            }
        }
        // The top padding of 20.dp separates this section from the range card above. It is larger
        // than the 10.dp gaps used inside the card.
        SectionTitle(
            text = stringResource(R.string.cloud_delete_all_title),
            modifier = Modifier.padding(top = 20.dp)
        )
        // Mirrors the range button with the All action. A tap goes straight to onDeleteAllClick,
        // with no check in this composable.
        CloudDeletePrimaryButton(
            text = stringResource(
                if (state.submittingAction == CloudDeleteSubmitAction.All) {
                    R.string.cloud_delete_submitting_all
                } else {
                    R.string.cloud_delete_all_action
                }
            ),
            enabled = !state.isSubmitting,
            activeWhileDisabled = state.submittingAction == CloudDeleteSubmitAction.All,
            onClick = onDeleteAllClick,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp)
        )
    }
}

/**
 * Bold 14.sp primary-colored heading. It takes the full width so the caller's padding modifier,
 * applied first, offsets it from the block above.
 */
@Composable
private fun SectionTitle(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        modifier = modifier.fillMaxWidth(),
        color = LookCamComposeColors.textPrimary,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * Smaller 12.sp secondary-colored caption. It is used for the begin and end labels above each date
 * and time row.
 */
@Composable
private fun TimeRangeLabel(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        modifier = modifier.fillMaxWidth(),
        color = LookCamComposeColors.textSecondary,
        fontSize = 12.sp
    )
}

/**
 * Both buttons use weight(1f), so they split the width left after the 10.dp gap. For example, a
 * 300.dp row gives each button (300 − 10) / 2 = 145.dp.
 */
@Composable
private fun DateTimeRow(
    date: String,
    time: String,
    enabled: Boolean,
    onDateClick: () -> Unit,
    onTimeClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        CloudDeleteOutlinedButton(
            text = date,
            enabled = enabled,
            onClick = onDateClick,
            modifier = Modifier.weight(1f)
        )
        CloudDeleteOutlinedButton(
            text = time,
            enabled = enabled,
            onClick = onTimeClick,
            modifier = Modifier.weight(1f)
        )
    }
}

@Composable
private fun CloudDeleteOutlinedButton(
    text: String,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The height is fixed at 40.dp. When disabled, the text switches to textSecondary, so locked
    // pickers look greyed out while the outline shape stays the same.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.height(40.dp),
        enabled = enabled,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            contentColor = LookCamComposeColors.themeBlue,
            disabledContentColor = LookCamComposeColors.textSecondary
        )
    ) {
        // maxLines = 1 keeps long date or time strings on one line, so the button does not grow
        // past its fixed height.
        Text(text = text, fontSize = 14.sp, maxLines = 1)
    }
}

/**
 * When enabled is false, the container color comes from disabledAlpha. For example, while Range
 * runs, the range button stays themeBlue at alpha 1 and the delete-all button drops to 0.6.
 * Content stays white in both states, so the labels remain readable.
 */
@Composable
private fun CloudDeletePrimaryButton(
    text: String,
    enabled: Boolean,
    activeWhileDisabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The running action's button keeps full color while disabled; others are dimmed
    val disabledAlpha = if (activeWhileDisabled) 1f else 0.6f
    // A tap while disabled does nothing, because Button ignores onClick when enabled is false.
    // This keeps a second delete from starting during a submit.
    Button(
        onClick = onClick,
        modifier = modifier.height(44.dp),
        enabled = enabled,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = LookCamComposeColors.themeBlue,
            contentColor = Color.White,
            disabledContainerColor = LookCamComposeColors.themeBlue.copy(alpha = disabledAlpha),
            disabledContentColor = Color.White
        )
    ) {
        Text(text = text, fontSize = 14.sp, maxLines = 1)
    }
}

/**
 * Fills only the four date and time strings and passes no-op lambdas. Every other field of
 * CloudDeleteUiState takes its declared default.
 */
@Preview(name = "CloudDelete Default")
@Composable
private fun CloudDeleteScreenPreview() {
    LookCamComposeTheme {
        CloudDeleteScreen(
            state = CloudDeleteUiState(
                beginDate = "2026-04-10",
                beginTime = "08:00",
                endDate = "2026-04-10",
                endTime = "18:00"
            ),
            onNavigateUp = {},
            onBeginDateClick = {},
            onBeginTimeClick = {},
            onEndDateClick = {},
            onEndTimeClick = {},
            onDeleteRangeClick = {},
            onDeleteAllClick = {}
        )
    }
}
