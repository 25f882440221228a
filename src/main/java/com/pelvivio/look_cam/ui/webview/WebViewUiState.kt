package com.pelvivio.look_cam.ui.webview

/**
 * State of the web page route. The title and the URL come either as resource ids or as plain
 * text; [currentUrl] is the page actually shown, which may differ after in-page navigation.
 */
data class WebViewUiState(
    val titleResId: Int = 0,
    val urlResId: Int = 0,
    val titleText: String = "",
    val url: String = "",
    val currentUrl: String = "",
    val isLoading: Boolean = true,
    val isError: Boolean = false,
)
