/*
 * Runs the VPN tunnel as an Android VpnService and also acts as the Platform the native runtime
 * calls back into, for opening the TUN, protecting sockets, finding connection owners and
 * resolving hosts. Start, switch and stop requests enter through dispatch and onStartCommand. Each
 * accepted operation bumps the process-wide operationRevision under lifecycleGate, and the work
 * then runs on the single-thread worker: start loads the snapshot, startGroup walks the group's
 * candidates, and each candidate is stopped, prepared, run and checked for forwarding. Network
 * callbacks, the captive-portal watch, failover probes, sleep pauses and dynamic-config switches
 * re-enter startGroup or stopRuntime with the revision they captured, and requireCurrent turns a
 * moved revision into the SUPERSEDED error. publish rewrites the shared record,
 * Status/current.json and the notification, while manager.json keeps what runs so that background
 * starts can repeat it.
 */
package net.torsaria.mobile

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import android.os.Process
import android.os.SystemClock

import androidx.core.content.ContextCompat

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

import net.torsaria.androidruntime.Androidruntime
import net.torsaria.androidruntime.Platform

import org.json.JSONArray
import org.json.JSONObject

/**
 * The tunnel of the ":vpn" process and the Platform of the runtime. Every state change runs on
 * the single worker under lifecycleGate; operationRevision marks each accepted operation so that
 * captured jobs can tell they are stale.
 */
class TorsaRiaVpnService : VpnService(), Platform {
    /**
     * Holds the revision, the elapsedRealtime start and the physical network of a recovery in
     * progress; recoverNetwork clears it in its finally block only when the revision still
     * matches, so a newer recovery's record survives.
     */
    class NetworkRecovery(val revision: Long, val startedAt: Long, val network: Network?)

    /**
     * attempt drives the backoff in scheduleGroupRetry, and task is the scheduled retry that
     * recoverNetwork cancels before it runs again.
     */
    class NetworkGroupRetry(val revision: Long, val attempt: Int, val task: ScheduledFuture<*>?)

    /**
     * Chooses how a background start behaves: SYSTEM failures stay silent, UPDATE starts are
     * dropped when the revision moved, and TILE, WIDGET and WEAR carry a saved request.
     */
    enum class StartTrigger { BOOT, UPDATE, TILE, WIDGET, WEAR, SYSTEM }

    /**
     * revision is captured when the intent arrives; for UPDATE it comes from the intent extra and
     * must still equal operationRevision when the start runs.
     */
    class BootStart(val trigger: StartTrigger, val revision: Long, val request: JSONObject? = null)

    /**
     * token comes from failover.nextArm() and operation is the revision at arming time;
     * FailoverProbeWorks checks both before and after the probe.
     */
    class FailoverProbe(val token: Long, val operation: Long)

    /**
     * revision comes from the runtime's trafficStats (-1 when absent), and txTotal and rxTotal are
     * the cumulative uplink and downlink totals.
     */
    data class TrafficCounterSnapshot(val revision: Long, val txTotal: Long, val rxTotal: Long)

    /**
     * Built by prepareUpdateRestore; requiresVpnConsent is false only when proxy-only mode is
     * selected, because no TUN is then needed.
     */
    class UpdateRestore(val requiresVpnConsent: Boolean, val revision: Long)

    /**
     * launched runs once the service accepts the request, id keys the shared requests map carried
     * in the intent, and result is completed by the worker when the operation ends or fails.
     */
    private class Request(
        val action: String,
        val args: JSONObject,
        val launched: () -> Unit,
        val id: String = UUID.randomUUID().toString(),
        val result: CompletableFuture<Unit> = CompletableFuture(),
    )

    /**
     * Set on an older instance when a new one is created, and on destroy; requireCurrent then
     * rejects every job of that instance even if the revision still matches.
     */
    @Volatile
    var cancelled = false

    /**
     * Set by every stop path before the revision bump so status reports "disconnecting"; start
     * clears it, and a failed stop clears it while an activation remains.
     */
    @Volatile
    var teardownRequested = false

    /**
     * Revision of the running activation, used by network and pause handlers to restart it; null
     * means nothing to recover. Pause paths give it a fresh revision so that older jobs become
     * stale.
     */
    var runtimeRevision: Long? = null
    var tun: ParcelFileDescriptor? = null
    var activeCandidate: JSONObject? = null
    var payload: JSONObject? = null
    var currentGroup: JSONObject? = null
    /**
     * True only after the forwarding check succeeded; recoverNetwork keeps an unchanged group only
     * when this holds, and forces a restart otherwise.
     */
    var currentGroupProven = false
    /**
     * resumeAfterSleep ignores a wake whose revision is not this value.
     */
    val screenRevision = AtomicLong()

    /**
     * elapsedRealtime before which the first traffic sample must not run; updateTrafficRefresh
     * turns it into the initial delay.
     */
    @Volatile
    var wakeRefreshNotBefore = 0L

    var networkRecovery: NetworkRecovery? = null
    /**
     * Set when the network rule chose a direct connection: the runtime is stopped and pausedPolicy
     * keeps the snapshot so that a later network change can pick a group again.
     */
    var networkPaused = false
    var pausedPolicy: JSONObject? = null
    var sleepPaused = false
    /**
     * The pause JSON (id, captive flag, copy of the activation). While it is set, network changes
     * and re-evaluation leave the tunnel down.
     */
    var manualPause: JSONObject? = null
    /**
     * elapsedRealtime of the last router presence probe started by groupFor.
     */
    var lastRouterHeartbeatProbeAt = 0L
    var networkGroupRetry: NetworkGroupRetry? = null
    /**
     * Index into the failover chain plus the probe state; start resets it only when the
     * activation's sha256 changes.
     */
    internal val failover = ConfigFailover()

    @Volatile
    var appliedAppsPolicy: JSONObject? = null

    /**
     * Registered in onCreate for screen, unlock and location-mode broadcasts, and unregistered in
     * onDestroy only if registration got that far.
     */
    private val screenReceiver = ScreenReceiver(this)
    private var receiverRegistered = false
    private var physicalCallback: ConnectivityManager.NetworkCallback? = null
    private var captiveCallback: ConnectivityManager.NetworkCallback? = null
    private var appOpsListener: AppOpsManager.OnOpChangedListener? = null

    /**
     * Best non-VPN Internet network, written only from physicalChanged and the initial lookup;
     * read without the lock by Platform calls and status.
     */
    @Volatile
    private var physical: Network? = null

    /**
     * A SIM change re-evaluates the network-auto group through refreshNetworkPolicy.
     */
    private val simCards = SimCardsObserver(this) { refreshNetworkPolicy() }

    /**
     * True between Androidruntime.start and stop; stopEngine and stopRuntime check it so the
     * engine is stopped once and DpiBypass hears of it once.
     */
    private var runtimeStarted = false
    private var runtimeHome: String? = null
    private var candidateIndex: Int? = null
    /**
     * Set when a candidate is retried without the overlay; snapshotOverlay returns null while it
     * is set, and startGroup resets it for each group.
     */
    private var overlayError: String? = null
    private var transparentSession = false
    /**
     * The notification switch receipt, reused while the revision and sha256 match; stopRuntime
     * clears it when the tunnel closes.
     */
    private var notificationReceipt: JSONObject? = null
    /**
     * Set when a candidate was kept unproven with the screen off; recheckDeferredValidation
     * repeats the check once on wake.
     */
    private var deferredValidation = false
    private var trafficTask: ScheduledFuture<*>? = null
    private var lastTraffic: TrafficCounterSnapshot? = null
    private val degradation = TunnelDegradationTracker()
    private val idleMemory = AndroidIdleMemoryPolicy()
    private var dynamic: DynamicConfigController? = null
    /**
     * Bumped by each start and by cancelDynamicRecovery; a dynamic binding with an older epoch
     * fails dynamicIsCurrent.
     */
    private val dynamicEpoch = AtomicLong()
    /**
     * The update start waiting for the host to finish loading; retryPendingUpdate stops polling
     * once this no longer refers to its boot.
     */
    private var pendingUpdate: BootStart? = null
    private val diagnostics by lazy { NetworkHandoffDiagnostics.get(this) }
    private val serviceId = NetworkHandoffDiagnostics.nextService()

    private val connectivity: ConnectivityManager
        get() = getSystemService(ConnectivityManager::class.java)!!

    /**
     * Claims the shared instance under the lock before anything else, so jobs already queued by an
     * older instance fail requireCurrent through its cancelled flag.
     */
    override fun onCreate() {
        super.onCreate()
        synchronized(lifecycleGate) {
            instance?.takeIf { it !== this }?.cancelled = true
            instance = this
        }
        // Runs on the worker, so it is ordered before any start this instance queues later.
        worker.execute { VpnProcessExits.journalPrevious(this) }
        dynamic = DynamicConfigController(this, this)
        ContextCompat.registerReceiver(
            this,
            screenReceiver,
            IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_ON)
                addAction(Intent.ACTION_SCREEN_OFF)
                addAction(Intent.ACTION_USER_PRESENT)
                addAction(LocationManager.MODE_CHANGED_ACTION)
            },
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        receiverRegistered = true
        // Watches networks and seeds physical before the first start, so openTun and groupFor see
        // a network.
        watchPhysicalNetworks()
        simCards.start()
        simCards.setEnabled(true)
        watchAppOps()
    }

    /**
     * The notification is posted first because a service started with startForegroundService must
     * post it, even when the intent turns out to be stale.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A service started with startForegroundService must post its notification first, even
        // when it ends up doing nothing.
        runCatching { foreground(notificationTitle()) }
        // Remembers the system always-on state on each start; alwaysOn() reports it to callers
        // without a service reference.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) alwaysOnSeen = isAlwaysOn
        when (val action = intent?.action) {
            ACTION_START, ACTION_SWITCH, ACTION_STOP -> {
                // remove consumes the request, so a second intent with the same id finds nothing.
                // A missing request or an action mismatch only retires an idle service.
                val request = intent.getStringExtra(EXTRA_REQUEST_ID)?.let(requests::remove)
                if (request == null || request.action != action) retireIfIdle() else accept(request)
            }
            // A boot start uses the current revision, so it runs unless another operation comes
            // first.
            ACTION_BOOT_START -> beginBootStart(StartTrigger.BOOT, operationRevision.get())
            // The default -1 never matches, because operationRevision starts at 0 and only grows,
            // so an update intent without the extra is abandoned.
            ACTION_UPDATE_START -> beginBootStart(StartTrigger.UPDATE, intent.getLongExtra("updateRevision", -1L))
            ACTION_TILE_START -> savedStart(StartTrigger.TILE, intent.getStringExtra("request"))
            ACTION_WIDGET_START -> savedStart(StartTrigger.WIDGET, intent.getStringExtra("request"))
            ACTION_WEAR_START -> savedStart(StartTrigger.WEAR, intent.getStringExtra("request"))
            // A null action or the VpnService interface action is a start by the system, such as
            // always-on, and is treated as a silent saved start.
            null, SERVICE_INTERFACE -> beginBootStart(StartTrigger.SYSTEM, operationRevision.get())
            else -> retireIfIdle()
        }
        // START_NOT_STICKY: after the process is killed the system does not recreate the service
        // just to deliver a null intent.
        return START_NOT_STICKY
    }

    /**
     * Bumps the revision so that every in-flight job is superseded, then stops with reason
     * "revoke", which skips the always-on check and runs transparent-proxy cleanup.
     */
    override fun onRevoke() {
        val revision = synchronized(lifecycleGate) {
            teardownRequested = true
            operationRevision.incrementAndGet()
        }
        // Cancels any router probe in progress so the worker is not held up before the stop job
        // runs.
        RouterPresenceProbe.cancelActiveProbe()
        worker.execute {
            runCatching { stop(JSONObject(), revision, "revoke") }
        }
    }

    /**
     * Marks this instance cancelled and releases the receivers and callbacks on the calling
     * thread; only the TUN close is queued on the worker.
     */
    override fun onDestroy() {
        synchronized(lifecycleGate) {
            cancelled = true
            if (instance === this) instance = null
        }
        if (receiverRegistered) runCatching { unregisterReceiver(screenReceiver) }
        receiverRegistered = false
        unwatchPhysicalNetworks()
        simCards.stop()
        disarmCaptiveWatch()
        appOpsListener?.let { listener ->
            runCatching { getSystemService(AppOpsManager::class.java)?.stopWatchingMode(listener) }
        }
        dynamic?.stop()
        worker.execute {
            synchronized(lifecycleGate) {
                // Closes the TUN only if no newer instance took over, because a new instance may
                // already own the shared state.
                if (instance == null && tun != null) stopRuntime(retainTun = false)
            }
        }
        super.onDestroy()
    }

    // ---- requests: start, switch and stop ----

    private fun accept(request: Request) {
        // The STOP flag is set inside the same lock as the bump, so status never shows the new
        // revision without "disconnecting".
        val revision = synchronized(lifecycleGate) {
            if (request.action == ACTION_STOP) teardownRequested = true
            operationRevision.incrementAndGet()
        }
        // Cancels a running router probe so the queued operation does not wait behind it.
        RouterPresenceProbe.cancelActiveProbe()
        // launched runs on the calling thread before the work is queued; its failures are ignored
        // so the operation still runs.
        runCatching(request.launched)
        worker.execute {
            try {
                when (request.action) {
                    // A STOP without a reason counts as "user", which makes stop check that
                    // always-on permits the disconnect.
                    ACTION_STOP -> stop(request.args, revision, request.args.optString("reason").ifEmpty { "user" })
                    else -> connect(request.args, revision)
                }
                request.result.complete(Unit)
            } catch (error: Exception) {
                // A stop that failed leaves the activation in place, so the disconnecting flag is
                // cleared and status shows the real phase again.
                if (request.action == ACTION_STOP) synchronized(lifecycleGate) {
                    if (activation != null) teardownRequested = false
                }
                request.result.completeExceptionally(error)
                // The failed operation may have left the service with nothing to run, so the idle
                // check runs for its revision.
                retireIfIdle(revision)
            }
        }
    }

    private fun requireCurrent(revision: Long) {
        // Throws the SUPERSEDED message, which callers match by text to tell a stale job from a
        // real failure.
        if (operationRevision.get() != revision || cancelled) throw IllegalStateException(SUPERSEDED)
    }

    private fun requireExpected(args: JSONObject) {
        // Requests without expectedGeneration are not checked; the others must name the applied
        // activation's generation, relativePath and sha256, and with no activation they are
        // rejected.
        if (!args.has("expectedGeneration")) return
        val applied = activation
        (applied != null && applied.optLong("generation") == args.optLong("expectedGeneration") &&
            applied.optString("relativePath") == args.optString("expectedRelativePath") &&
            applied.optString("sha256") == args.optString("expectedSHA256")) || throw IllegalStateException(SUPERSEDED)
    }

    private fun connect(args: JSONObject, revision: Long) {
        // Both checks run under the lock so the revision and activation cannot change between
        // them.
        synchronized(lifecycleGate) {
            requireCurrent(revision)
            requireExpected(args)
        }
        val receipt = args.optJSONObject("nativeAction")
        // allowPreviousGeneration is needed because accept already bumped operationRevision once
        // for this very request.
        receipt?.let { NativeActions.validate(this, it, allowPreviousGeneration = true) }
        args.optJSONObject("notificationSwitch")?.let { validateNotificationSwitch(it, allowPreviousGeneration = true) }
        // force = true lets an explicit user start through even when the stop guard would block
        // automatic starts.
        AndroidStopGuard.acceptStart(this, force = true)
        val next = activationOf(args)
        start(next, revision)
        // The receipt is committed only after start returned, so it is bound to the activation
        // that actually runs.
        receipt?.let { NativeActions.commit(this, it, next).getOrThrow() }
    }

    private fun activationOf(args: JSONObject): JSONObject {
        // Deep copy through a string round trip, then the one-shot keys are stripped so the stored
        // activation, its comparisons and manager.json carry no request tokens.
        val next = JSONObject(args.toString())
        for (key in TRANSIENT_KEYS) next.remove(key)
        return next
    }

    /**
     * Stops the runtime and the tunnel under an AndroidStopGuard lease. The lease is withdrawn
     * when the stop fails, so the saved start stays allowed.
     */
    private fun stop(args: JSONObject, revision: Long, reason: String) {
        // Only a user stop is refused under always-on; revoke, cleanup and internal reasons pass.
        if (reason == "user") requireUserDisconnectAllowed()
        synchronized(lifecycleGate) {
            requireCurrent(revision)
            requireExpected(args)
        }
        // The lease is staged and completed on success and withdrawn on any exception, which is
        // then rethrown to accept.
        val lease = AndroidStopGuard.begin(this, revision, reason)
        try {
            AndroidStopGuard.awaitMarker(lease)
            WearBridge.publishBeforeStop(this)
            AndroidStopGuard.stage(lease, "runtime")
            // All run state is cleared in one locked block, so status never sees a stopped runtime
            // with an activation still set.
            synchronized(lifecycleGate) {
                stopRuntime(retainTun = false)
                disarmCaptiveWatch()
                failover.reset()
                manualPause = null
                sleepPaused = false
                networkPaused = false
                pausedPolicy = null
                networkRecovery = null
                networkGroupRetry?.task?.cancel(false)
                networkGroupRetry = null
                runtimeRevision = null
                activation = null
                payload = null
            }
            // Transparent-proxy leftovers are cleaned only when the system revoked the VPN or a
            // cleanup asked for it.
            if (reason == "revoke" || reason == "cleanup") runCatching { TransparentProxy.cleanup(this) }
            // manager.json itself is kept, so a later saved start can run again; only the pause
            // flags go.
            updateManager { it.remove("manualPause"); it.remove("sleepPaused") }
            publish("disconnected")
            AndroidStopGuard.stage(lease, "stopped")
            AndroidStopGuard.complete(lease)
        } catch (error: Exception) {
            AndroidStopGuard.withdraw(lease)
            throw error
        }
        // Reached only on success; the failure path in accept calls the idle check itself.
        retireIfIdle(revision)
    }

    fun stopTunnel(reason: String, restart: Boolean = false, revision: Long? = null) {
        // Without restart: a revision that moved makes this a no-op, otherwise a new operation
        // stops everything and failures are swallowed.
        if (!restart) {
            val stopRevision = synchronized(lifecycleGate) {
                if (revision != null && revision != operationRevision.get()) return
                teardownRequested = true
                operationRevision.incrementAndGet()
            }
            runCatching { stop(JSONObject(), stopRevision, reason) }
            return
        }
        // With restart: the engine stops but the TUN stays, and the same activation starts under a
        // new revision; start's failStart publishes any error.
        val (next, restartRevision) = synchronized(lifecycleGate) {
            if (revision != null && revision != operationRevision.get()) return
            val applied = activation ?: return
            stopRuntime(retainTun = true)
            applied to operationRevision.incrementAndGet()
        }
        runCatching { start(next, restartRevision) }
    }

    /**
     * A start that failed after it took over leaves nothing running: the record says why.
     */
    private fun failStart(error: Throwable) {
        // A superseded start leaves the state alone, because a newer operation already owns it.
        if (error.message == SUPERSEDED) return
        synchronized(lifecycleGate) {
            stopRuntime(retainTun = false)
            activation = null
            payload = null
            runtimeRevision = null
        }
        // The error is scrubbed and cut to 512 characters before it goes into the record.
        publish("error") { put("error", PrivateStore(this@TorsaRiaVpnService).scrub(error.reason() ?: "Не удалось подключить VPN").take(512)) }
    }

    private fun retireIfIdle(rejected: Long = operationRevision.get()) {
        // Queued on the worker so the decision is made after every job already queued; rejected
        // defaults to the revision current at call time.
        worker.execute {
            if (RetireIdleLaunchIdle(this, rejected).invoke()) {
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
    }

    // ---- the tunnel engine ----

    /**
     * Applies an activation: loads and restores its snapshot, picks the group for the current
     * network and starts its candidates one after another.
     */
    private fun start(next: JSONObject, revision: Long) {
        // The snapshot is loaded and restored outside the lock because it reads files.
        val store = PrivateStore(this)
        val base = store.loadSnapshot(next)
        val snapshot = DynamicConfigController.restore(this, next, base)
        val previous = synchronized(lifecycleGate) {
            requireCurrent(revision)
            val before = activation
            // Dynamic outcomes and the failover position reset only for a new activation or a
            // changed sha256; a restart of the same activation keeps its failover index.
            if (before == null || before.optString("sha256") != next.optString("sha256")) {
                DynamicConfigController.resetOutcomesForActivation()
                failover.reset()
            }
            activation = next
            payload = snapshot
            runtimeRevision = revision
            manualPause = null
            sleepPaused = false
            networkPaused = false
            pausedPolicy = null
            teardownRequested = false
            // Invalidates every dynamic binding taken for the previous run.
            dynamicEpoch.incrementAndGet()
            before
        }
        // Only a start from nothing replaces the record; a switch keeps it, so connected_at
        // survives into the next "connected" record.
        if (previous == null) {
            record = JSONObject().put("phase", "candidate_starting").put("startup_pending", true)
        }
        val group = try {
            selectGroup(snapshot)?.also { startGroup(it, revision) }
        } catch (error: Exception) {
            // The group failure is recorded before it is rethrown to the caller, which completes
            // the request future with it.
            failStart(error)
            throw error
        }
        // manager.json is written even when the network rule selects a direct connection, so
        // background starts still know the activation.
        writeManager(next, snapshot)
        if (group == null) {
            // No group means the rule for this network is a direct connection: the tunnel closes
            // and the service waits for a network change.
            pauseForNetwork(snapshot, revision)
            return
        }
        SamsungLiveUpdates.recordConnection(this)
        runCatching { AndroidBridge.notifySamsungLiveUpdatesChanged() }
        BootConnect.clearFailures(this)
        // Does nothing unless the snapshot defines a failover chain.
        armFailoverWatch()
        dynamic?.updatePolicy()
    }

    private fun selectGroup(snapshot: JSONObject): JSONObject? {
        // With a chain, failover.index picks the group, and an index past the end falls back to
        // the first (index 3 in a two-group chain gives group 0); without a chain the network-auto
        // rules decide.
        val chain = ConfigFailover.chain(snapshot)
        if (chain != null) return chain.getOrElse(failover.index) { chain.first() }
        return groupFor(snapshot, false)
    }

    /**
     * Starts the group's candidates in order until one forwards traffic. The tunnel stays up
     * between candidates, and the record names the candidate being tried.
     */
    private fun startGroup(group: JSONObject, revision: Long, retainTun: Boolean = false) {
        // A null payload means a stop already ran, so this start is stale.
        val snapshot = payload ?: throw IllegalStateException(SUPERSEDED)
        val store = PrivateStore(this)
        val preferences = RuntimePreferences.read(this)
        val proxyOnly = ProxyOnly.selected(this)
        val transparent = TransparentProxy.selected(snapshot)
        val selection = group.getJSONObject("selection")
        synchronized(lifecycleGate) {
            requireCurrent(revision)
            currentGroup = group
            currentGroupProven = false
            overlayError = null
        }
        // "switching" when a candidate is already running, so status tells a change of server from
        // a first connection.
        val starting = if (activeCandidate != null) "switching" else "candidate_starting"
        publish(starting) {
            put("generation", snapshot.optLong("generation"))
            put("selection_key", selection.optString("key"))
            put("selection_title", selection.optString("title"))
            put("selection_location", selection.opt("location") ?: JSONObject.NULL)
            put("proxy_only", proxyOnly)
            put("transparent_proxy", transparent)
            put("recovery_armed", activeCandidate != null)
            put("tun_retained", tun != null)
            put(OVERLAY, RuntimeOverlay.status(snapshot.optJSONObject(OVERLAY), false))
        }
        diagnosticsEvent(NetworkHandoffDiagnostics.Event.GROUP_START)
        // The session policies are written into the shared payload, so later readers of the
        // snapshot see them too.
        snapshot.put(DpiRouting.SESSION_POLICY, DpiBypass.sessionPolicy(preferences))
        snapshot.put(ConnectionLog.SESSION_POLICY, preferences.connectionLog)
        ConnectionLog.begin(this, snapshot, group)
        runCatching { DynamicConfigController.journal(snapshot)?.let { store.appendDiagnostic("dynamic_config runtime $it") } }
        TailscaleNode.ensure(this, store, snapshot, StartGroupRepublish(this))
        // IPv6 dial planning is skipped in proxy-only mode, and no decision is made without a
        // physical network; "direct" means that network is the system's active one.
        val plan = if (proxyOnly) null else Ipv6Dial.parse(group)
        val decision = plan?.let { parsed ->
            physical?.let { network ->
                val direct = network == connectivity.activeNetwork
                Ipv6Dial.decide(
                    parsed,
                    Ipv6TcpSocketBinder(direct, network, this),
                    Ipv6UdpSocketBinder(direct, this, network),
                ) { !StartGroupRevisionMovedFirst(revision).invoke() }
            }
        }
        val candidates = group.getJSONArray("candidates")
        var failure: Exception? = null
        var index = 0
        // index moves on only after a failure that is not an overlay retry; an overlay failure
        // repeats the same index once, because overlayError is then set.
        while (index < candidates.length()) {
            requireCurrent(revision)
            publish(starting) { put("candidate_index", index) }
            diagnosticsEvent(NetworkHandoffDiagnostics.Event.CANDIDATE_START)
            try {
                // A fresh copy for each attempt, so the patches applied by prepareCandidate never
                // build up in the group.
                val base = JSONObject(candidates.getJSONObject(index).toString())
                val candidate = if (plan != null && decision != null) {
                    Ipv6Dial.attempt(base, plan, index, decision)?.candidate ?: base
                } else {
                    base
                }
                // The running engine gives up its ports, the local proxy's among them, before the candidate is prepared.
                stopEngine(revision)
                prepareCandidate(store, snapshot, candidate, preferences, proxyOnly, transparent)
                runCandidate(candidate, revision)
                if (transparent) {
                    transparentSession = true
                    TransparentProxy.ensure(
                        this,
                        snapshot,
                        snapshot,
                        preferences.killSwitch,
                        StartGroupRevisionMovedSecond(revision),
                        TransparentProxyLostNotifier,
                    )
                }
                // A failed or timed-out check throws here and sends the loop to the next
                // candidate.
                val proven = forwarding(candidate)
                synchronized(lifecycleGate) {
                    requireCurrent(revision)
                    activeCandidate = candidate
                    candidateIndex = index
                    currentGroupProven = proven
                    // An unproven check with the screen off is repeated on wake.
                    deferredValidation = !proven && getSystemService(PowerManager::class.java)?.isInteractive == false
                }
                DpiBypass.runtimeReady(this, candidate)
                if (proven) diagnosticsEvent(NetworkHandoffDiagnostics.Event.GROUP_PROVEN)
                // Keeps the first connection time across switches; 0 or a missing value means this
                // is the first connection.
                val connectedAt = record.optLong("connected_at").takeIf { it > 0L } ?: System.currentTimeMillis()
                publish("connected") {
                    put("candidate_index", index)
                    put("connected_at", connectedAt)
                    put("engine", engine(candidate))
                    put(OVERLAY, RuntimeOverlay.status(snapshot.optJSONObject(OVERLAY), true, overlayError, candidate.optJSONArray("proxy_bound_addresses")))
                    put("network_available", physical != null)
                    put("recovery_armed", false)
                    put("tun_retained", false)
                    remove("startup_pending")
                    remove("error")
                    BalancerDisplayResolver.resolve(candidate.optJSONObject("balancer"), runCatching { Androidruntime.balancerStatus() }.getOrNull())
                        ?.let { put("balancer_server", it) } ?: remove("balancer_server")
                }
                // Starts the traffic sampler only if none is running.
                updateTrafficRefresh(false)
                return
            } catch (error: Exception) {
                // A revision that moved turns any failure into SUPERSEDED, so a stale attempt
                // never fails over.
                if (operationRevision.get() != revision || cancelled) throw IllegalStateException(SUPERSEDED)
                failure = error
                diagnosticsEvent(NetworkHandoffDiagnostics.Event.CANDIDATE_FAILED)
                // The TUN stays while the next candidate starts, so traffic is held rather than
                // leaked.
                synchronized(lifecycleGate) { stopRuntime(retainTun = true) }
                publish("candidate_failed") { put("candidate_index", index) }
                // With its own engine stopped, a candidate that failed on the overlay's ports or TUN
                // bridge is tried once more without the overlay; the status reports the overlay's error.
                if (overlayError == null && snapshotOverlay() != null && RuntimeOverlay.shouldRetryBaseAfterStartFailure(error)) {
                    overlayError = RuntimeOverlay.failureMessage(error)
                } else {
                    index++
                }
            }
        }
        // With the default retainTun = false, exhausting the group closes the TUN; recovery
        // callers pass true and keep it.
        synchronized(lifecycleGate) { stopRuntime(retainTun) }
        // The overlay's proxy-unavailable message takes precedence over the last failure's reason,
        // and a generic message is the last resort.
        throw IllegalStateException(
            (failure as? RuntimeOverlay.ProxyUnavailable)?.let { RuntimeOverlay.failureMessage(it) }
                ?: failure?.reason()
                ?: "Не удалось подключить VPN",
        )
    }

    /**
     * Applies the device and settings patches to a copy of the candidate, in the order the
     * runtime expects them.
     */
    private fun prepareCandidate(
        store: PrivateStore,
        snapshot: JSONObject,
        candidate: JSONObject,
        preferences: RuntimePreferences,
        proxyOnly: Boolean,
        transparent: Boolean,
    ) {
        // Each patch changes the candidate copy in place; FCM routing is not applied in proxy-only
        // mode, and the transparent-proxy patch only when that mode is selected.
        if (proxyOnly) ProxyOnly.prepareCandidate(candidate)
        PrivateDnsFakeIp.prepareCandidate(this, candidate, physical)
        if (!proxyOnly) FcmRouting.prepare(candidate, preferences.proxyFcm)
        ConnectionLog.prepare(this, candidate, snapshot)
        snapshotOverlay()?.let { RuntimeOverlay.prepareProxy(store, it, candidate) }
        RuntimeOverlay.prepareCredentials(store, candidate)
        TailscaleNode.prepareCandidate(candidate)
        DpiBypass.prepareCandidate(this, candidate, snapshot)
        if (transparent) TransparentProxy.prepareCandidate(candidate)
        candidate.put("android_mihomo_stack", preferences.mihomoStack)
        candidate.put(RuntimePreferences.KILL_SWITCH, preferences.killSwitch)
    }

    private fun stopEngine(revision: Long) {
        // The revision check runs under the lock, so a superseded attempt cannot stop an engine
        // that a newer operation already started; the TUN is not touched.
        synchronized(lifecycleGate) {
            requireCurrent(revision)
            if (runtimeStarted) {
                DpiBypass.runtimeStopped(this)
                runCatching { Androidruntime.stop() }
                runtimeStarted = false
            }
        }
    }

    private fun runCandidate(candidate: JSONObject, revision: Long) {
        // The runtime home is created once and cached for the life of this instance.
        val home = runtimeHome ?: PrivateStore(this).path("Runtime").apply { mkdirs() }.absolutePath.also { runtimeHome = it }
        Androidruntime.setup(home, this)
        Androidruntime.start(candidate.toString())
        // If the revision moved while the runtime was starting, the engine started here is stopped
        // at once and the attempt is superseded.
        synchronized(lifecycleGate) {
            runtimeStarted = true
            if (operationRevision.get() != revision) {
                runCatching { Androidruntime.stop() }
                runtimeStarted = false
                throw IllegalStateException(SUPERSEDED)
            }
        }
        // With the overlay on, its readiness is checked and the proxy auto-config server must
        // start; a busy port fails the candidate with ProxyUnavailable.
        snapshotOverlay()?.let { policy ->
            RuntimeOverlay.checkReady(policy)
            if (!ProxyAutoConfig.start()) throw RuntimeOverlay.ProxyUnavailable("Порт автонастройки прокси занят другим приложением")
        }
    }

    // The enabled overlay, unless this group start runs without it.
    private fun snapshotOverlay(): JSONObject? = payload?.optJSONObject(OVERLAY)?.takeIf { it.optBoolean("enabled") && overlayError == null }

    /**
     * True when forwarding through the candidate was proven. A failed or timed-out check fails
     * the candidate; an inconclusive one keeps it without proof.
     */
    private fun forwarding(candidate: JSONObject): Boolean {
        // Without a latency port the candidate is kept unproven. The check goes through the local
        // SOCKS port; error codes other than "failed" and "timeout" count as inconclusive.
        val port = candidate.optInt("latency_port")
        if (port <= 0) return false
        val result = JSONObject(Androidruntime.checkForwardingWithEvidence("socks5h://127.0.0.1:$port", FORWARDING_TIMEOUT_MS))
        if (result.optBoolean("ok")) return true
        if (result.optString("errorCode") in listOf("failed", "timeout")) {
            throw IllegalStateException(result.stringOrNull("message") ?: "Сервер не отвечает")
        }
        return false
    }

    /**
     * Label for the record, for example kind "xray_tun" with core "ferrum" gives "ferrum", and an
     * unknown kind without that core gives "xray".
     */
    private fun engine(candidate: JSONObject): String = when (candidate.optString("kind")) {
        "xray_tun" -> if (candidate.optString("core") == "ferrum") "ferrum" else "xray-tun"
        "sing_box_direct" -> "sing-box"
        "mihomo_bridge" -> "clash"
        "open_flux_bridge" -> "openflux"
        else -> if (candidate.optString("core") == "ferrum") "ferrum" else "xray"
    }

    /**
     * Stops the runtime and its helpers. With retainTun the tunnel stays established, so traffic
     * is held rather than leaked while the next candidate starts.
     */
    private fun stopRuntime(retainTun: Boolean) {
        // Callers hold lifecycleGate. The candidate and traffic state are cleared on every call,
        // and retainTun returns before the group, helpers and TUN are torn down.
        if (runtimeStarted) {
            DpiBypass.runtimeStopped(this)
            runCatching { Androidruntime.stop() }
            runtimeStarted = false
        }
        activeCandidate = null
        candidateIndex = null
        currentGroupProven = false
        trafficTask?.cancel(false)
        trafficTask = null
        lastTraffic = null
        degradation.reset()
        if (retainTun) return
        currentGroup = null
        ProxyAutoConfig.stop()
        if (transparentSession) {
            transparentSession = false
            runCatching { TransparentProxy.stop(this, release = true) }
        }
        runCatching { TailscaleNode.stop() }
        DpiBypass.stop(this)
        // Closing the TUN ends the VPN; it is nulled even when close throws.
        tun?.let { runCatching { it.close() } }
        tun = null
        // With the tunnel gone, any pending notification switch stops validating.
        notificationReceipt = null
    }

    fun ownsTun(): Boolean = tun != null

    /**
     * Socket protection counts as active while the TUN is held or the engine runs, which covers
     * the gap between candidates.
     */
    fun isActiveForSocketProtection(): Boolean = tun != null || runtimeStarted

    fun transparentProxySession(): Boolean = transparentSession

    fun onTransparentProxyLost(reason: String) {
        // A null runtimeRevision means nothing runs; otherwise the stop carries that revision so
        // it cannot end a newer operation.
        val revision = synchronized(lifecycleGate) {
            transparentSession = false
            runtimeRevision ?: return
        }
        publish("error") { put("error", reason.take(512)) }
        stopTunnel("transparent-proxy-lost", revision = revision)
    }

    fun republishTailscale() {
        // Republishes the node status under the current phase, only while an activation exists.
        if (activation == null) return
        publish(record.optString("phase")) {
            TailscaleNode.status()?.let { put("tailscale", it) } ?: remove("tailscale")
        }
    }

    // ---- Platform ----

    override fun openTun(optionsJSON: String): Long {
        // Called by the runtime to open the TUN. The MTU defaults to 1500 and is clamped to
        // 1280..9000, so 576 becomes 1280.
        val options = JSONObject(optionsJSON)
        val builder = Builder()
            .setSession("TorsaRia VPN")
            .setMtu(options.optInt("mtu", 1500).coerceIn(1280, 9000))
            .setBlocking(false)
        ServiceCompatHelper.setUnmetered(builder)
        val addresses = options.optJSONArray("addresses")
        // Each address is "ip/prefix"; a malformed entry throws and the TUN is not opened.
        for (i in 0 until (addresses?.length() ?: 0)) {
            val parts = addresses!!.getString(i).split('/')
            builder.addAddress(InetAddress.getByName(parts[0]), parts[1].toInt())
        }
        val routes = options.optJSONArray("routes")
        // No routes means the whole IPv4 and IPv6 space is routed through the tunnel.
        if (routes == null || routes.length() == 0) {
            builder.addRoute("0.0.0.0", 0)
            builder.addRoute("::", 0)
        } else {
            for (i in 0 until routes.length()) {
                val parts = routes.getString(i).split('/')
                builder.addRoute(InetAddress.getByName(parts[0]), parts[1].toInt())
            }
        }
        // Extra subnet and IPv6 routes are added one by one, and a bad one is skipped rather than
        // failing the TUN.
        TailscaleNode.routedSubnetRoutes().forEach { route ->
            val parts = route.split('/')
            runCatching { builder.addRoute(InetAddress.getByName(parts[0]), parts[1].toInt()) }
        }
        TailscaleNode.tailnetIpv6Route()?.let { route ->
            val parts = route.split('/')
            runCatching { builder.addRoute(InetAddress.getByName(parts[0]), parts[1].toInt()) }
        }
        val dns = options.optJSONArray("dns")
        for (i in 0 until (dns?.length() ?: 0)) {
            runCatching { builder.addDnsServer(dns!!.getString(i)) }
        }
        TailscaleNode.searchDomain()?.let { builder.addSearchDomain(it) }
        val excluded = options.optJSONArray("exclude_packages")
        for (i in 0 until (excluded?.length() ?: 0)) {
            runCatching { builder.addDisallowedApplication(excluded!!.getString(i)) }
        }
        // Declaring the underlying network lets the system attribute the VPN's traffic and
        // metering to it.
        physical?.let { builder.setUnderlyingNetworks(arrayOf(it)) }
        diagnosticsEvent(NetworkHandoffDiagnostics.Event.TUN_ESTABLISH_BEGIN)
        // establish() returning null fails the open with an error.
        val value = GamingVpnService.yieldToMainVpn { builder.establish() }
            ?: error("Android не создал VPN-подключение")
        // The new TUN replaces any older one, which is closed only after the new one exists.
        synchronized(lifecycleGate) {
            tun?.let { runCatching { it.close() } }
            tun = value
        }
        diagnosticsEvent(NetworkHandoffDiagnostics.Event.TUN_ESTABLISHED)
        // Returns a duplicated, detached descriptor that the runtime owns; the service keeps its
        // own ParcelFileDescriptor for closing.
        return ParcelFileDescriptor.dup(value.fileDescriptor).detachFd().toLong()
    }

    override fun protectSocket(fd: Long): Boolean {
        // Values outside the int range cannot be descriptors and are refused; a failed protect is
        // counted in the diagnostics.
        if (fd !in 0L..Int.MAX_VALUE.toLong()) return false
        val protected = runCatching { protect(fd.toInt()) }.getOrDefault(false)
        if (!protected) runCatching { diagnostics.protectFailed() }
        return protected
    }

    override fun findConnectionOwner(
        protocol: Long,
        sourceAddress: String,
        sourcePort: Long,
        destinationAddress: String,
        destinationPort: Long,
    ): String {
        // From Android Q the connectivity service gives the owner UID, with INVALID_UID on any
        // failure; older versions read the owner from ProcNetOwner.
        val uid = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            runCatching {
                connectivity.getConnectionOwnerUid(
                    protocol.toInt(),
                    InetSocketAddress(InetAddress.getByName(sourceAddress), sourcePort.toInt()),
                    InetSocketAddress(InetAddress.getByName(destinationAddress), destinationPort.toInt()),
                )
            }.getOrDefault(Process.INVALID_UID)
        } else {
            ProcNetOwner.uid(protocol.toInt(), sourceAddress, sourcePort.toInt(), destinationAddress, destinationPort.toInt())
        }
        // Package names are looked up only for a valid UID; the answer is {"uid":…,
        // "packages":[…]}.
        val packages = if (uid >= 0) packageManager.getPackagesForUid(uid)?.toList().orEmpty() else emptyList()
        return JSONObject().put("uid", uid).put("packages", JSONArray(packages)).toString()
    }

    // The physical network, described as the probe platform describes it.
    override fun networkInterfaces(): String = if (physical == null) "[]" else ProbePlatform(this).networkInterfaces()

    /**
     * Resolves outside the tunnel through DirectDns and returns the result as a JSON array.
     */
    override fun resolveHost(host: String): String = JSONArray(DirectDns.resolve(this, host)).toString()

    fun measureLatency(): JSONObject {
        // Needs a running candidate with a latency port; a measured latency also feeds the
        // degradation tracker.
        val port = activeCandidate?.optInt("latency_port")?.takeIf { it > 0 }
            ?: throw IllegalStateException("VPN не подключён")
        val result = JSONObject(Androidruntime.measureLatencyWithEvidence("socks5h://127.0.0.1:$port", FORWARDING_TIMEOUT_MS))
        degradation.takeIf { result.has("latencyMs") }?.observeProbeRtt(result.optLong("latencyMs"))
        return result
    }

    /**
     * The SOCKS URL of the running candidate, or null when nothing runs or it has no latency port.
     */
    fun externalIpProbeRoute(): Any? = activeCandidate?.optInt("latency_port")?.takeIf { it > 0 }?.let { "socks5h://127.0.0.1:$it" }

    fun fetchExternalIp(probe: JSONObject): JSONObject {
        checkNotNull(activeCandidate) { "VPN не подключён" }
        return JSONObject(Androidruntime.fetchExternalIP(probe.toString()))
    }

    // ---- notification ----

    fun foreground(title: String) {
        val manager = getSystemService(NotificationManager::class.java)
        // Creating the channel on each call is harmless, because Android leaves an existing
        // channel's settings in place.
        manager?.createNotificationChannel(NotificationChannel(CHANNEL, "VPN", NotificationManager.IMPORTANCE_LOW))
        ServiceCompatHelper.startVpnForeground(this, buildNotification(title), ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED)
    }

    private fun refreshNotification() {
        // Only the current instance posts, so a retiring instance cannot overwrite the
        // notification.
        if (instance !== this || RefreshNotificationDisarmed(this).invoke()) return
        runCatching { getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, buildNotification(notificationTitle())) }
    }

    private fun notificationTitle(): String = when (record.optString("phase")) {
        "connected" -> currentGroup?.optJSONObject("selection")?.optString("title")?.takeIf(String::isNotBlank) ?: "Подключено"
        "disconnected", "error" -> "VPN отключён"
        "network_wait", "network_retry_wait" -> "Ожидание сети"
        else -> "Подключение…"
    }

    private fun buildNotification(title: String): Notification {
        // Request codes NOTIFICATION_ID and NOTIFICATION_ID + 1 keep the open and switch intents
        // apart.
        val open = PendingIntent.getActivity(
            this,
            NOTIFICATION_ID,
            SystemActions.openIntent(this),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val builder = Notification.Builder(this, CHANNEL)
            .setContentTitle(title)
            .setSmallIcon(R.drawable.ic_torsaria_vpn)
            .setOngoing(true)
            .setContentIntent(open)
        // The switch action appears only when notificationSwitchTarget issues a receipt.
        notificationSwitchTarget()?.let { receipt ->
            val switch = PendingIntent.getActivity(
                this,
                NOTIFICATION_ID + 1,
                Intent(this, NotificationConfigActivity::class.java)
                    .putExtra("notificationId", receipt.getString("notificationId"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            builder.addAction(Notification.Action.Builder(null, "Сменить конфиг", switch).build())
        }
        return builder.build()
    }

    /**
     * The switch receipt lives as long as the connection it was made for: a new activation or a
     * new operation makes a new one.
     */
    private fun notificationSwitchTarget(): JSONObject? = synchronized(lifecycleGate) {
        // A receipt is issued only while connected with a selection key. It is reused while the
        // revision and sha256 still match, and otherwise replaced with a new random id; activeId
        // is the SHA-256 of the key.
        val applied = activation ?: return null
        val key = currentGroup?.optJSONObject("selection")?.stringOrNull("key") ?: return null
        if (record.optString("phase") != "connected") return null
        val revision = operationRevision.get()
        notificationReceipt?.takeIf {
            it.optLong("operationRevision") == revision && it.optString("expectedSHA256") == applied.optString("sha256")
        } ?: JSONObject()
            .put("notificationId", UUID.randomUUID().toString())
            .put("activeId", sha256(key.toByteArray(Charsets.UTF_8)))
            .put("expectedGeneration", applied.optLong("generation"))
            .put("expectedRelativePath", applied.optString("relativePath"))
            .put("expectedSHA256", applied.optString("sha256"))
            .put("operationRevision", revision)
            .also { notificationReceipt = it }
    }

    fun notificationSwitchReceipt(notificationId: String): JSONObject? = synchronized(lifecycleGate) {
        // Hands out a copy, and only for the current receipt's id.
        notificationReceipt?.takeIf { it.optString("notificationId") == notificationId }?.let { JSONObject(it.toString()) }
    }

    fun validateNotificationSwitch(request: JSONObject, allowPreviousGeneration: Boolean) {
        // With allowPreviousGeneration the revision must be exactly one past the receipt's: a
        // receipt made at 7 passes once accept moved the revision to 8, but fails at 9 after any
        // other operation.
        synchronized(lifecycleGate) {
            val current = notificationReceipt ?: throw IllegalStateException("Действие уведомления устарело")
            (request.optString("notificationId") == current.optString("notificationId") &&
                request.optLong("expectedGeneration") == current.optLong("expectedGeneration") &&
                listOf("expectedRelativePath", "expectedSHA256").all { request.optString(it) == current.optString(it) } &&
                operationRevision.get() == current.getLong("operationRevision") + (if (allowPreviousGeneration) 1 else 0)) ||
                throw IllegalStateException("Действие уведомления устарело")
        }
    }

    // ---- status record and manager ----

    /**
     * Replaces the record, persists it as Status/current.json and tells every surface.
     */
    private fun publish(phase: String, edit: JSONObject.() -> Unit = {}) {
        // The edit runs on a copy; generation and network_available are set after it, so they
        // always reflect the live state. recordAt feeds the status age.
        val next = synchronized(lifecycleGate) {
            JSONObject(record.toString()).put("phase", phase).apply(edit).also {
                activation?.let { applied -> it.put("generation", applied.optLong("generation")) }
                it.put("network_available", physical != null)
                record = it
                recordAt = SystemClock.elapsedRealtime()
            }
        }
        // The file, bridge, actions and notification are updated outside the lock, and each
        // failure is ignored on its own.
        runCatching { PrivateStore(this).jsonWrite("Status/current.json", next) }
        runCatching { AndroidBridge.notifyTunnelStatusChanged() }
        runCatching { SystemActions.refresh(this) }
        refreshNotification()
    }

    /**
     * manager.json describes what runs now, so a saved start (tile, widget, boot, always-on) can
     * start it again without the app.
     */
    private fun writeManager(next: JSONObject, snapshot: JSONObject) {
        // The copy of the activation gains the settings bindings and is marked armed and allowed
        // for system start; pause and refresh flags are dropped so the saved start runs at once.
        synchronized(lifecycleGate) {
            val store = PrivateStore(this)
            val settings = store.snapshotPreparation(next)
            val manager = JSONObject(next.toString())
                .put("runtimeSettingsBinding", settings?.stringOrNull("settingsBinding") ?: JSONObject.NULL)
                .put("runtimeGeoDirectory", settings?.stringOrNull("geoDirectory") ?: JSONObject.NULL)
                .put("networkAutoBinding", snapshot.stringOrNull("network_auto_binding") ?: JSONObject.NULL)
                .put("systemStartAllowed", true)
                .put("armed", true)
            manager.remove("manualPause")
            manager.remove("sleepPaused")
            manager.remove("subscriptionRefreshActive")
            runCatching { store.jsonWriteVerified("manager.json", manager) }
        }
    }

    /**
     * Without a readable manager.json nothing is written, so a stopped manager is never recreated
     * here.
     */
    private fun updateManager(change: (JSONObject) -> Unit) {
        synchronized(lifecycleGate) {
            val store = PrivateStore(this)
            val manager = runCatching { store.json("manager.json") }.getOrNull() ?: return
            change(manager)
            runCatching { store.jsonWriteVerified("manager.json", manager) }
        }
    }

    // ---- physical networks and network-auto policy ----

    private val networkGeneration = AtomicLong()

    /**
     * Callbacks only hand the event to physicalChanged on the worker; INTERNET plus NOT_VPN keeps
     * this tunnel's own network out.
     */
    private fun watchPhysicalNetworks() {
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) =
                physicalChanged(NetworkHandoffDiagnostics.Event.PHYSICAL_AVAILABLE, network)

            override fun onLost(network: Network) =
                physicalChanged(NetworkHandoffDiagnostics.Event.PHYSICAL_LOST, network)

            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                physicalChanged(NetworkHandoffDiagnostics.Event.PHYSICAL_CAPABILITIES, network)
            }

            override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) =
                physicalChanged(NetworkHandoffDiagnostics.Event.PHYSICAL_LINKS, network)
        }
        // Same capability pair as coldPhysicalNetwork, so callbacks and the lookup agree on what
        // counts as physical.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        runCatching { connectivity.registerNetworkCallback(request, callback) }
            .onSuccess { physicalCallback = callback }
        // physical is set even when registration failed, so the service still knows the network at
        // start.
        physical = coldPhysicalNetwork(this)
        runCatching { diagnostics.start(diagnosticState(), this) }
    }

    private fun unwatchPhysicalNetworks() {
        physicalCallback?.let { callback -> runCatching { connectivity.unregisterNetworkCallback(callback) } }
        physicalCallback = null
        runCatching { diagnostics.stop(diagnosticState()) }
    }

    private fun physicalChanged(event: NetworkHandoffDiagnostics.Event, network: Network) {
        // The best network is recomputed from all networks rather than taken from the callback, so
        // losing a secondary network leaves physical unchanged.
        worker.execute {
            diagnosticsEvent(event, network)
            val best = coldPhysicalNetwork(this)
            val previous = physical
            physical = best
            // physical is updated before this check, so even a superseded instance keeps it
            // accurate for status.
            if (instance !== this || cancelled) return@execute
            // The captive check runs before the equality test, so a portal that appears on the
            // same network still arms the watch.
            best?.takeIf {
                connectivity.getNetworkCapabilities(it)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL) == true
            }?.let { armCaptiveWatch(it) }
            if (best == previous) return@execute
            networkGeneration.incrementAndGet()
            runCatching { Androidruntime.networkChanged() }
            runCatching { diagnostics.dnsNetworkChanged() }
            DpiBypass.networkChanging(this)
            // A null array tells the system there is no underlying network.
            runCatching { setUnderlyingNetworks(best?.let { arrayOf(it) }) }
            // Nothing to recover without a running activation, and pauses hold the tunnel down
            // whatever the network does.
            val revision = runtimeRevision ?: return@execute
            if (manualPause != null || sleepPaused) return@execute
            // With no network the TUN stays and the record moves to network_wait, but only while a
            // candidate runs.
            if (best == null) {
                if (activeCandidate != null) publish("network_wait") {
                    put("network_available", false)
                    put("recovery_armed", true)
                    put("tun_retained", tun != null)
                }
                return@execute
            }
            // A rule pause is re-evaluated against the new network; otherwise recovery decides
            // whether to restart.
            if (networkPaused) resumeNetworkPolicy(authoritative = false) else recoverNetwork(revision)
        }
    }

    /**
     * Null only without a physical network; missing capabilities or an unlisted transport give
     * "unknown".
     */
    fun currentNetworkClass(): String? = physical?.let { network ->
        connectivity.getNetworkCapabilities(network)?.let { networkClass(it) } ?: "unknown"
    }

    fun observedDataSubscriptionId(): Int? = simCards.observedDataSubscriptionId

    /**
     * The group of a snapshot for the network in use: SSID, open Wi-Fi, subnet, router presence
     * and data SIM decide it. Null means the network's rule is a direct connection.
     */
    fun groupFor(group: JSONObject, forceRefresh: Boolean): JSONObject? {
        val network = physical
        val capabilities = network?.let { connectivity.getNetworkCapabilities(it) }
        val kind = capabilities?.let { networkClass(it) }
        // With SSID rules and precise location access, the Wi-Fi manager's connection info is used
        // when the network's WifiInfo hides the SSID.
        val addresses = network?.let { connectivity.getLinkProperties(it) }?.linkAddresses?.map { it.address }.orEmpty()
        // The network's WifiInfo hides the SSID unless location access is precise, so the Wi-Fi
        // manager is asked then.
        @Suppress("DEPRECATION")
        val wifi = (capabilities?.transportInfo as? WifiInfo)?.takeIf { it.ssid != WifiManager.UNKNOWN_SSID }
            ?: if (kind == "wifi" && NetworkAutoPolicy.hasSsidRules(group) && WifiSsidAccess.preciseAccess(this)) {
                runCatching { getSystemService(WifiManager::class.java)?.connectionInfo }.getOrNull()
            } else {
                capabilities?.transportInfo as? WifiInfo
            }
        // The SSID is read only for Wi-Fi with SSID rules; quotes are stripped and invalid or
        // unknown values become null.
        val ssid = if (kind == "wifi" && NetworkAutoPolicy.hasSsidRules(group)) {
            wifi?.ssid?.removeSurrounding("\"")?.takeIf { NetworkAutoPolicy.validSsid(it) && it != WifiManager.UNKNOWN_SSID }
        } else {
            null
        }
        // Open-network detection needs Android S; a negative security type means unknown and gives
        // null.
        val wifiOpen = if (wifi != null && NetworkAutoPolicy.hasOpenWifiRules(group) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            wifi.currentSecurityType.takeIf { it >= 0 }?.let { it == WifiInfo.SECURITY_TYPE_OPEN }
        } else {
            null
        }
        val subscription = if (kind == "cellular" && NetworkAutoPolicy.hasSimRules(group)) {
            SimCardsAccess.networkSubscriptionId(this, capabilities, SimCardsAccess.activeSubscriptionId(this, observedDataSubscriptionId()))
        } else {
            null
        }
        // Router probing runs only for Wi-Fi with router rules; its sockets are protected so the
        // probe leaves outside the tunnel.
        val routers = if (kind == "wifi" && network != null && NetworkAutoPolicy.hasRouterRules(group)) {
            lastRouterHeartbeatProbeAt = SystemClock.elapsedRealtime()
            RouterPresenceProbe.probe(
                this,
                network,
                addresses,
                NetworkAutoPolicy.routerSpecs(group),
                forceRefresh,
                StartGroupRevisionMovedSecond(operationRevision.get()),
                { socket: Socket -> protect(socket) },
            )
        } else {
            emptySet()
        }
        return NetworkAutoPolicy.groupFor(group, kind, ssid, wifiOpen, addresses, subscription, routers)
    }

    /**
     * Unlike recovery, a rule pause closes the TUN, since the network rule wants a direct
     * connection.
     */
    private fun pauseForNetwork(snapshot: JSONObject, revision: Long) {
        synchronized(lifecycleGate) {
            requireCurrent(revision)
            stopRuntime(retainTun = false)
            networkPaused = true
            pausedPolicy = snapshot
        }
        publish("disconnected") { remove("candidate_index") }
    }

    fun refreshWifiPolicy() {
        worker.execute { reevaluateGroup() }
    }

    fun refreshNetworkPolicy() {
        worker.execute { reevaluateGroup() }
    }

    /**
     * Skipped during pauses; with a failover chain the failover owns group choice. A groupFor
     * failure leaves things as they are, and a direct rule or a changed key restarts through
     * recovery.
     */
    private fun reevaluateGroup() {
        if (instance !== this || cancelled || manualPause != null || sleepPaused) return
        if (networkPaused) {
            resumeNetworkPolicy(authoritative = true)
            return
        }
        val revision = runtimeRevision ?: return
        val snapshot = payload ?: return
        if (ConfigFailover.chain(snapshot) != null) return
        val selected = runCatching { groupFor(snapshot, false) }.getOrElse { return }
        val key = selected?.optJSONObject("selection")?.optString("key")
        if (selected == null || key != currentGroup?.optJSONObject("selection")?.optString("key")) recoverNetwork(revision)
    }

    /**
     * authoritative becomes groupFor's forceRefresh. A null group keeps the pause; the flags are
     * cleared before starting, so a failure goes to the retry schedule instead of back to the
     * pause.
     */
    fun resumeNetworkPolicy(authoritative: Boolean) {
        val policy = pausedPolicy ?: return
        val revision = runtimeRevision ?: return
        if (!networkPaused || revision != operationRevision.get()) return
        val group = runCatching { groupFor(policy, authoritative) }.getOrNull() ?: return
        synchronized(lifecycleGate) {
            networkPaused = false
            pausedPolicy = null
        }
        try {
            startGroup(group, revision, retainTun = true)
        } catch (error: Exception) {
            if (error.message != SUPERSEDED) scheduleGroupRetry(revision)
        }
    }

    fun handleAppOpChanged(op: String, packageName: String) {
        // Only this app's own ops matter.
        if (packageName != this.packageName) return
        worker.execute {
            when (op) {
                // In VPN mode, prepare returning an intent means consent was withdrawn, so the
                // running revision stops as a revoke.
                AppOpsManager.OPSTR_ACTIVATE_VPN -> if (!ProxyOnly.selected(this) && prepare(this) != null) {
                    runtimeRevision?.let { stopTunnel("revoke", revision = it) }
                }
                // A phone-state permission change can alter SIM rules, so the group is
                // re-evaluated.
                AppOpsManager.OPSTR_READ_PHONE_STATE -> reevaluateGroup()
            }
        }
    }

    private fun watchAppOps() {
        val manager = getSystemService(AppOpsManager::class.java) ?: return
        val listener = AppOpsManager.OnOpChangedListener { op, packageName -> handleAppOpChanged(op, packageName) }
        // The listener is kept only if both registrations succeeded.
        runCatching {
            manager.startWatchingMode(AppOpsManager.OPSTR_ACTIVATE_VPN, packageName, listener)
            manager.startWatchingMode(AppOpsManager.OPSTR_READ_PHONE_STATE, packageName, listener)
            appOpsListener = listener
        }
    }

    // ---- recovery ----

    /**
     * Picks the group for the network now in use and restarts when it changed, when the running
     * candidate must be rebuilt for the network, or when nothing runs yet.
     */
    fun recoverNetwork(revision: Long) {
        // The retry in progress is kept aside so its attempt count carries over if this recovery
        // fails too.
        if (revision != operationRevision.get() || cancelled) return
        val snapshot = payload ?: return
        val retry = networkGroupRetry
        networkGroupRetry?.task?.cancel(false)
        networkGroupRetry = null
        networkRecovery = NetworkRecovery(revision, SystemClock.elapsedRealtime(), physical)
        diagnosticsEvent(NetworkHandoffDiagnostics.Event.RECOVERY_BEGIN)
        try {
            val group = selectGroup(snapshot)
            if (group == null) {
                pauseForNetwork(snapshot, revision)
                return
            }
            val running = activeCandidate
            // The running group is kept only when it was proven and has the same selection key; an
            // unproven group always restarts.
            val same = running != null && currentGroupProven &&
                group.optJSONObject("selection")?.optString("key") == currentGroup?.optJSONObject("selection")?.optString("key")
            // Even an unchanged group restarts when private DNS fake-IP handling needs rebuilding
            // for the new network.
            if (same && !PrivateDnsFakeIp.needsRebuild(this, running!!, physical)) {
                publish("connected") { put("network_available", true) }
                diagnosticsEvent(NetworkHandoffDiagnostics.Event.RECOVERY_END)
                return
            }
            startGroup(group, revision, retainTun = true)
            diagnosticsEvent(NetworkHandoffDiagnostics.Event.RECOVERY_END)
        } catch (error: Exception) {
            if (error.message == SUPERSEDED) return
            diagnosticsEvent(NetworkHandoffDiagnostics.Event.RECOVERY_FAILED)
            // Restoring the earlier retry for this revision makes the next delay grow instead of
            // starting over at 5 s.
            networkGroupRetry = retry?.takeIf { it.revision == revision }
            scheduleGroupRetry(revision)
        } finally {
            if (networkRecovery?.revision == revision) networkRecovery = null
        }
    }

    private fun scheduleGroupRetry(revision: Long) {
        val attempt = (networkGroupRetry?.attempt ?: 0) + 1
        // 5000 shifted by min(attempt - 1, 4), capped at 60000: attempts 1 to 4 wait 5, 10, 20 and
        // 40 s; attempt 5 would be 80 s and is capped to 60 s.
        val delay = (RETRY_BASE_MS shl (attempt - 1).coerceAtMost(4)).coerceAtMost(RETRY_MAX_MS)
        val task = worker.schedule({
            // A retry that was replaced or cancelled finds another NetworkGroupRetry in place and
            // does nothing.
            if (networkGroupRetry?.revision == revision) recoverNetwork(revision)
        }, delay, TimeUnit.MILLISECONDS)
        networkGroupRetry = NetworkGroupRetry(revision, attempt, task)
        publish("network_retry_wait") {
            put("recovery_armed", true)
            put("tun_retained", tun != null)
            put("candidate_index", JSONObject.NULL)
        }
    }

    fun retryWaitingRecoveryOnWake() {
        // Runs the waiting recovery now instead of at its scheduled time, for the current revision
        // only.
        val retry = networkGroupRetry ?: return
        if (retry.revision != operationRevision.get()) return
        retry.task?.cancel(false)
        recoverNetwork(retry.revision)
    }

    fun recheckDeferredValidation() {
        // Runs at most once per deferral; a failed check starts recovery, and an inconclusive one
        // keeps the candidate unproven.
        if (!deferredValidation) return
        deferredValidation = false
        val candidate = activeCandidate ?: return
        val revision = runtimeRevision ?: return
        val proven = runCatching { forwarding(candidate) }.getOrElse {
            recoverNetwork(revision)
            return
        }
        currentGroupProven = proven
    }

    // ---- pauses, sleep and the captive portal ----

    fun resumePauseIfDue(userPresent: Boolean) {
        val pause = manualPause ?: return
        val until = pause.optLong("until")
        // until <= 0 means no timed end; an untilUnlock pause also waits for the user to be
        // present.
        if (until <= 0L || System.currentTimeMillis() < until) return
        if (!userPresent && pause.optBoolean("untilUnlock")) return
        runCatching { resumePaused(this, pause.optString("id")) }
    }

    fun pauseForSleep(revision: Long) {
        // Throws under always-on before any state changes.
        requireUserDisconnectAllowed()
        val paused = synchronized(lifecycleGate) {
            if (revision != operationRevision.get() || sleepPaused) return
            stopRuntime(retainTun = false)
            networkGroupRetry?.task?.cancel(false)
            networkGroupRetry = null
            networkRecovery = null
            networkPaused = false
            pausedPolicy = null
            sleepPaused = true
            // The sleep pause is an operation of its own, so jobs captured before it fail
            // requireCurrent.
            runtimeRevision = operationRevision.incrementAndGet()
            true
        }
        if (!paused) return
        updateManager { it.put("sleepPaused", true) }
        publish("disconnected") { remove("candidate_index") }
    }

    fun resumeAfterSleep(revision: Long?) {
        // A null revision resumes unconditionally; otherwise it must equal screenRevision.
        if (!sleepPaused || revision != null && revision != screenRevision.get()) return
        val (next, current) = synchronized(lifecycleGate) {
            val applied = activation ?: return
            sleepPaused = false
            // The activation restarts under a new revision; failures are left to failStart's
            // record.
            applied to operationRevision.incrementAndGet()
        }
        updateManager { it.remove("sleepPaused") }
        runCatching { start(next, current) }
    }

    fun captivePauseResumable(pause: JSONObject): Boolean = pause.optBoolean("captive")

    /**
     * A captive portal needs the login page outside the tunnel: the tunnel pauses, and the watch
     * resumes it once the network validates.
     */
    private fun armCaptiveWatch(network: Network) {
        // Only one watch at a time, and only while a candidate runs.
        if (captiveCallback != null || activeCandidate == null) return
        val applied = activation ?: return
        // The pause keeps a copy of the activation so that resumePaused can start it again.
        val pause = JSONObject()
            .put("id", UUID.randomUUID().toString())
            .put("captive", true)
            .put("activation", JSONObject(applied.toString()))
        synchronized(lifecycleGate) {
            stopRuntime(retainTun = false)
            manualPause = pause
            // The pause is a new operation, which makes in-flight jobs stale.
            runtimeRevision = operationRevision.incrementAndGet()
        }
        updateManager { it.put("manualPause", pause) }
        publish("disconnected") { remove("candidate_index") }
        val current = CaptiveWatchCurrent(this)
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(changed: Network, capabilities: NetworkCapabilities) {
                // Only the watched network passing CaptiveWatchPasses resumes the tunnel.
                if (changed != network || !CaptiveWatchPasses(capabilities)) return
                worker.execute {
                    // current() returns the pause id still in force, or null when the pause
                    // already ended.
                    val id = current() ?: return@execute
                    disarmCaptiveWatch()
                    runCatching { resumePaused(this@TorsaRiaVpnService, id) }
                }
            }
        }
        runCatching {
            connectivity.registerNetworkCallback(
                NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
                callback,
            )
            captiveCallback = callback
        }
    }

    private fun disarmCaptiveWatch() {
        captiveCallback?.let { callback -> runCatching { connectivity.unregisterNetworkCallback(callback) } }
        captiveCallback = null
    }

    // ---- failover ----

    @Volatile
    private var displayOn = true

    /**
     * Arms the next probe: a failed probe's wait is rechecked soon (sooner when the screen has
     * just come on), a healthy group at the display's interval.
     */
    private fun armFailoverWatch(wake: Boolean = false) {
        // No chain, nothing to arm. A pending wait is rechecked soon (sooner on wake); a healthy
        // group is probed at the display on or off interval.
        val chain = payload?.let { ConfigFailover.chain(it) } ?: return
        val probe = FailoverProbe(failover.nextArm(), operationRevision.get())
        val check = failover.waitCheck
        val interval = when {
            check != null -> if (wake) ConfigFailover.WAKE_DELAY_MS else ConfigFailover.RECHECK_DELAY_MS
            displayOn -> ConfigFailover.DISPLAY_ON_INTERVAL_MS
            else -> ConfigFailover.DISPLAY_OFF_INTERVAL_MS
        }
        // failover.timer holds the latest arm; a probe whose token is stale fails its works check.
        val waits = FailoverWaitMoveWorks(this, check, probe.operation)
        failover.timer = worker.schedule({ if (waits()) runFailoverProbe(probe, chain) }, interval, TimeUnit.MILLISECONDS)
    }

    /**
     * Probes the running group through its local SOCKS port. A failure while traffic flowed since
     * the last probe is inconclusive; a failure opens a wait, and only after WAIT_MIN_ROUNDS
     * failed rounds does it move to the next untried group of the chain. After a healthy window
     * the episode ends.
     */
    private fun runFailoverProbe(probe: FailoverProbe, chain: List<JSONObject>) {
        val works = FailoverProbeWorks(probe, this)
        // busy keeps probes from overlapping; without a latency port nothing is probed.
        if (!works() || failover.busy) return
        val port = activeCandidate?.optInt("latency_port")?.takeIf { it > 0 } ?: return
        failover.busy = true
        val startedAt = SystemClock.elapsedRealtime()
        // The mark before the probe against the one after the last, so the probes' own traffic is left out.
        val moved = failover.traffic?.let { last -> ConfigFailover.trafficMark()?.let { it != last } } == true
        val result = runCatching {
            JSONObject(Androidruntime.checkHealthWithEvidence("socks5h://127.0.0.1:$port", ConfigFailover.PROBE_BUDGET_MS))
        }.getOrNull()
        failover.traffic = ConfigFailover.trafficMark()
        failover.busy = false
        // A revision or arm that changed during the probe discards its result.
        if (!works()) return
        val outcome = when {
            result?.optBoolean("ok") == true -> ConfigFailover.Outcome.OK
            moved -> ConfigFailover.Outcome.INCONCLUSIVE
            else -> ConfigFailover.Outcome.FAILED
        }
        // Any outcome other than a failure closes the wait.
        if (outcome != ConfigFailover.Outcome.FAILED) failover.waitCheck = null
        if (outcome == ConfigFailover.Outcome.INCONCLUSIVE) {
            armFailoverWatch()
            return
        }
        if (result != null && outcome == ConfigFailover.Outcome.OK) {
            // A healthy probe resets the failure count and starts or extends the healthy window;
            // after HEALTHY_EPISODE_END_MS the episode ends.
            degradation.observeProbeRtt(ConfigFailover.winningProbeRttMs(result, SystemClock.elapsedRealtime() - startedAt))
            failover.failures = 0
            val now = SystemClock.elapsedRealtime()
            if (failover.healthySince == 0L) failover.healthySince = now
            if (failover.episodeOpen() && now - failover.healthySince >= ConfigFailover.HEALTHY_EPISODE_END_MS) failover.endEpisode()
            armFailoverWatch()
            return
        }
        failover.healthySince = 0L
        failover.failures++
        if (failover.waitCheck == null) {
            // The first failure opens the wait, with a fresh serial and zero rounds.
            failover.waitCheck = Any()
            failover.waitDecided = "unhealthy"
            failover.waitMoveSerial++
            failover.waitMoveRounds = 0
        }
        // The group moves only once the failed-round count reaches WAIT_MIN_ROUNDS; until then the
        // probe is just re-armed.
        if (++failover.waitMoveRounds < ConfigFailover.WAIT_MIN_ROUNDS) {
            armFailoverWatch()
            return
        }
        // A TCP connect over the physical network to any uplink target shows that the local link
        // works, so the group is to blame and a move is justified.
        val uplink = physical != null && ConfigFailover.uplinkTargets().any { target ->
            runCatching {
                Socket().use { socket ->
                    physical?.bindSocket(socket)
                    socket.connect(target, ConfigFailover.UPLINK_TIMEOUT_MS)
                    true
                }
            }.getOrDefault(false)
        }
        // With no uplink or no untried group there is no target.
        val target = if (uplink && failover.canMove(chain.size)) failover.targets(chain.size)?.firstOrNull() else null
        val why = failover.waitDecided ?: "unhealthy"
        failover.cancelWatch()
        if (target == null) {
            // No target: the chain is marked exhausted when it is done, and probing continues on
            // the current group.
            failover.exhaustIfDone(chain.size)
            armFailoverWatch()
            return
        }
        failover.moveTo(target, why)
        runCatching {
            // Failover diagnostics are written to the journal together with the first group's key.
            PrivateStore(this).appendDiagnostic("failover ${failover.journal(chain.first().getJSONObject("selection").optString("key"))}")
        }
        // The move starts under the probe's revision, so a newer operation supersedes it; a real
        // failure schedules group retries.
        runCatching { startGroup(chain[target], probe.operation, retainTun = true) }
            .onFailure { if (it.message != SUPERSEDED) scheduleGroupRetry(probe.operation) }
        armFailoverWatch()
    }

    fun failoverDisplayChanged(displayOn: Boolean) {
        // Re-arms only when a probe timer exists, and turning the display on counts as a wake.
        if (this.displayOn == displayOn) return
        this.displayOn = displayOn
        if (failover.timer != null) armFailoverWatch(wake = displayOn)
    }

    // ---- background starts: boot, update, always-on and saved starts ----

    private fun beginBootStart(trigger: StartTrigger, revision: Long) {
        // The work is queued on the worker so it is ordered after any request already queued.
        val boot = BootStart(trigger, revision)
        worker.execute { runBootStart(boot) }
    }

    /**
     * A boot, update or system start runs the saved manager directly when its runtime settings
     * still match; otherwise the native preparation builds a fresh snapshot first.
     */
    private fun runBootStart(boot: BootStart) {
        try {
            // An update start whose revision moved is abandoned silently; if an activation already
            // runs, the start does nothing.
            if (boot.trigger == StartTrigger.UPDATE && boot.revision != operationRevision.get()) return abandonBootStart(boot, null)
            if (activation != null) return
            val store = PrivateStore(this)
            val manager = store.json("manager.json")
                ?: return abandonBootStart(boot, if (boot.trigger == StartTrigger.SYSTEM) null else "Сначала подключите VPN в приложении")
            // A manager not allowed to start, or one holding a pause, ends the start quietly.
            if (!systemStartAllowed(manager) || manager.has("manualPause") || manager.optBoolean("sleepPaused")) return abandonBootStart(boot, null)
            AndroidStopGuard.acceptStart(this, force = false)
            // Changed runtime settings need a fresh snapshot from native preparation before
            // anything runs.
            if (!NativeActions.runtimeSettingsMatch(this, manager)) {
                prepareBootStart(boot)
                return
            }
            // The boot start is an operation of its own.
            val revision = synchronized(lifecycleGate) { operationRevision.incrementAndGet() }
            start(manager, revision)
        } catch (error: Exception) {
            if (error.message == SUPERSEDED) return
            abandonBootStart(
                boot,
                sanitizeBackgroundFailureMessage(error.reason() ?: "Не удалось подключить VPN").takeUnless { boot.trigger == StartTrigger.SYSTEM },
            )
        }
    }

    private fun prepareBootStart(boot: BootStart) {
        val actions = WidgetState.actions(this)
        // Only the selected, runnable config is prepared; otherwise the user is asked to open the
        // app.
        val target = WidgetState.catalog(actions).firstOrNull { it.id == actions.stringOrNull("selectedId") && it.runnable }
            ?: return abandonBootStart(boot, "Откройте приложение для подготовки конфигов")
        val attempt = NativeActions.start(
            this,
            JSONObject()
                .put("operation", "connect")
                .put("source", if (boot.trigger == StartTrigger.UPDATE) "update" else "boot")
                .put("configId", target.id)
                .put("location", target.location)
                .put("expectedState", "disconnected"),
        )
        attempt.result.thenAccept(BootPreparationCallback(attempt, boot, this))
    }

    fun resumeUpdateAfterHostLoad(boot: BootStart): Boolean {
        // Only the live instance defers an update start; the retry polls every HOST_LOAD_RETRY_MS.
        if (boot.trigger != StartTrigger.UPDATE || instance !== this || cancelled) return false
        pendingUpdate = boot
        worker.schedule({ retryPendingUpdate(boot) }, HOST_LOAD_RETRY_MS, TimeUnit.MILLISECONDS)
        return true
    }

    private fun retryPendingUpdate(boot: BootStart) {
        // A later deferral or teardown ends this poll.
        if (pendingUpdate !== boot || instance !== this || cancelled) return
        if (NativeActions.hostLoading()) {
            worker.schedule({ retryPendingUpdate(boot) }, HOST_LOAD_RETRY_MS, TimeUnit.MILLISECONDS)
            return
        }
        pendingUpdate = null
        // Runs again with a fresh revision only when nothing runs and no host took over.
        if (activation == null && AndroidBridge.hasHost().not()) runBootStart(BootStart(boot.trigger, operationRevision.get())) else retireIfIdle()
    }

    fun abandonBootStart(boot: BootStart, message: String?) {
        // Clears the pending update only if it is this start; a message records the failure, with
        // the update flag for update starts.
        if (pendingUpdate === boot) pendingUpdate = null
        message?.let { BootConnect.failed(this, it, updateFailure = boot.trigger == StartTrigger.UPDATE) }
        retireIfIdle()
    }

    fun sanitizeBackgroundFailureMessage(message: String): String =
        PrivateStore(this).scrub(message).replace('\n', ' ').trim().take(512)

    /**
     * Tile, widget, Wear and automation starts carry the request made when the user tapped; it is
     * checked again here, against the saved manager, before anything runs.
     */
    private fun savedStart(trigger: StartTrigger, text: String?) {
        // Requests over 64 KiB, or not valid JSON, are dropped.
        val request = text?.takeIf { it.length <= 64 * 1024 }?.let { runCatching { JSONObject(it) }.getOrNull() }
        if (request == null) {
            retireIfIdle()
            return
        }
        worker.execute {
            try {
                // An operationRevision in the request must still be current, so a tap made before
                // another change fails.
                val revision = synchronized(lifecycleGate) {
                    (!request.has("operationRevision") || request.optLong("operationRevision") == operationRevision.get()) ||
                        throw SavedVpnStartUnavailable("Подключение VPN уже изменилось")
                    operationRevision.incrementAndGet()
                }
                // Widget starts use widget validation; tile, Wear and system automation starts use
                // the tile check.
                val manager = if (trigger == StartTrigger.WIDGET) {
                    WidgetActions.validateBackgroundStart(this, request)
                } else {
                    TileActions.validateBackgroundStart(this, request)
                }
                AndroidStopGuard.acceptStart(this, force = true)
                start(manager, revision)
                if (trigger == StartTrigger.WEAR) WearBridge.startFinished(request, null)
            } catch (error: Exception) {
                savedStartFailed(trigger, request, error)
                retireIfIdle()
            }
        }
    }

    private fun savedStartFailed(trigger: StartTrigger, request: JSONObject, error: Exception) {
        // Wear takes precedence, then automation labels, then widgets; everything else shows as a
        // tile failure.
        when {
            trigger == StartTrigger.WEAR -> WearBridge.startFinished(request, error)
            request.has("automationLabel") -> AutomationNotifications.startFailed(this, request, error)
            trigger == StartTrigger.WIDGET -> SavedVpnStart.failed(this, request)
            else -> TileActions.showFailure(this, error)
        }
    }

    // ---- dynamic config ----

    @Volatile
    private var dynamicCancelled: String? = null

    internal val dynamicPolicyPresent: Boolean
        get() = payload?.let { runCatching { DynamicConfigController.policy(it) }.getOrNull() } != null

    /**
     * Captured only while connected with a candidate and a runtime revision; the binding fixes the
     * revision, network generation, epoch, network handle and latency port.
     */
    internal fun dynamicCapture(): DynamicConfigController.Binding? = synchronized(lifecycleGate) {
        val applied = activation ?: return null
        val running = payload ?: return null
        val candidate = activeCandidate ?: return null
        val revision = runtimeRevision ?: return null
        if (record.optString("phase") != "connected") return null
        DynamicConfigController.Binding(
            JSONObject(applied.toString()),
            running,
            revision,
            networkGeneration.get(),
            dynamicEpoch.get(),
            physical?.networkHandle ?: 0L,
            candidate.optInt("latency_port"),
        )
    }

    internal fun dynamicIsCurrent(binding: DynamicConfigController.Binding): Boolean = synchronized(lifecycleGate) {
        // Stale when the instance, revision, epoch, network generation or activation sha256
        // changed, or when nothing runs.
        instance === this && !cancelled && activeCandidate != null &&
            binding.operation == runtimeRevision && binding.operation == operationRevision.get() &&
            binding.epoch == dynamicEpoch.get() && binding.network == networkGeneration.get() &&
            binding.activation.optString("sha256") == activation?.optString("sha256")
    }

    internal fun dynamicDeadline(binding: DynamicConfigController.Binding): Long = binding.recoveryDeadline

    /**
     * The earlier of the phase and recovery deadlines.
     */
    internal fun dynamicCompletionDeadline(binding: DynamicConfigController.Binding): Long =
        minOf(binding.phaseDeadline, binding.recoveryDeadline)

    /**
     * Runs the variant payload in place of the current one. It is kept only when forwarding is
     * proven; otherwise the previous payload starts again.
     */
    internal fun dynamicSwitch(
        binding: DynamicConfigController.Binding,
        next: JSONObject,
        persist: () -> Unit,
    ): DynamicConfigController.SwitchResult {
        // A stale or cancelled binding does nothing and reports cancelled.
        if (!dynamicIsCurrent(binding) || dynamicCancelled == binding.identity) {
            return DynamicConfigController.SwitchResult(applied = false, rolledBack = false, cancelled = true)
        }
        val previous = payload ?: return DynamicConfigController.SwitchResult(applied = false, rolledBack = false, cancelled = true)
        val group = selectGroup(next) ?: return DynamicConfigController.SwitchResult(applied = false, rolledBack = false)
        // The variant goes into payload before startGroup, which reads payload for its snapshot.
        synchronized(lifecycleGate) { payload = next }
        // Kept only when the start succeeded and forwarding was proven; an unproven start counts
        // as failure.
        val applied = runCatching { startGroup(group, binding.operation, retainTun = true) }.isSuccess && currentGroupProven
        // A cancel that arrived during the start rolls the variant back instead of persisting it.
        if (applied && dynamicCancelled != binding.identity) {
            persist()
            return DynamicConfigController.SwitchResult(applied = true, rolledBack = false)
        }
        // A moved revision means another operation owns the tunnel, so there is no rollback.
        if (operationRevision.get() != binding.operation) {
            return DynamicConfigController.SwitchResult(applied = false, rolledBack = false, cancelled = true)
        }
        synchronized(lifecycleGate) { payload = previous }
        // The rollback counts as done when a candidate runs, proven or not.
        val rolledBack = runCatching { selectGroup(previous)?.let { startGroup(it, binding.operation, retainTun = true) } }.isSuccess && activeCandidate != null
        if (rolledBack) diagnosticsEvent(NetworkHandoffDiagnostics.Event.ROLLBACK_PROVEN)
        return DynamicConfigController.SwitchResult(applied = false, rolledBack = rolledBack)
    }

    internal fun dynamicCancel(binding: DynamicConfigController.Binding) {
        // Marks the binding cancelled; dynamicSwitch checks it before and after its start.
        dynamicCancelled = binding.identity
    }

    internal fun dynamicFinish(binding: DynamicConfigController.Binding) {
        // Clears the cancel mark and removes dynamic_recovery from the record, for a current
        // binding only.
        if (!dynamicIsCurrent(binding)) return
        dynamicCancelled = null
        publish(record.optString("phase")) { remove("dynamic_recovery") }
    }

    /**
     * Null when stale or without a physical network; the timeout is clamped to 1..30000 ms, and an
     * IOException reports false.
     */
    internal fun dynamicTcp443(binding: DynamicConfigController.Binding, address: String, timeoutMs: Long): Boolean? {
        if (!dynamicIsCurrent(binding)) return null
        val network = physical ?: return null
        return try {
            Socket().use { socket ->
                network.bindSocket(socket)
                // The socket is bound to the physical network, so it bypasses the tunnel.
                socket.connect(InetSocketAddress(InetAddress.getByName(address), 443), timeoutMs.coerceIn(1L, 30_000L).toInt())
                true
            }
        } catch (_: java.io.IOException) {
            false
        }
    }

    internal fun dynamicIcmpEcho(binding: DynamicConfigController.Binding, address: String): Boolean? {
        // Resolved through the physical network; null when stale, without a network, or on any
        // error.
        if (!dynamicIsCurrent(binding)) return null
        val network = physical ?: return null
        return runCatching { network.getByName(address).isReachable(ICMP_TIMEOUT_MS) }.getOrNull()
    }

    internal fun republishDynamicTelemetry(binding: DynamicConfigController.Binding) {
        if (!dynamicIsCurrent(binding)) return
        // Publishes outcomes under the current phase for a current binding only.
        publish(record.optString("phase")) {
            put("dynamic_outcomes", DynamicConfigController.snapshotOutcomes() ?: JSONObject.NULL)
        }
    }

    // ---- traffic and telemetry ----

    fun readTrafficCounterSnapshot(): TrafficCounterSnapshot? = runCatching {
        // Null when the runtime reports traffic unavailable or the JSON lacks the totals.
        val stats = JSONObject(Androidruntime.trafficStats())
        if (!stats.optBoolean("trafficAvailable")) return null
        TrafficCounterSnapshot(stats.optLong("revision", -1L), stats.getLong("uplinkTotal"), stats.getLong("downlinkTotal"))
    }.getOrNull()

    internal fun observeDynamicHealthProbe(
        binding: DynamicConfigController.Binding,
        rttMs: Long?,
        before: TrafficCounterSnapshot?,
        after: TrafficCounterSnapshot?,
    ) {
        // Hands off to the worker, which owns the degradation tracker.
        worker.execute { updateTrafficCounters(binding, rttMs, before, after) }
    }

    private fun updateTrafficCounters(
        binding: DynamicConfigController.Binding,
        rttMs: Long?,
        before: TrafficCounterSnapshot?,
        after: TrafficCounterSnapshot?,
    ) {
        if (!dynamicIsCurrent(binding)) return
        // Traffic before the probe and the probe's RTT can each mark a change; traffic after the
        // probe is recorded without publishing.
        var changed = before?.let { degradation.observePreProbeTraffic(it.revision, it.txTotal, it.rxTotal) } == true
        if (rttMs != null) changed = degradation.observeProbeRtt(rttMs) || changed
        after?.let { degradation.recordPostProbeTraffic(it.revision, it.txTotal, it.rxTotal) }
        if (changed) publishDegradation()
    }

    private fun publishDegradation() {
        publish(record.optString("phase")) {
            degradation.snapshot()?.let { put("degradation", it) } ?: remove("degradation")
        }
    }

    fun pauseTrafficRefresh() {
        // Stops sampling; updateTrafficRefresh starts it again.
        trafficTask?.cancel(false)
        trafficTask = null
    }

    /**
     * Samples the runtime's counters every few seconds while the screen is on; an empty window
     * counts toward a silent stall, and quiet after a burst releases the runtime's idle memory.
     * The balancer's label is read again each time, so a move to a backup server shows.
     */
    fun updateTrafficRefresh(userPresent: Boolean) {
        // Nothing without a candidate; a running task is restarted only when the user is present.
        if (activeCandidate == null || trafficTask != null && !userPresent) return
        trafficTask?.cancel(false)
        trafficTask = worker.scheduleWithFixedDelay({
            val balancer = BalancerDisplayResolver.resolveObservation(activeCandidate?.optJSONObject("balancer"), runCatching { Androidruntime.balancerStatus() }.getOrNull())
            // The balancer label is republished only when it resolved and differs from the record.
            if (balancer is BalancerDisplayResolver.Observation.Resolved && balancer.server?.toString() != record.optJSONObject("balancer_server")?.toString()) {
                publish(record.optString("phase")) { balancer.server?.let { put("balancer_server", it) } ?: remove("balancer_server") }
            }
            // Without a sample the idle-memory policy only hears that there was no observation.
            val sample = readTrafficCounterSnapshot() ?: return@scheduleWithFixedDelay idleMemory.observationUnavailable()
            val at = SystemClock.elapsedRealtime()
            if (idleMemory.shouldRelease(sample.revision, sample.txTotal, sample.rxTotal, at)) {
                runCatching { Androidruntime.releaseIdleMemory() }
                idleMemory.didRelease(sample.revision, at)
            }
            val previous = lastTraffic
            lastTraffic = sample
            // Unchanged totals count an idle window toward a stall, and any change resets it.
            val changed = if (previous != null && previous.txTotal == sample.txTotal && previous.rxTotal == sample.rxTotal) {
                degradation.observeIdleTrafficWindow()
            } else {
                degradation.resetTrafficWindow()
            }
            if (changed) publishDegradation()
        }, (wakeRefreshNotBefore - SystemClock.elapsedRealtime()).coerceIn(0L, TRAFFIC_REFRESH_MS), TRAFFIC_REFRESH_MS, TimeUnit.MILLISECONDS)
    }

    fun buildStatus(): JSONObject = status(this)

    fun buildStats(): JSONObject = JSONObject()
        .put("runtime", runCatching { JSONObject(Androidruntime.stats()) }.getOrNull() ?: JSONObject.NULL)
        .put("traffic", readTrafficCounterSnapshot()?.let { JSONObject().put("uplinkTotal", it.txTotal).put("downlinkTotal", it.rxTotal) } ?: JSONObject.NULL)
        .put("degradation", degradation.snapshot() ?: JSONObject.NULL)

    fun buildDiagnostics(): JSONObject = synchronized(lifecycleGate) {
        // Taken under the lock so the record and flags match each other.
        JSONObject()
            .put("record", JSONObject(record.toString()))
            .put("operationRevision", operationRevision.get())
            .put("networkClass", currentNetworkClass() ?: JSONObject.NULL)
            .put("networkPaused", networkPaused)
            .put("sleepPaused", sleepPaused)
            .put("manualPause", manualPause != null)
            .put("failover", JSONObject().put("index", failover.index).put("reason", failover.reason ?: JSONObject.NULL))
            .put("groupProven", currentGroupProven)
            .put("degradation", degradation.snapshot() ?: JSONObject.NULL)
    }

    /**
     * The last flag is true while the TUN is held with no candidate, that is between candidates.
     */
    private fun diagnosticState(): NetworkHandoffDiagnostics.State = NetworkHandoffDiagnostics.State(
        serviceId,
        operationRevision.get(),
        NetworkHandoffDiagnostics.core(activeCandidate?.optString("kind"), activeCandidate?.optString("core")),
        candidateIndex ?: -1,
        physical,
        physical.takeIf { runtimeStarted },
        tun?.fd?.toLong() ?: -1L,
        tun != null && activeCandidate == null,
    )

    private fun diagnosticsEvent(event: NetworkHandoffDiagnostics.Event, network: Network? = null) {
        // Diagnostic failures never affect the tunnel.
        runCatching { diagnostics.record(event, diagnosticState(), network) }
    }

    companion object {
        private const val ACTION_START = "net.torsaria.android.START"
        private const val ACTION_SWITCH = "net.torsaria.android.SWITCH"
        private const val ACTION_STOP = "net.torsaria.android.STOP"
        private const val ACTION_BOOT_START = "net.torsaria.android.BOOT_START"
        private const val ACTION_UPDATE_START = "net.torsaria.android.UPDATE_START"
        private const val ACTION_TILE_START = "net.torsaria.android.TILE_START"
        private const val ACTION_WIDGET_START = "net.torsaria.android.WIDGET_START"
        private const val ACTION_WEAR_START = "net.torsaria.android.WEAR_START"
        private const val EXTRA_REQUEST_ID = "requestId"
        private const val CHANNEL = "vpn"
        private const val NOTIFICATION_ID = 42
        private const val OVERLAY = "runtime_overlay"
        /**
         * Also the marker of stale jobs: callers compare error.message with this text.
         */
        private const val SUPERSEDED = "Подключение VPN уже изменилось"
        /**
         * Budget for forwarding and latency checks through the local SOCKS port.
         */
        private const val FORWARDING_TIMEOUT_MS = 8_000L
        private const val RETRY_BASE_MS = 5_000L
        private const val RETRY_MAX_MS = 60_000L
        private const val HOST_LOAD_RETRY_MS = 5_000L
        private const val TRAFFIC_REFRESH_MS = 10_000L
        private const val ICMP_TIMEOUT_MS = 2_000
        /**
         * One-shot request keys that activationOf strips before an activation is stored or
         * compared.
         */
        private val TRANSIENT_KEYS = listOf(
            "nativeAction", "expectedGeneration", "expectedRelativePath", "expectedSHA256", "notificationSwitch",
            "permissionLease", "cancellationToken", "resumePauseId", "reason",
        )

        /**
         * Process-wide, so it is shared by consecutive service instances and the static helpers.
         */
        val lifecycleGate = Any()
        /**
         * Starts at 0 and only grows; each accepted operation takes the next value.
         */
        val operationRevision = AtomicLong()
        /**
         * One thread, so jobs run strictly in queue order, and scheduled retries and probes never
         * overlap the operations.
         */
        val worker: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { task ->
            Thread(task, "TorsaRiaVpnWorker")
        }

        @Volatile
        var instance: TorsaRiaVpnService? = null
            private set

        @Volatile
        var record: JSONObject = JSONObject().put("phase", "disconnected")
            private set

        @Volatile
        var activation: JSONObject? = null
            private set

        @Volatile
        private var recordAt = 0L

        @Volatile
        internal var alwaysOnSeen = false

        /**
         * Requests waiting for onStartCommand to pick them up by id.
         */
        private val requests = ConcurrentHashMap<String, Request>()

        /**
         * Hands a START, SWITCH or STOP to the service and returns at once; launched runs when the
         * service takes the request, and the future completes when the operation is done.
         */
        fun dispatch(context: Context, action: String, args: JSONObject, launched: () -> Unit = {}): CompletableFuture<Unit> {
            // The args are copied, so later edits by the caller have no effect; if
            // startForegroundService throws, the request is removed and its future fails.
            val request = Request(action, JSONObject(args.toString()), launched)
            requests[request.id] = request
            try {
                context.startForegroundService(
                    Intent(context, TorsaRiaVpnService::class.java)
                        .setAction(action)
                        .putExtra(EXTRA_REQUEST_ID, request.id),
                )
            } catch (error: Exception) {
                requests.remove(request.id)
                request.result.completeExceptionally(error)
            }
            return request.result
        }

        fun status(context: Context): JSONObject = synchronized(lifecycleGate) {
            val service = instance
            val current = record
            val applied = activation
            // manager.json is read only without a running service, for the pause and sleep flags.
            val manager = if (service == null) runCatching { PrivateStore(context).json("manager.json") }.getOrNull() else null
            val pause = service?.manualPause ?: manager?.optJSONObject("manualPause")
            val sleeping = service?.sleepPaused ?: (manager?.optBoolean("sleepPaused") == true)
            val networkRule = service?.networkPaused == true
            val phase = current.optString("phase")
            val state = when {
                // A running service reports "reasserting" for a non-final phase after a connection
                // (connected_at > 0) and "connecting" before one, for example "switching" after a
                // connect gives "reasserting".
                service == null || applied == null || networkRule || pause != null || sleeping -> "disconnected"
                service.teardownRequested -> "disconnecting"
                phase == "connected" -> "connected"
                phase == "disconnected" || phase == "error" -> "disconnected"
                current.optLong("connected_at") > 0L -> "reasserting"
                else -> "connecting"
            }
            JSONObject()
                .put("status", state)
                .apply {
                    (applied ?: pause?.optJSONObject("activation"))?.let { active ->
                        put("generation", active.optLong("generation"))
                        put("relativePath", active.optString("relativePath"))
                        put("sha256", active.optString("sha256"))
                    }
                }
                .put("extensionStatus", current.toString())
                .put("extensionStatusAgeMs", if (recordAt > 0L) SystemClock.elapsedRealtime() - recordAt else Long.MAX_VALUE)
                .put("pauseHeld", pause != null || sleeping)
                .put("networkRulePaused", networkRule)
                .put("stopReason", if (pause != null) "user-pause" else if (sleeping) "sleep" else JSONObject.NULL)
                .put("pauseId", pause?.stringOrNull("id") ?: JSONObject.NULL)
                .put("pauseNetworkAuto", pause?.optJSONObject("activation")?.stringOrNull("networkAutoBinding") != null)
        }

        fun requireUserDisconnectAllowed() {
            // Without a running service a disconnect is allowed; from Android Q always-on or
            // lockdown refuses it.
            val service = instance ?: return
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && (service.isAlwaysOn || service.isLockdownEnabled)) {
                alwaysOnSeen = true
                throw UserDisconnectBlocked("VPN включён как постоянный в настройках Android. Отключите его там")
            }
        }

        fun canDisconnect(): Boolean = runCatching { requireUserDisconnectAllowed() }.isSuccess

        fun systemStartAllowed(activation: JSONObject): Boolean =
            activation.optBoolean("systemStartAllowed") && activation.optBoolean("armed", true)

        fun alwaysOn(): Boolean = alwaysOnSeen

        /**
         * Ends the pause with this id: the paused activation starts again.
         */
        fun resumePaused(context: Context, pauseId: String) {
            // The pause comes from the live service, else from manager.json; a different id means
            // that pause already ended.
            val pause = synchronized(lifecycleGate) {
                instance?.manualPause ?: PrivateStore(context).json("manager.json")?.optJSONObject("manualPause")
            }
            check(pause != null && pause.optString("id") == pauseId) { "Пауза VPN уже завершена" }
            val paused = pause.optJSONObject("activation") ?: PrivateStore(context).json("manager.json")
                ?: throw IllegalStateException("Сохранённая конфигурация недоступна")
            // resumePauseId rides in the request and is stripped by activationOf.
            dispatch(context, ACTION_START, JSONObject(paused.toString()).put("resumePauseId", pauseId))
        }

        fun prepareUpdateRestore(context: Context): UpdateRestore? = synchronized(lifecycleGate) {
            val store = PrivateStore(context)
            val manager = runCatching { store.json("manager.json") }.getOrNull() ?: return null
            val last = runCatching { store.json("Status/current.json") }.getOrNull() ?: return null
            // Only a tunnel that was up when the update replaced the app is restored.
            if (last.optString("phase") in listOf("disconnected", "error") || !systemStartAllowed(manager) ||
                manager.has("manualPause") || manager.optBoolean("sleepPaused") || AndroidStopGuard.automaticStartBlocked(context)
            ) return null
            // The revision is taken now, so any operation before the restore makes it stale.
            UpdateRestore(requiresVpnConsent = !ProxyOnly.selected(context), revision = operationRevision.get())
        }

        fun cancelDynamicRecovery() {
            // Invalidates every dynamic binding of the live instance.
            instance?.dynamicEpoch?.incrementAndGet()
        }

        /**
         * Falls back to a fresh lookup when no service runs.
         */
        fun physicalNetwork(context: Context): Network? = instance?.physical ?: coldPhysicalNetwork(context)

        private fun coldPhysicalNetwork(context: Context): Network? {
            val manager = context.getSystemService(ConnectivityManager::class.java) ?: return null
            // Non-VPN Internet networks are ordered by ColdPhysicalNetworkComparator, and the
            // first wins.
            return manager.allNetworks.mapNotNull { network ->
                manager.getNetworkCapabilities(network)
                    ?.takeIf {
                        it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                            it.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                    }
                    ?.let { network to it }
            }.sortedWith(ColdPhysicalNetworkComparator()).firstOrNull()?.first
        }

        /**
         * Wi-Fi is checked first, so a network with both Wi-Fi and cellular transports counts as
         * "wifi".
         */
        fun networkClass(capabilities: NetworkCapabilities): String? = when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> null
        }

        fun networkClass(context: Context): String? {
            val network = physicalNetwork(context) ?: return null
            return context.getSystemService(ConnectivityManager::class.java)?.getNetworkCapabilities(network)?.let { networkClass(it) }
        }
    }
}
