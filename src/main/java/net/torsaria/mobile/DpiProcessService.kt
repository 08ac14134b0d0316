/*
 * Service side of the binding: checks the arguments in the intent, runs the native backend on its
 * own thread and returns a plain Binder that the client only watches for death.
 */
package net.torsaria.mobile

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.os.Process

// Runs one backend per process; the process exits when the backend ends or is unbound.
open class DpiProcessService : Service() {
    private val binder = Binder()
    private var started = false
    override fun onBind(intent: Intent): IBinder? {
        val args = intent.getStringArrayExtra(DpiProcessClient.EXTRA_ARGS)
        // A second bind or invalid arguments end the process instead of starting anything.
        if (started || args == null || !DpiStrategies.validProcessArgs(args)) { Process.killProcess(Process.myPid()); return null }
        started = true
        // Whether run returns or throws, the process is killed, and the client observes that as
        // binder death.
        Thread(Runnable { runCatching { DpiNative.run(args) }; Process.killProcess(Process.myPid()) }, "byedpi").start()
        return binder
    }
    override fun onUnbind(intent: Intent): Boolean { Process.killProcess(Process.myPid()); return false }
    override fun onDestroy() { Process.killProcess(Process.myPid()) }
}
