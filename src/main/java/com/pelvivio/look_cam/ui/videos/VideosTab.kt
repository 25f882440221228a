package com.pelvivio.look_cam.ui.videos

/**
 * The Videos tab as the crash breadcrumbs name its page.
 */
internal data object VideosTab
