/*
 * While GamingRuntime reports gaming active, update binds UiProcessWakeService with BIND_IMPORTANT
 * and registers a callback for non-VPN internet networks; once it is no longer active, both are
 * released. Network events add kinds to changedKinds and restart a delay on the main looper. When
 * the delay fires, flushChangedKinds sends the joined kinds to Androidruntime from a background
 * thread. The update method is synchronized and posts itself again after the linger time, so
 * release still happens when nothing else calls it.
 */
package net.torsaria.mobile

import net.torsaria.androidruntime.Androidruntime

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.IBinder
import android.os.Looper

// While gaming is active, holds a binding to UiProcessWakeService and
// watches the non-VPN networks, reporting changed network kinds to the
// runtime. Both are released once gaming is no longer active.
internal object GamingUiKeepAlive {
    /**
     * Each event restarts this delay, so events at 0 ms and 1000 ms give a single report at 2500
     * ms.
     */
    private const val NETWORK_SETTLE_MILLIS = 1500L

    /**
     * Written under update's lock but read by flushChangedKinds, hence volatile.
     */
    @Volatile private var appContext: Context? = null
    /**
     * Non-null exactly while a bind succeeded and has not been undone.
     */
    private var connection: ServiceConnection? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    // Handle of the physical default network at the last report, used to
    // tell the runtime whether the default network changed.
    @Volatile private var lastDefault: Long? = null

    // Kinds that changed within one settle window, reported together.
    private val changedKinds = mutableSetOf<String>()
    private val main = Handler(Looper.getMainLooper())
    private val notify = Runnable { flushChangedKinds() }

    // Reports the collected kinds off the main thread, along with whether
    // the physical default network changed since the last report.
    private fun flushChangedKinds() {
        val kinds: String
        synchronized(changedKinds) {
            // Reading and clearing under one lock keeps a kind that is added concurrently from
            // being lost; a set of wifi and cellular becomes "wifi,cellular".
            kinds = changedKinds.joinToString(",")
            changedKinds.clear()
        }
        val context = appContext
        // Runs off the main thread, and runCatching keeps a failing report from ending the
        // process.
        Thread {
            runCatching {
                val handle = context?.let { TorsaRiaVpnService.physicalNetwork(it)?.networkHandle }
                // Two null handles count as no change.
                val defaultChanged = handle != lastDefault
                lastDefault = handle
                if (context != null) GamingNetworks.current(context)
                Androidruntime.gamingNetworksChanged(kinds, defaultChanged)
            }
        }.start()
    }

    private fun updateNetworkWatch(context: Context, connected: Boolean) {
        // The !! throws if the system gives no ConnectivityManager.
        val manager = context.applicationContext.getSystemService(ConnectivityManager::class.java)!!
        val current = networkCallback
        // Registers only once, so repeated update calls while active leave the existing callback
        // in place.
        if (connected && current == null) {
            appContext = context.applicationContext
            lastDefault = TorsaRiaVpnService.physicalNetwork(context)?.networkHandle
            // Seed with the non-VPN networks already up, so that only later
            // changes are reported.
            val seed = mutableListOf<Network>()
            for (net in manager!!.currentNetworks()) {
                val capabilities = manager.getNetworkCapabilities(net) ?: continue
                if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) seed += net
            }
            // Maps each watched network to its kind, or to null while the kind is unknown;
            // callbacks run on another thread, so every access locks the map.
            val known = seed.associateWith { manager.getNetworkCapabilities(it)?.let(GamingNetworks::kind) }.toMutableMap()
            GamingNetworks.current(context.applicationContext, manager)
            val callback = object : ConnectivityManager.NetworkCallback() {
                // Collects the kind and (re)starts the settle delay.
                private fun changed(kind: String?) {
                    if (kind != null) synchronized(changedKinds) { changedKinds += kind }
                    main.removeCallbacks(notify)
                    main.postDelayed(notify, NETWORK_SETTLE_MILLIS)
                }
                override fun onAvailable(network: Network) {
                    val kind = manager.getNetworkCapabilities(network)?.let(GamingNetworks::kind)
                    val wasKnown = synchronized(known) {
                        val contained = known.containsKey(network)
                        known[network] = kind
                        contained
                    }
                    // A newly registered callback also gets onAvailable for networks already up;
                    // the seeded ones are known, so they are not reported again.
                    if (!wasKnown) changed(kind)
                }
                // A known network whose kind was not yet known reports it once.
                override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                    val kind = GamingNetworks.kind(caps) ?: return
                    val shouldReport = synchronized(known) {
                        // Reports only networks that are tracked and still have no kind.
                        if (!known.containsKey(network) || known[network] != null) return@synchronized false
                        known[network] = kind
                        true
                    }
                    if (shouldReport) changed(kind)
                }
                override fun onLost(network: Network) {
                    val kind = synchronized(known) {
                        if (!known.containsKey(network)) return@synchronized null
                        // An empty string marks a tracked network with no kind, which keeps it
                        // apart from null, meaning untracked.
                        known.remove(network) ?: ""
                    }
                    // For a network with no kind, changed(null) only restarts the delay and adds
                    // nothing.
                    if (kind != null) changed(kind.ifEmpty { null })
                }
            }
            val req = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build()
            // If registration throws, networkCallback stays null and the next update tries again.
            runCatching { manager.registerNetworkCallback(req, callback) }
                .onSuccess { networkCallback = callback }
        } else if (!connected && current != null) {
            // Cleared before unregistering, so a failed unregister still counts as stopped.
            networkCallback = null
            runCatching { manager.unregisterNetworkCallback(current) }
        }
    }

    // Re-runs itself once the remaining linger time has passed.
    @Synchronized
    fun update(context: Context) {
        val active = GamingRuntime.active()
        updateNetworkWatch(context, active)
        val lingerLeft = GamingRuntime.lingerLeftMillis()
        if (lingerLeft > 0L) {
            val applicationContext = context.applicationContext
            // With 3000 ms of linger left, update runs again after 3500 ms. The application
            // context is captured so the pending post holds no activity.
            main.postDelayed({ update(applicationContext) }, lingerLeft + 500)
        }
        val conn = connection
        if (active && conn == null) {
            val created = object : ServiceConnection {
                override fun onServiceConnected(name: ComponentName, service: IBinder) {}
                override fun onServiceDisconnected(name: ComponentName) {}
            }
            val intent = Intent(context, UiProcessWakeService::class.java)
                .setAction("net.torsaria.mobile.GAMING_KEEP_UI")
            val bound = runCatching {
                // A false result or an exception leaves connection null, so the next update call
                // retries the bind.
                context.applicationContext.bindService(intent, created, Context.BIND_IMPORTANT)
            }.getOrDefault(false)
            if (bound) {
                connection = created
            }
        } else if (!active && conn != null) {
            // Cleared before unbinding, so an unbind that throws cannot leave a stale connection
            // behind.
            connection = null
            runCatching { context.applicationContext.unbindService(conn) }
        }
    }
}
