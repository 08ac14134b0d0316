/*
 * Gives the route's gateway address text, or an empty string when the route has no gateway.
 */
package net.torsaria.mobile

import android.net.RouteInfo

object NetworkRawGatewayText : (RouteInfo) -> CharSequence {
    override fun invoke(info: RouteInfo): CharSequence = info.gateway?.hostAddress.orEmpty()
}
