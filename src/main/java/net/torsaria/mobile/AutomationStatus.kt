package net.torsaria.mobile

import android.content.Context
import android.content.Intent
import org.json.JSONObject
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

object AutomationStatus {
    // Delay that coalesces rapid state changes into one broadcast.
    private const val DEBOUNCE_MS = 750L
    /**
     * One thread runs every send, so broadcasts never overlap.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor { Thread(it, "TorsaRiaAutomationStatus") }
    private var scheduled: ScheduledFuture<*>? = null
    /**
     * Volatile because forget may be called from any thread.
     */
    @Volatile private var last: String? = null
    private val countries = Locale.getISOCountries().toSet()

    private fun current(context: Context): Pair<String, String?> {
        val status = TorsaRiaVpnService.status(context)
        val phase = when (status.optString("status")) {
            "connecting", "reasserting" -> "connecting"
            "connected" -> "connected"
            "disconnecting" -> "disconnecting"
            else -> if (status.optBoolean("networkRulePaused") || status.optBoolean("pauseHeld")) "paused" else "disconnected"
        }
        // A country is reported only while connected or connecting. It must be an uppercase ISO
        // 3166 code, and anything else gives null.
        val country = if (phase in setOf("connected", "connecting"))
            status.stringOrNull("extensionStatus")?.let { runCatching { JSONObject(it) }.getOrNull() }
                ?.stringOrNull("selection_location")?.uppercase()?.takeIf(countries::contains) else null
        return Pair(phase, country)
    }

    /**
     * Broadcasts the current state to the status packages, or to the given
     * subset of them. An explicit package list bypasses the duplicate check.
     */
    private fun send(context: Context, only: List<String>?) {
        if (!Automation.available(context)) return
        val enabled = Automation.statusPackages(context)
        // An explicit list still reaches only enabled packages.
        val targets = (only ?: enabled).filter(enabled::contains)
        if (targets.isEmpty()) return
        val (phase, country) = current(context)
        // The payload includes the enabled packages, so a change to that set rebroadcasts even
        // when the phase is unchanged.
        val payload = "$phase|${country.orEmpty()}|${enabled.joinToString(",")}"
        // Targeted sends leave last untouched.
        if (only == null && payload == last) return
        if (only == null) last = payload
        for (pkg in targets) {
            val intent = Intent(Automation.ACTION_STATE)
                .setPackage(pkg).putExtra("phase", phase)
            country?.let { intent.putExtra("country", it) }
            // A failed broadcast to one package does not stop the others.
            runCatching { context.sendBroadcast(intent) }
        }
    }

    /** Debounced callback after a VPN state update. */
    fun changed(context: Context) {
        val application = context.applicationContext
        synchronized(this) {
            // A send already running is not interrupted. Only the last change within 750 ms leads
            // to a broadcast.
            scheduled?.cancel(false)
            scheduled = executor.schedule(
                { runCatching { send(application, null) } },
                DEBOUNCE_MS,
                TimeUnit.MILLISECONDS,
            )
        }
    }

    /** Sends the current state to the given packages right away. */
    fun announce(context: Context, packages: List<String>) {
        if (packages.isEmpty()) return
        val application = context.applicationContext
        executor.execute { runCatching { send(application, packages) } }
    }

    /** Clears the last broadcast state so the next change is sent even if unchanged. */
    fun forget() {
        last = null
    }

}
