package net.torsaria.mobile

import android.app.ActivityManager
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.IBinder
import android.os.Parcel
import android.os.Process
import android.os.RemoteException
import android.os.SystemClock

import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import org.json.JSONObject

// Keeps one binding from this process to VpnProcessService (the ":vpn" process) and relays
// commands to it over that binding.
object VpnProcessClient {
    // Rebinds after a service death are limited to MAX_REBINDS_PER_WINDOW per REBIND_WINDOW_MS.
    private const val MAX_REBINDS_PER_WINDOW = 3
    private const val REBIND_WINDOW_MS = 60_000L
    private val rebinds = java.util.ArrayDeque<Long>()

    private fun admitRebind(): Boolean {
        // All callers hold `gate`, so the shared deque needs nothing extra.
        val now = SystemClock.elapsedRealtime()
        // Drops timestamps that have left the window. With rebinds at 0 s, 10 s and 20 s, a death
        // at 61 s drops the first entry and is admitted.
        while (rebinds.peekFirst()?.let { now - it >= REBIND_WINDOW_MS } == true) rebinds.pollFirst()
        if (rebinds.size >= MAX_REBINDS_PER_WINDOW) return false
        rebinds.addLast(now)
        return true
    }
    private const val BIND_TIMEOUT_SECONDS = 15L

    // One UUID for the process's lifetime, passed to the service in the registration transact.
    internal val hostOwner: String = UUID.randomUUID().toString()

    private val gate = Any()
    internal var connection: ServiceConnection? = null
    // Set when a service death could not be answered by a rebind within the budget; the next
    // connect() rebinds once the budget admits it.
    internal var awaitingRestart = false
    internal var ready: CompletableFuture<IBinder> = CompletableFuture()
    // Endpoint handed to the service so it can call back into this process; created once.
    internal var host: IBinder? = null

    // Commands that may be sent a second time when their reply was lost.
    private val rereadableCommands = setOf(
        "tunnelStatus", "dpiStatus", "dpiDetails", "dpiRankerStats", "nativeActionSelection", "nativeActionBusy",
        "assertCanDisconnect", "keychainGet", "trafficStats", "tunnelMemoryStats", "balancerStatus",
        "currentNetworkClass", "physicalNetworkHandle", "powerState", "savedTunnelRefreshState",
        "setHalloween", "setNewYear", "setRetro", "setRemoteRouters", "gamingActive", "gamingTunActive",
        "gamingVpnRulesActive", "gamingVpnOverlayStale", "vpnConsentGranted", "gamingTunRevoked",
        "gamingAgentRunning", "gamingTransportAlive", "gamingAutoStartState", "gamingAutoStartWatching",
        "gamingVpnConsentGranted", "gamingNetworkFacts", "gamingNetworks", "gamingOverlayPosition",
    )

    private fun processName(context: Context): String? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        Application.getProcessName()
    } else {
        context.getSystemService(ActivityManager::class.java)!!
            .runningAppProcesses
            ?.firstOrNull { it.pid == Process.myPid() }
            ?.processName
    }

    // True inside the ":vpn" process itself.
    fun isVpnProcess(context: Context): Boolean =
        processName(context) == "${context.packageName}:vpn"

    private fun rebind(context: Context, connection: ServiceConnection) {
        // Cleared before unbinding so any late callback from the old connection fails the identity
        // check and is ignored.
        this.connection = null
        runCatching { context.unbindService(connection) }
        bind(context)
    }

    // Rebinds while the budget allows; otherwise resets the ready future and leaves the rebind
    // to the next connect().
    internal fun serviceDied(context: Context, connection: ServiceConnection) {
        if (admitRebind()) rebind(context, connection)
        else {
            // Only a finished future is replaced; callers already waiting on a pending one keep
            // waiting for the next bind.
            if (ready.isDone) ready = CompletableFuture()
            awaitingRestart = true
        }
    }

    // The bound service binder, if the ready future completed successfully.
    internal fun connectedService(): IBinder? = if (ready.isDone && !ready.isCompletedExceptionally) {
        // Cannot block here, because the future is done and did not fail.
        ready.join()
    } else {
        null
    }

    private fun bind(context: Context) {
        // A finished future is replaced so new callers wait for this bind. A pending one is kept
        // so earlier waiters get its result.
        if (ready.isDone) ready = CompletableFuture()
        awaitingRestart = false
        val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, service: IBinder): Unit = synchronized(gate) {
                // Callbacks from a superseded or dropped connection are ignored.
                if (this@VpnProcessClient.connection !== this) return@synchronized
                awaitingRestart = false
                // Register this process's host endpoint and owner with the service.
                val data = Parcel.obtain()
                try {
                    data.writeInterfaceToken("net.torsaria.mobile.VpnProcess.v1")
                    // The host endpoint is created on the first connect and reused on every
                    // rebind.
                    data.writeStrongBinder(host ?: VpnProcessRpc.endpoint(context) { command, args, _ ->
                        AndroidBridge.hostCommand(command, args)
                    }.also { host = it })
                    data.writeString(hostOwner)
                    // A false return means the one-way registration was not delivered.
                    if (!service.transact(VpnProcessRpc.REGISTER_HOST, data, null, IBinder.FLAG_ONEWAY))
                        throw IllegalStateException("Не удалось зарегистрировать канал приложения")
                    // complete() does nothing on a finished future, so a finished one is replaced
                    // first.
                    if (ready.isDone) ready = CompletableFuture()
                    ready.complete(service)
                } catch (error: Exception) {
                    // A dead binder counts as a service death and may be rebound. Otherwise the
                    // bind is dropped, and a RemoteException becomes CallNotDelivered so execute()
                    // resends once.
                    if (!service.isBinderAlive) serviceDied(context, this)
                    else {
                        ready.completeExceptionally(
                            if (error is RemoteException) CallNotDelivered() else error)
                        runCatching { context.unbindService(this) }
                        this@VpnProcessClient.connection = null
                    }
                } finally {
                    data.recycle()
                }
            }

            override fun onServiceDisconnected(name: ComponentName): Unit = synchronized(gate) {
                if (this@VpnProcessClient.connection !== this) return@synchronized
                // A disconnect before registration succeeded does not start a rebind.
                if (connectedService() != null) serviceDied(context, this)
            }

            override fun onBindingDied(name: ComponentName): Unit = synchronized(gate) {
                if (this@VpnProcessClient.connection !== this) return@synchronized
                this@VpnProcessClient.connection = null
                // No rebind is pending; with connection null, the next connect() binds afresh.
                awaitingRestart = false
                runCatching { context.unbindService(this) }
                ready.completeExceptionally(CallNotDelivered())
            }

            override fun onNullBinding(name: ComponentName): Unit = synchronized(gate) {
                if (this@VpnProcessClient.connection !== this) return@synchronized
                ready.completeExceptionally(IllegalStateException("Канал VPN недоступен"))
                runCatching { context.unbindService(this) }
                this@VpnProcessClient.connection = null
            }
        }
        this.connection = connection
        try {
            if (!context.bindService(
                    Intent(context, VpnProcessService::class.java),
                    connection,
                    Context.BIND_AUTO_CREATE,
                ))
                // BindRefused is what execute() retries after BIND_RETRY_DELAYS_MS.
                throw BindRefused()
        } catch (error: Exception) {
            // Leaving connection null makes the next connect() try a fresh bind.
            this.connection = null
            runCatching { context.unbindService(connection) }
            ready.completeExceptionally(error)
        }
    }

    // Delays before retrying after the bind was refused.
    private val BIND_RETRY_DELAYS_MS = longArrayOf(300, 800, 2_000)

    private fun connect(context: Context): CompletableFuture<IBinder> = synchronized(gate) {
        when {
            connection == null -> bind(context)
            // A dead binder found here counts as a death and uses the rebind budget.
            connectedService()?.isBinderAlive == false -> serviceDied(context, connection!!)
            // admitRebind() is evaluated only when a restart is awaited, so it spends no budget
            // otherwise.
            awaitingRestart && admitRebind() -> rebind(context, connection!!)
        }
        ready
    }

    private fun awaitService(context: Context): IBinder = try {
        // The wait happens outside `gate`, so the connection callbacks, which take `gate`, can
        // complete the future.
        connect(context).get(BIND_TIMEOUT_SECONDS, TimeUnit.SECONDS)
    } catch (timeout: TimeoutException) {
        throw IllegalStateException("Процесс VPN не отвечает. Повторите действие")
    } catch (error: ExecutionException) {
        // Unwrapped so execute() can catch CallNotDelivered and BindRefused. A non-Exception cause
        // rethrows the ExecutionException itself.
        throw error.cause as? Exception ?: error
    }

    // Sends a command to the ":vpn" process. An undelivered call is sent once more; a call whose
    // reply was lost is sent once more only for rereadable commands; a refused bind is retried
    // after each of BIND_RETRY_DELAYS_MS.
    fun execute(context: Context, command: String, args: JSONObject): Any? {
        // Calling from the ":vpn" process itself throws IllegalStateException.
        check(!isVpnProcess(context))
        val appContext = context.applicationContext
        var resent = false
        var bindAttempt = 0
        // `resent` is shared, so an undelivered call and a lost reply allow one resend in total.
        // Refused binds add at most 300 + 800 + 2000 = 3100 ms of sleep.
        while (true) try {
            return VpnProcessRpc.call(appContext, awaitService(appContext), command, args, hostOwner)
        } catch (lost: CallNotDelivered) {
            if (resent) throw lost
            resent = true
        } catch (refused: BindRefused) {
            if (bindAttempt >= BIND_RETRY_DELAYS_MS.size) throw refused
            // Sleeps on the calling thread.
            SystemClock.sleep(BIND_RETRY_DELAYS_MS[bindAttempt++])
        } catch (lost: CallReplyLost) {
            // Other commands are not resent, since they may already have run once.
            if (resent || command !in rereadableCommands) throw lost
            resent = true
        }
    }

    // True only when the host may be released and the ":vpn" process reports no busy native
    // action, no active gaming and no auto-start watch.
    fun canReleaseHost(context: Context): Boolean =
        AndroidBridge.hostCanRelease()
            && execute(context, "nativeActionBusy", JSONObject()) == false
            && execute(context, "gamingActive", JSONObject()) == false
            && execute(context, "gamingAutoStartWatching", JSONObject()) == false
}
