package net.torsaria.mobile

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build

import java.net.Inet4Address

import org.json.JSONArray
import org.json.JSONObject

// The device's Wi-Fi and Ethernet networks as JSON: per network its handle,
// IPv4 addresses with prefix length, and IPv4 gateways.
internal object LanNetwork {

    fun current(context: Context): JSONObject {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        // This can be null, in which case no candidate wins the first sort key.
        val active = cm.activeNetwork
        // Wi-Fi and Ethernet only, and never a VPN network.
        val candidates = cm.currentNetworks()
            .mapNotNull { net ->
                val caps = cm.getNetworkCapabilities(net) ?: return@mapNotNull null
                val good = (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
                    && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                // sortedWith is stable, so equally ranked networks keep the order from
                // currentNetworks.
                if (good) net to caps else null
            }
            // The active network first, then validated networks.
            .sortedWith(compareByDescending<Pair<Network, NetworkCapabilities>> { it.first == active }
                .thenByDescending { if (it.second.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) 1 else 0 })
        val arr = JSONArray()
        for ((net, _) in candidates) {
            // A network without link properties is left out of the output entirely.
            val lp = cm.getLinkProperties(net) ?: continue
            val addrs = JSONArray()
            for (linkAddress in lp.linkAddresses) {
                val inet = linkAddress.address
                if (inet is Inet4Address)
                    inet.hostAddress?.let { addrs.put("$it/${linkAddress.prefixLength}") }
            }
            // Gateways of IPv4 default routes, plus the DHCP server where available.
            val gateways = linkedSetOf<String>()
            for (route in lp.routes) {
                val gw = route.gateway
                if (route.isDefaultRoute && gw is Inet4Address && !gw.isAnyLocalAddress)
                    gw.hostAddress?.let(gateways::add)
            }
            // dhcpServerAddress exists only from API 30.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                lp.dhcpServerAddress?.hostAddress?.let(gateways::add)
            arr.put(
                JSONObject()
                    // The handle is written as a string.
                    .put("handle", net.networkHandle.toString())
                    .put("addresses", addrs)
                    .put("gateways", JSONArray(gateways.toList())),
            )
        }
        return JSONObject().put("networks", arr)
    }
}
