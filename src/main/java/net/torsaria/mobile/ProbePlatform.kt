/*
 * Implements the platform for latency probes with no tunnel: opening a tunnel always fails, and
 * sockets are bound to the phone's physical network. That network is chosen once, at construction.
 * Interface listing and host lookup also go through that same network. Socket protection also goes
 * through GamingVpnService when that service exists and owns the tunnel. Connection owners are
 * always reported as unknown.
 */
package net.torsaria.mobile

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.ParcelFileDescriptor

import java.net.NetworkInterface

import net.torsaria.androidruntime.Platform

import org.json.JSONArray
import org.json.JSONObject

/**
 * Платформа замера задержки. Туннель не создаётся: трафик идёт напрямую
 * через физическую сеть телефона.
 */
internal class ProbePlatform(private val context: Context) : Platform {
    /**
     * Building the object throws IllegalStateException when there is no physical network, so every
     * instance has one; later network changes are not followed.
     */
    private val network: Network = TorsaRiaVpnService.physicalNetwork(context)
        ?: error("Нет доступного подключения к интернету")

    override fun openTun(optionsJson: String): Long =
        error("Замер задержки не должен создавать VPN-туннель")

    override fun protectSocket(fd: Long): Boolean {
        // fromFd takes an int, so negative or too-large descriptors are rejected before the
        // conversion.
        if (fd !in 0L..Int.MAX_VALUE.toLong()) return false
        try {
            // fromFd works on a duplicate that use closes afterwards; the binding stays on the
            // shared socket, and the caller's fd stays open.
            ParcelFileDescriptor.fromFd(fd.toInt()).use { descriptor ->
                // Сокет привязывается к физической сети телефона.
                network.bindSocket(descriptor.fileDescriptor)
            }
        } catch (e: Exception) {
            // Any binding failure reports false without asking the service.
            return false
        }
        // Если служба жива и владеет туннелем, сокет защищается и через неё.
        return GamingVpnService.instance?.takeIf { it.ownsTun() }
            ?.protectSocket(fd)
            ?: true
    }

    /**
     * Returns uid -1 and an empty package list, meaning the owner is unknown.
     */
    override fun findConnectionOwner(
        ipProtocol: Long,
        sourceAddress: String,
        sourcePort: Long,
        destinationAddress: String,
        destinationPort: Long,
    ): String = """{"uid":-1,"packages":[]}"""

    // Физическая сеть телефона описывается единственным интерфейсом.
    override fun networkInterfaces(): String {
        val connectivityManager = context.getSystemService(ConnectivityManager::class.java)!!
        // Any missing piece of link data gives an empty JSON array instead of an error.
        val link = connectivityManager.getLinkProperties(network) ?: return "[]"
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return "[]"
        val name = link.interfaceName ?: return "[]"
        val networkInterface = NetworkInterface.getByName(name) ?: return "[]"
        return JSONArray().put(
            JSONObject()
                .put("name", name)
                .put("index", networkInterface.index)
                .put("mtu", networkInterface.mtu)
                .put("addresses", JSONArray(link.linkAddresses.map { it.toString() }))
                .put("dnsServers", JSONArray(link.dnsServers.mapNotNull { it.hostAddress }))
                .put(
                    "type",
                    when {
                        // WiFi is checked first, so a network with both WiFi and cellular
                        // transports reports 0.
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 0
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 1
                        else -> 3
                    },
                )
                .put("metered", !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED))
                .put("flags", 0x41)
                .put("default", true),
        ).toString()
    }

    /**
     * The lookup uses the physical network's resolver; an unknown host throws UnknownHostException
     * instead of returning an empty array.
     */
    override fun resolveHost(host: String): String =
        JSONArray(network.getAllByName(host).toList().mapNotNull { it.hostAddress }).toString()
}
