/*
 * Forwards default-network callback changes into NetworkHandoffDiagnostics, updating its
 * callbackDefault, callbackCapabilities and callbackBlocked fields before logging each event.
 * Every method first checks that its service id still owns the observers, so a callback left over
 * from an earlier start logs nothing.
 */
package net.torsaria.mobile

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

internal class ObservingNetworkCallback(
    private val diagnostics: NetworkHandoffDiagnostics,
    private val observingService: Long,
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        // A new default network resets capabilities and blocked state, since those belonged to the
        // previous default.
        if (
            diagnostics.observerService != observingService
        ) return; diagnostics.callbackDefault = network; diagnostics.callbackCapabilities = null; diagnostics.callbackBlocked = null; diagnostics.observerEvent(
            NetworkHandoffDiagnostics.Event.DEFAULT_AVAILABLE,
            network,
        )
    }

    override fun onLost(network: Network) {
        if (
            diagnostics.observerService != observingService
        ) return
        // Fields are cleared only when the lost network is the current default, but the loss is
        // logged either way.
        if (diagnostics.callbackDefault == network) {
            diagnostics.callbackDefault = null
            diagnostics.callbackCapabilities = null
            diagnostics.callbackBlocked = null
        }; diagnostics.observerEvent(NetworkHandoffDiagnostics.Event.DEFAULT_LOST, network)
    }

    override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
        // Capabilities are copied and kept only for the current default; other networks are
        // ignored.
        if (
            diagnostics.observerService != observingService || diagnostics.callbackDefault != network
        ) return; diagnostics.callbackCapabilities = NetworkCapabilities(capabilities); diagnostics.observerEvent(
            NetworkHandoffDiagnostics.Event.DEFAULT_CAPABILITIES,
            network,
        )
    }

    override fun onBlockedStatusChanged(network: Network, blocked: Boolean) {
        if (
            diagnostics.observerService != observingService || diagnostics.callbackDefault != network
        ) return; diagnostics.callbackBlocked =
            blocked; diagnostics.observerEvent(NetworkHandoffDiagnostics.Event.DEFAULT_BLOCKED, network)
    }
}
