/*
 * Logs a LEGACY_BROADCAST event for each connectivity-change broadcast received while its service
 * id still owns the observers.
 */
package net.torsaria.mobile

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager

internal class ObservingReceiver(
    private val diagnostics: NetworkHandoffDiagnostics,
    private val observingService: Long,
) : BroadcastReceiver() {
    @Suppress("DEPRECATION")
    override fun onReceive(context: Context, intent: Intent) {
        // Both the owner check and the action check must pass; any other case is ignored.
        if (diagnostics.observerService == observingService && intent.action == ConnectivityManager.CONNECTIVITY_ACTION) diagnostics.observerEvent(
            NetworkHandoffDiagnostics.Event.LEGACY_BROADCAST,
        )
    }
}
