/*
 * Tests the starts Android makes without the UI: the boot broadcast, the always-on start by the
 * VpnService action, a revoke, and screen sleep and wake. Setup allows connect-on-boot in
 * settings.json, grants consent and marks the quick-action feed signed in. Device.restartProcess
 * stands in for the :vpn process dying between a connect and the system's start. Device.until
 * pumps the queued service starts until the tunnel status matches.
 */
package net.torsaria.tunnel

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Intent
import android.net.VpnService
import android.os.PowerManager
import net.torsaria.Program
import net.torsaria.androidruntime.Androidruntime
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** What Android starts without the app: the boot, the always-on start, the revoke and the screen's sleep. */
@RunWith(RobolectricTestRunner::class)
class SystemStartTest {
  @Before
  fun start() {
    Device.start()
    // android_connect_on_boot is the only setting written here, and the boot test depends on it.
    Device.settings(JSONObject().put("android_connect_on_boot", true))
    Device.grantConsent()
    Device.value("setAppleActionAuthenticated", JSONObject().put("authenticated", true))
  }

  private fun broadcast(action: String) {
    // Sent from the :vpn process. setPackage limits delivery to this app's receivers.
    Program.asVpn { Program.app.sendBroadcast(Intent(action).setPackage(Program.app.packageName)) }
  }

  /** Android starts the always-on VPN's service by its VpnService action. */
  private fun systemStart() {
    // The start is only queued. Device.deliver creates the service with this intent on a later
    // until round.
    Program.app.startService(Intent(VpnService.SERVICE_INTERFACE).setClassName(Program.app, "net.torsaria.mobile.TorsaRiaVpnService"))
  }

  private fun status(): String = Device.status().getString("status")

  @Test
  fun theSavedTunnelStartsAtBootAndAsAlwaysOn() {
    val activation = Device.activate(1, "alpha")
    Device.value("connectTunnel", activation)
    // The service is destroyed, the engine is awaited, and the static activation and journaled
    // flags are cleared, so the reconnect must come from stored state.
    Device.restartProcess()
    assertEquals("disconnected", status())
    // A low-memory exit is recorded for the ":vpn" process. The diagnostics check below expects it
    // to be reported as "low_memory" after the next start.
    shadowOf(Program.app.getSystemService(ActivityManager::class.java)).addApplicationExitInfo("${Program.app.packageName}:vpn", 4242, ApplicationExitInfo.REASON_LOW_MEMORY, 0)

    broadcast(Intent.ACTION_BOOT_COMPLETED)
    Device.until { status() == "connected" }
    assertTrue((Device.value("readDiagnostics") as JSONObject).getString("host").contains("vpn process exit: low_memory"))
    // Matching the activation's sha256 shows that the boot restored the saved config.
    assertEquals(activation.getString("sha256"), Device.status().getString("sha256"))
    assertTrue(Androidruntime.isRunning())
    assertNotNull(Device.service?.tun)

    Device.restartProcess()
    systemStart()
    Device.until { status() == "connected" }
    assertTrue(Androidruntime.isRunning())
    // Disconnects so no engine is left running for the next test.
    Device.value("disconnectTunnel")
  }

  @Test
  fun nothingStartsAgainAfterTheUserDisconnected() {
    Device.value("connectTunnel", Device.activate(1, "alpha"))
    Device.value("disconnectTunnel")
    Device.restartProcess()
    broadcast(Intent.ACTION_BOOT_COMPLETED)
    systemStart()
    // deliver destroys and drops a service that stopped itself, so a null here means any started
    // service has quit.
    Device.until { Device.service == null }
    assertEquals("disconnected", status())
    assertFalse(Androidruntime.isRunning())
  }

  @Test
  fun aRevokedVpnStops() {
    Device.value("connectTunnel", Device.activate(1, "alpha"))
    val service = Device.service!!
    // The revoke is called directly on the running service, inside the :vpn process.
    Program.asVpn { service.onRevoke() }
    Device.until { status() == "disconnected" }
    assertFalse(Androidruntime.isRunning())
    // The reference kept from before the revoke shows that its tun was released.
    assertNull(service.tun)
  }

  @Test
  fun sleepPausesTheTunnelAndWakeResumesIt() {
    Device.value("connectTunnel", Device.activate(1, "alpha"))
    Device.value("syncSleepPolicy", JSONObject().put("disconnectOnSleep", true))
    val power = shadowOf(Program.app.getSystemService(PowerManager::class.java))
    // The non-interactive state is set before SCREEN_OFF, so the receiver sees a sleeping screen.
    power.setIsInteractive(false)
    broadcast(Intent.ACTION_SCREEN_OFF)
    Device.until { Device.status().optString("stopReason") == "sleep" }
    assertEquals("disconnected", status())
    assertFalse(Androidruntime.isRunning())

    power.setIsInteractive(true)
    broadcast(Intent.ACTION_SCREEN_ON)
    Device.until { status() == "connected" }
    assertTrue(Androidruntime.isRunning())
    Device.value("disconnectTunnel")
  }
}
