/*
 * Builds a JSON array that describes each current non-VPN network for the runtime's interface
 * list. For every network it joins the ConnectivityManager capabilities and link properties with
 * the matching java.net.NetworkInterface. A network missing any of these is skipped rather than
 * failing the whole list.
 */
package net.torsaria.mobile

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.NetworkCapabilities
import org.json.JSONArray
import org.json.JSONObject
import java.net.NetworkInterface

internal object GamingPlatformNetworks {
    fun json(context: Context): String {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        val activeNetwork = connectivity.activeNetwork
        return JSONArray(connectivity.currentNetworks().mapNotNull { network ->
            val capabilities = connectivity.getNetworkCapabilities(network) ?: return@mapNotNull null
            // Networks without NOT_VPN are left out, so the list shows only underlying links and
            // no VPN tunnels.
            if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {
                return@mapNotNull null
            }
            val properties = connectivity.getLinkProperties(network) ?: return@mapNotNull null
            val name = properties.interfaceName ?: return@mapNotNull null
            val networkInterface = NetworkInterface.getByName(name) ?: return@mapNotNull null
            JSONObject().put("name", name)
                .put("index", networkInterface.index)
                .put("mtu", networkInterface.mtu)
                .put(
                    "addresses",
                    JSONArray(properties.linkAddresses.map(LinkAddress::toString)),
                )
                .put(
                    "dnsServers",
                    JSONArray(
                        properties.dnsServers.mapNotNull {
                            it.hostAddress
                        },
                    ),
                )
                .put(
                    "type",
                    when {
                        // The checks run in this order, so a network reporting both Wi-Fi and
                        // cellular transport gets 0; anything else, including no known transport,
                        // gets 3.
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 0
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 1
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 2
                        else -> 3
                    },
                )
                .put("metered", !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED))
                .put(
                    "flags",
                    (if (networkInterface.isUp) 0x41 else 0) or
                        (if (networkInterface.isLoopback) 0x8 else 0) or
                        (if (networkInterface.supportsMulticast()) 0x1000 else 0),
                )
                .put("default", network == activeNetwork)
        })
            .toString()
    }
}
