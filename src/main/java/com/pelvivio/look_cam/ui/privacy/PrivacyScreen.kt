/*
 * Renders the privacy settings page: a top bar with a back action above one card that holds two
 * tappable rows and an indented divider between them. Both rows share one private layout of icon,
 * label and chevron; only the label and the click callback differ. The screen reads just the title
 * from its state and passes every tap to the caller.
 */
package com.pelvivio.look_cam.ui.privacy

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.ui.compose.component.LookCamSettingsClickableRow
import com.pelvivio.look_cam.ui.compose.component.LookCamSettingsDivider
import com.pelvivio.look_cam.ui.compose.component.LookCamSettingsSectionCard
import com.pelvivio.look_cam.ui.compose.component.LookCamTopBar
import com.pelvivio.look_cam.ui.compose.text.asStringResource
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors

/**
 * Stateless privacy screen: one row opens the ad consent options, the other the privacy policy
 * page. What each opens is left to the caller.
 */
@Composable
fun PrivacyScreen(
    state: PrivacyUiState,
    onNavigateUp: () -> Unit,
    onAdPrivacyClick: () -> Unit,
    onAppPrivacyClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(LookCamComposeColors.background),
    ) {
        LookCamTopBar(
            title = state.title.asStringResource(),
            onNavigateUp = onNavigateUp,
        )
        LookCamSettingsSectionCard(modifier = Modifier.padding(16.dp).fillMaxWidth()) {
            PrivacyRow(R.drawable.more_icon_privacy, R.string.privacy_ad_options, onAdPrivacyClick)
            // The indent keeps the line clear of the icon column, so it starts roughly under the
            // labels, which begin after the 20 dp icon and the 14 dp gap.
            LookCamSettingsDivider(startIndent = 50.dp)
            // Both rows use the same privacy icon; only the label and the callback tell them
            // apart.
            PrivacyRow(R.drawable.more_icon_privacy, R.string.global_more_privacy, onAppPrivacyClick)
        }
    }
}

@Composable
private fun PrivacyRow(@DrawableRes iconRes: Int, @StringRes labelRes: Int, onClick: () -> Unit) {
    LookCamSettingsClickableRow(onClick = onClick) {
        // Icons have no content description because the label beside them already names the row.
        Icon(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = LookCamComposeColors.textSecondary,
        )
        // weight(1f) gives the label all the free width and pushes the chevron to the trailing
        // edge.
        Text(
            text = stringResource(labelRes),
            modifier = Modifier
                .weight(1f)
                .padding(start = 14.dp),
            color = LookCamComposeColors.textPrimary,
            fontSize = 15.sp,
        )
        Icon(
            painter = painterResource(R.drawable.ic_chevron_right),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = LookCamComposeColors.textSecondary,
        )
    }
}
