/*
 * Builds a read-only JSON snapshot of the device and its physical network. The TV flag and battery
 * saver are always set first; the transport kind, network handle and IPv4 default gateway follow
 * only when a physical network and its capabilities can be read. read then adds Wi‑Fi link figures
 * for a "wifi" kind or a cellular generation for a "mobile" kind through the private helpers. Any
 * value that cannot be read is left out of the object rather than written as null.
 */
package net.torsaria.mobile

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.PowerManager
import android.telephony.TelephonyManager

import java.net.Inet4Address

import org.json.JSONObject

// Read-only сведения о физической сети и устройстве
internal object GamingNetworkFacts {
    fun read(context: Context): JSONObject {
        val response = JSONObject().put("television", isAndroidTv(context))
        val power = context.getSystemService(PowerManager::class.java)
        response.put("batterySaver", power?.isPowerSaveMode == true)
        val manager = context.getSystemService(ConnectivityManager::class.java)!!
        // Without a physical network or its capabilities, the result returns early with kind
        // "unknown" beside television and batterySaver, so callers must treat network, gateway,
        // wifi and cellular as optional.
        val active = TorsaRiaVpnService.physicalNetwork(context)
            ?: return response.put("kind", "unknown")
        val capabilities = manager.getNetworkCapabilities(active)
            ?: return response.put("kind", "unknown")
        response.put("network", active.networkHandle.toString())
        // Transports are tested in this order, so a network reporting both Wi‑Fi and cellular
        // counts as "wifi". The cellular label here is "mobile", unlike the "cellular" kind used
        // in GamingNetworks.
        val kind = when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
        response.put("kind", kind)
        val linkProperties = manager.getLinkProperties(active)
        // Takes the first default route whose gateway is IPv4 and not the wildcard 0.0.0.0.
        // IPv6-only links or missing LinkProperties leave the gateway key out.
        val inet4DefaultGateway = linkProperties?.routes
            ?.firstOrNull {
                val gateway = it.gateway
                it.isDefaultRoute && gateway is Inet4Address && !gateway.isAnyLocalAddress
            }
            ?.gateway
        val gateway = inet4DefaultGateway?.hostAddress
        if (gateway != null) response.put("gateway", gateway)
        if (kind == "wifi") {
            wifi(context, capabilities)?.let { response.put("wifi", it) }
        } else if (kind == "mobile") {
            cellular(context)?.let { response.put("cellular", it) }
        }
        return response
    }

    @Suppress("DEPRECATION")
    private fun wifi(context: Context, capabilities: NetworkCapabilities): JSONObject? {
        val appContext = context.applicationContext
        val manager = appContext.getSystemService(WifiManager::class.java)
        // From API 31 the WifiInfo comes from the capabilities. Otherwise, or if it is absent, the
        // deprecated connectionInfo is tried with exceptions swallowed, and null from both means
        // no wifi key.
        val info = (if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        ) capabilities.transportInfo as? WifiInfo else null)
            ?: runCatching { manager?.connectionInfo }.getOrNull()
            ?: return null
        return JSONObject()
            .put("rssi", info.rssi)
            .put("frequency", info.frequency)
            .put("linkSpeedMbps", info.linkSpeed)
            .apply {
                // The rx/tx speeds need API 29 and the Wi‑Fi standard needs API 30, so older
                // devices get only rssi, frequency and linkSpeedMbps.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put("rxMbps", info.rxLinkSpeedMbps)
                    put("txMbps", info.txLinkSpeedMbps)
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    put("standard", info.wifiStandard)
                }
                if (manager != null) {
                    put("supports5ghz", manager.is5GHzBandSupported)
                }
            }
    }

    @SuppressLint("MissingPermission")
    private fun cellular(context: Context): String? {
        // Without READ_PHONE_STATE the type is never queried and the cellular key is omitted.
        if (
            context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) !=
            PackageManager.PERMISSION_GRANTED
        ) return null
        val manager = context.getSystemService(TelephonyManager::class.java)
        val type = runCatching { manager?.dataNetworkType }.getOrNull() ?: return null
        // Maps the data network type to a generation label, with IWLAN counted as "lte". Any
        // unlisted type, such as unknown, yields null and no cellular key.
        return when (type) {
            TelephonyManager.NETWORK_TYPE_NR -> "5g"
            TelephonyManager.NETWORK_TYPE_LTE,
            TelephonyManager.NETWORK_TYPE_IWLAN -> "lte"
            TelephonyManager.NETWORK_TYPE_HSPA,
            TelephonyManager.NETWORK_TYPE_HSDPA,
            TelephonyManager.NETWORK_TYPE_HSUPA,
            TelephonyManager.NETWORK_TYPE_HSPAP,
            TelephonyManager.NETWORK_TYPE_UMTS,
            TelephonyManager.NETWORK_TYPE_EVDO_0,
            TelephonyManager.NETWORK_TYPE_EVDO_A,
            TelephonyManager.NETWORK_TYPE_EVDO_B,
            TelephonyManager.NETWORK_TYPE_TD_SCDMA -> "3g"
            TelephonyManager.NETWORK_TYPE_GPRS,
            TelephonyManager.NETWORK_TYPE_EDGE,
            TelephonyManager.NETWORK_TYPE_CDMA,
            TelephonyManager.NETWORK_TYPE_1xRTT,
            TelephonyManager.NETWORK_TYPE_GSM -> "2g"
            else -> null
        }
    }
}
