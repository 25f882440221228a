/*
 * Persistence contract for the FCM token and the record of its last upload: which device ids,
 * which token and when.
 */
package com.pelvivio.look_cam.push

interface PushTokenStore {
    fun readFcmToken(): String?
    fun writeFcmToken(token: String?)

    fun readUploadedDeviceIdsSnapshot(): Set<String>
    fun writeUploadedDeviceIdsSnapshot(deviceIds: Set<String>)

    fun readLastUploadedFcmToken(): String?
    fun writeLastUploadedFcmToken(token: String?)

    /**
     * Time of the last upload, in milliseconds.
     */
    fun readLastUploadAtMs(): Long
    fun writeLastUploadAtMs(value: Long)
}
