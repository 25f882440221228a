package com.pelvivio.look_cam.ui.about

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemGestures
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.BorderStroke

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.ui.compose.component.LookCamTopBar
import com.pelvivio.look_cam.ui.compose.text.asStringResource
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeTheme

/**
 * Stateless screen: all text comes from state, and back navigation is left to the caller through
 * onNavigateUp.
 */
@Composable
fun AboutScreen(
    state: AboutUiState,
    onNavigateUp: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Keep content clear of whichever bottom inset is larger.
    val systemBottomPadding = maxOf(
        WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding(),
        WindowInsets.systemGestures.asPaddingValues().calculateBottomPadding(),
    )
    // Background is applied before the bottom padding, so the colour still fills the inset area
    // while the content stops above it.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(LookCamComposeColors.background)
            .padding(bottom = systemBottomPadding),
    ) {
        // The top bar sits outside the scrolling column, so it stays in place while the card
        // scrolls.
        Column(modifier = Modifier.fillMaxWidth()) {
            LookCamTopBar(
                title = state.title.asStringResource(),
                onNavigateUp = onNavigateUp,
                navigationIconColor = LookCamComposeColors.themeBlue,
            )
        }

        // Padding comes after verticalScroll, so it sits inside the scrolled content and moves
        // with it instead of framing a fixed viewport.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        ) {
            AboutIdentityCard(
                versionLabel = state.versionLabel,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/**
 * Centred icon, app name, and version; versionLabel is shown exactly as passed, with no
 * formatting.
 */
@Composable
private fun AboutIdentityCard(
    versionLabel: String,
    modifier: Modifier = Modifier
) {
    // Zero elevation with a 1dp divider-coloured border gives an outlined card with no shadow.
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = LookCamComposeColors.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(1.dp, LookCamComposeColors.divider),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 24.dp, top = 32.dp, end = 24.dp, bottom = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The app name doubles as the icon's content description, so screen readers announce
            // the icon by name.
            Image(
                painter = painterResource(R.drawable.icon),
                contentDescription = stringResource(R.string.app_name),
                modifier = Modifier.size(88.dp),
            )
            Text(
                text = stringResource(R.string.app_name),
                modifier = Modifier.padding(top = 20.dp),
                color = LookCamComposeColors.textPrimary,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = stringResource(R.string.global_more_version),
                modifier = Modifier.padding(top = 8.dp),
                color = LookCamComposeColors.textSecondary,
                fontSize = 14.sp,
            )
            Text(
                text = versionLabel,
                modifier = Modifier.padding(top = 4.dp),
                color = LookCamComposeColors.textSecondary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * Renders with a fixed sample state so the layout can be previewed without runtime data.
 */
@Composable
@Preview
private fun AboutScreenPreview() {
    LookCamComposeTheme {
        AboutScreen(
            state = AboutUiState(
                title = ScreenTitle.ABOUT_PROJECT,
                versionLabel = "1.0",
            ),
            onNavigateUp = {},
        )
    }
}
