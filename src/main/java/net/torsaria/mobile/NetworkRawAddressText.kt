/*
 * Gives the textual host address, or an empty string when that is null.
 */
package net.torsaria.mobile

import java.net.InetAddress

object NetworkRawAddressText : (InetAddress) -> CharSequence {
    override fun invoke(address: InetAddress): CharSequence = address.hostAddress.orEmpty()
}
