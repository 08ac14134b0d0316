package net.torsaria.tunnel

import android.Manifest
import android.app.AppOpsManager
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Process
import app.tauri.plugin.PluginManager
import net.torsaria.Program
import net.torsaria.android.MainActivity
import net.torsaria.androidruntime.Androidruntime
import net.torsaria.mobile.TorsaRiaVpnService
import net.torsaria.mobile.VpnProcessExits
import net.torsaria.mobile.sha256
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.util.concurrent.Future

/** Plays Android's part for the tunnel: the user's VPN consent, and services started as the system starts them. */
object Device {
  val services = mutableMapOf<ComponentName, ServiceController<out Service>>()
  private val vpn get() = ComponentName(Program.app, TorsaRiaVpnService::class.java)
  private var starts = 0

  /** A new test is a new device: the :vpn process of the last one is gone. */
  fun reset() {
    if (services.containsKey(vpn)) restartProcess()
    services.clear()
    starts = 0
    ShadowVpnService.setPrepareResult(Intent("android.net.vpn.action.CONFIRM"))
  }

  /** A new device with the program started and its notifications allowed. */
  fun start(): ActivityController<MainActivity> {
    reset()
    val controller = Program.start()
    shadowOf(Program.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    return controller
  }

  /** What the system's consent screen records when the user allows the VPN. */
  fun grantConsent() {
    ShadowVpnService.setPrepareResult(null)
    shadowOf(Program.app.getSystemService(AppOpsManager::class.java))
      .setMode("android:activate_vpn", Process.myUid(), Program.app.packageName, AppOpsManager.MODE_ALLOWED)
  }

  /** The phone's active network is Wi-Fi with internet access. */
  fun wifi(): Network {
    val connectivity = Program.app.getSystemService(ConnectivityManager::class.java)!!
    val wifi = ShadowNetworkCapabilities.newInstance()
    shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
    return connectivity.activeNetwork!!.also { shadowOf(connectivity).setNetworkCapabilities(it, wifi) }
  }

  /** The settings file the core writes for the web UI. */
  fun settings(values: JSONObject = JSONObject()) = File(Program.app.dataDir, "settings.json").writeText(values.toString())

  val service: TorsaRiaVpnService? get() = service(TorsaRiaVpnService::class.java)

  @Suppress("UNCHECKED_CAST")
  fun <S : Service> service(type: Class<S>): S? = services[ComponentName(Program.app, type)]?.get() as S?

  /**
   * Runs each service start the app asked for, in the process its manifest entry names. A service that stopped
   * itself is destroyed first: as on a device, a start that comes after stopSelf() reaches a new instance.
   */
  fun deliver() {
    while (true) {
      services.entries.removeAll { (component, service) ->
        shadowOf(service.get()).isStoppedBySelf.also { stopped -> if (stopped) inProcess(component) { service.destroy() } }
      }
      val intent = shadowOf(Program.app).nextStartedService ?: return
      val component = intent.component ?: continue
      inProcess(component) {
        services.getOrPut(component) {
          Robolectric.buildService(Class.forName(component.className).asSubclass(Service::class.java), intent).create()
        }.withIntent(intent).startCommand(0, ++starts)
      }
      Program.idle()
    }
  }

  private fun inProcess(component: ComponentName, work: () -> Unit) {
    if (Program.app.packageManager.getServiceInfo(component, 0).processName.endsWith(":vpn")) Program.asVpn(work) else work()
  }

  /** The :vpn process dies and comes back (a reboot, or Android reclaiming it): the service, the engine and the process's state are gone. */
  fun restartProcess() {
    services.remove(vpn)?.let { controller -> Program.asVpn { controller.destroy() } }
    until { !Androidruntime.isRunning() }
    TorsaRiaVpnService::class.java.getDeclaredField("activation").apply { isAccessible = true }.set(null, null)
    VpnProcessExits::class.java.getDeclaredField("journaled").apply { isAccessible = true }.set(null, false)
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

  /**
   * A snapshot envelope as the core hands it to activateSnapshot: one config (by default one whose engine opens a tun),
   * with the payload's other parts.
   */
  fun snapshot(generation: Long, key: String, title: String = key, candidate: JSONObject = xrayTun(), parts: JSONObject = JSONObject()): String {
    val payload = JSONObject(parts.toString())
      .put("schema", 1)
      .put("generation", generation)
      .put("selection", (parts.optJSONObject("selection") ?: JSONObject()).put("key", key).put("title", title))
      .put("candidates", JSONArray().put(candidate))
      .toString()
    return JSONObject()
      .put("schema", 1)
      .put("generation", generation)
      .put("sha256", payload.toByteArray().sha256())
      .put("payload", payload)
      .toString()
  }

  private fun xrayTun(): JSONObject {
    val tun = JSONObject().put("protocol", "tun").put("mtu", 1500).put("address", JSONArray().put("172.19.0.1/30"))
    return JSONObject().put("kind", "xray_tun").put("xray_config", JSONObject().put("inbounds", JSONArray().put(tun)))
  }

  /** The activation of a stored snapshot, as connectTunnel and configureTunnel take it. */
  fun activate(generation: Long, key: String, candidate: JSONObject = xrayTun(), parts: JSONObject = JSONObject()): JSONObject =
    value("activateSnapshot", JSONObject().put("snapshot", snapshot(generation, key, key, candidate, parts))) as JSONObject

  fun status(): JSONObject = value("tunnelStatus") as JSONObject
}
