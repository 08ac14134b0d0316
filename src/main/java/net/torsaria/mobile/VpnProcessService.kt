/*
 * Runs as a bound service that exposes the VPN core commands over a Binder to one registered UI
 * host and lets this process call back into that host. A caller first registers its binder and
 * owner id through a dedicated transaction. Every later command is checked against that owner
 * before it runs. Calls and events sent to the host keep the UI process bound through
 * UiProcessWakeService while they are in flight. Shared state lives in the companion object: the
 * host is guarded by hostGate, the event queue by eventGate, and the wake bookkeeping is changed
 * inside main-handler posts. Scheduled releases are tracked by generation and deadline, so an
 * outdated schedule is dropped.
 */
package net.torsaria.mobile

import android.app.ActivityManager
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import android.os.Process
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class VpnProcessService : Service() {
    /**
     * Each bind builds its own command set and RPC endpoint, and the owner string the endpoint
     * reports is passed to execute for the owner check.
     */
    override fun onBind(intent: Intent): IBinder {
        val commands = AndroidCoreCommands(applicationContext)
        val endpoint = VpnProcessRpc.endpoint(applicationContext) { command, args, owner ->
            execute(commands, command, args, owner)
        }
        return object : Binder() {
            override fun onTransact(
                code: Int,
                data: Parcel,
                reply: Parcel?,
                flags: Int
            ): Boolean {
                // Only callers from this app's own uid may talk to the VPN process.
                if (Binder.getCallingUid() != Process.myUid()) {
                    throw IllegalStateException("Check failed.")
                }
                // Registration is handled before the endpoint sees the call, so the endpoint never
                // gets this code. The caller must write the interface token, then the binder, then
                // the owner string, in that order.
                if (code == INTERNAL_REGISTER) {
                    data.enforceInterface("net.torsaria.mobile.VpnProcess.v1")
                    register(requireNotNull(data.readStrongBinder()), requireNotNull(data.readString()))
                    return true
                }
                // Every other transaction code goes to the RPC endpoint unchanged.
                return endpoint.transact(code, data, reply, flags)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Stored statically so companion helpers can reach a Context; it is null until onCreate,
        // so uses go through requireNotNull or ?.let.
        context = applicationContext
    }

    companion object {
        // Transaction code used by the UI process to register itself as host.
        private const val INTERNAL_REGISTER = IBinder.FIRST_CALL_TRANSACTION + 1
        /**
         * Upper bound for scheduleUiRelease delays: 20 × 60 × 1000 = 1,200,000 ms.
         */
        private const val MAX_WAKE_DELAY_MS = 20 * 60 * 1000L
        /**
         * How long callHost blocks waiting for the UI process binding to connect.
         */
        private const val HOST_CALL_WAKE_TIMEOUT_MS = 10_000L

        /**
         * Hosts are compared by reference everywhere. Re-registering the same owner with a new
         * binder therefore yields a different Host, and wakes tied to the old one are released.
         */
        class Host(
            val binder: IBinder,
            val owner: String
        ) {
            /**
             * Assigned in register right after construction and before linkToDeath; kept so the
             * binder can be unlinked when replaced.
             */
            lateinit var death: IBinder.DeathRecipient
        }

        // Keeps the UI process bound while a call into it is in flight.
        class HostCallWake(
            val owner: Host
        ) : ServiceConnection {
            /**
             * Completes normally only when the binding connects while its owner is still the live
             * host. The first completion wins, so a later close cannot undo a success.
             */
            val ready = CompletableFuture<Unit>()
            /**
             * Guards unbindService so repeated close calls unbind at most once.
             */
            var bindingAttempted = false

            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                val current = host
                // The host may have been replaced between bindService and this callback, so the
                // owner is checked again here.
                if (current === owner && owner.binder.isBinderAlive) {
                    ready.complete(Unit)
                } else {
                    close()
                }
            }

            override fun onNullBinding(name: ComponentName) {
                close()
            }

            override fun onBindingDied(name: ComponentName) {
                close()
            }

            override fun onServiceDisconnected(name: ComponentName) {
                close()
            }

            /**
             * May run more than once: removal and exceptional completion are no-ops after the
             * first call, and the unbind is guarded by the flag.
             */
            fun close() {
                hostCallWakes.remove(this)
                if (bindingAttempted) {
                    bindingAttempted = false
                    runCatching { requireNotNull(context).unbindService(this) }
                }
                ready.completeExceptionally(
                    IllegalStateException("Окно приложения недоступно. Повторите действие")
                )
            }
        }

        private var context: Context? = null
        private val hostGate = Any()
        @Volatile private var host: Host? = null
        private val eventGate = Any()
        private val events = Executors.newSingleThreadExecutor()
        /**
         * Keyed by event name, so repeated notifications of one event collapse into a single
         * delivery. The value is the host at notify time, so a delivery is skipped once the host
         * changes.
         */
        private val pendingEvents = linkedMapOf<String, Host>()
        /**
         * Host owed a subscriptionStateChanged event that could not be delivered.
         */
        private var deferredSubscriptionHost: Host? = null
        /**
         * True while a drainEvents task is queued or running, so at most one drain exists.
         */
        private var eventDrainScheduled = false
        private val eventNames = setOf(
            "tunnelStatusChanged",
            "subscriptionStateChanged",
            "samsungLiveUpdatesChanged",
            "zapretStatusChanged"
        )
        /**
         * Set only for the duration of execute on the binder thread handling the command.
         */
        private val callerOwner = ThreadLocal<String?>()
        private val main = Handler(Looper.getMainLooper())
        /**
         * Concurrent set because the event thread reads it in isHostProcessActive while
         * main-thread posts change it.
         */
        private val hostCallWakes = ConcurrentHashMap.newKeySet<HostCallWake>()
        /**
         * wakeGeneration, wakeOwner, wakeDeadline and wakeRunnable are written in this file only
         * inside main-handler posts or main-thread callbacks.
         */
        private var wakeGeneration = 0L
        private var wakeOwner: Host? = null
        private var wakeDeadline = 0L
        private var wakeRunnable: Runnable? = null
        /**
         * Volatile because isHostProcessActive reads it from the event thread.
         */
        @Volatile private var wakeConnection: ServiceConnection? = null

        /**
         * Returns null on any thread that is not inside execute.
         */
        fun currentHostOwner(): String? = callerOwner.get()

        fun isHostOwnerCurrent(owner: String?): Boolean {
            val current = host
            return owner != null &&
                current != null &&
                current.owner == owner &&
                current.binder.isBinderAlive
        }

        fun hasHost(): Boolean {
            val current = host
            return current != null && current.binder.isBinderAlive
        }

        /**
         * Must not run on the main thread: it blocks on a binding that is started by a
         * main-handler post, so waiting there would always time out.
         */
        fun callHost(command: String, args: JSONObject = JSONObject()): Any? {
            check(Looper.myLooper() != Looper.getMainLooper())
            val target = host ?: throw IllegalStateException(
                "Откройте приложение для этого действия"
            )
            val wake = acquireHostCallWake(target)
            try {
                // The wait can last up to 10 s, and the host may have re-registered or died in
                // that time.
                if (host !== target || !target.binder.isBinderAlive) {
                    throw IllegalStateException("Приложение перезапустилось. Повторите действие")
                }
                return VpnProcessRpc.call(requireNotNull(context), target.binder, command, args)
            } finally {
                // Closing is posted so it runs in order with the binding callbacks on the main
                // thread.
                main.post { closeWake(wake) }
            }
        }

        /**
         * A minimumGeneration of 0 cancels unconditionally. Otherwise a newer schedule wins: with
         * wakeGeneration 5, a value of 3 is ignored, while 7 cancels and raises wakeGeneration to
         * 7. A later schedule with generation 6 is then rejected.
         */
        fun cancelUiRelease(minimumGeneration: Long = 0L) {
            val current = host?.takeIf { it.owner == callerOwner.get() } ?: return
            main.post {
                if (
                    host !== current ||
                    wakeOwner !== current ||
                    minimumGeneration > 0L &&
                    minimumGeneration < wakeGeneration
                ) return@post
                wakeRunnable?.let(main::removeCallbacks)
                wakeRunnable = null
                wakeDeadline = 0L
                if (minimumGeneration > wakeGeneration) wakeGeneration = minimumGeneration
                unbindWake()
            }
        }

        /**
         * Unknown event names throw. With no host the event is dropped.
         */
        fun notifyHost(event: String) {
            require(event in eventNames)
            synchronized(eventGate) {
                val current = host ?: return
                pendingEvents[event] = current
                if (eventDrainScheduled) return
                eventDrainScheduled = true
                events.execute(::drainEvents)
            }
        }

        /**
         * monotonicMs is an elapsedRealtime deadline. For example, at now = 100,000 a value of
         * 160,000 gives delay 60,000. Delays from −60 s up to 20 min are accepted, and negative
         * ones fire immediately.
         */
        fun scheduleUiRelease(monotonicMs: Long, generation: Long = 0L) {
            val current = host?.takeIf { it.owner == callerOwner.get() } ?: return
            val delay = monotonicMs - SystemClock.elapsedRealtime()
            require(
                delay in -60_000L..MAX_WAKE_DELAY_MS
            )
            main.post {
                // For the same owner, an older generation is rejected, and the same generation is
                // accepted only with a strictly later deadline. A newer generation, or a different
                // owner, always replaces the current schedule.
                if (
                    host !== current ||
                    !current.binder.isBinderAlive ||
                    wakeOwner === current && (
                        generation < wakeGeneration ||
                        generation == wakeGeneration && wakeDeadline >= monotonicMs
                    )
                ) {
                    return@post
                }
                wakeRunnable?.let(main::removeCallbacks)
                wakeRunnable = null
                wakeOwner = current
                wakeGeneration = generation
                wakeDeadline = monotonicMs
                Log.i(
                    "TorsaRiaUiRelease",
                    "wake_admitted delay_ms=$delay gen=$generation"
                )
                val task = Runnable {
                    finishScheduledRelease(current, generation, monotonicMs)
                }
                wakeRunnable = task
                main.postDelayed(task, delay.coerceAtLeast(0L))
            }
        }

        /**
         * Blocks up to 3 s for the main thread. A timeout throws TimeoutException, and a false
         * result fails the check.
         */
        fun releaseUiWake() {
            val current = host?.takeIf { it.owner == callerOwner.get() }
                ?: throw IllegalStateException("Окно приложения изменилось")
            val released = CompletableFuture<Boolean>()
            main.post { releaseUiWakeFor(current, released) }
            check(released.get(3, TimeUnit.SECONDS)) {
                "Не удалось освободить фоновый интерфейс"
            }
        }

        internal fun execute(
            commands: AndroidCoreCommands,
            command: String,
            args: JSONObject,
            owner: String?
        ): Any {
            callerOwner.set(owner)
            try {
                // Only these two commands keep hostGate held while the command runs.
                val activateRuntime = command in setOf(
                    "beginNativeActionHost",
                    "finishNativeActionHost"
                )
                // Native action host commands run entirely under the host lock.
                return if (activateRuntime) {
                    synchronized(hostGate) {
                        requireOwner(owner)
                        flushDeferredHostEvents(owner)
                        commands.execute(command, args)
                    }
                } else {
                    // Here the lock covers only the owner check; the command itself runs unlocked,
                    // so the host may change while it executes.
                    synchronized(hostGate) {
                        requireOwner(owner)
                    }
                    flushDeferredHostEvents(owner)
                    commands.execute(command, args)
                }
            } finally {
                // Binder threads are pooled, so the owner must not stay attached to the thread.
                callerOwner.remove()
            }
        }

        internal fun register(binder: IBinder, owner: String) {
            synchronized(hostGate) {
                // Accepts any 36 characters drawn from lowercase hex and dashes; dash positions
                // are not checked.
                require(owner.matches(Regex("[a-f0-9-]{36}"))) {
                    "Некорректный канал приложения"
                }
                val previous = host
                // Registering the same binder and owner again is a no-op, which avoids linking a
                // second death recipient.
                if (previous?.binder === binder && previous.owner == owner) return
                val next = Host(binder, owner)
                // The recipient captures this Host, so disconnectHost ignores a death that arrives
                // after a newer registration.
                next.death = IBinder.DeathRecipient { disconnectHost(next) }
                // linkToDeath throws if the binder is already dead. In that case it throws before
                // host is assigned, so the previous host stays in place.
                binder.linkToDeath(next.death, 0)
                host = next
                main.post { releaseWakesExcept(next) }
                // Lock order is hostGate, then eventGate; the event paths take only eventGate, so
                // the two never deadlock.
                synchronized(eventGate) {
                    pendingEvents.clear()
                    deferredSubscriptionHost = null
                }
                previous?.let { context?.let(OpenFluxVerificationFlow::hostDisconnected) }
                // The overlay is hidden only when the owner changes, not when the same owner
                // re-registers with a new binder.
                if (previous != null && previous.owner != owner) context?.let(GamingPingOverlay::hide)
                NativeActions.hostDisconnected()
                // The old binder is unlinked after the swap, and failures are ignored.
                previous?.let { old ->
                    runCatching { old.binder.unlinkToDeath(old.death, 0) }
                }
            }
        }

        /**
         * Tears down only if this Host is still current, then notifies the same runtime parts as
         * register does.
         */
        private fun disconnectHost(next: Host) {
            synchronized(hostGate) {
                if (host !== next) return
                host = null
                main.post { releaseWakesOwnedBy(next) }
                synchronized(eventGate) {
                    pendingEvents.clear()
                    deferredSubscriptionHost = null
                }
                context?.let(OpenFluxVerificationFlow::hostDisconnected)
                NativeActions.hostDisconnected()
                context?.let(GamingRuntime::hostDisconnected)
            }
        }

        /**
         * When the queue is empty, the flag is cleared under the same lock notifyHost uses. A
         * concurrent notify either gets its entry picked up by this loop or sees false and
         * schedules a new drain.
         */
        private fun drainEvents() {
            while (true) {
                val next = synchronized(eventGate) {
                    val entry = pendingEvents.entries.firstOrNull()
                        ?: run {
                            eventDrainScheduled = false
                            return
                        }
                    val pair = entry.key to entry.value
                    pendingEvents.remove(entry.key)
                    pair
                }
                val (event, target) = next
                // Without a context the event is dropped.
                val appContext = context ?: continue
                if (host !== target) continue
                // A subscription change that cannot be delivered now is redelivered on the next host call.
                if (!isHostProcessActive(appContext)) {
                    if (event == "subscriptionStateChanged") {
                        synchronized(eventGate) {
                            if (host === target) deferredSubscriptionHost = target
                        }
                    }
                    continue
                }
                // Delivery failures are swallowed; only a failed subscriptionStateChanged is
                // remembered for redelivery.
                val failed = runCatching {
                    VpnProcessRpc.call(
                        appContext,
                        target.binder,
                        event,
                        timeoutMillis = 5_000
                    )
                }.isFailure
                if (event == "subscriptionStateChanged") {
                    synchronized(eventGate) {
                        when {
                            // A successful delivery clears a deferral for the same host; a failure
                            // defers only while that host is still current.
                            !failed && deferredSubscriptionHost === target ->
                                deferredSubscriptionHost = null
                            failed && host === target -> deferredSubscriptionHost = target
                        }
                    }
                }
            }
        }

        /**
         * Requeues the deferred subscription event when its own host and owner issue a command,
         * and starts a drain if none is running.
         */
        private fun flushDeferredHostEvents(owner: String?) {
            owner ?: return
            synchronized(eventGate) {
                val target = deferredSubscriptionHost ?: return
                if (host !== target || target.owner != owner) return
                deferredSubscriptionHost = null
                pendingEvents["subscriptionStateChanged"] = target
                if (!eventDrainScheduled) {
                    eventDrainScheduled = true
                    events.execute(::drainEvents)
                }
            }
        }

        // The UI process counts as active while bound by us or while it runs above cached importance.
        private fun isHostProcessActive(context: Context): Boolean {
            // Any binding held by this class means the UI process is kept alive, so no process
            // query is needed.
            if (wakeConnection != null || hostCallWakes.isNotEmpty()) return true
            val manager = context.getSystemService(ActivityManager::class.java) ?: return false
            val packageName = context.packageName
            return manager.runningAppProcesses.orEmpty().any { process ->
                process.processName == packageName &&
                    process.importance < ActivityManager.RunningAppProcessInfo
                        .IMPORTANCE_CACHED
            }
        }

        /**
         * On timeout get throws TimeoutException; if close failed ready first it throws
         * ExecutionException. Either way ready is cancelled, so a late connection cannot complete
         * it, and the wake is closed.
         */
        private fun acquireHostCallWake(host: Host): HostCallWake {
            val wake = HostCallWake(host)
            main.post { bindHostCallWake(wake, host) }
            try {
                wake.ready.get(HOST_CALL_WAKE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                return wake
            } catch (error: Exception) {
                wake.ready.cancel(false)
                main.post { closeWake(wake) }
                throw error
            }
        }

        private fun closeWake(wake: HostCallWake) {
            wake.close()
        }

        private fun bindHostCallWake(wake: HostCallWake, owner: Host) {
            // The caller may have already given up or the wake been closed before this post ran.
            if (wake.ready.isDone) return
            if (host !== owner || !owner.binder.isBinderAlive) {
                wake.close()
                return
            }
            // Added before binding so isHostProcessActive treats the host as active while the bind
            // is pending.
            hostCallWakes.add(wake)
            val intent = Intent(requireNotNull(context), UiProcessWakeService::class.java)
                .setAction("net.torsaria.mobile.CALL_BACKGROUND_UI")
            // Set before bindService so close also unbinds when bindService returns false or
            // throws.
            wake.bindingAttempted = true
            val opened = runCatching {
                requireNotNull(context).bindService(
                    intent,
                    wake,
                    0
                )
            }
                .getOrDefault(false)
            if (!opened) {
                wake.close()
            }
        }

        /**
         * Runs when a host dies: drops the release binding and call wakes that belong to it.
         */
        private fun releaseWakesOwnedBy(next: Host) {
            if (wakeOwner === next) {
                wakeOwner = null
                unbindWake()
            }
            hostCallWakes.filter { wake -> wake.owner === next }.forEach(::closeWake)
        }

        /**
         * Runs after a new registration: drops every binding that belongs to any other host.
         */
        private fun releaseWakesExcept(next: Host) {
            if (wakeOwner !== next) {
                wakeOwner = null
                unbindWake()
            }
            hostCallWakes.filter { wake -> wake.owner !== next }.forEach(::closeWake)
        }

        private fun requireOwner(owner: String?) {
            val current = host
            check(owner != null && current != null && current.owner == owner && current.binder.isBinderAlive) {
                "Приложение перезапустилось. Повторите действие"
            }
        }

        /**
         * Reports true only if this host is current, has no call in flight, any release binding is
         * its own, and the unbind succeeded. Short-circuiting skips unbindWake when an earlier
         * condition fails.
         */
        private fun releaseUiWakeFor(owner: Host, released: CompletableFuture<Boolean>) {
            if (host === owner) {
                wakeRunnable?.let(main::removeCallbacks)
                wakeRunnable = null
                wakeDeadline = 0L
            }
            released.complete(
                host === owner &&
                    !hostCallWakes.any { wake -> wake.owner === owner } &&
                    (wakeConnection == null || wakeOwner === owner) &&
                    unbindWake()
            )
        }

        /**
         * Any mismatch means a later schedule, a cancel, or a host change has superseded this
         * task.
         */
        private fun finishScheduledRelease(owner: Host, generation: Long, deadline: Long) {
            if (
                host !== owner ||
                wakeOwner !== owner ||
                wakeGeneration != generation ||
                wakeDeadline != deadline ||
                !owner.binder.isBinderAlive
            ) return
            wakeRunnable = null
            // Any earlier release binding is dropped before the new one is made.
            unbindWake()
            val appContext = requireNotNull(context)
            // lateinit lets the callbacks refer to their own connection object.
            lateinit var connection: ServiceConnection
            connection = object : ServiceConnection {
                override fun onServiceConnected(name: ComponentName, binder: IBinder) = Unit
                override fun onServiceDisconnected(name: ComponentName) {
                    unbindWakeIfCurrent(connection)
                }
                override fun onBindingDied(name: ComponentName) {
                    unbindWakeIfCurrent(connection)
                }
                override fun onNullBinding(name: ComponentName) {
                    unbindWakeIfCurrent(connection)
                }
            }
            wakeConnection = connection
            val intent = Intent(appContext, UiProcessWakeService::class.java)
                .setAction("net.torsaria.mobile.RELEASE_BACKGROUND_UI")
            val bound = runCatching {
                appContext.bindService(intent, connection, 0)
            }
                .getOrDefault(false)
            Log.i("TorsaRiaUiRelease", "wake_bound=$bound")
            if (!bound) unbindWake()
            // The release binding lasts at most 20 s, unless a callback or a newer binding ends it
            // earlier.
            main.postDelayed({ unbindWakeIfCurrent(connection) }, 20_000)
        }

        private fun unbindWakeIfCurrent(connection: ServiceConnection) {
            if (wakeConnection === connection) unbindWake()
        }

        /**
         * Returns true when nothing is bound, and false only if unbindService threw.
         */
        internal fun unbindWake(): Boolean {
            val connection = wakeConnection ?: return true
            wakeConnection = null
            return runCatching { requireNotNull(context).unbindService(connection) }
                .isSuccess
        }
    }
}
