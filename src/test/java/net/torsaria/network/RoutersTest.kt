/*
 * Exercises the home-router surfaces end to end: router lists from the core or an account, the
 * widget and quick-settings tile that draw them, the ROUTER_ACTION broadcast, the install service
 * and the home-router network rule. Tests sign in one of two ways. signedInWithRouters pushes a
 * list straight into the core; accountWithRouter signs in to Program.account and stores its
 * session under session-v1. Work set off by broadcasts runs inside Program.asVpn and is finished
 * with Program.idle, after which Program.until waits for a toast, tile state or label.
 * routerAction and status read outcomes back from toasts and widget views.
 */
package net.torsaria.network

import android.app.Notification
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.pm.ShortcutManager
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.RouteInfo
import android.os.SystemClock
import android.service.quicksettings.Tile
import android.view.View
import android.widget.TextView
import java.net.Inet4Address
import java.net.InetAddress
import java.net.ServerSocket
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import net.torsaria.Program
import net.torsaria.androidruntime.Androidruntime
import net.torsaria.mobile.R
import net.torsaria.mobile.RouterActionActivity
import net.torsaria.mobile.RouterActions
import net.torsaria.mobile.RouterInstallService
import net.torsaria.mobile.TorsaRiaMobilePlugin
import net.torsaria.mobile.TorsaRiaRouterTileService
import net.torsaria.mobile.TorsaRiaRouterWidget
import net.torsaria.mobile.sha256
import net.torsaria.tunnel.Device
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast

/** The home router's surfaces (widget, tile, ROUTER_ACTION broadcast) and the router install service. */
@RunWith(RobolectricTestRunner::class)
class RoutersTest {
  private val app get() = Program.app

  /**
   * Clearing first means the pushed list replaces any earlier one; idle lets the surfaces redraw
   * before the caller looks.
   */
  private fun signedInWithRouters(vararg routers: JSONObject) {
    Program.value("setAppleActionAuthenticated", JSONObject().put("authenticated", true))
    assertTrue(Program.core("routersClear", JSONObject()).getBoolean("ok"))
    assertTrue(Program.core("setRemoteRouters", JSONObject().put("routers", JSONArray(routers.toList()))).getBoolean("ok"))
    Program.idle()
  }

  /**
   * The !! fails at once if the view has no such id.
   */
  private fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

  /** Sends ROUTER_ACTION the way a widget, tile or shortcut does, and waits for the toast of its outcome. */
  private fun routerAction(intent: Intent): String {
    // The count is taken first, so the wait below is for a new toast, not one already shown.
    val shown = ShadowToast.shownToastCount()
    Program.asVpn { app.sendBroadcast(intent); Program.idle() }
    Program.until { ShadowToast.shownToastCount() > shown }
    return ShadowToast.getTextOfLatestToast()
  }

  @Test
  fun routerListFromTheCoreIsDrawnOnTheWidgetAndTile() {
    Program.start()
    val manager = shadowOf(AppWidgetManager.getInstance(app))
    // The widget exists before any routers, so its content comes from the list update that
    // follows.
    val widget = Program.asVpn { manager.createWidget(TorsaRiaRouterWidget::class.java, R.layout.router_widget) }
    signedInWithRouters(
      JSONObject().put("routerId", "not a router id").put("title", "Broken").put("online", true),
      JSONObject().put("routerId", "0A1B2C3D-EE").put("model", "AX3000").put("online", true).put("phase", "bogus"),
    )
    val view = manager.getViewFor(widget)
    assertEquals("Роутер AX3000", view.text(R.id.router_widget_title))
    assertEquals("VPN выключен", view.text(R.id.router_widget_status))
    assertEquals("Вкл", view.text(R.id.router_widget_action))
    assertEquals(View.VISIBLE, view.findViewById<View>(R.id.router_widget_action)!!.visibility)

    val tile = Program.asVpn { Robolectric.buildService(TorsaRiaRouterTileService::class.java).create().get() }
    // Listening starts before the tile's label and state are read.
    Program.asVpn { tile.onStartListening() }
    assertEquals("Роутер AX3000", tile.qsTile.label)
    assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
    // The tile is inactive, so its click asks to switch the router on.
    Program.asVpn { tile.onClick() }
    val sent = shadowOf(app).broadcastIntents.last()
    assertEquals(RouterActions.ACTION, sent.action)
    assertEquals("0a1b2c3d-ee", sent.getStringExtra("routerId"))
    assertEquals("on", sent.getStringExtra("action"))
  }

  /** Signed in to an account with one router, as the web UI stores the session the server issued; the router widget and tile placed. */
  private fun accountWithRouter(): Pair<Int, TorsaRiaRouterTileService> {
    Program.start()
    Program.account.addRouter("0a1b2c3d-ee", "Дача", "AX3000", true, "home", "work")
    Program.value("setAppleActionAuthenticated", JSONObject().put("authenticated", true))
    // The session Program.account issues is stored as the web UI stores it, under session-v1.
    Program.value("keychainSet", JSONObject().put("key", "session-v1").put("value", Program.account.signIn("app", 3600)))
    val widget = Program.asVpn { shadowOf(AppWidgetManager.getInstance(app)).createWidget(TorsaRiaRouterWidget::class.java, R.layout.router_widget) }
    val tile = Program.asVpn { Robolectric.buildService(TorsaRiaRouterTileService::class.java).create().get() }
    Program.asVpn { tile.onStartListening() }
    return widget to tile
  }

  private fun status(widget: Int) = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).text(R.id.router_widget_status)

  @Test
  fun routerListIsReadFromTheAccountIntoTheWidgetAndTile() {
    val (widget, tile) = accountWithRouter()
    // The tile updates asynchronously, so the wait is on its label.
    assertTrue(Program.core("routersRefreshList").getBoolean("ok"))
    Program.until { tile.qsTile.label == "Дача" }
    assertEquals("Дача", shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).text(R.id.router_widget_title))
    assertEquals("VPN выключен", status(widget))
    assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
  }

  @Test
  fun routerActionSwitchesTheRouterOnAndOffThroughTheAccount() {
    val (widget, tile) = accountWithRouter()
    // Each action's toast names the router, and the tile and widget follow the new state.
    assertEquals("VPN на роутере «Дача» включен", routerAction(RouterActions.intent(app, "0a1b2c3d-ee", "on")))
    Program.until { tile.qsTile.state == Tile.STATE_ACTIVE }
    assertEquals("VPN включен · HOME", status(widget))

    assertEquals("VPN на роутере «Дача» выключен", routerAction(RouterActions.intent(app, "0a1b2c3d-ee", "off")))
    Program.until { tile.qsTile.state == Tile.STATE_INACTIVE }
    assertEquals("VPN выключен", status(widget))
  }

  @Test
  fun aRevokedSessionIsRefusedAndTheUserAskedToSignInAgain() {
    accountWithRouter()
    // Every session is revoked, so the action's refresh is refused.
    Program.account.revokeAll()
    assertEquals("Сессия аккаунта истекла — войдите заново", routerAction(RouterActions.intent(app, "0a1b2c3d-ee", "on")))
    // The refused refresh token is never sent again.
    assertTrue(JSONObject(Program.value("keychainGet", JSONObject().put("key", "session-v1")) as String).has("native_refresh_denied_hash"))
  }

  @Test
  fun routerShortcutWithoutAnAccountSessionTellsTheUserToSignIn() {
    Program.start()
    signedInWithRouters(JSONObject().put("routerId", "0a1b2c3d-ee").put("title", "Дача").put("online", true))
    // single fails unless exactly one router-home shortcut was published.
    val shortcut = app.getSystemService(ShortcutManager::class.java)!!.dynamicShortcuts.single { it.id == "router-home" }
    val shown = ShadowToast.shownToastCount()
    // The activity forwards the shortcut's intent as a broadcast asking for on.
    Robolectric.buildActivity(RouterActionActivity::class.java, shortcut.intent).create()
    val sent = shadowOf(app).broadcastIntents.last()
    assertEquals("on", sent.getStringExtra("action"))
    Program.asVpn { Program.idle() }
    Program.until { ShadowToast.shownToastCount() > shown }
    // The routers came only through the core, with no account session, so the toast asks for
    // sign-in.
    assertEquals("Роутеры доступны после входа в аккаунт", ShadowToast.getTextOfLatestToast())
  }

  @Test
  fun staleOrUnknownRouterActionsAreDroppedAndSignedOutSurfacesAskToSignIn() {
    Program.start()
    signedInWithRouters(JSONObject().put("routerId", "0a1b2c3d-ee").put("online", true))
    val shown = ShadowToast.shownToastCount()
    Program.asVpn {
      // A creation time 60 seconds in the future and an unknown reboot action are both dropped
      // without a toast.
      app.sendBroadcast(RouterActions.intent(app, null, "toggle").putExtra("createdAtElapsedMs", SystemClock.elapsedRealtime() + 60_000))
      app.sendBroadcast(RouterActions.intent(app, null, "reboot"))
      Program.idle()
    }
    routerAction(RouterActions.intent(app, null, "on", includeCreatedAt = false))
    // The on action added exactly one toast, so the two before it added none.
    assertEquals(shown + 1, ShadowToast.shownToastCount())

    val manager = shadowOf(AppWidgetManager.getInstance(app))
    // Signed out, a new widget asks to sign in and hides its action button.
    Program.value("setAppleActionAuthenticated", JSONObject().put("authenticated", false))
    val widget = Program.asVpn { manager.createWidget(TorsaRiaRouterWidget::class.java, R.layout.router_widget) }
    val view = manager.getViewFor(widget)
    assertEquals("Войдите в приложение", view.text(R.id.router_widget_status))
    assertEquals(View.GONE, view.findViewById<View>(R.id.router_widget_action)!!.visibility)
  }

  @Test
  fun routerInstallKeepsAForegroundProgressNotificationUntilItEnds() {
    Program.host()
    // Marking an install active starts RouterInstallService.
    TorsaRiaMobilePlugin.setRouterInstallActive(app, true)
    val started = shadowOf(app).nextStartedService
    assertEquals(RouterInstallService::class.java.name, started.component!!.className)
    val service = Robolectric.buildService(RouterInstallService::class.java, started).create().startCommand(0, 1).get()
    // The service goes foreground under id 44 with an ongoing notification.
    assertEquals(44, shadowOf(service).lastForegroundNotificationId)
    assertTrue(shadowOf(service).lastForegroundNotification.flags and Notification.FLAG_ONGOING_EVENT != 0)
    TorsaRiaMobilePlugin.setRouterInstallActive(app, false)
    Program.idle()
    // Ending the install stops the foreground state and the service itself once idle.
    assertTrue(shadowOf(service).isForegroundStopped)
    assertTrue(shadowOf(service).isStoppedBySelf)

    // An install that ended before the service came up ends the service at once.
    TorsaRiaMobilePlugin.setRouterInstallActive(app, true)
    TorsaRiaMobilePlugin.setRouterInstallActive(app, false)
    // Started after the install already ended, the service stops itself right away.
    val late = Robolectric.buildService(RouterInstallService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
    Program.idle()
    assertTrue(shadowOf(late).isStoppedBySelf)
  }

  /** The phone's only network: Wi-Fi whose default gateway and DHCP server are [router]. */
  private fun wifiBehind(router: InetAddress) {
    val manager = shadowOf(app.getSystemService(ConnectivityManager::class.java))
    manager.clearAllNetworks()
    val network = ShadowNetwork.newInstance(9)
    manager.addNetwork(
      network,
      ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED),
    )
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
    manager.setNetworkCapabilities(network, capabilities)
    manager.setLinkProperties(network, LinkProperties().apply {
      // Default route and DHCP server both point at router; the cast fails on any address that is
      // not IPv4.
      addRoute(RouteInfo(IpPrefix("0.0.0.0/0"), router))
      dhcpServerAddress = router as Inet4Address
    })
  }

  /** A snapshot whose network rule goes direct (no VPN) on any Wi-Fi where the home router signs its presence. */
  private fun homeRouterSnapshot(generation: Long, router: JSONObject): String {
    // The envelope carries the payload string and its sha256.
    val envelope = JSONObject(Device.snapshot(generation, "home"))
    val rule = JSONObject().put("ssid", "").put("direct", true).put("router", router)
    val payload = JSONObject(envelope.getString("payload"))
      .put("network_auto", JSONObject().put("ssid_rules", JSONArray().put(rule))).toString()
    // The checksum is recomputed over the new payload so the envelope still checks out.
    return envelope.put("payload", payload).put("sha256", payload.toByteArray().sha256()).toString()
  }

  @Test
  fun homeRouterRuleNeverProbesALoopbackGatewayAndKeepsTheVpn() {
    Device.start()
    Device.settings()
    Device.grantConsent()
    // Port 0 gives a free loopback port; use closes the socket after the block.
    ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { panel ->
      val requests = AtomicInteger()
      // Counts each connection; accept throws once the socket is closed, and runCatching ends the
      // loop.
      thread(isDaemon = true) { runCatching { while (true) panel.accept().use { requests.incrementAndGet() } } }
      wifiBehind(panel.inetAddress)
      // A fresh P-256 key pair on each run.
      val key = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair().public.encoded
      // The router id goes under the key NetworkAutoPolicy.validateRouter reads (blank in this tree); the key is a P-256 point.
      val router = JSONObject().put("", "0a1b2c3d-ee").put("public_key", Base64.getUrlEncoder().withoutPadding().encodeToString(key.copyOfRange(key.size - 65, key.size)))

      // A rule naming a router address outside the private ranges is refused when the snapshot is stored.
      val named = Device.command("activateSnapshot", JSONObject().put("snapshot", homeRouterSnapshot(1, JSONObject(router.toString()).put("address", "127.0.0.1"))))
      assertFalse("$named", named.getBoolean("ok"))
      assertEquals("Адрес роутера должен принадлежать локальной сети", named.getJSONObject("value").getString("message"))

      // Taken from the network, the loopback gateway gets no presence request: the router is not home and the VPN runs.
      val activation = Device.value("activateSnapshot", JSONObject().put("snapshot", homeRouterSnapshot(2, router.put("port", panel.localPort)))) as JSONObject
      val connected = Device.command("connectTunnel", activation)
      assertTrue("$connected", connected.getBoolean("ok"))
      assertEquals("connected", Device.status().getString("status"))
      assertTrue(Androidruntime.isRunning())
      // No connection ever reached the panel.
      assertEquals(0, requests.get())
      // Disconnects before the panel socket is closed.
      Device.value("disconnectTunnel")
    }
  }
}
