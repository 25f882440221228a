package com.pelvivio.look_cam.ui.webview

import androidx.lifecycle.SavedStateHandle
import com.pelvivio.look_cam.base.mvvm.BaseViewModel
import com.pelvivio.look_cam.base.mvvm.UiEvent

/**
 * Web page state, seeded from the route arguments the entry writes into [entryHandle]. The page
 * shown is kept in the handle too, so a recreated entry reopens the same page.
 */
class WebViewViewModel(
    private val entryHandle: SavedStateHandle,
) : BaseViewModel<WebViewUiState>(
    WebViewUiState(
        titleResId = entryHandle["titleResId"] ?: 0,
        urlResId = entryHandle["urlResId"] ?: 0,
        titleText = entryHandle["titleText"] ?: "",
        url = entryHandle["url"] ?: "",
        currentUrl = entryHandle[CURRENT_URL_KEY] ?: "",
    ),
) {
    fun setInitialUrl(url: String) {
        entryHandle[CURRENT_URL_KEY] = url
        update { it.copy(currentUrl = url) }
    }

    fun onPageStarted(url: String) {
        if (url.isNotBlank()) entryHandle[CURRENT_URL_KEY] = url
        update { it.copy(currentUrl = url.ifBlank { it.currentUrl }, isLoading = true, isError = false) }
    }

    fun onPageCommitted() {
        update { it.copy(isLoading = false) }
    }

    fun onPageError() {
        update { it.copy(isLoading = false, isError = true) }
    }

    /** Hands the page shown (or else the route's URL) to the system browser. */
    fun onOpenInBrowserClick() {
        val url = uiState.value.currentUrl.ifBlank { uiState.value.url }.trim()
        if (url.isNotBlank()) emitEvent(UiEvent.OpenBrowser(url))
    }

    private fun update(reducer: (WebViewUiState) -> WebViewUiState) = setState { reducer(it) }

    private companion object {
        const val CURRENT_URL_KEY = "currentUrl"
    }
}
