/*
 * Adapts WifiPasswordStore to LegacyAppPreferenceStore and passes the context given at
 * construction with each call.
 */
package com.pelvivio.look_cam.datasource.prefs

import android.content.Context

class LegacyWifiPasswordStore(
    private val context: Context
) : WifiPasswordStore {
    override fun getSavedPassword(ssid: String): String? =
        LegacyAppPreferenceStore.getSavedWifiPassword(context, ssid)

    override fun savePassword(ssid: String, password: String) {
        LegacyAppPreferenceStore.saveWifiPassword(context, ssid, password)
    }
}
