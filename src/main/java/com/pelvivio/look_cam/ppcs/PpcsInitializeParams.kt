package com.pelvivio.look_cam.ppcs

/**
 * PPCS 初始化参数：旧版 Legacy vs 新版 [PpcsJsonInitOptions]（JsonStr）。
 */
sealed interface PpcsInitializeParams {
    /**
     * Legacy carries no options; only Json wraps a PpcsJsonInitOptions.
     */
    data object Legacy : PpcsInitializeParams
    data class Json(val options: PpcsJsonInitOptions) : PpcsInitializeParams
}
