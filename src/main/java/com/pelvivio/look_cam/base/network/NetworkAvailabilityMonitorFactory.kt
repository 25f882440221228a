/*
 * Builds the monitor from the application context, so no Activity is held. When the connectivity
 * service is unavailable it falls back to a monitor that always reports no network.
 */
package com.pelvivio.look_cam.base.network

import android.content.Context
import android.net.ConnectivityManager

object NetworkAvailabilityMonitorFactory {
    fun create(context: Context): NetworkAvailabilityMonitor {
        val connectivityManager = context.applicationContext.getSystemService(ConnectivityManager::class.java)
        return if (connectivityManager == null) {
            NoopNetworkAvailabilityMonitor
        } else {
            AndroidNetworkAvailabilityMonitor(connectivityManager)
        }
    }
}
