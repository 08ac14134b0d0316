/*
 * Drives the gaming commands as the Rust core sends them, through Extras.value and failure, on a
 * device from Device.start with one game package installed. The tests cover a per-app VPN, the
 * agent and its transports, the ping overlay, an auto-start foreground service with its alert,
 * saving a result card to MediaStore, and game marks. After each test the gaming state is reset
 * and auto-start is switched off.
 */
package net.torsaria.extras

import android.app.NotificationManager
import android.content.ContentUris
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.provider.MediaStore
import android.view.WindowManager
import net.torsaria.Program
import net.torsaria.tunnel.Device
import net.torsaria.extras.Extras.failure
import net.torsaria.extras.Extras.value
import net.torsaria.mobile.GamingAutoStartService
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.shadows.ShadowWindowManagerImpl
import standin.ShadowVpnServiceBuilder
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class GamingTest {
  private val game = "com.example.game"

  @Before
  fun start() {
    Device.start()
    shadowOf(Program.app.packageManager).installPackage(
      PackageInfo().apply { packageName = game; applicationInfo = ApplicationInfo().apply { packageName = game } },
    )
  }

  @After
  fun stop() {
    value("gamingReset")
    value("gamingAutoStartConfigure", JSONObject().put("enabled", false))
  }

  private fun tunConfig() = JSONObject().put(
    "inbounds",
    JSONArray().put(JSONObject().put("type", "tun").put("mtu", 1400).put("address", JSONArray().put("172.19.0.1/30"))),
  ).toString()

  @Test
  fun gamingVpnCarriesOnlyTheChosenGamesUntilStopped() {
    // VpnService.prepare returning null is Android's sign that the user has already allowed this
    // app's VPN; without it the start is refused, as the next test shows.
    ShadowVpnService.setPrepareResult(null)
    value("gamingTunStart", JSONObject().put("config", tunConfig()).put("packages", JSONArray().put(game)))
    assertEquals(true, value("gamingTunActive"))
    assertEquals(true, value("gamingActive"))
    // The VPN builder was given the game as its only allowed application, so no other app's
    // traffic enters the tunnel.
    assertEquals(listOf(game), ShadowVpnServiceBuilder.allowedApplications)

    value("gamingTunStop")
    assertEquals(false, value("gamingTunActive"))
  }

  @Test
  fun gamingVpnRefusesWithoutConsentOrWithABadPackage() {
    val args = JSONObject().put("config", tunConfig()).put("packages", JSONArray().put(game))
    // Here prepare has not been set to return null, so consent is missing and the start fails with
    // the VPN-consent message.
    assertEquals("Разрешите приложению создавать VPN-подключение", failure("gamingTunStart", args))
    ShadowVpnService.setPrepareResult(null)
    // With consent given, a package name containing a slash is refused instead, and neither
    // failure leaves a tunnel active.
    assertEquals(
      "Некорректное приложение для ускорения",
      failure("gamingTunStart", JSONObject(args.toString()).put("packages", JSONArray().put("com.example/game"))),
    )
    assertEquals(false, value("gamingTunActive"))
  }

  @Test
  fun transportsAndAgentRunUntilStoppedThenLinger() {
    val dataDir = Program.app.applicationInfo.dataDir
    // The agent's config path lies under the app's data directory; the reply carries the started
    // agent's pid.
    assertTrue((value("gamingAgentStart", JSONObject().put("configPath", "$dataDir/gaming/agent.json")) as JSONObject).getInt("pid") > 0)
    assertEquals(true, value("gamingAgentRunning"))
    val id = (value("gamingTransportStart", JSONObject().put("config", "{}")) as JSONObject).getLong("id")
    assertEquals(true, value("gamingTransportAlive", JSONObject().put("id", id)))

    value("gamingTransportStop", JSONObject().put("id", id))
    assertEquals(false, value("gamingTransportAlive", JSONObject().put("id", id)))
    // Stopping the last transport does not end gaming; only gamingReset turns it off, as the next
    // lines check.
    assertEquals("gaming lingers after its last transport", true, value("gamingActive"))
    value("gamingReset")
    assertEquals(false, value("gamingActive"))
  }

  @Test
  fun transportsAndAgentRefuseBadInput() {
    // A config path outside the app's data directory and an empty transport config are both
    // refused, and neither failure leaves gaming active.
    assertEquals(
      "Некорректный путь конфигурации ускорения",
      failure("gamingAgentStart", JSONObject().put("configPath", "/sdcard/agent.json")),
    )
    assertEquals("Некорректная конфигурация ускорения", failure("gamingTransportStart", JSONObject().put("config", "")))
    assertEquals(false, value("gamingActive"))
  }

  @Test
  fun pingOverlayShowsOnlyWithThePermissionAndHides() {
    // Without the draw-over-other-apps permission the update shows nothing and reports the reason
    // "permission" instead.
    ShadowSettings.setCanDrawOverlays(false)
    assertEquals("permission", (value("gamingOverlayUpdate", JSONObject().put("ping", "42 ms")) as JSONObject).getString("reason"))

    ShadowSettings.setCanDrawOverlays(true)
    val permissions = Program.value("gamingPermissions") as JSONObject
    assertTrue(permissions.getBoolean("overlay"))
    assertTrue(permissions.getBoolean("overlaySupported"))
    assertEquals(true, (value("gamingOverlayUpdate", JSONObject().put("ping", "42 ms")) as JSONObject).getBoolean("shown"))
    Program.idle()
    assertEquals(1, overlays().size)

    value("gamingOverlayHide")
    Program.idle()
    assertEquals(0, overlays().size)
  }

  /**
   * Every view the shadow window manager holds whose layout type is an application overlay; the
   * app's other windows are not counted.
   */
  private fun overlays() = shadowOf(Program.app.getSystemService(WindowManager::class.java) as android.view.WindowManager)
    .let { (it as ShadowWindowManagerImpl).views }
    .filter { (it.layoutParams as? WindowManager.LayoutParams)?.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }

  @Test
  fun autoStartWatchesConfiguredGamesInAForegroundServiceAndAlerts() {
    val games = JSONArray().put(JSONObject().put("package", game).put("title", "Game"))
    value("gamingAutoStartConfigure", JSONObject().put("enabled", true).put("games", games))
    assertEquals(true, value("gamingAutoStartWatching"))
    // Enabling with one valid game starts GamingAutoStartService, which records itself in instance
    // and runs in the foreground with notification id 21319.
    val service = Device.service(GamingAutoStartService::class.java)!!
    assertEquals(service, GamingAutoStartService.instance)
    assertEquals(21319, shadowOf(service).lastForegroundNotificationId)

    // An auto-start alert with reason consent is posted under its own id, 21320, its title
    // beginning with the game's title.
    value("gamingAutoStartNotify", JSONObject().put("reason", "consent").put("title", "Game"))
    val notifications = shadowOf(Program.app.getSystemService(NotificationManager::class.java))
    assertEquals("Game: ускорение не включилось", shadowOf(notifications.getNotification(21320)).contentTitle)

    // Disabling stops watching, stops the service so instance is null again, and withdraws the
    // earlier alert as well.
    value("gamingAutoStartConfigure", JSONObject().put("enabled", false).put("games", games))
    assertEquals(false, value("gamingAutoStartWatching"))
    assertNull(GamingAutoStartService.instance)
    assertNull(notifications.getNotification(21320))
  }

  @Test
  fun autoStartIsOffWithoutAValidGame() {
    // A package name containing spaces is not valid, so enabling with only this game leaves
    // auto-start off and starts no service at all.
    val games = JSONArray().put(JSONObject().put("package", "not a package"))
    value("gamingAutoStartConfigure", JSONObject().put("enabled", true).put("games", games))
    assertEquals(false, value("gamingAutoStartWatching"))
    assertFalse(Device.services.keys.any { it.className == GamingAutoStartService::class.java.name })
  }

  @Test
  fun resultCardIsSavedToPicturesTorsaRiaOnlyUnderASafeName() {
    // A few arbitrary bytes, sent as the card's data in Base64; they must come back unchanged from
    // MediaStore.
    val png = byteArrayOf(0x89.toByte(), 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a, 1, 2, 3)
    val card = JSONObject().put("name", "match-1.png").put("data", Base64.getEncoder().encodeToString(png))
    // The reply gives the folder as shown to the user, while the MediaStore row checked below
    // stores Pictures/TorsaRia.
    assertEquals("Изображения/TorsaRia/match-1.png", (value("gamingCardSave", card) as JSONObject).getString("path"))

    val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    val columns = arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.RELATIVE_PATH, MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.IS_PENDING)
    val resolver = Program.app.contentResolver
    resolver.query(images, columns, "${MediaStore.Images.Media.DISPLAY_NAME} = ?", arrayOf("match-1.png"), null)!!.use {
      assertEquals(1, it.count)
      it.moveToFirst()
      assertEquals("Pictures/TorsaRia", it.getString(1).trimEnd('/'))
      assertEquals("image/png", it.getString(2))
      assertEquals("shown to other apps once written", 0, it.getInt(3))
      assertArrayEquals(png, resolver.openInputStream(ContentUris.withAppendedId(images, it.getLong(0)))!!.use { input -> input.readBytes() })
    }

    // A name with a parent-directory step is refused, and the query over all images still finds
    // only the first card, so nothing was written.
    assertEquals("Некорректное имя карточки", failure("gamingCardSave", JSONObject(card.toString()).put("name", "../match-1.png")))
    resolver.query(images, columns, null, null, null)!!.use { assertEquals(1, it.count) }
  }

  @Test
  fun gameMarksStayOffWithoutRootAndASignOutVoidsAnEarlierEnable() {
    // The session's sign-out count is sent back with an enable, which ties the enable to the
    // session the web UI read.
    val signOuts = (value("gameMarksSession") as JSONObject).getLong("signOuts")
    val enable = JSONObject().put("enabled", true).put("signOuts", signOuts)
    // No root helper here (in this tree rootCommand already refuses the app path): the enable fails and nothing is marked.
    Device.await(Program.fromCore("gameMarksSetEnabled", enable))
    val status = value("gameMarksStatus") as JSONObject
    assertEquals(false, status.getBoolean("enabled"))
    assertEquals(0, status.getInt("applied"))

    // The user signs out after the web UI read the session: its enable is stale and refused.
    value("gameMarksSignOut")
    // Signing out raises the count by one, so the enable built from the old count no longer
    // matches it.
    assertEquals(signOuts + 1, (value("gameMarksSession") as JSONObject).getLong("signOuts"))
    // A stale enable resolves rather than fails, answering stale true with enabled still false.
    val stale = value("gameMarksSetEnabled", enable) as JSONObject
    assertEquals(true, stale.getBoolean("stale"))
    assertEquals(false, stale.getBoolean("enabled"))
  }
}
