/*
 * Shared string keys and values for push intent extras. Tab values choose the screen to open, and
 * target values pick the destination within it. PushIntentPayloadWriter writes them and readers of
 * the intent must use the same constants.
 */
package com.pelvivio.look_cam.push

object PushIntents {
    const val EXTRA_CONSUMED = "push_consumed"
    const val EXTRA_OPEN_TAB = "push_open_tab"
    const val EXTRA_TARGET = "push_target"
    const val EXTRA_DEVICE_ID = "push_device_id"
    const val EXTRA_URL = "push_url"
    const val EXTRA_URL_LIST = "push_url_list"
    const val EXTRA_TITLE = "push_title"
    /**
     * Key under which a legacy raw JSON message body is read by PushDeepLinkCompat.
     */
    const val EXTRA_LEGACY_MESSAGE_BODY = "legacy_message_body"

    const val TAB_DEVICE = "device"
    const val TAB_VIDEOS = "videos"
    const val TAB_MESSAGE = "message"

    const val TARGET_PREVIEW = "preview"
    const val TARGET_CLOUD = "cloud"
    const val TARGET_DOWNLOAD_CENTER = "download_center"
    const val TARGET_MESSAGE_DETAIL = "message_detail"
    const val TARGET_MESSAGE = "message"
    const val TARGET_WEB = "web"
}
