/*
 * Keeps Wi-Fi passwords by SSID; getSavedPassword may return null.
 */
package com.pelvivio.look_cam.datasource.prefs

interface WifiPasswordStore {
    fun getSavedPassword(ssid: String): String?
    fun savePassword(ssid: String, password: String)
}
