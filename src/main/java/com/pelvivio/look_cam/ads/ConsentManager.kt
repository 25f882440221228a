package com.pelvivio.look_cam.ads

import android.app.Activity

/**
 * LookCam 的广告同意管理器。
 *
 * - gatherConsent：请求同意信息并在需要时展示同意弹窗
 * - canRequestAds：判断在当前同意状态下是否可以请求广告
 * - isPrivacyOptionsRequired / showPrivacyOptionsForm：隐私选项入口
 */
interface ConsentManager {
    /**
     * 发起同意收集流程。
     *
     * @param activity 当前可见 Activity，用于展示同意表单。
     * @param onComplete 流程结束回调；若成功则 throwable 为空。
     */
    fun gatherConsent(
        activity: Activity,
        onComplete: (Throwable?) -> Unit
    )

    /**
     * 当前是否允许拉取广告。
     */
    fun canRequestAds(): Boolean

    /**
     * 当前是否应展示隐私选项入口。
     */
    fun isPrivacyOptionsRequired(): Boolean

    /**
     * 展示隐私选项弹窗。
     */
    fun showPrivacyOptionsForm(
        activity: Activity,
        onComplete: (Throwable?) -> Unit
    )
}
