/*
 * Turns an interface address into network/prefix text by zeroing its host bits, for IPv4 and IPv6
 * alike.
 */
package net.torsaria.mobile

import android.net.LinkAddress

import java.net.InetAddress

object NetworkRawSubnets : (LinkAddress) -> CharSequence {
    override fun invoke(address: LinkAddress): CharSequence {
        val raw = address.address.address
        val prefix = address.prefixLength
        // Clear the host bits so only the network part remains.
        for (index in raw.indices) {
            val bits = (prefix - index * 8).coerceIn(0, 8)
            raw[index] = (raw[index].toInt() and (0xff shl (8 - bits)) and 0xff).toByte()
        }
        return InetAddress.getByAddress(raw).hostAddress + "/" + prefix
    }
}
