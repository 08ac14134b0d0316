/*
 * Implements the runtime Platform callbacks for the gaming transport, which opens no TUN and looks
 * up no connection owners. Socket protection, DNS lookup and interface listing go first to
 * TorsaRiaVpnService when it reports active socket protection. Otherwise they fall back to the
 * gaming VPN service or to plain system lookups.
 */
package net.torsaria.mobile

import android.content.Context
import net.torsaria.androidruntime.Platform
import org.json.JSONArray
import java.net.InetAddress

internal class GamingPlatform(private val context: Context) : Platform {
    private fun ordinaryVpn(): TorsaRiaVpnService? =
        TorsaRiaVpnService.instance?.takeIf { it.isActiveForSocketProtection() }

    override fun openTun(optionsJSON: String): Long {
        throw IllegalStateException("Gaming transport opens no TUN")
    }

    /**
     * If neither VPN service owns a tunnel, there is nothing to route around, so protection
     * reports success.
     */
    override fun protectSocket(fd: Long): Boolean {
        ordinaryVpn()?.let { return it.protectSocket(fd) }
        return GamingVpnService.instance?.takeIf { it.ownsTun() }?.protectSocket(fd) ?: true
    }

    override fun findConnectionOwner(
        protocol: Long,
        sourceAddress: String,
        sourcePort: Long,
        destinationAddress: String,
        destinationPort: Long,
    ): String {
        throw IllegalStateException("Gaming transport looks up no owners")
    }

    override fun resolveHost(host: String): String {
        require(host.length in 1..253) { "Некорректный адрес DNS" }
        ordinaryVpn()?.let { return it.resolveHost(host) }
        return JSONArray(InetAddress.getAllByName(host).mapNotNull { it.hostAddress }).toString()
    }

    override fun networkInterfaces(): String =
        ordinaryVpn()?.networkInterfaces() ?: GamingPlatformNetworks.json(context)
}
