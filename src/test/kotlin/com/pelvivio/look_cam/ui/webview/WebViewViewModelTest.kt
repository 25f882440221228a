/*
 * Drives WebViewViewModel directly with a SavedStateHandle holding a title and a URL. It calls the
 * page callbacks a WebView would make and checks the loading, error and current-URL state, plus
 * the open-in-browser event. The second test builds another view model on the same handle to show
 * that the page being shown is kept there.
 */
package com.pelvivio.look_cam.ui.webview

import androidx.lifecycle.SavedStateHandle
import com.pelvivio.look_cam.base.mvvm.UiEvent
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The web route's view model takes its URL from the route and tracks the page load. */
// App does not compile yet (it needs ServiceLocator), so the plain Application hosts these.
@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class WebViewViewModelTest {
    /**
     * titleText and url are the route arguments the view model reads from the handle.
     */
    private fun handle(url: String) = SavedStateHandle(mapOf("titleText" to "Guide", "url" to url))

    @Test
    fun loadsTheRouteUrlAndHandsItToTheBrowser() {
        val vm = WebViewViewModel(handle("http://127.0.0.1/guide"))
        assertEquals("http://127.0.0.1/guide", vm.uiState.value.url)
        // Loading is already true before any page callback arrives.
        assertTrue(vm.uiState.value.isLoading)

        vm.setInitialUrl(vm.uiState.value.url)
        vm.onPageStarted("http://127.0.0.1/guide")
        // Committing the page ends loading and records the started URL as current.
        vm.onPageCommitted()
        assertFalse(vm.uiState.value.isLoading)
        assertEquals("http://127.0.0.1/guide", vm.uiState.value.currentUrl)

        val events = mutableListOf<UiEvent>()
        @OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
        val job = GlobalScope.launch(Dispatchers.Unconfined, start = CoroutineStart.UNDISPATCHED) {
            vm.uiEvent.collect { events += it }
        }
        vm.onOpenInBrowserClick()
        job.cancel()
        assertEquals(listOf<UiEvent>(UiEvent.OpenBrowser("http://127.0.0.1/guide")), events)
    }

    @Test
    fun pageErrorEndsLoadingAndTheShownPageSurvivesRecreation() {
        val saved = handle("http://127.0.0.1/a")
        val vm = WebViewViewModel(saved)
        vm.onPageStarted("http://127.0.0.1/b")
        vm.onPageError()
        assertTrue(vm.uiState.value.isError)
        assertFalse(vm.uiState.value.isLoading)
        // A new page start clears the error.
        vm.onPageStarted("http://127.0.0.1/b")
        assertFalse(vm.uiState.value.isError)
        // A new view model on the same handle reports b, the started page, not the route's a, so
        // onPageStarted wrote the URL into the handle.
        assertEquals("http://127.0.0.1/b", WebViewViewModel(saved).uiState.value.currentUrl)
    }
}
