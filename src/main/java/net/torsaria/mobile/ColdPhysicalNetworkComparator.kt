/*
 * Orders candidates best first by score: 2 if validated plus 1 if classed "wifi". Validated Wi-Fi
 * (3) beats other validated networks (2), which beat unvalidated Wi-Fi (1); comparing right
 * against left makes the order descending.
 */
package net.torsaria.mobile

import android.net.NetworkCapabilities

internal class ColdPhysicalNetworkComparator : Comparator<Pair<*, NetworkCapabilities>> {
    override fun compare(
        left: Pair<*, NetworkCapabilities>,
        right: Pair<*, NetworkCapabilities>
    ): Int = physicalPreference(right).compareTo(physicalPreference(left))

    private fun physicalPreference(candidate: Pair<*, NetworkCapabilities>): Int = candidate.second.let { capabilities ->
        (if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) 2 else 0) +
            (if (TorsaRiaVpnService.networkClass(capabilities) == "wifi") 1 else 0)
    }
}
