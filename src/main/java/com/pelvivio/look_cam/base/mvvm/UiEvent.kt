/*
 * One-off UI events such as toasts, navigation and external links, modelled as a sealed class so
 * that a `when` over UiEvent can be exhaustive. Each subtype carries only the data needed to
 * perform that action. Many subtypes include a TopLevelTabOwner to say which main tab raised them.
 * Payload-free actions are data objects.
 */
package com.pelvivio.look_cam.base.mvvm

import com.pelvivio.look_cam.common.ui.UiText

/** 一次性 UI 事件（如 Toast、导航、打开外链）。 */
sealed class UiEvent {
    data class Toast(val message: UiText) : UiEvent()
    /**
     * mimeType defaults to null, leaving the type unspecified. OpenFile, by contrast, requires a
     * mimeType.
     */
    data class OpenUrl(val url: String, val mimeType: String? = null) : UiEvent()
    data class OpenBrowser(val url: String) : UiEvent()
    /**
     * RequestInAppReview and OpenStoreListing carry the same single field, so only the subtype
     * tells a handler which action is meant.
     */
    data class RequestInAppReview(val packageName: String) : UiEvent()
    data class OpenStoreListing(val packageName: String) : UiEvent()
    data class OpenEmail(val email: String, val subject: UiText) : UiEvent()
    data class OpenFile(val absolutePath: String, val mimeType: String) : UiEvent()
    data class OpenDeviceDetail(val deviceId: String) : UiEvent()
    /** 打开设备设置子页。 */
    data class OpenDeviceSettings(val deviceId: String) : UiEvent()
    /** 打开云存储详情，[entry] 指定子页。 */
    data class OpenCloudStorage(val deviceId: String, val entry: String) : UiEvent()

    /**
     * Several events share this enum as their owner field. Adding a value means every exhaustive
     * `when` over it needs a new branch.
     */
    enum class TopLevelTabOwner { DEVICE, PHOTOS, VIDEOS, MESSAGE, MORE }

    /**
     * deviceId is required here. In OpenCloudVideoPlayer, every field except owner defaults to
     * empty.
     */
    data class OpenLiveView(val owner: TopLevelTabOwner, val deviceId: String) : UiEvent()
    /** 打开云存档视频播放器。 */
    data class OpenCloudVideoPlayer(
        val owner: TopLevelTabOwner,
        val deviceId: String = "",
        val deviceDisplayName: String = "",
        val titleText: String = "",
        val url: String = "",
        /** 连续播放的 URL 列表（含当前段）。 */
        val urlList: List<String> = emptyList(),
        val localPath: String = "",
        /** 与 [urlList] 对齐的每段时长（ms）。 */
        val playlistItemDurationsMs: List<Long> = emptyList(),
    ) : UiEvent()

    /**
     * A sender can give the title and URL either as resource ids or as literal strings. All four
     * fields default to 0 or empty, and nothing in this class checks that either pair is filled.
     */
    data class OpenWebView(
        val owner: TopLevelTabOwner,
        val titleResId: Int = 0,
        val urlResId: Int = 0,
        val titleText: String = "",
        val url: String = "",
    ) : UiEvent()
    /**
     * ShowBottomBar and HideBottomBar form a pair; owner names the tab that asks for the bar to
     * change.
     */
    data class ShowBottomBar(val owner: TopLevelTabOwner) : UiEvent()
    data class HideBottomBar(val owner: TopLevelTabOwner) : UiEvent()
    /**
     * A data object gives one shared instance with value-style equality and toString, which suits
     * events with no payload.
     */
    data object ShowAdPrivacyOptions : UiEvent()
    data object OpenPrivacy : UiEvent()
    data object OpenAbout : UiEvent()
    /** 打开日志指南针。 */
    data object OpenLogCompass : UiEvent()
    /** 打开添加设备菜单。 */
    data object OpenAddDeviceMenu : UiEvent()

    /**
     * 打开「下载中心」，[owner] 为发起的主 Tab。
     */
    data class OpenDownloadCenter(val owner: TopLevelTabOwner) : UiEvent()

    /** 打开本地媒体预览页。 */
    data class OpenLocalMediaPreview(
        val owner: TopLevelTabOwner,
        val mediaPreviewStartIndex: Int = 0,
        val mediaPreviewStartPath: String = "",
        val mediaPreviewSource: String = "",
        val titleText: String = "",
        val urlList: List<String> = emptyList(),
    ) : UiEvent()

    /** 打开设备文件回放。 */
    data class OpenDeviceFilePlayback(
        val owner: TopLevelTabOwner,
        val deviceId: String,
        val remotePath: String,
        val fileName: String,
    ) : UiEvent()

    /** 打开云存储购买页。 */
    data class OpenCloudBuy(
        val owner: TopLevelTabOwner,
        val deviceId: String,
    ) : UiEvent()

    /** 打开云档「文件清单」。 */
    data class OpenCloudFiles(
        val owner: TopLevelTabOwner,
        val deviceId: String,
        val deviceDisplayName: String = "",
        /** true：本地模式。 */
        val localMode: Boolean = false,
    ) : UiEvent()

    /** 打开云档「关联记录」。 */
    data class OpenCloudHistory(
        val owner: TopLevelTabOwner,
        val deviceId: String,
    ) : UiEvent()

    /** 打开云档回放。 */
    data class OpenCloudPlayback(
        val owner: TopLevelTabOwner,
        val deviceId: String,
    ) : UiEvent()

    /** 打开云档「退订/注销」。 */
    data class OpenCloudDelete(
        val owner: TopLevelTabOwner,
        val deviceId: String,
    ) : UiEvent()

    /**
     * 打开设备详情中的云视频子 Tab。
     */
    data object OpenCloudSdCloudTab : UiEvent()

    /**
     * Back has no payload, so every Back event is the same instance.
     */
    data object Back : UiEvent()
}
