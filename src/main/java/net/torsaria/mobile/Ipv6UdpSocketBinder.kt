/*
 * Off the default path, protects a UDP socket from the tunnel before binding it to the IPv6
 * network; a false protect throws IllegalStateException and skips binding.
 */
package net.torsaria.mobile

import android.net.Network
import java.net.DatagramSocket

internal class Ipv6UdpSocketBinder(
    private val defaultPath: Boolean,
    private val service: TorsaRiaVpnService,
    private val ipv6Network: Network,
) : (DatagramSocket) -> Unit {
    override fun invoke(socket: DatagramSocket) {
        if (defaultPath) return
        check(service.protect(socket))
        ipv6Network.bindSocket(socket)
    }
}
