package net.torsaria.extras

import android.app.Service
import android.content.ComponentName
import net.torsaria.Program
import net.torsaria.mobile.AndroidBridge
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future

/** Plays the Rust core's and Android's parts for the extras: core commands, and services started as the system starts them. */
object Extras {
  val services = mutableMapOf<ComponentName, ServiceController<out Service>>()
  private var starts = 0

  fun reset() {
    services.clear()
    starts = 0
  }

  /** A command as the Rust core sends it: AndroidBridge.execute on a core thread, {"ok", "value"} back. */
  fun core(name: String, args: JSONObject = JSONObject()): Future<JSONObject> =
    CompletableFuture.supplyAsync { JSONObject(AndroidBridge.execute(name, args.toString())) }

  fun value(name: String, args: JSONObject = JSONObject()): Any? {
    val reply = deliver(core(name, args))
    check(reply.getBoolean("ok")) { "$name: ${reply.opt("value")}" }
    return reply.opt("value")
  }

  fun failure(name: String, args: JSONObject = JSONObject()): String {
    val reply = deliver(core(name, args))
    check(!reply.getBoolean("ok")) { "$name answered ${reply.opt("value")}" }
    return reply.getJSONObject("value").getString("message")
  }

  /** Waits for the future, starting each service the app asks for in the process its manifest entry names. */
  fun <T> deliver(future: Future<T>): T {
    while (!future.isDone) {
      startRequested()
      Thread.sleep(5)
    }
    startRequested()
    return future.get()
  }

  /** Starts the services the app asked for; a service that stopped itself is destroyed, as Android does. */
  fun startRequested() {
    Program.idle()
    services.entries.removeAll { (component, service) ->
      shadowOf(service.get()).isStoppedBySelf.also { stopped -> if (stopped) inProcess(component) { service.destroy() } }
    }
    while (true) {
      val intent = shadowOf(Program.app).nextStartedService ?: return
      val component = intent.component ?: continue
      val start: () -> Unit = {
        services.getOrPut(component) {
          Robolectric.buildService(Class.forName(component.className).asSubclass(Service::class.java), intent).create()
        }.withIntent(intent).startCommand(0, ++starts)
        Unit
      }
      inProcess(component, start)
      Program.idle()
    }
  }

  private fun inProcess(component: ComponentName, work: () -> Unit) {
    if (Program.app.packageManager.getServiceInfo(component, 0).processName.endsWith(":vpn")) Program.asVpn(work) else work()
  }

  @Suppress("UNCHECKED_CAST")
  fun <S : Service> service(type: Class<S>): S? =
    services[ComponentName(Program.app, type)]?.get() as S?
}
