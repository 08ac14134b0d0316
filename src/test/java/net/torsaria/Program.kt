package net.torsaria

import android.app.Application
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import app.tauri.plugin.PluginManager
import net.torsaria.android.MainActivity
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.AccountServer
import standin.AndroidKeyStore
import standin.ShadowAndroidBridge
import standin.ShadowAndroidruntime
import standin.ShadowGamingNative
import standin.VpnProcessHost
import net.torsaria.mobile.AndroidBridge
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.Future

/** Starts the program the way Android and the Rust core do, and plays the web UI's part. */
object Program {
  val app: Application get() = RuntimeEnvironment.getApplication()

  lateinit var account: AccountServer

  /** The host as a phone has it: the device keystore, the account server, the ":vpn" process, and no state of an earlier start. */
  fun host(): Application {
    AndroidKeyStore.install()
    account = AccountServer.start()
    reset()
    VpnProcessHost.install(app)
    return app
  }

  /** MainActivity created, started and resumed; its WebView created and the plugin loaded. */
  fun start(): ActivityController<MainActivity> {
    host()
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    idle()
    return controller
  }

  /** A web-UI command through the plugin: {"ok": resolved, "value": …}. */
  fun command(name: String, args: JSONObject = JSONObject()): JSONObject =
    await(PluginManager.runCommand(0, "torsaria-mobile", name, args.toString()))

  /** A value the command resolved with, or the failure as an exception. */
  fun value(name: String, args: JSONObject = JSONObject()): Any? {
    val reply = command(name, args)
    check(reply.getBoolean("ok")) { "$name: ${reply.opt("value")}" }
    return reply.opt("value")
  }

  private val coreThread = Executors.newSingleThreadExecutor()

  /** A command as the Rust core sends it: AndroidBridge.execute from a thread of the core, {"ok", "value"} back. */
  fun fromCore(command: String, args: JSONObject = JSONObject()): Future<JSONObject> =
    coreThread.submit<JSONObject> { JSONObject(AndroidBridge.execute(command, args.toString())) }

  fun core(command: String, args: JSONObject = JSONObject()): JSONObject = await(fromCore(command, args))

  /** Runs work that Android would start in the ":vpn" process (a tile, widget, receiver or service). */
  fun <T> asVpn(work: () -> T): T = VpnProcessHost.asVpn(Callable { work() })

  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /** Waits for work on other threads, running the main looper meanwhile as the app's main thread would. */
  fun <T> await(future: Future<T>, timeoutMs: Long = 30_000): T {
    val deadline = wallClock() + timeoutMs
    while (!future.isDone) {
      check(wallClock() < deadline) { "timed out" }
      idle()
      Thread.sleep(5)
    }
    return future.get()
  }

  fun until(timeoutMs: Long = 30_000, condition: () -> Boolean) {
    val deadline = wallClock() + timeoutMs
    while (!condition()) {
      check(wallClock() < deadline) { "timed out" }
      idle()
      Thread.sleep(5)
    }
  }

  // Robolectric's System.currentTimeMillis stands still while the looper is idled, so deadlines use the real clock.
  private fun wallClock() = java.time.Instant.now().toEpochMilli()

  /** Static state that a new process would not have: Robolectric keeps one class loader for a whole run. */
  private fun reset() {
    PluginManager.reset()
    ShadowAndroidruntime.reset()
    ShadowGamingNative.reset()
    ShadowAndroidBridge.notificationSwitch = null
    clear("net.torsaria.mobile.AndroidUiHost", "trackedApplication")
    clear("net.torsaria.mobile.TorsaRiaMobilePlugin", "current")
    clear("net.torsaria.mobile.AndroidBridge", "plugin", "core")
    clear("net.torsaria.android.MainActivity", "launched", "backgroundUiReleased")
    clear("net.torsaria.mobile.TorsaRiaVpnService", "alwaysOnSeen")
  }

  private fun clear(owner: String, vararg names: String) {
    val type = Class.forName(owner)
    for (name in names) {
      val field = type.getDeclaredField(name)
      field.isAccessible = true
      field.set(null, if (field.type == Boolean::class.javaPrimitiveType) false else null)
    }
  }
}
