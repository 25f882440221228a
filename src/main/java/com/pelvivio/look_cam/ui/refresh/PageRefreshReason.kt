/*
 * Names why a page refresh happens; RefreshInvalidation records one as its reason.
 */
package com.pelvivio.look_cam.ui.refresh

/**
 * 页面刷新的原因。
 */
enum class PageRefreshReason {
    Initial,
    PullToRefresh,
    Resume,
    SelectionChanged,
    RetryError,
    ExternalInvalidation,
    NetworkRestored,
    MutationSucceeded,
}
