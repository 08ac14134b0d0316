/*
 * A network passes only when its capabilities are present, validated, not a captive portal and not
 * a VPN; null capabilities fail.
 */
package net.torsaria.mobile

import android.net.NetworkCapabilities

internal object CaptiveWatchPasses : (NetworkCapabilities?) -> Boolean {
    override fun invoke(caps: NetworkCapabilities?): Boolean = caps != null &&
        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
        !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL) &&
        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
}
