package net.torsaria.tunnel

import android.app.Activity
import android.app.NotificationManager
import android.provider.Settings
import android.view.View
import android.widget.TextView
import net.torsaria.Program
import net.torsaria.android.MainActivity
import net.torsaria.androidruntime.Androidruntime
import net.torsaria.mobile.AndroidBridge
import net.torsaria.mobile.DynamicConfigTransport
import net.torsaria.mobile.NotificationConfigActivity
import net.torsaria.mobile.TorsaRiaVpnService
import net.torsaria.surfaces.Surfaces
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import standin.ShadowAndroidBridge
import standin.ShadowAndroidruntime
import standin.ShadowVpnServiceBuilder
import java.net.ConnectException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.function.Supplier

/** Connect, switch and disconnect through the web UI's commands. */
@RunWith(RobolectricTestRunner::class)
class TunnelTest {
  private lateinit var activity: MainActivity

  @Before
  fun start() {
    activity = Device.start().get()
    Device.settings()
  }

  /** The system's consent screen that connectTunnel opens, answered by the user. */
  private fun answerConsent(allow: Boolean) {
    Program.until { shadowOf(activity).peekNextStartedActivityForResult() != null }
    val request = shadowOf(activity).nextStartedActivityForResult
    if (allow) Device.grantConsent()
    shadowOf(activity).receiveResult(request.intent, if (allow) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
  }

  private fun switchArgs(next: JSONObject, from: JSONObject) = JSONObject(next.toString())
    .put("expectedGeneration", from.getLong("generation"))
    .put("expectedRelativePath", from.getString("relativePath"))
    .put("expectedSHA256", from.getString("sha256"))

  @Test
  fun connectsSwitchesAndDisconnects() {
    val first = Device.activate(1, "alpha")
    val connecting = Device.send("connectTunnel", first)
    answerConsent(allow = true)
    val connected = Device.await(connecting)
    assertTrue("$connected", connected.getBoolean("ok"))
    val status = Device.status()
    assertEquals("connected", status.getString("status"))
    assertEquals(first.getString("sha256"), status.getString("sha256"))
    assertTrue(Androidruntime.isRunning())
    assertNotNull("tun from the Builder", Device.service?.tun)
    assertTrue(ShadowAndroidruntime.tun >= 0)
    val diagnostics = (Device.value("readDiagnostics") as JSONObject).getJSONObject("tunnel")
    assertEquals("connected", diagnostics.getString("status"))
    assertEquals(0, failoverIndex())
    assertTrue(diagnostics.getJSONObject("stats").has("traffic"))

    val second = Device.activate(2, "beta")
    Device.value("switchConnectedTunnel", switchArgs(second, first))
    val switched = Device.status()
    assertEquals("connected", switched.getString("status"))
    assertEquals(second.getString("sha256"), switched.getString("sha256"))
    assertEquals("beta", JSONObject(switched.getString("extensionStatus")).getString("selection_key"))

    Device.value("disconnectTunnel")
    assertEquals("disconnected", Device.status().getString("status"))
    assertFalse(Androidruntime.isRunning())
    assertEquals(null, Device.service?.tun)
  }

  /** The failover group the running service is on, as readDiagnostics reports it. */
  private fun failoverIndex() = (Device.value("readDiagnostics") as JSONObject).getJSONObject("tunnel")
    .getJSONObject("diagnostics").getJSONObject("failover").getInt("index")

  private val loopback = InetAddress.getLoopbackAddress()

  /** A server on this machine: a port that answers until closed. */
  private fun server() = ServerSocket(0, 50, loopback)

  private fun freePort() = server().use { it.localPort }

  private fun group(key: String, candidate: JSONObject) =
    JSONObject().put("selection", JSONObject().put("key", key)).put("candidates", JSONArray().put(candidate))

  private fun tun(mtu: Int) = JSONObject().put("type", "tun").put("tag", "tun-in").put("mtu", mtu).put("address", JSONArray().put("172.19.0.1/30"))

  /** sing-box's config: its tun, the latency inbound and the proxy outbound. */
  private fun singBox(mtu: Int, server: Int): JSONObject {
    val port = freePort()
    val latency = JSONObject().put("type", "socks").put("tag", "torsaria-latency").put("listen", "127.0.0.1").put("listen_port", port)
    val proxy = JSONObject().put("type", "vless").put("tag", "proxy").put("server", "127.0.0.1").put("server_port", server)
    val route = JSONObject().put("rules", JSONArray().put(JSONObject().put("inbound", JSONArray().put("torsaria-latency")).put("outbound", "proxy")))
    val config = JSONObject().put("inbounds", JSONArray().put(tun(mtu)).put(latency)).put("outbounds", JSONArray().put(proxy)).put("route", route)
    return JSONObject().put("kind", "sing_box_direct").put("latency_port", port).put("config", config)
  }

  /** The sing-box bridge with the tun in front of mihomo, whose latency listener goes through its proxy. */
  private fun mihomo(mtu: Int, server: Int): JSONObject {
    val port = freePort()
    val latency = JSONObject().put("name", "torsaria-latency-in").put("type", "socks").put("listen", "127.0.0.1").put("port", port).put("proxy", "primary")
    val proxy = JSONObject().put("name", "primary").put("type", "ss").put("server", "127.0.0.1").put("port", server)
    return JSONObject().put("kind", "mihomo_bridge").put("latency_port", port)
      .put("bridge_config", JSONObject().put("inbounds", JSONArray().put(tun(mtu))).put("outbounds", JSONArray()).put("route", JSONObject().put("rules", JSONArray())))
      .put("mihomo_config", JSONObject().put("listeners", JSONArray().put(latency)).put("proxies", JSONArray().put(proxy)))
  }

  /**
   * sing-box with the local proxy and the settings' YouTube bypass on: the tun has the config's mtu, the engine routes
   * YouTube through ByeDPI, the status says the proxy runs, and its ports accept connections until the disconnect.
   */
  @Test
  fun theLocalProxyListensWhileConnected() = server().use { server ->
    Device.grantConsent()
    Device.settings(JSONObject().put("zapret_youtube", true))
    val proxy = JSONObject().put("runtime_overlay", JSONObject().put("enabled", true))
    val first = Device.activate(1, "alpha", singBox(1400, server.localPort), proxy)
    Device.value("connectTunnel", first)
    assertEquals(1400, ShadowVpnServiceBuilder.mtu)
    assertTrue(ShadowAndroidruntime.config.getJSONObject("config").getJSONArray("outbounds").toString().contains("\"torsaria-dpi-youtube\""))
    assertEquals("127.0.0.1", (Device.value("proxyServerAddresses") as JSONArray).getString(0))
    val overlay = JSONObject(Device.status().getString("extensionStatus")).getJSONObject("runtime_overlay")
    assertEquals("running 127.0.0.1", overlay.getString("state") + " " + overlay.getJSONArray("addresses").getString(0))
    for (port in listOf(10808, 10809)) Socket(loopback, port).close()
    // A switch with the proxy on: the running engine gives up the proxy's ports before the next config takes them.
    Device.value("switchConnectedTunnel", switchArgs(Device.activate(2, "beta", singBox(1400, server.localPort), proxy), first))
    assertEquals("running", JSONObject(Device.status().getString("extensionStatus")).getJSONObject("runtime_overlay").getString("state"))

    Device.value("disconnectTunnel")
    for (port in listOf(10808, 10809)) assertThrows(ConnectException::class.java) { Socket(loopback, port) }
    assertEquals(-1L, ShadowAndroidruntime.tun)
  }

  /**
   * A chain whose primary server (a mihomo bridge) stops answering moves to the next group (sing-box), each with its own tun,
   * once a recheck confirms the failure with no traffic through the tunnel between the probes.
   */
  @Test
  fun failoverMovesOnWhenThePrimaryServerStopsAnswering() = server().use { uplink ->
    val closedUplink = System.setProperty("torsaria.uplink", "127.0.0.1:${uplink.localPort}")
    try {
      failoverMoves()
    } finally {
      if (closedUplink == null) System.clearProperty("torsaria.uplink") else System.setProperty("torsaria.uplink", closedUplink)
    }
  }

  private fun failoverMoves() {
    val primary = server()
    val fallback = server()
    Device.wifi()
    Device.grantConsent()
    val chain = JSONObject().put("failover", JSONObject().put("groups", JSONArray().put(group("beta", singBox(1420, fallback.localPort)))))
    val bridge = mihomo(1380, primary.localPort)
    Device.value("connectTunnel", Device.activate(1, "alpha", bridge, chain))
    assertEquals(1380, ShadowVpnServiceBuilder.mtu)
    val service = Device.service!!
    assertEquals(0, failoverIndex())

    primary.close()
    // The service's worker keeps real time: each armed probe runs now, as when its time has passed.
    val probe = { TorsaRiaVpnService.worker.submit(service.failover.timer as Runnable).get() }
    probe()
    // Traffic through the tunnel before the recheck (the worker held, so the recheck cannot run first) makes it inconclusive.
    val sent = JSONObject(Androidruntime.trafficStats()).getLong("uplinkTotal")
    val held = CountDownLatch(1)
    TorsaRiaVpnService.worker.execute { held.await() }
    Socket(loopback, bridge.getInt("latency_port")).use { it.getOutputStream().write(1) }
    Device.until { JSONObject(Androidruntime.trafficStats()).getLong("uplinkTotal") > sent }
    held.countDown()
    probe()
    // The next failure opens a new wait, and its recheck confirms it: the move.
    probe()
    assertEquals(0, failoverIndex())
    TorsaRiaVpnService.worker.execute(service.failover.timer as Runnable)
    Device.until { JSONObject(Device.status().getString("extensionStatus")).let { it.optString("selection_key") == "beta" && it.optString("phase") == "connected" } }
    assertEquals(1, failoverIndex())
    assertEquals(1420, ShadowVpnServiceBuilder.mtu)
    Device.value("disconnectTunnel")
    fallback.close()
  }

  @Test
  fun declinedConsentRefusesTheConnect() {
    val connecting = Device.send("connectTunnel", Device.activate(1, "alpha"))
    answerConsent(allow = false)
    val reply = Device.await(connecting)
    assertFalse(reply.getBoolean("ok"))
    assertEquals("Разрешение VPN не предоставлено", reply.getJSONObject("value").getString("message"))
    assertEquals(null, shadowOf(Program.app).peekNextStartedService())
    assertEquals("disconnected", Device.status().getString("status"))
  }

  @Test
  fun alwaysOnVpnCannotBeDisconnectedFromTheApp() {
    Device.grantConsent()
    Device.value("connectTunnel", Device.activate(1, "alpha"))
    Settings.Secure.putString(Program.app.contentResolver, "always_on_vpn_app", Program.app.packageName)
    for (command in listOf("assertCanDisconnect", "disconnectTunnel")) {
      val reply = Device.command(command)
      assertFalse(command, reply.getBoolean("ok"))
      assertTrue(reply.getJSONObject("value").getString("message").startsWith("VPN включён как постоянный"))
    }
    assertEquals("connected", Device.status().getString("status"))
    assertTrue(Androidruntime.isRunning())
    assertTrue(TorsaRiaVpnService.alwaysOn())

    Settings.Secure.putString(Program.app.contentResolver, "always_on_vpn_app", null)
    Device.value("disconnectTunnel")
    assertFalse(Androidruntime.isRunning())
  }

  @Test
  fun staleOperationsAreRefusedAsSuperseded() {
    Device.grantConsent()
    val first = Device.activate(1, "alpha")
    val connecting = Device.send("connectTunnel", JSONObject(first.toString()).put("cancellationToken", "t1"))
    Program.until { shadowOf(Program.app).allStartedServices.size == 1 }
    val cancelling = Device.send("cancelConnectTunnel", JSONObject().put("cancellationToken", "t1"))
    Program.until { shadowOf(Program.app).allStartedServices.size == 2 }
    // The service's worker waits until both starts are taken, so the cancel overtakes the connect in flight.
    val hold = CountDownLatch(1)
    TorsaRiaVpnService.worker.execute { hold.await() }
    try { Device.deliver() } finally { hold.countDown() }
    val connect = Device.await(connecting)
    assertFalse(connect.getBoolean("ok"))
    assertEquals("Подключение VPN уже изменилось", connect.getJSONObject("value").getString("message"))
    assertEquals(true, Device.await(cancelling).get("value"))
    assertEquals("disconnected", Device.status().getString("status"))
    assertFalse(Androidruntime.isRunning())

    Device.value("connectTunnel", first)
    val second = Device.activate(2, "beta")
    Device.value("switchConnectedTunnel", switchArgs(second, first))
    val stale = Device.command("switchConnectedTunnel", switchArgs(Device.activate(3, "gamma"), first))
    assertFalse(stale.getBoolean("ok"))
    assertEquals("Подключение VPN уже изменилось", stale.getJSONObject("value").getString("message"))
    assertEquals(second.getString("sha256"), Device.status().getString("sha256"))
    Device.value("disconnectTunnel")
  }

  @Test
  fun notificationActionSwitchesToThePickedConfig() {
    Surfaces.signIn("alpha", "alpha" to null, "beta" to "DE")
    Device.grantConsent()
    val first = Device.activate(41, "alpha")
    Device.value("connectTunnel", first)
    val action = shadowOf(Program.app.getSystemService(NotificationManager::class.java)).getNotification(42).actions.single()
    assertEquals("Сменить конфиг", action.title)

    // The user taps the action: the dialog lists the quick-action feed's configs, the connected one locked; beta is picked.
    fun pick(): Pair<NotificationConfigActivity, TextView> {
      val picker = Program.asVpn {
        Robolectric.buildActivity(NotificationConfigActivity::class.java, shadowOf(action.actionIntent).savedIntent).setup().get()
      }
      val root = ShadowDialog.getLatestDialog().window!!.decorView
      val message = Surfaces.find(root, "Выберите конфиг для подключения") as TextView
      assertFalse((Surfaces.find(root, "ALPHA").parent.parent as View).isEnabled)
      Program.asVpn { (Surfaces.find(root, "BETA").parent.parent as View).performClick() }
      assertEquals("Переключение…", message.text.toString())
      return picker to message
    }

    // Without the Rust core the switch stops at its stand-in, whose refusal the picker shows.
    val (refused, message) = pick()
    Device.until { message.text.toString() != "Переключение…" }
    assertEquals("The Rust core is not present on this host", message.text.toString())
    assertFalse(refused.isFinishing)
    assertEquals(first.getString("sha256"), Device.status().getString("sha256"))

    // A refusal without a message shows the picker's own text.
    ShadowAndroidBridge.notificationSwitch = Supplier { "{\"ok\":false}" }
    val (_, silent) = pick()
    Device.until { silent.text.toString() != "Переключение…" }
    assertEquals("Не удалось переключить конфиг", silent.text.toString())

    // The core asks the bridge for the picked config and connects to it, which the bridge turns into the switch.
    val second = Device.activate(42, "beta")
    ShadowAndroidBridge.notificationSwitch = Supplier {
      val target = JSONObject(AndroidBridge.execute("notificationSwitchTarget", "{}")).getJSONObject("value")
      check(target.getString("configId") == Surfaces.id("beta")) { "$target" }
      AndroidBridge.execute("connectTunnel", second.toString())
    }
    val (switching, _) = pick()
    Device.until { switching.isFinishing }
    assertEquals("connected", Device.status().getString("status"))
    assertEquals(second.getString("sha256"), Device.status().getString("sha256"))
    Device.value("disconnectTunnel")
  }

  /**
   * A dynamic config whose server stops answering is moved by one recovery round: the controller reads the account's
   * configs, locations and servers, PATCHes the config onto the other location's server and runs the changed config.
   */
  @Test
  fun dynamicConfigMovesToAnotherServerWhenItsServerStopsAnswering() {
    val first = server()
    val second = server()
    val account = Program.account
    account.addServer(1, 10, "127.0.0.1", first.localPort)
    account.addServer(2, 20, "127.0.0.1", second.localPort)
    account.addConfig(7, "vless", "user-1", 1, false)
    Program.value("keychainSet", JSONObject().put("key", "session-v1").put("value", account.signIn("console", 3600)))
    val reference = Program.value("dynamicCredentialReference") as String
    val id = "d".repeat(64)
    Program.value("setDynamicConfigIds", JSONObject().put("reference", reference).put("ids", JSONArray().put(id)))

    // The snapshot as the core builds it from the account's config: its outbound is the config's transport.
    val row = account.config(7)
    val transport = DynamicConfigTransport.transport(row)
    val port = freePort()
    val latency = JSONObject().put("protocol", "socks").put("listen", "127.0.0.1").put("port", port)
    val xray = JSONObject().put("inbounds", JSONArray().put(tun(1500).put("protocol", "tun")).put(latency)).put("outbounds", JSONArray().put(JSONObject(transport.toString())))
    val patch = JSONObject().put("source", JSONArray().put("settings"))
      .put("destination", JSONArray(listOf("candidates", "0", "xray_config", "outbounds", "0", "settings")))
    val policy = JSONObject().put("schema", 1).put("id", id).put("credential_ref", reference).put("template_sha256", "e".repeat(64))
      .put("config_id", 7).put("location_id", 10).put("server_id", 1).put("protocol", "vless")
      .put("settings_body", JSONObject().put("protocol", "vless")).put("settings_source", DynamicConfigTransport.settingsSource(row))
      .put("transport", transport).put("patches", JSONArray().put(patch))
    val candidate = JSONObject().put("kind", "xray_tun").put("latency_port", port).put("xray_config", xray)
    Device.wifi()
    Device.grantConsent()
    Device.value("connectTunnel", Device.activate(1, "dynamic", candidate, JSONObject().put("dynamic_config", policy).put("selection", JSONObject().put("runtime_digest_v1", "f".repeat(64)))))

    first.close()
    // Two failed health checks and a failed confirmation start the round; its readback waits on the device's clock,
    // which moves on meanwhile. Through the engine's local port the changed config then reaches the second server, and
    // once its forwarding is proven the service reports the tunnel connected again.
    val runsOnSecond = { JSONObject(Androidruntime.checkHealthWithEvidence("socks5h://127.0.0.1:$port", 1_000)).optBoolean("ok") }
    val connected = { Device.status().getString("status") == "connected" }
    Device.until(90_000) { ShadowSystemClock.advanceBy(Duration.ofMillis(5)); account.config(7).getLong("server_id") == 2L && runsOnSecond() && connected() }
    assertEquals(20L, account.config(7).getLong("location_id"))
    Device.until { (Device.value("readDiagnostics") as JSONObject).getString("host").contains("dynamic_config stage=trial result=applied") }
    assertTrue((Device.value("readDiagnostics") as JSONObject).getString("host").contains("dynamic_config runtime {\"id\":\"$id\",\"config_id\":7,"))
    Device.value("disconnectTunnel")
    second.close()
  }
}
