package net.torsaria.tunnel

import android.app.AppOpsManager
import android.content.Intent
import android.os.Process
import app.tauri.plugin.PluginManager
import net.torsaria.Program
import net.torsaria.androidruntime.Androidruntime
import net.torsaria.mobile.TorsaRiaVpnService
import net.torsaria.mobile.sha256
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.util.concurrent.Future

/** Plays Android's part for the tunnel: the user's VPN consent, and services started as the system starts them. */
object Device {
  private var vpn: ServiceController<TorsaRiaVpnService>? = null
  private var starts = 0

  /** A new test is a new device: the :vpn process of the last one is gone. */
  fun reset() {
    if (vpn != null) restartProcess()
    starts = 0
    ShadowVpnService.setPrepareResult(Intent("android.net.vpn.action.CONFIRM"))
  }

  /** What the system's consent screen records when the user allows the VPN. */
  fun grantConsent() {
    ShadowVpnService.setPrepareResult(null)
    shadowOf(Program.app.getSystemService(AppOpsManager::class.java))
      .setMode("android:activate_vpn", Process.myUid(), Program.app.packageName, AppOpsManager.MODE_ALLOWED)
  }

  /** The settings file the core writes for the web UI. */
  fun settings(values: JSONObject = JSONObject()) = File(Program.app.dataDir, "settings.json").writeText(values.toString())

  val service: TorsaRiaVpnService? get() = vpn?.get()

  /** Runs each service start the app asked for, in ":vpn" as the manifest puts it; a service that stopped itself is destroyed. */
  fun deliver() {
    while (true) {
      destroyStopped()
      val intent = shadowOf(Program.app).nextStartedService ?: break
      if (intent.component?.className != TorsaRiaVpnService::class.java.name) continue
      Program.asVpn {
        val controller = vpn ?: Robolectric.buildService(TorsaRiaVpnService::class.java, intent).create().also { vpn = it }
        controller.withIntent(intent).startCommand(0, ++starts)
      }
    }
  }

  // As on a device, a start that comes after stopSelf() reaches a new instance.
  private fun destroyStopped() {
    val running = vpn?.get() ?: return
    if (shadowOf(running).isStoppedBySelf) {
      Program.asVpn { vpn?.destroy() }
      vpn = null
    }
  }

  /** The :vpn process dies and comes back (a reboot, or Android reclaiming it): the service, the engine and the process's state are gone. */
  fun restartProcess() {
    Program.asVpn { vpn?.destroy() }
    vpn = null
    until { !Androidruntime.isRunning() }
    TorsaRiaVpnService::class.java.getDeclaredField("activation").apply { isAccessible = true }.set(null, null)
  }

  fun <T> await(future: Future<T>, timeoutMs: Long = 30_000): T {
    until(timeoutMs) { future.isDone }
    return future.get()
  }

  // Counted in rounds: Robolectric's clock stands still in the app's code.
  fun until(timeoutMs: Long = 30_000, condition: () -> Boolean) {
    repeat((timeoutMs / 5).toInt()) {
      deliver()
      Program.idle()
      if (condition()) return
      Thread.sleep(5)
    }
    throw IllegalStateException("timed out")
  }

  private var ids = 100

  fun send(name: String, args: JSONObject = JSONObject()): Future<JSONObject> =
    PluginManager.runCommand(ids++, "torsaria-mobile", name, args.toString())

  /** A web-UI command answered while Android starts the services it asks for. */
  fun command(name: String, args: JSONObject = JSONObject()): JSONObject = await(send(name, args))

  fun value(name: String, args: JSONObject = JSONObject()): Any? {
    val reply = command(name, args)
    check(reply.getBoolean("ok")) { "$name: ${reply.opt("value")}" }
    return reply.opt("value")
  }

  /** A snapshot envelope as the core hands it to activateSnapshot: one config whose engine opens a tun. */
  fun snapshot(generation: Long, key: String, title: String = key): String {
    val tun = JSONObject().put("protocol", "tun").put("mtu", 1500).put("address", JSONArray().put("172.19.0.1/30"))
    val candidate = JSONObject().put("kind", "xray_tun").put("xray_config", JSONObject().put("inbounds", JSONArray().put(tun)))
    val payload = JSONObject()
      .put("schema", 1)
      .put("generation", generation)
      .put("selection", JSONObject().put("key", key).put("title", title))
      .put("candidates", JSONArray().put(candidate))
      .toString()
    return JSONObject()
      .put("schema", 1)
      .put("generation", generation)
      .put("sha256", payload.toByteArray().sha256())
      .put("payload", payload)
      .toString()
  }

  /** The activation of a stored snapshot, as connectTunnel and configureTunnel take it. */
  fun activate(generation: Long, key: String): JSONObject =
    value("activateSnapshot", JSONObject().put("snapshot", snapshot(generation, key))) as JSONObject

  fun status(): JSONObject = value("tunnelStatus") as JSONObject
}
