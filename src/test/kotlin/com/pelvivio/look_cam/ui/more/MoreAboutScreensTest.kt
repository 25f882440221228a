/*
 * Renders MoreScreen and AboutScreen with the Compose test rule and checks their text by string
 * resource. The More test builds its state with fixed flags plus the two debug-entry flags from
 * DebugEntryConfig. It records which click callback fired in a local variable, then clicks the
 * logs and privacy rows. The About test expects a version label built from BuildConfig.
 */
package com.pelvivio.look_cam.ui.more

import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.pelvivio.look_cam.BuildConfig
import com.pelvivio.look_cam.DebugEntryConfig
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.ui.about.AboutScreen
import com.pelvivio.look_cam.ui.about.AboutUiState
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.rules.RuleChain
import com.pelvivio.look_cam.testing.RegisterComposeHostActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The More tab's entries and the About page's version. */
// App does not compile yet (it needs ServiceLocator), so the plain Application hosts these.
@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class MoreAboutScreensTest {
    val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(RegisterComposeHostActivity()).around(compose)

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun moreShowsTheEntriesDebugEntryConfigAllows() {
        // Only the about, privacy and logs callbacks write this; the others leave it unchanged.
        var clicked = ""
        compose.setContent {
            // showAppLogs and showPushDiagnostics come from DebugEntryConfig. The checks below
            // hold only when it enables the logs entry and disables push diagnostics.
            MoreScreen(
                state = MoreUiState(
                    showTutorial = true,
                    showPrivacy = true,
                    showReview = true,
                    showFeedback = true,
                    showAppLogs = DebugEntryConfig.showMoreAppLogs(),
                    showPushDiagnostics = DebugEntryConfig.showMorePushDiagnostics(),
                    showCloudFallback = false,
                ),
                onAboutClick = { clicked = "about" },
                onVersionRowLongClick = {},
                onTutorialClick = {},
                onPrivacyClick = { clicked = "privacy" },
                onReviewClick = {},
                onFeedbackClick = {},
                onAppLogsClick = { clicked = "logs" },
                onPushDiagnosticsClick = {},
                onCloudPromoClick = {},
                onPromoAdBind = {},
                onPromoAdResume = {},
                onPromoAdPause = {},
                onPromoAdDispose = {},
            )
        }
        // Each of these four labels must be on screen with the flags set as above.
        listOf(R.string.global_more_about, R.string.global_more_guide, R.string.global_more_rate_us, R.string.global_more_feedback)
            .forEach { compose.onNodeWithText(context.getString(it)).assertIsDisplayed() }
        // Release build: logs shown, push diagnostics hidden.
        compose.onNodeWithText(context.getString(R.string.push_diagnostics_title)).assertDoesNotExist()
        // Clicking the row's title text has to reach onAppLogsClick.
        compose.onNodeWithText(context.getString(R.string.log_compass_title)).performClick()
        assertEquals("logs", clicked)
        compose.onNodeWithText(context.getString(R.string.global_more_privacy)).performClick()
        assertEquals("privacy", clicked)
    }

    @Test
    fun aboutShowsTheVersionFromBuildConfig() {
        compose.setContent { AboutScreen(state = AboutUiState(), onNavigateUp = {}) }
        // The label is VERSION_NAME followed directly by VERSION_CODE in parentheses, with no
        // space between.
        compose.onNodeWithText("${BuildConfig.VERSION_NAME}(${BuildConfig.VERSION_CODE})").assertIsDisplayed()
    }
}
