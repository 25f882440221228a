/*
 * Hosts a WebView for a navigation route. It copies the route's arguments into a per-entry
 * SavedStateHandle, builds a WebViewViewModel over that handle, and reports page progress to the
 * view model from WebView client callbacks. When the screen hands over a new WebView, it is
 * configured first, then restored from a Bundle saved under WEB_VIEW_STATE_KEY, or else loaded
 * from the resolved URL. Releasing a WebView saves its history into the same handle before
 * destroying it, so a later WebView for the same entry can restore it. Back presses go to open
 * dialogs first, then to WebView history, then up the navigation stack.
 */
package com.pelvivio.look_cam.ui.webview

import android.content.res.Resources
import android.os.Bundle
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.navigation.LookCamNavigationState
import com.pelvivio.look_cam.navigation.WebViewRoute
import com.pelvivio.look_cam.ui.compose.interop.CollectUiEventsWithLifecycle
import com.pelvivio.look_cam.ui.compose.interop.rememberMainActivity
import com.pelvivio.look_cam.ui.compose.interop.rememberRouteViewModel
import com.pelvivio.look_cam.ui.dialog.consumeDialogBackIfNeeded

/**
 * Key for the WebView history Bundle in the entry's SavedStateHandle. releaseWebView writes it and
 * restoreWebViewState reads it.
 */
private const val WEB_VIEW_STATE_KEY = "web_view_state"

/**
 * WebViewRoute 在导航图中的入口。
 *
 * 负责导航状态恢复、参数注入、WebViewViewModel 创建和系统返回键分发。
 */
@Composable
fun WebViewRouteEntry(
    route: WebViewRoute,
    navigationState: LookCamNavigationState,
    onNavigateUp: () -> Unit,
    onUiEvent: (UiEvent) -> Unit,
) {
    val context = LocalContext.current
    val resources = LocalResources.current
    val activity = rememberMainActivity()
    val entryToken = route.entryToken
    // Keyed on entryToken, so the route arguments are written into the handle once per entry
    // rather than on every recomposition.
    val entryHandle = remember(entryToken) {
        navigationState.entryHandle(route).apply {
            set("titleResId", route.titleResId)
            set("urlResId", route.urlResId)
            set("titleText", route.titleText)
            set("url", route.url)
        }
    }
    // The factory ignores modelClass and always returns a WebViewViewModel over entryHandle, so
    // the unchecked cast only holds for that type.
    val factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return WebViewViewModel(entryHandle) as T
        }
    }
    val vm = rememberRouteViewModel<WebViewViewModel>(
        route = route,
        key = entryToken,
        factory = factory,
    )
    val uiState = vm.uiState.collectAsStateWithLifecycle()
    // Records whether onPageCommitVisible has fired for the current load, so onPageFinished
    // reports a commit only when it has not.
    val isWebViewContentCommitted = remember(entryToken) { mutableStateOf(false) }
    val currentWebView = remember(entryToken) { mutableStateOf<WebView?>(null) }
    // Holds the last destroyed instance. Both the dispose effect and onWebViewRelease can release
    // the same WebView, and this lets only the first call act.
    val releasedWebView = remember(entryToken) { mutableStateOf<WebView?>(null) }

    CollectUiEventsWithLifecycle(
        uiEvents = vm.uiEvent,
        onUiEvent = onUiEvent,
    )

    BackHandler {
        if (activity.consumeDialogBackIfNeeded()) return@BackHandler

        val webView = currentWebView.value
        if (webView?.canGoBack() == true) {
            // The view model is moved to loading before goBack. The URL passed is the page being
            // left, not the history target.
            vm.onPageStarted(webView.url.orEmpty())
            webView.goBack()
        } else {
            onNavigateUp()
        }
    }

    // When this entry leaves composition, a WebView that is still current is saved and destroyed.
    // An earlier release has already set currentWebView to null, so nothing is repeated.
    DisposableEffect(entryToken) {
        onDispose {
            currentWebView.value?.let { webView ->
                releaseWebView(entryHandle, releasedWebView, currentWebView, webView)
            }
        }
    }

    WebViewScreen(
        state = uiState.value,
        onNavigateUp = onNavigateUp,
        onOpenInBrowserClick = vm::onOpenInBrowserClick,
        onRetryClick = { reloadWebView(vm, uiState, currentWebView) },
        onWebViewCreated = { webView ->
            releasedWebView.value = null
            currentWebView.value = webView
            webView.setupWebView(vm, isWebViewContentCommitted)
            if (!restoreWebViewState(entryHandle, vm, uiState, resources, webView)) {
                webView.loadInitialUrl(vm, uiState, resources)
            }
        },
        onWebViewResume = { currentWebView.value?.onResume() },
        onWebViewPause = { currentWebView.value?.onPause() },
        onWebViewRelease = { webView ->
            releaseWebView(entryHandle, releasedWebView, currentWebView, webView)
        },
    )
}

private fun releaseWebView(
    entryHandle: SavedStateHandle,
    releasedWebView: androidx.compose.runtime.MutableState<WebView?>,
    currentWebView: androidx.compose.runtime.MutableState<WebView?>,
    webView: WebView,
) {
    // The identity check stops a second save, which would overwrite the stored Bundle with the
    // state of an already destroyed view.
    if (releasedWebView.value === webView) return
    val webViewState = Bundle()
    // The state is saved before destroy, while the WebView can still report its history.
    webView.saveState(webViewState)
    entryHandle[WEB_VIEW_STATE_KEY] = webViewState
    releasedWebView.value = webView
    // currentWebView is cleared only when it still points at this instance, so releasing an older
    // view keeps a newer one in place.
    if (currentWebView.value === webView) currentWebView.value = null
    webView.stopLoading()
    webView.destroy()
}

/**
 * 从 ViewModel 状态中解析最终加载 URL。
 *
 * 优先级：currentUrl > url > urlResId（字符串资源）> 空。
 */
private fun resolvedUrl(
    uiState: State<WebViewUiState>,
    resources: Resources,
): String =
    uiState.value.currentUrl.trim().ifBlank {
        uiState.value.url.trim().ifBlank {
            uiState.value.urlResId.takeIf { it != 0 }?.let(resources::getString).orEmpty()
        }
    }

/**
 * 尝试从 SavedStateHandle 恢复 WebView 状态。
 *
 * 返回 true 表示恢复成功，false 表示无缓存或恢复失败（调用方应走首次加载）。
 */
private fun restoreWebViewState(
    entryHandle: SavedStateHandle,
    vm: WebViewViewModel,
    uiState: State<WebViewUiState>,
    resources: Resources,
    webView: WebView,
): Boolean {
    val webViewState = entryHandle.get<Bundle>(WEB_VIEW_STATE_KEY) ?: return false
    // restoreState runs on a copy, so the stored Bundle is left unchanged. A null result means the
    // restore failed, and the caller then loads the URL as on first display.
    val restored = webView.restoreState(Bundle(webViewState))
    if (restored == null) return false

    // Right after a restore, url can still be blank, so the resolved URL is used instead.
    val persistedUrl = webView.url.orEmpty().ifBlank { resolvedUrl(uiState, resources) }
    // The initial URL is set only when the restored history has a current entry. Either way, true
    // stops the caller from loading the URL again.
    if (restored.currentItem != null && persistedUrl.isNotBlank()) {
        vm.setInitialUrl(persistedUrl)
    }
    return true
}

private fun WebView.loadInitialUrl(
    vm: WebViewViewModel,
    uiState: State<WebViewUiState>,
    resources: Resources,
) {
    val url = resolvedUrl(uiState, resources)
    // No usable URL puts the view model into its error state, and nothing is loaded.
    if (url.isBlank()) {
        vm.onPageError()
        return
    }
    vm.setInitialUrl(url)
    vm.onPageStarted(url)
    loadUrl(url)
}

private fun WebView.setupWebView(
    vm: WebViewViewModel,
    isWebViewContentCommitted: androidx.compose.runtime.MutableState<Boolean>,
) {
    settings.apply {
        javaScriptEnabled = true
        domStorageEnabled = true
        databaseEnabled = true
        loadWithOverviewMode = true
        useWideViewPort = true
        cacheMode = android.webkit.WebSettings.LOAD_DEFAULT
    }
    // Every navigation stays in this WebView. Returning true tells the WebView not to handle the
    // request itself, and the explicit loadUrl then loads it.
    webViewClient = object : WebViewClient() {
        /** 拦截跳转，统一交给 WebView 加载。 */
        override fun shouldOverrideUrlLoading(
            view: WebView,
            request: WebResourceRequest,
        ): Boolean {
            val nextUrl = request.url.toString()
            vm.onPageStarted(nextUrl)
            view.loadUrl(nextUrl)
            return true
        }

        /** 旧版拦截跳转回调。 */
        @Deprecated("Deprecated in Java")
        @Suppress("DEPRECATION")
        override fun shouldOverrideUrlLoading(
            view: WebView,
            url: String,
        ): Boolean {
            vm.onPageStarted(url)
            view.loadUrl(url)
            return true
        }

        override fun onPageStarted(view: WebView, url: String, favicon: android.graphics.Bitmap?) {
            super.onPageStarted(view, url, favicon)
            // Each new load clears the commit flag, so the fallback in onPageFinished applies per
            // page.
            isWebViewContentCommitted.value = false
            vm.onPageStarted(url)
        }

        override fun onPageCommitVisible(view: WebView, url: String) {
            super.onPageCommitVisible(view, url)
            isWebViewContentCommitted.value = true
            vm.onPageCommitted()
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            // Fallback for loads where onPageCommitVisible never fired, so the view model still
            // leaves the loading state.
            if (!isWebViewContentCommitted.value) vm.onPageCommitted()
        }

        override fun onReceivedError(
            view: WebView,
            request: WebResourceRequest,
            error: WebResourceError,
        ) {
            super.onReceivedError(view, request, error)
            // Failures of subresources such as images or scripts are ignored. Only the main
            // document moves the screen to error.
            if (request.isForMainFrame) vm.onPageError()
        }

        override fun onReceivedHttpError(
            view: WebView,
            request: WebResourceRequest,
            errorResponse: WebResourceResponse,
        ) {
            super.onReceivedHttpError(view, request, errorResponse)
            // Only main-frame responses with status 400 or higher count as failures. For example,
            // a 404 for the page shows the error state, but a 404 for an image does not.
            if (request.isForMainFrame && errorResponse.statusCode >= 400) {
                vm.onPageError()
            }
        }
    }
}

private fun reloadWebView(
    vm: WebViewViewModel,
    uiState: State<WebViewUiState>,
    currentWebView: androidx.compose.runtime.MutableState<WebView?>,
) {
    // A retry uses only currentUrl, unlike the first load, which also falls back to url and
    // urlResId.
    val url = uiState.value.currentUrl
    if (url.isBlank()) {
        vm.onPageError()
        return
    }
    vm.onPageStarted(url)
    currentWebView.value?.loadUrl(url)
}
