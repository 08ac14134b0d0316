/*
 * Launches the native proxy backend inside one of four separate service components, one component
 * per slot. The backend listens on a loopback port and requires random credentials. The client
 * binds the component, waits for the binder, then waits for the backend to answer on its port.
 * Three atomic and latch objects are shared between start, the ServiceConnection callbacks and the
 * DpiBackend record, so that stop and the death callback agree on whether the backend is gone.
 */
package net.torsaria.mobile

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.IBinder

import java.net.InetAddress
import java.net.ServerSocket
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import net.torsaria.androidruntime.Androidruntime

object DpiProcessClient {
    /**
     * This list is indexed by slot, and its four entries match SLOTS.
     */
    private val COMPONENTS: List<Class<out DpiProcessService>> = listOf(DpiProcessService::class.java, DpiProcessServiceB::class.java, DpiProcessServiceC::class.java, DpiProcessServiceD::class.java)
    private val rng = SecureRandom()
    const val MAX_ROUTED = 3
    const val SLOTS = 4
    const val EXTRA_ARGS = "net.torsaria.mobile.DPI_ARGS"

    // Picks a currently free loopback port.
    private fun port() = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
    /**
     * Draws n characters from a 36-character alphabet with SecureRandom; the user token is 16
     * characters and the password 32.
     */
    private fun token(n: Int) = (1..n).map { "abcdefghijklmnopqrstuvwxyz0123456789"[rng.nextInt(36)] }.joinToString("")

    fun start(context: Context, slot: Int, strategy: DpiStrategy, protectPath: String, onDeath: (DpiBackend) -> Unit): DpiStart {
        require(slot in 0 until SLOTS)
        val port = port()
        val user = token(16)
        val pass = token(32)
        // The port and the user:pass pair baked in here are the same values stored in the
        // DpiBackend, so callers can reach the proxy.
        val args = arrayOf("ciadpi", "-i", "127.0.0.1", "-p", "$port", "-k", "$user:$pass", "-N", "-P", protectPath, "-c", "512") + DpiStrategies.VOICE_GROUP + DpiStrategies.nativeArgs(strategy.args)
        // Arguments that fail the same validator the service applies are refused before any
        // binding happens.
        if (!DpiStrategies.validProcessArgs(args)) return DpiStart.Refused
        var backend: DpiBackend? = null
        val connected = CountDownLatch(1)
        // Set once the backend is considered gone; stop and onDeath both read this flag through
        // the DpiBackend.
        val unexpectedlyDead = AtomicBoolean(false)
        val died = CountDownLatch(1)
        val nullBinding = AtomicBoolean(false)
        val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, binder: IBinder) {
                val monitor = IBinder.DeathRecipient {
                    // compareAndSet makes onDeath fire at most once, whichever of binder death,
                    // disconnect or binding death arrives first.
                    if (unexpectedlyDead.compareAndSet(false, true)) { died.countDown(); backend?.let(onDeath) }
                }
                // If linking fails, the binder is treated as already dead, which triggers the
                // death path at once.
                runCatching { binder.linkToDeath(monitor, 0) }.onFailure { monitor.binderDied() }
                connected.countDown()
            }
            override fun onServiceDisconnected(name: ComponentName) {
                if (unexpectedlyDead.compareAndSet(false, true)) { died.countDown(); backend?.let(onDeath) }
            }
            override fun onBindingDied(name: ComponentName) = onServiceDisconnected(name)
            // Releases both latches so that start stops waiting immediately; onDeath is not
            // called, and the later check reports Refused.
            override fun onNullBinding(name: ComponentName) { nullBinding.set(true); unexpectedlyDead.set(true); died.countDown(); connected.countDown() }
        }
        // The backend is assigned before bindService, so the callbacks above see a non-null value
        // when they fire.
        backend = DpiBackend(slot, port, user, pass, strategy.id, strategy.digest, connection, unexpectedlyDead, died)
        // A unique data URI keeps every binding separate.
        val intent = Intent(context, COMPONENTS[slot]).setData(Uri.parse("torsaria-dpi://backend/${UUID.randomUUID()}")).putExtra(EXTRA_ARGS, args)
        // A failed bind still unbinds, since the connection may have been registered.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE or Context.BIND_IMPORTANT)) {
            runCatching { context.unbindService(connection) }
            return DpiStart.Unavailable
        }
        // Without a connection within 5 seconds, the binding is torn down and the slot reported as
        // unavailable.
        if (!connected.await(5, TimeUnit.SECONDS)) { stop(context, backend); return DpiStart.Unavailable }
        // Dead is checked both before and after the port wait, because the process can die while
        // dpiWaitBackend is blocking.
        val healthy = !unexpectedlyDead.get() && runCatching { Androidruntime.dpiWaitBackend(port, 3000) }.isSuccess && !unexpectedlyDead.get()
        // A null binding or a death counts as Refused; a port wait that only failed counts as
        // Unavailable.
        if (!healthy) { val refused = nullBinding.get() || unexpectedlyDead.get(); stop(context, backend); return if (refused) DpiStart.Refused else DpiStart.Unavailable }
        return DpiStart.Running(backend)
    }

    fun stop(context: Context, backend: DpiBackend) {
        // A backend with no connection is handed to DpiRoot.stop instead.
        val connection = backend.connection ?: return DpiRoot.stop(context, backend)
        runCatching { context.unbindService(connection) }
        // Waits up to 2 seconds for the death signal, then marks the backend dead whether or not
        // the signal came.
        backend.died.await(2, TimeUnit.SECONDS)
        backend.dead.set(true)
    }
}
