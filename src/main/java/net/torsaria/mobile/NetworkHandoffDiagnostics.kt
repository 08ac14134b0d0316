/*
 * Keeps a bounded, time-ordered log of VPN service and network handoff events and saves it as JSON
 * in private storage for diagnostics. Callers on any thread pass events to record, which queues
 * them under a lock. A single handler thread drains that queue and adds the current
 * ConnectivityManager view, tunnel counters and observer counters to each event before appending
 * it to an in-memory log. Network-callback and broadcast observers registered by start feed events
 * straight into the log on that same thread. Writes are debounced, and export returns either a
 * live snapshot or the last saved file.
 */
package net.torsaria.mobile

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock

import androidx.core.content.ContextCompat

import java.lang.ref.WeakReference
import java.util.ArrayDeque
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

import kotlin.math.max

import net.torsaria.androidruntime.Androidruntime

import org.json.JSONArray
import org.json.JSONObject

/**
 * Instances come only from get, which keeps one per process; construction starts the handler
 * thread on which drain, append, flush and the observers run.
 */
internal class NetworkHandoffDiagnostics private constructor(context: Context) {
    enum class Core { NONE, XRAY, FERRUM, SING_BOX, MIHOMO, OPENFLUX, UNKNOWN }

    /**
     * Membership of an event in promptEvents, tunEvents or the snapshot set inside append decides
     * its flush delay, whether tunnel counters are captured, and whether repeats are coalesced.
     */
    enum class Event {
        SERVICE_CREATED,
        OBSERVER_REGISTERED,
        OBSERVER_FAILED,
        SERVICE_DESTROYED,
        START_REQUEST,
        SWITCH_REQUEST,
        STOP_REQUEST,
        CONNECT_BEGIN,
        PHYSICAL_AVAILABLE,
        PHYSICAL_LOST,
        PHYSICAL_CAPABILITIES,
        PHYSICAL_LINKS,
        DEFAULT_AVAILABLE,
        DEFAULT_LOST,
        DEFAULT_CAPABILITIES,
        DEFAULT_BLOCKED,
        LEGACY_BROADCAST,
        GROUP_STOP,
        GROUP_START,
        CANDIDATE_START,
        CANDIDATE_FAILED,
        FORWARDING_BEGIN,
        FORWARDING_PASSED,
        FORWARDING_FAILED,
        GROUP_PROVEN,
        ROLLBACK_PROVEN,
        TUN_ESTABLISH_BEGIN,
        TUN_ESTABLISHED,
        RECOVERY_BEGIN,
        RECOVERY_END,
        RECOVERY_FAILED,
        TUN_STOP_BEGIN,
        TUN_STOPPED,
        HANDOFF_SAMPLE,
    }

    /**
     * A higher service value replaces latest; operation, tun and hasRetainedTun must still match
     * latest for scheduled handoff samples to fire.
     */
    data class State(
        val service: Long,
        val operation: Long,
        val core: Core,
        val group: Int,
        val selectedPhysical: Network?,
        val runtimePhysical: Network?,
        val tun: Long,
        val hasRetainedTun: Boolean,
    )

    /**
     * occurredAt is read when the event is recorded, not when it is drained; sampleAfterMs is set
     * only for HANDOFF_SAMPLE entries.
     */
    data class Pending(
        val event: Event,
        val state: State,
        val occurredAt: Long,
        val sampleAfterMs: Long? = null,
        val eventNetwork: Network? = null,
    )

    private val app = context.applicationContext
    private val manager =
        app.getSystemService(ConnectivityManager::class.java)!!
    private val thread = HandlerThread("NorthwindHandoffDiagnostics").apply { start() }
    private val handler = Handler(thread.looper)

    private val queueLock = Any()
    private val pending = ArrayDeque<Pending>()
    /**
     * Guarded by queueLock; it is true from posting a drain until that drain takes its batch, so a
     * burst of record calls posts one drain.
     */
    private var drainPosted = false

    private val store by lazy { PrivateStore(app) }
    private var latest: State? = null
    /**
     * Held weakly so the log does not keep a destroyed VpnService alive; it is read only for the
     * always-on and lockdown flags.
     */
    private var observedService: WeakReference<VpnService>? = null
    /**
     * Service id whose observers are currently registered, or null; callbacks, the receiver and
     * sample runnables compare against it to ignore stale registrations.
     */
    internal var observerService: Long? = null
    private val events = ArrayDeque<JSONObject>()
    /**
     * Running UTF-8 size of the JSON text of every entry in events, adjusted on each add and
     * eviction.
     */
    private var eventBytes = 0
    private var sequence = 0L
    private var networkSequence = 0L
    /**
     * Maps each Network seen to a small stable number for the log, in insertion order so the
     * oldest can be evicted.
     */
    private val networks = LinkedHashMap<Network, Long>()
    private var droppedEvents = 0L
    private var droppedPending = 0L
    private var coalescedEvents = 0L
    private var flushDueAt = 0L
    private var latestTun: JSONObject? = null
    private val samples = mutableListOf<Runnable>()
    /**
     * Last recorded JSON text and time for each coalescible event type.
     */
    private val duplicateSnapshots = LinkedHashMap<Event, Pair<String, Long>>()
    /**
     * Atomic because the public counter methods may be called from any thread, while the values
     * are read on the handler thread.
     */
    private val protectFailures = AtomicLong()
    private val dnsNetworkChanges = AtomicLong()
    private var callback: ConnectivityManager.NetworkCallback? = null
    private var receiver: BroadcastReceiver? = null
    /**
     * These three mirror the default-network callback and are cleared whenever the default network
     * changes or observers are unregistered.
     */
    internal var callbackDefault: Network? = null
    internal var callbackCapabilities: NetworkCapabilities? = null
    internal var callbackBlocked: Boolean? = null
    /**
     * Uses longVersionCode on P and later, otherwise the deprecated int; null if the package
     * lookup throws.
     */
    private val versionCode by lazy {
        runCatching {
            app.packageManager.getPackageInfo(app.packageName, 0).let { info ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else {
                    @Suppress("DEPRECATION")
                    info.versionCode.toLong()
                }
            }
        }.getOrNull()
    }

    /**
     * Only enqueues, stamped with the record-time clock; ConnectivityManager is queried later when
     * append runs, so network fields reflect drain time.
     */
    fun record(event: Event, state: State, eventNetwork: Network? = null) {
        synchronized(queueLock) {
            // Bounded queue: the oldest pending event is dropped on overflow.
            if (pending.size >= MAX_EVENTS) {
                pending.removeFirst()
                droppedPending++
            }
            pending.addLast(Pending(event, state, SystemClock.elapsedRealtime(), null, eventNetwork))
            // A drain already posted will pick this entry up, because it copies the queue under
            // the same lock.
            if (drainPosted) return
            drainPosted = true
            handler.post { drain() }
        }
    }

    /**
     * Clears flushDueAt first so the next scheduleFlush sees no flush pending.
     */
    private val flushTask = Runnable { flushDueAt = 0L; flush() }

    private fun drain() {
            // Copies and clears under the lock, then does the slow work outside it so record
            // callers never wait on ConnectivityManager.
            val batch = synchronized(queueLock) { pending.toList().also { pending.clear(); drainPosted = false } }
            batch.forEach { event ->
                val current = latest
                // latest only moves forward: an event from an older service id is still logged but
                // does not replace a newer state.
                if (current == null || event.state.service >= current.service) latest = event.state
                // A failing append loses just that event; the rest of the batch continues.
                runCatching { append(event) }
            }
    }

    /**
     * Observers call this on the handler thread; draining first keeps queued events ahead of this
     * one and refreshes latest. The event is dropped while no state has been seen.
     */
    internal fun observerEvent(event: Event, eventNetwork: Network? = null) {
        val occurredAt = SystemClock.elapsedRealtime()
        drain()
        val current = latest ?: return
        runCatching { append(Pending(event, current, occurredAt, null, eventNetwork)) }
    }

    private fun append(pending: Pending) {
        val state = pending.state
        // Cache lasts for one event, so each network's capabilities are queried at most once even
        // when it appears in several fields.
        val capabilityCache = LinkedHashMap<Network, NetworkCapabilities?>()
        fun caps(network: Network?): NetworkCapabilities? {
            if (network == null) return null
            if (!capabilityCache.containsKey(network)) {
                capabilityCache[network] = runCatching { manager.getNetworkCapabilities(network) }.getOrNull()
            }
            return capabilityCache[network]
        }
        val activeNetwork = runCatching { manager.activeNetwork }.getOrNull()
        // First network with VPN transport, or null if there is none or the query throws.
        val vpnNetwork =
            runCatching { manager.allNetworks.firstOrNull { caps(it)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true } }
                .getOrNull()
        // Always-on and lockdown flags need Q or later and a service that has not been collected;
        // otherwise both fields are written as null.
        val vpnLifecycle =
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) null
            else runCatching { observedService?.get()?.let { it.isAlwaysOn to it.isLockdownEnabled } }.getOrNull()

        @Suppress("DEPRECATION")
        fun legacy(read: () -> NetworkInfo?): JSONObject {
            val value = runCatching(read)
            val info = value.getOrNull()
            return JSONObject()
                .put("readable", value.isSuccess)
                .put("present", if (value.isSuccess) info != null else JSONObject.NULL)
                .put("connected", info?.isConnected ?: JSONObject.NULL)
                .put("connecting", if (info == null) JSONObject.NULL else info.isConnectedOrConnecting && !info.isConnected)
                .put("available", info?.isAvailable ?: JSONObject.NULL)
                .put(
                    "detailed_state",
                    info?.detailedState?.name ?: JSONObject.NULL,
                )
        }

        // VPN is tested before the physical transports, so a VPN over Wi-Fi reports "vpn"; blocked
        // is filled only for the network the callback reports as default, since that is the only
        // one it tracks.
        fun networkState(network: Network?, current: NetworkCapabilities?): JSONObject =
            JSONObject()
                .put("ordinal", ordinal(network))
                .put(
                    "class",
                    when {
                        current == null -> "unknown"
                        current.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
                        current.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                        current.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                        current.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                        else -> "other"
                    },
                ).put(
                    "validated",
                    current?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ?: JSONObject.NULL,
                ).put(
                    "suspended",
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || current == null) JSONObject.NULL
                    else !current.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED),
                ).put("metered", current?.let { !it.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) } ?: JSONObject.NULL)
                .put(
                    "blocked",
                    (callbackBlocked?.takeIf { network != null && network == callbackDefault } ?: JSONObject.NULL),
                )

        // Sequence and timestamps are added only after the dedupe check, so the comparison sees
        // network and state content alone.
        @Suppress("DEPRECATION")
        val item = JSONObject().put("event", pending.event.name).put("service", state.service)
            .put("operation_revision", state.operation).put("core", state.core.name)
            .put("group", state.group).put("tun_establish", state.tun)
            .put("has_retained_tun", state.hasRetainedTun)
            .put("event_network", networkState(pending.eventNetwork, caps(pending.eventNetwork)))
            .put("selected_physical", networkState(state.selectedPhysical, caps(state.selectedPhysical)))
            .put("runtime_physical", networkState(state.runtimePhysical, caps(state.runtimePhysical)))
            .put("active_network", networkState(activeNetwork, caps(activeNetwork)))
            .put("vpn_network", networkState(vpnNetwork, caps(vpnNetwork)))
            .put("callback_default", networkState(callbackDefault, callbackCapabilities ?: caps(callbackDefault)))
            .put("legacy_active", legacy { manager.activeNetworkInfo })
            .put("legacy_mobile", legacy { manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) })
            .put("legacy_wifi", legacy { manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) })
            .put("always_on", vpnLifecycle?.first ?: JSONObject.NULL)
            .put("lockdown", vpnLifecycle?.second ?: JSONObject.NULL)
            .put("protect_failures", protectFailures.get())
            .put("dns_network_changes", dnsNetworkChanges.get())
        if (
            pending.event in setOf(Event.PHYSICAL_CAPABILITIES, Event.PHYSICAL_LINKS, Event.DEFAULT_CAPABILITIES, Event.DEFAULT_BLOCKED)
        ) {
            val normalized = item.toString()
            val previous = duplicateSnapshots[pending.event]
            // Example: identical DEFAULT_CAPABILITIES text at 10 000 ms and 25 000 ms gives a 15
            // 000 ms gap, under the 30 000 ms window, so the second is only counted; one at 45 000
            // ms gives 35 000 ms and is kept.
            if (previous?.first == normalized && pending.occurredAt - previous.second < DUPLICATE_SNAPSHOT_WINDOW_MS) {
                coalescedEvents++
                return
            }
            // The time is refreshed only when an entry is kept, so the window runs from the last
            // recorded copy, not from the last coalesced one.
            duplicateSnapshots[pending.event] = normalized to pending.occurredAt
        }
        // Sequence advances only for kept events; elapsed_ms against sampled_elapsed_ms shows how
        // long the event waited in the queue.
        item.put("sequence", ++sequence).put("elapsed_ms", pending.occurredAt)
            .put("sampled_elapsed_ms", SystemClock.elapsedRealtime())
            .put("sample_after_ms", pending.sampleAfterMs ?: JSONObject.NULL)
        if (pending.event in tunEvents) {
            latestTun = readTunStats()
            latestTun?.getJSONArray("generations")?.let { values ->
                val result = JSONArray()
                // Keeps the last two generations: with five, indices 3 and 4 are copied; with one,
                // only index 0.
                for (index in max(0, values.length() - 2) until values.length()) result.put(values.getJSONObject(index))
                item.put("tun_counters", JSONObject().put("scope", "all_tun_packets").put("generations", result))
            }
        }
        val encoded = item.toString().encodeToByteArray().size
        // Evicts oldest entries until a slot is free and the new entry fits within three quarters
        // of MAX_BYTES (98 304 bytes), leaving room for the snapshot header.
        while (events.isNotEmpty() && (events.size >= MAX_EVENTS || eventBytes + encoded > MAX_BYTES * 3 / 4)) {
            eventBytes -= events.removeFirst().toString().encodeToByteArray().size
            droppedEvents++
        }
        events += item
        eventBytes += encoded
        // Samples start only if the proving event belongs to the service and operation that latest
        // still holds.
        val current = latest?.takeIf { it.service == state.service && it.operation == state.operation }
        if (
            current != null &&
                pending.event in listOf(Event.GROUP_PROVEN, Event.ROLLBACK_PROVEN)
        ) scheduleSamples(state)
        // Stops pending samples when the current service or operation begins tearing down.
        if (
            state.service == latest?.service && state.operation == latest?.operation && pending.event in
                listOf(Event.GROUP_STOP, Event.TUN_STOP_BEGIN, Event.SERVICE_DESTROYED)
        ) cancelSamples()
        // Prompt events flush after 500 ms, all others after 120 s.
        scheduleFlush(if (pending.event in promptEvents) FLUSH_DELAY_MS else ROUTINE_FLUSH_DELAY_MS)
    }

    private fun scheduleFlush(delay: Long) {
        val due = SystemClock.uptimeMillis() + delay
        // Keeps the earliest due time: a routine flush due at t+120000 is replaced by a prompt one
        // at t+500, but not the reverse.
        if (flushDueAt != 0L && flushDueAt <= due) return
        handler.removeCallbacks(flushTask)
        flushDueAt = due
        // uptimeMillis is used because postAtTime runs on that clock.
        handler.postAtTime(flushTask, due)
    }

    private fun scheduleSamples(state: State) {
        cancelSamples()
        // Five one-shot samples after 1 s, 3 s, 10 s, 30 s and 120 s; starting again cancels any
        // earlier set.
        for (delay in listOf(1_000L, 3_000L, 10_000L, 30_000L, 120_000L)) {
            // Each sample drains first, then fires only if the same service is still observed and
            // latest has the same service, operation and tun with the tunnel still retained.
            Runnable { drain(); val current = latest; if (observerService != state.service || current == null || current.service != state.service || current.operation != state.operation ||
                    current.tun != state.tun || !current.hasRetainedTun) return@Runnable
                runCatching {
                    append(Pending(Event.HANDOFF_SAMPLE, current, SystemClock.elapsedRealtime(), delay, null))
                }
            }.also { samples += it; handler.postDelayed(it, delay) }
        }
    }

    private fun cancelSamples() {
        samples.forEach(handler::removeCallbacks)
        samples.clear()
    }

    /**
     * Rebuilt after each eviction so the final text, header included, stays within MAX_BYTES.
     */
    private fun snapshot(): JSONObject {
        fun value() = JSONObject().put("schema", 1).put("observer", "self_uid").put("android_sdk", Build.VERSION.SDK_INT)
            .put("app_version_code", versionCode ?: JSONObject.NULL).put("dropped_events", droppedEvents)
            .put("dropped_pending", synchronized(queueLock) { droppedPending }).put("coalesced_events", coalescedEvents)
            .put("tun_latest", latestTun ?: JSONObject.NULL).put("events", JSONArray(events.toList()))
        var result = value()
        while (result.toString().encodeToByteArray().size > MAX_BYTES && events.isNotEmpty()) {
            eventBytes -= events.removeFirst().toString().encodeToByteArray().size
            droppedEvents++
            result = value()
        }
        return result
    }

    private fun exportNow(): JSONObject? {
            drain()
            // With nothing in memory, the saved file is returned as is; a read or parse failure
            // gives null.
            if (events.isEmpty()) return runCatching {
                store.read(PATH, MAX_BYTES)?.decodeToString()?.let(::JSONObject)
            }.getOrNull()
            latestTun = readTunStats()
            // Refreshes tunnel stats first, then writes with verification and reports whether that
            // write succeeded.
            val verified = flush(verified = true)
            return snapshot().put("persistence_verified", verified)
    }

    /**
     * Runs inline on the handler thread to avoid waiting on itself; elsewhere it posts and waits
     * up to 5 s, returning null on timeout or failure.
     */
    private fun exportSnapshot(): JSONObject? =
        if (Looper.myLooper() == thread.looper) exportNow()
        else CompletableFuture<JSONObject?>().also { result ->
            handler.post {
                runCatching { exportNow() }.fold({ result.complete(it) }, { result.completeExceptionally(it) })
            }
        }.runCatching { get(5, TimeUnit.SECONDS) }.getOrNull()

    /**
     * Cancels any scheduled flush; an empty log writes nothing yet counts as success.
     */
    private fun flush(verified: Boolean = false): Boolean {
        handler.removeCallbacks(flushTask)
        flushDueAt = 0L
        return runCatching {
            if (events.isEmpty()) return@runCatching
            if (verified) store.jsonWriteVerified(PATH, snapshot()) else store.jsonWrite(PATH, snapshot())
        }.isSuccess
    }

    fun dnsNetworkChanged() {
        dnsNetworkChanges.incrementAndGet()
    }

    fun protectFailed() {
        protectFailures.incrementAndGet()
    }

    /**
     * SERVICE_CREATED goes through the queue, and the observer setup is posted after it, so the
     * drain inside observerEvent logs it before the registration result.
     */
    fun start(state: State, service: VpnService) {
            record(Event.SERVICE_CREATED, state)
            handler.post {
                // Tears down any earlier service's observers before taking over; setting latest
                // here lets observer events log even before the queue is drained.
                unregister(); observerService = state.service; observedService = WeakReference(service); latest = state
                val observedCallback = ObservingNetworkCallback(this, state.service)
                val observedReceiver = ObservingReceiver(this, state.service)
                val callbackRegistered = runCatching {
                    // Passing the handler makes callbacks arrive on the diagnostics thread.
                    manager.registerDefaultNetworkCallback(observedCallback, handler)
                    callback = observedCallback
                }.isSuccess
                val broadcastRegistered = runCatching {
                    @Suppress("DEPRECATION")
                    ContextCompat.registerReceiver(
                        app,
                        observedReceiver,
                        IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION),
                        null,
                        handler,
                        ContextCompat.RECEIVER_NOT_EXPORTED,
                    )
                    receiver = observedReceiver
                }.isSuccess
                // OBSERVER_REGISTERED only when both registrations succeeded; either failure gives
                // OBSERVER_FAILED.
                observerEvent(
                    if (callbackRegistered && broadcastRegistered) Event.OBSERVER_REGISTERED
                    else Event.OBSERVER_FAILED,
                )
        }
    }

    fun stop(state: State) {
        record(Event.SERVICE_DESTROYED, state)
        handler.post {
            // Unregisters only if this service still owns the observers, so a stop that arrives
            // after a newer start leaves the newer observers in place.
            if (observerService == state.service) unregister()
            flush()
        }
    }

    private fun unregister() {
        // Samples are cancelled first, and clearing observerService makes any callback still
        // arriving return early.
        cancelSamples()
        observerService = null; observedService = null
        callback?.let { runCatching { manager.unregisterNetworkCallback(it) } }
        receiver?.let { runCatching { app.unregisterReceiver(it) } }
        callback = null; receiver = null; callbackDefault = null; callbackCapabilities = null; callbackBlocked = null
    }

    private fun ordinal(network: Network?): Any {
        if (network == null) return JSONObject.NULL
        return networks.getOrPut(network) { ++networkSequence }.also {
            // Map is capped at 128 by dropping the oldest insertion; a network seen again after
            // eviction gets a new number.
            if (networks.size > 128) networks.remove(networks.keys.first())
        }
    }

    private fun readTunStats(): JSONObject? = runCatching {
        val raw = Androidruntime.networkDiagnostics()
        // Rejects text over 32 768 characters, any schema other than 1, or more than 16
        // generations; any failure makes the whole result null.
        check(raw.length <= 32 * 1024); val source = JSONObject(raw)
        check(source.optInt("schema") == 1); val generations = source.getJSONArray("generations")
        check(generations.length() <= 16)
        val array = JSONArray()
        for (index in 0 until generations.length()) {
            val old = generations.getJSONObject(index)
            // engine and stack values outside the fixed allowlists become "unknown".
            val next = JSONObject().put("engine", old.optString("engine").takeIf { it in setOf("xray", "xray-tun", "ferrum", "sing-box", "mihomo", "openflux", "unknown") } ?: "unknown")
                .put("stack", old.optString("stack").takeIf { it in setOf("gvisor", "system", "mixed", "mips", "unknown") } ?: "unknown")
            tunNumbers.forEach {
                val number = old.opt(it) as? Number
                // Only non-negative Int or Long values are kept; doubles, negatives and missing
                // keys are written as null.
                val value = number?.takeIf { value -> value is Int || value is Long }?.toLong()?.takeIf { value -> value >= 0 } 
                next.put(it, value ?: JSONObject.NULL)
            }
            array.put(next)
        }
        JSONObject().put("schema", 1).put("scope", "all_tun_packets").put("generations", array)
    }.getOrNull()

    companion object {
        private const val PATH = "Diagnostics/network-handoff.json"
        private const val MAX_BYTES = 128 * 1024
        private const val MAX_EVENTS = 128
        private const val FLUSH_DELAY_MS = 500L
        private const val ROUTINE_FLUSH_DELAY_MS = 120_000L
        private const val DUPLICATE_SNAPSHOT_WINDOW_MS = 30_000L
        private val promptEvents = setOf(
            Event.SERVICE_DESTROYED, Event.CANDIDATE_FAILED, Event.FORWARDING_FAILED,
            Event.GROUP_PROVEN, Event.ROLLBACK_PROVEN, Event.RECOVERY_FAILED, Event.TUN_STOPPED,
        )
        private val tunNumbers = listOf("generation", "created_at_ms", "closing_at_ms", "closed_at_ms", "rx_packets", "rx_ipv4_tcp", "rx_ipv6_tcp", "rx_syn", "rx_ack", "rx_rst", "rx_unparsed", "tx_packets_attempted", "tx_packets_accepted", "tx_rst_attempted", "tx_rst_accepted", "tx_rst_acceptance_unknown", "tx_write_errors", "tx_partial_writes", "tx_unparsed", "closing_tx_rst_attempted", "closing_tx_rst_accepted")
        private val tunEvents = setOf(Event.GROUP_STOP, Event.GROUP_START, Event.CANDIDATE_FAILED, Event.FORWARDING_PASSED,
            Event.FORWARDING_FAILED, Event.GROUP_PROVEN, Event.ROLLBACK_PROVEN, Event.TUN_ESTABLISH_BEGIN, Event.TUN_ESTABLISHED, Event.TUN_STOP_BEGIN, Event.TUN_STOPPED, Event.HANDOFF_SAMPLE)
        private val serviceSequence = AtomicLong()
        @Volatile
        private var shared: NetworkHandoffDiagnostics? = null

        // Double-checked creation; shared is volatile so other threads see the finished instance.
        fun get(context: Context): NetworkHandoffDiagnostics = shared ?: synchronized(this) {
            shared ?: NetworkHandoffDiagnostics(context.applicationContext).also { shared = it }
        }

        fun nextService(): Long = serviceSequence.incrementAndGet()

        fun core(backend: String?, provider: String? = null): Core =
            when (backend) {
                "xray_bridge", "composite_xray_bridge", "xray_tun" -> if (provider == "ferrum") Core.FERRUM else Core.XRAY
                "sing_box_direct" -> Core.SING_BOX
                "mihomo_bridge" -> Core.MIHOMO
                "open_flux_bridge" -> Core.OPENFLUX
                null -> Core.NONE
                else -> Core.UNKNOWN
            }

        fun export(context: Context): JSONObject? {
            // Uses the live instance when one exists; otherwise reads the saved file without
            // creating one.
            shared?.let { return it.exportSnapshot() }
            return runCatching {
                PrivateStore(context).read(PATH, MAX_BYTES)?.decodeToString()?.let(::JSONObject)
            }.getOrNull()
        }
    }
}
