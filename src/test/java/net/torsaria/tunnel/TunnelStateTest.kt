/*
 * Checks the tunnel configuration persisted in PrivateStore, the status and network facts read
 * from shadowed system services, and the release of the UI after the user stays away. Each test
 * gets a fresh device with an empty settings file. The After step closes the activity, so the next
 * test's UI process can be released.
 */
package net.torsaria.tunnel

import android.os.PowerManager
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import net.torsaria.Program
import net.torsaria.android.MainActivity
import net.torsaria.mobile.PrivateStore
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** The saved VPN configuration, the tunnel's status and network facts, and the background UI release. */
@RunWith(RobolectricTestRunner::class)
class TunnelStateTest {
  /**
   * A new PrivateStore is built on each read, so every assertion sees the files as they are at
   * that moment.
   */
  private val store get() = PrivateStore(Program.app)
  private lateinit var controller: ActivityController<MainActivity>

  @Before
  fun start() {
    controller = Device.start()
    Device.settings()
  }

  // A window left open would keep the next test's UI process from being released.
  @After
  fun close() {
    // The release test ends with the activity already finishing, so pause and stop are skipped
    // there, but destroy always runs.
    if (!controller.get().isFinishing) controller.pause().stop()
    controller.destroy()
  }

  @Test
  fun savesDisarmsAndInvalidatesTheConfiguration() {
    val activation = Device.activate(1, "alpha")
    // configureTunnel only saves the activation in manager.json. It starts no tunnel, so consent
    // is not needed here.
    Device.value("configureTunnel", activation)
    val manager = store.json("manager.json")!!
    assertEquals(activation.getString("sha256"), manager.getString("sha256"))
    assertTrue(manager.getBoolean("armed"))
    assertTrue(manager.getString("runtimeSettingsBinding").isNotEmpty())

    Device.value("disarmOnDemand")
    assertFalse(store.json("manager.json")!!.getBoolean("armed"))

    // Both invalidations answer true while disconnected: one deletes manager.json, the other
    // deletes the snapshot file at the activation's relativePath.
    assertEquals(true, Device.value("invalidateDisconnectedTunnel"))
    assertEquals(null, store.json("manager.json"))
    assertEquals(true, Device.value("invalidateDisconnectedSnapshots"))
    assertEquals(null, store.read(activation.getString("relativePath")))
  }

  @Test
  fun aConnectedTunnelKeepsItsConfiguration() {
    // Consent is granted first so connectTunnel finishes without opening the consent screen.
    Device.grantConsent()
    val activation = Device.activate(1, "alpha")
    Device.value("connectTunnel", activation)
    val manager = store.json("manager.json")!!
    assertTrue("a connect saves what runs for a start without the app", manager.getBoolean("systemStartAllowed"))
    // While connected, both invalidations answer false and leave manager.json and the snapshot in
    // place.
    assertEquals(false, Device.value("invalidateDisconnectedTunnel"))
    assertEquals(false, Device.value("invalidateDisconnectedSnapshots"))
    assertEquals(activation.getString("sha256"), store.json("manager.json")!!.getString("sha256"))
    assertTrue(store.read(activation.getString("relativePath")) != null)
    Device.value("disconnectTunnel")
  }

  @Test
  fun reportsStatusAndNetworkFacts() {
    val network = Device.wifi()
    shadowOf(Program.app.getSystemService(PowerManager::class.java)).setIsPowerSaveMode(true)

    val status = Device.status()
    assertEquals("disconnected", status.getString("status"))
    assertEquals("wifi", Device.value("currentNetworkClass"))
    // The handle is read through Number because the JSON value may come back as an Int or a Long.
    assertEquals(network.networkHandle, (Device.value("physicalNetworkHandle") as Number).toLong())
    assertEquals(true, (Device.value("powerState") as JSONObject).getBoolean("powerSave"))
  }

  @Test
  fun releasesTheBackgroundUiOnlyWhenTheUserStaysAway() {
    controller.pause().stop()
    // An always-true condition runs exactly one deliver and idle round.
    Device.until { true }
    controller.restart().resume()
    // Six minutes pass in the foreground after the return, and the activity must not finish.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6))
    Device.until { true }
    assertFalse("back before the deadline", controller.get().isFinishing)

    controller.pause().stop()
    Device.until { true }
    // Five minutes in the background reach the release point, after which the page is asked
    // whether it may be suspended.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
    // The web page answers that it may be suspended.
    val page = shadowOf(controller.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView)
    Device.until { page.lastEvaluatedJavascript?.contains("__TORSARIA_CAN_SUSPEND_UI__") == true }
    // The web page's answer is fed to the pending callback. Only after this "true" answer does the
    // activity finish.
    page.lastEvaluatedJavascriptCallback.onReceiveValue("true")
    Device.until { controller.get().isFinishing }
  }
}
