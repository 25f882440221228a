/*
 * Tells whether the phone's Wi-Fi is joined to the device's own hotspot, to an ordinary router, or
 * to nothing, judging by the IPv4 address it holds. The address is looked up through
 * ConnectivityManager, trying the active network first and then the other Wi-Fi-transport
 * networks, with WifiManager's integer address as a fallback. An address in 192.168.100.x or
 * 192.168.10.x counts as the device hotspot. The SSID is read only when a Wi-Fi address exists,
 * and is stripped of quotes and of the unknown-SSID placeholder.
 */
package com.pelvivio.look_cam.common.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager

import java.net.Inet4Address

object ApNetworkDetector {
    fun currentWifiSnapshot(context: Context): WifiNetworkSnapshot {
        val ipAddress = currentWifiIpv4Address(context)
        val networkType = classifyWifiIpv4Address(ipAddress)
        // No address means NotWifi, so the SSID read is skipped and the SSID stays empty.
        val ssid = if (networkType == WifiNetworkType.NotWifi) "" else currentWifiSsid(context)
        return WifiNetworkSnapshot(
            type = networkType,
            ssid = ssid,
        )
    }

    fun classifyWifiIpv4Address(ipAddress: String?): WifiNetworkType {
        if (ipAddress.isNullOrBlank()) {
            return WifiNetworkType.NotWifi
        }
        return if (isApModeHostAddress(ipAddress)) {
            WifiNetworkType.DeviceAp
        } else {
            WifiNetworkType.RouterWifi
        }
    }

    fun currentWifiIpv4Address(context: Context): String? {
        val appContext = context.applicationContext
        val connectivityManager = appContext.getSystemService(ConnectivityManager::class.java)
        // A non-null address from any Wi-Fi network wins, and the legacy path runs only when none
        // is found.
        currentWifiIpv4Address(connectivityManager)?.let { hostAddress ->
            return hostAddress
        }

        val wifiManager = appContext.getSystemService(WifiManager::class.java)
        return legacyWifiIpv4Address(wifiManager)
    }

    fun isApModeContext(context: Context): Boolean {
        val hostAddress = currentWifiIpv4Address(context)
        return hostAddress != null && isApModeHostAddress(hostAddress)
    }

    fun currentWifiSsid(context: Context): String {
        val wifiManager = context.applicationContext.getSystemService(WifiManager::class.java)
        // runCatching turns any exception from connectionInfo into a null SSID, which normalizes
        // to an empty string.
        val rawSsid = runCatching {
            wifiManager?.connectionInfo?.ssid
        }.getOrNull()
        return normalizeWifiName(rawSsid)
    }

    fun normalizeWifiName(wifiName: String?): String {
        var normalized = wifiName.orEmpty().trim()
        // The length check stops a lone quote mark from counting as a pair; a name like "Cam"
        // loses its quotes and any spaces inside them.
        if (normalized.length >= 2 && normalized.startsWith('"') && normalized.endsWith('"')) {
            normalized = normalized.substring(1, normalized.length - 1).trim()
        }
        if (normalized.equals("<unknown ssid>", ignoreCase = true)) {
            return ""
        }
        return normalized
    }

    fun isApModeIpAddress(ipAddress: Int): Boolean {
        val hostAddress = hostAddressFromIpv4(ipAddress) ?: return false
        return isApModeHostAddress(hostAddress)
    }

    /**
     * 设备热点模式下分配的网段。
     */
    fun isApModeHostAddress(hostAddress: String): Boolean {
        return hostAddress.startsWith("192.168.100.") || hostAddress.startsWith("192.168.10.")
    }

    /**
     * 将小端序整数形式的 IPv4 地址转换为点分十进制字符串，0 视为无地址。
     */
    fun hostAddressFromIpv4(ipAddress: Int): String? {
        if (ipAddress == 0) {
            return null
        }
        return listOf(
            ipAddress and 0xff,
            ipAddress shr 8 and 0xff,
            ipAddress shr 16 and 0xff,
            ipAddress shr 24 and 0xff,
        ).joinToString(".")
    }

    @Suppress("DEPRECATION")
    private fun currentWifiIpv4Address(connectivityManager: ConnectivityManager?): String? {
        connectivityManager ?: return null
        // 优先检查当前活动网络，再检查其余网络
        val candidateNetworks = buildList {
            connectivityManager.activeNetwork?.let(::add)
            // The contains check keeps the active network from being visited twice.
            connectivityManager.allNetworks.forEach { network ->
                if (!contains(network)) {
                    add(network)
                }
            }
        }

        candidateNetworks.forEach { network ->
            val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return@forEach
            if (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return@forEach
            }

            val hostAddress = connectivityManager.getLinkProperties(network)
                ?.linkAddresses
                ?.asSequence()
                ?.map { it.address }
                ?.filterIsInstance<Inet4Address>()
                ?.firstOrNull { !it.isLoopbackAddress && !it.isAnyLocalAddress }
                ?.hostAddress

            if (hostAddress != null) {
                return hostAddress
            }
        }

        return null
    }

    @Suppress("DEPRECATION")
    private fun legacyWifiIpv4Address(wifiManager: WifiManager?): String? {
        val ipAddress = runCatching {
            // A missing WifiManager or connection info, or a thrown exception, yields 0, which
            // hostAddressFromIpv4 maps to null.
            wifiManager?.connectionInfo?.ipAddress ?: 0
        }.getOrDefault(0)
        return hostAddressFromIpv4(ipAddress)
    }
}
