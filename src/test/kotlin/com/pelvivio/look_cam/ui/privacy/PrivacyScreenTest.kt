/*
 * Renders PrivacyScreen wired to a real PrivacyViewModel and clicks the ad options row and then
 * the privacy policy row. It checks that exactly two events come out, in that order. A collector
 * is started before the clicks so that no event is missed, and it is cancelled before the
 * assertion.
 */
package com.pelvivio.look_cam.ui.privacy

import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.UiEvent
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.rules.RuleChain
import com.pelvivio.look_cam.testing.RegisterComposeHostActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The two privacy rows ask for the consent options form and the policy web page. */
// App does not compile yet (it needs ServiceLocator), so the plain Application hosts these.
@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class PrivacyScreenTest {
    /**
     * Has no rule annotation of its own; it runs only through the chain below.
     */
    val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(RegisterComposeHostActivity()).around(compose)

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun rowsOpenOptionsFormAndPolicyPage() {
        val viewModel = PrivacyViewModel()
        val events = mutableListOf<UiEvent>()
        @OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
        val job = GlobalScope.launch(Dispatchers.Unconfined, start = CoroutineStart.UNDISPATCHED) {
            viewModel.uiEvent.collect { events += it }
        }
        compose.setContent {
            PrivacyScreen(
                state = PrivacyUiState(),
                onNavigateUp = {},
                onAdPrivacyClick = viewModel::onAdPrivacyClick,
                onAppPrivacyClick = viewModel::onAppPrivacyClick,
            )
        }
        compose.onNodeWithText(context.getString(R.string.privacy_ad_options)).performClick()
        compose.onNodeWithText(context.getString(R.string.global_more_privacy)).performClick()
        // The collector lives on GlobalScope, so it is cancelled here to stop it outliving the
        // test.
        job.cancel()
        // The ad options request comes first, then the policy page opened in a web view owned by
        // the More tab.
        assertEquals(
            listOf(
                UiEvent.ShowAdPrivacyOptions,
                UiEvent.OpenWebView(
                    owner = UiEvent.TopLevelTabOwner.MORE,
                    titleResId = R.string.privacy_web_title,
                    urlResId = R.string.privacy_policy_url,
                ),
            ),
            events,
        )
    }
}
