/*
 * Tests the system surfaces outside the app's own screens: the quick-settings tile, launcher
 * shortcuts, the home-screen widget, the QUICK_ACTION intent feed and native actions run from the
 * launcher. Surfaces and Device set up sign-ins, connections, widgets and the tunnel, Program runs
 * commands, and code meant for the VPN process runs inside Program.asVpn. Shortcut intents are
 * launched through QuickActionActivity, and a refusal is read as the message of the dialog that
 * launch shows. The shortcut set follows the VPN: vpn-connect while disconnected, vpn-disconnect
 * and vpn-reconnect once connected.
 */
package net.torsaria.surfaces

import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.provider.Settings
import android.service.quicksettings.Tile
import android.view.View
import android.widget.TextView
import net.torsaria.Program
import net.torsaria.mobile.PrivateStore
import net.torsaria.mobile.QuickActionActivity
import net.torsaria.mobile.R
import net.torsaria.mobile.TorsaRiaWidget
import net.torsaria.mobile.TileLongPressActivity
import net.torsaria.mobile.TorsaRiaTileService
import net.torsaria.mobile.sha256
import net.torsaria.Program.core
import net.torsaria.surfaces.Surfaces.id
import net.torsaria.tunnel.Device
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class QuickSurfacesTest {
  /**
   * Fetched from the app on every use, so each check sees the current dynamic shortcuts.
   */
  private val shortcuts get() = Program.app.getSystemService(ShortcutManager::class.java)!!

  /**
   * single fails the test if the id is missing or appears twice.
   */
  private fun shortcut(id: String): ShortcutInfo = shortcuts.dynamicShortcuts.single { it.id == id }

  /**
   * Launches the shortcut's stored intent in QuickActionActivity as the VPN process would.
   */
  private fun launch(shortcut: ShortcutInfo) =
    Program.asVpn { Robolectric.buildActivity(QuickActionActivity::class.java, shortcut.intent).setup().get() }

  /** The message of the dialog that a refused launcher action shows. */
  private fun refused(shortcut: ShortcutInfo): String {
    // The previous dialog is remembered so the wait below accepts only a newly shown one.
    val before = ShadowDialog.getLatestDialog()
    launch(shortcut)
    Program.until { ShadowDialog.getLatestDialog().let { it != null && it !== before && it.isShowing } }
    return ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
  }

  /**
   * The current tunnel phase as a string such as connected or disconnected.
   */
  private fun status() = Surfaces.tunnel()

  @Before
  fun start() {
    Device.start()
  }

  @Test
  fun tileTogglesTheVpn() {
    Surfaces.signIn("alpha", "alpha" to null)
    val tile = Program.asVpn { Robolectric.buildService(TorsaRiaTileService::class.java).create().get() }
    Program.asVpn { tile.onStartListening() }
    assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
    // The tile shows the selected config as ALPHA while inactive.
    assertEquals("ALPHA", tile.qsTile.label)
    // Before the app has connected this config once, the tile cannot start it, and says so.
    Program.asVpn { tile.onClick() }
    Program.until { ShadowToast.getTextOfLatestToast() != null }
    // The refusal is shown as a toast, and the tunnel is left alone.
    assertEquals("Сначала подключите VPN в приложении", ShadowToast.getTextOfLatestToast())

    Surfaces.connect("alpha")
    // After connecting, the phase is reported through syncLiveActivity before the tile is expected
    // to turn active.
    Program.value("syncLiveActivity", JSONObject().put("phase", "connected").put("configId", id("alpha")))
    Device.until { tile.qsTile.state == Tile.STATE_ACTIVE }
    // Each click flips the tunnel, and the test waits until both the status and the tile agree.
    Program.asVpn { tile.onClick() }
    Device.until { status() == "disconnected" && tile.qsTile.state == Tile.STATE_INACTIVE }
    Program.asVpn { tile.onClick() }
    Device.until { status() == "connected" && tile.qsTile.state == Tile.STATE_ACTIVE }

    // Long-pressing the tile opens the app's home link, and the helper activity finishes at once.
    val longPress = Robolectric.buildActivity(TileLongPressActivity::class.java).setup().get()
    assertEquals("torsaria://home", shadowOf(longPress).nextStartedActivity?.dataString)
    assertTrue(longPress.isFinishing)
  }

  @Test
  fun shortcutsFollowTheVpnAndRunFromTheLauncher() {
    Surfaces.signIn("alpha", "alpha" to "DE", "beta" to null)
    assertEquals("ALPHA", shortcut("vpn-connect").shortLabel)
    Surfaces.connect("alpha")
    // Shortcuts are rebuilt on refreshSystemActions; once connected, only disconnect and reconnect
    // are offered.
    core("refreshSystemActions")
    assertEquals(setOf("vpn-disconnect", "vpn-reconnect"), shortcuts.dynamicShortcuts.map { it.id }.toSet())
    val disconnect = shortcut("vpn-disconnect")

    // The disconnect shortcut, captured while connected, is run here and the tunnel goes down.
    launch(disconnect)
    Device.until { status() == "disconnected" }

    // The same shortcut, built for a connected VPN, is refused once the VPN has moved on.
    assertEquals("Подключение VPN уже изменилось", refused(disconnect))
  }

  @Test
  fun disconnectsOpenTheVpnSettingsWhileAndroidKeepsTheVpnAlwaysOn() {
    Surfaces.signIn("alpha", "alpha" to null)
    Surfaces.connect("alpha")
    // Places the widget under 3, the handle that action and view read below.
    Surfaces.place(3, TorsaRiaWidget::class.java)
    // The user set this app as the always-on VPN in Android's settings.
    Settings.Secure.putString(Program.app.contentResolver, "always_on_vpn_app", Program.app.packageName)
    core("refreshSystemActions")

    val disconnect = shortcut("vpn-disconnect")
    // With always-on set, the disconnect shortcut and the widget action both open the VPN settings
    // instead of disconnecting.
    assertEquals("Настройки VPN", disconnect.shortLabel)
    assertEquals(Settings.ACTION_VPN_SETTINGS, disconnect.intent?.action)
    assertEquals("Настройки VPN", Surfaces.action(3))
    Program.asVpn { Surfaces.view(3).findViewById<View>(R.id.widget_action)!!.performClick() }
    assertEquals(Settings.ACTION_VPN_SETTINGS, shadowOf(Program.app).nextStartedActivity?.action)
    // assertCanDisconnect is refused and the tunnel stays connected.
    assertFalse(Program.command("assertCanDisconnect").getBoolean("ok"))
    assertEquals("connected", status())
  }

  @Test
  fun quickActionFeed() {
    // Program.start returns the activity controller, through which QUICK_ACTION intents arrive as
    // new intents.
    val controller = Program.start()
    // Three operations are sent; only disconnect and then connect come out of consumeAppleAction,
    // so reboot is dropped.
    for (operation in listOf("disconnect", "reboot", "connect")) {
      controller.newIntent(Intent("net.torsaria.android.QUICK_ACTION").putExtra("operation", operation))
    }
    // Each consumeAppleAction call takes one action off the queue, so this poll removes disconnect
    // once it arrives.
    Program.until { (Program.value("consumeAppleAction") as? JSONObject)?.getString("operation") == "disconnect" }
    assertEquals("connect", (Program.value("consumeAppleAction") as JSONObject).getString("operation"))
    // The queue is now empty, read as null or JSON null.
    assertTrue(Program.value("consumeAppleAction").let { it == null || it == JSONObject.NULL })
    controller.newIntent(Intent("net.torsaria.android.QUICK_ACTION").putExtra("operation", "toggle"))
    // toggle is written to pending-action.json, and after clearAppleActions nothing is left to
    // consume.
    Program.until { PrivateStore(Program.app).read("pending-action.json") != null }
    Program.value("clearAppleActions")
    assertTrue(Program.value("consumeAppleAction").let { it == null || it == JSONObject.NULL })

    // The config last connected gets its own launcher shortcut beside the selected one.
    Surfaces.signIn("alpha", "alpha" to null, "beta" to null)
    // beta, though not the selected config, is reported as last connected and gets its own
    // config-<id> shortcut.
    Program.value("syncLiveActivity", JSONObject().put("phase", "connected").put("configId", id("beta")))
    assertEquals(setOf("vpn-connect", "config-${id("beta")}"), shortcuts.dynamicShortcuts.map { it.id }.toSet())
    // Turning the authentication flag off removes every dynamic shortcut.
    Program.value("setAppleActionAuthenticated", JSONObject().put("authenticated", false))
    assertTrue(shortcuts.dynamicShortcuts.isEmpty())
  }

  @Test
  fun nativeActionStopsAtTheMissingRustCore() {
    Surfaces.signIn("alpha", "alpha" to null)
    Device.grantConsent()
    val connect = shortcut("vpn-connect")

    // While the app's host loads, a launcher action waits for it.
    assertTrue(core("beginNativeActionHost").getBoolean("ok"))
    // While the host is loading, the connect shortcut is refused with a retry message.
    assertEquals("Приложение запускается — повторите действие", refused(connect))
    // Ends the host load so later launches go further.
    core("finishNativeActionHost")

    // What the app stages for background actions: the settings, the geo files and the catalog.
    Device.settings(JSONObject().put("selection_account_namespace", "0123456789abcdef0123456789abcdef"))
    // Stages empty settings secrets in the keychain.
    assertTrue(core("keychainSet", JSONObject().put("key", "settings-secrets-v1").put("value", "{}")).getBoolean("ok"))
    // A 3-byte geo file; the size and SHA-256 passed to stageGeoFile describe exactly these bytes.
    val geo = File(Program.app.cacheDir, "geoip.dat").apply { writeText("geo") }
    val staged = Program.value("stageGeoFile", JSONObject().put("name", "geoip.dat").put("sourcePath", geo.path)
      .put("size", 3).put("sha256", "geo".toByteArray().sha256()).put("generation", 17)) as JSONObject
    // Staged files land under Geo/<generation>/<name>, here Geo/17/geoip.dat.
    assertEquals("Geo/17/geoip.dat", staged.getString("relativePath"))
    val capsule = JSONObject().put("schema", 1).put("configs", org.json.JSONArray()).put("revision", "r1")
      .put("scope", id("scope")).put("geoDirectory", "Geo/17")
    // The capsule's revision, scope and geoDirectory are the same three values
    // nativeActionCapsuleCurrent is asked about next, and it answers true.
    assertTrue(core("nativeActionPublish", capsule).getBoolean("ok"))
    assertEquals(true, core("nativeActionCapsuleCurrent", JSONObject().put("revision", "r1").put("scope", id("scope")).put("geoDirectory", "Geo/17")).get("value"))

    // With everything staged, the connect shortcut gets as far as the native core and is refused
    // because the core is absent, leaving nothing busy and the tunnel disconnected.
    assertEquals("The Rust core is not present on this host", refused(connect))
    assertEquals(false, core("nativeActionBusy").get("value"))
    assertEquals("disconnected", status())
  }
}
