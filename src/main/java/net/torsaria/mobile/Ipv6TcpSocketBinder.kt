/*
 * Off the default path, binds a TCP socket to the IPv6 network and then protects it from the
 * tunnel; a false protect throws IllegalStateException.
 */
package net.torsaria.mobile

import android.net.Network
import java.net.Socket

internal class Ipv6TcpSocketBinder(
    private val defaultPath: Boolean,
    private val ipv6Network: Network,
    private val service: TorsaRiaVpnService,
) : (Socket) -> Unit {
    override fun invoke(socket: Socket) {
        if (defaultPath) return
        ipv6Network.bindSocket(socket)
        check(service.protect(socket))
    }
}
