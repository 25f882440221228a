/*
 * Holds the string keys under which navigation arguments are stored and read, so the screen
 * passing a value and the screen receiving it share one spelling.
 */
package com.pelvivio.look_cam.navigation

object NavArgs {
    const val DEVICE_ID = "deviceId"
    /**
     * The key MEDIA_PREVIEW_SOURCE is paired by name with the two MEDIA_PREVIEW_SOURCE_* constants
     * further down.
     */
    const val MEDIA_PREVIEW_SOURCE = "mediaPreviewSource"
    const val MEDIA_PREVIEW_START_PATH = "mediaPreviewStartPath"
    const val MEDIA_PREVIEW_START_INDEX = "mediaPreviewStartIndex"
    const val MEDIA_PREVIEW_DELETED_PATHS = "mediaPreviewDeletedPaths"
    const val URL_RES_ID = "urlResId"
    const val URL = "url"
    const val URL_LIST = "urlList"
    const val TITLE_RES_ID = "titleResId"
    const val TITLE_TEXT = "titleText"
    /**
     * These two constants hold lowercase words such as "photos" rather than camelCase key names;
     * their prefix ties them to MEDIA_PREVIEW_SOURCE.
     */
    const val MEDIA_PREVIEW_SOURCE_PHOTOS = "photos"
    const val MEDIA_PREVIEW_SOURCE_MESSAGE = "message"
    const val DEVICE_DISPLAY_NAME = "deviceDisplayName"
    const val LOCAL_MODE = "localMode"
    const val LOCAL_PATH = "localPath"
    const val MESSAGE_PUSH_DEVICE_ID = "messagePushDeviceId"
    const val MESSAGE_PUSH_REFRESH_TOKEN = "messagePushRefreshToken"
    const val OPEN_VIDEO = "openVideo"
    const val OPEN_CLOUD_TAB = "openCloudTab"
    const val CLOUD_ENTRY = "cloudEntry"
    const val CLOUD_SERVICE_CHANGED_DEVICE_ID = "cloudServiceChangedDeviceId"
    const val PLAYLIST_ITEM_DURATIONS_MS = "playlistItemDurationsMs"
    const val LOG_SOURCE = "logSource"
    const val LOG_FILE_NAME = "logFileName"
}
