/*
 * Drives the automation feature end to end under Robolectric. Each test creates an action through
 * the web-UI commands, fires its intent at AutomationActionActivity as another app would, and
 * reads the outcome tallies the activity leaves in Automation/outcomes.json. Setup resets
 * process-wide static state by reflection and turns automation on, so each test starts with no
 * cached record, an empty failure window and no remembered notices. Outcome keys such as noop,
 * unknown, mismatch, disabled, revoked, unavailable and rate_limited are counters, so a test that
 * expects one outcome checks for a count of exactly 1. Notification texts and broadcasts are read
 * back through Robolectric shadows.
 */
package net.torsaria.storage

import android.app.NotificationManager
import android.content.Intent
import net.torsaria.Program
import net.torsaria.mobile.AutomationActionActivity
import net.torsaria.mobile.PrivateStore
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Other apps drive the VPN by token (AutomationActionActivity) and hear its state (STATE broadcast). */
@RunWith(RobolectricTestRunner::class)
class AutomationTest {
  @Before
  fun start() {
    // Starts the app before the reflective resets and commands below, all of which go through it.
    Program.start()
    // Automation's record cache, failure window and notice times live as long as the process.
    clear("net.torsaria.mobile.Automation", "cached") { null }
    // The failure window is emptied in place and the same deque is stored back, so anything
    // holding a reference to it sees the reset.
    clear("net.torsaria.mobile.Automation", "failures") { (it as ArrayDeque<*>).clear(); it }
    clear("net.torsaria.mobile.AutomationNotifications", "notices") { (it as HashMap<*, *>).clear(); it }
    // Both flags are set on before every test; the refusal test switches enabled off and back on
    // by itself.
    Program.value("setAppleActionAuthenticated", JSONObject().put("authenticated", true))
    Program.value("automationSetEnabled", JSONObject().put("enabled", true))
  }

  /**
   * Reads a private static field of the named class by reflection, passes its current value to
   * value, and stores what value returns; the field is static, so get and set take null as the
   * instance.
   */
  private fun clear(owner: String, name: String, value: (Any?) -> Any?) {
    val field = Class.forName(owner).getDeclaredField(name).apply { isAccessible = true }
    field.set(null, value(field.get(null)))
  }

  /**
   * Creates an intent-delivered action for operation and returns the command's value, from which
   * the tests read token, intentAction, activity and action.
   */
  private fun create(operation: String): JSONObject =
    Program.value("automationCreate", JSONObject().put("delivery", "intent").put("operation", operation)) as JSONObject

  /** Another app sends the intent; Android starts the activity in ":vpn"; returns the outcome counts. */
  private fun send(action: String, token: String?): JSONObject {
    // The token travels in the "token" extra; a null token stores the key with a null value, which
    // the throttling test uses to produce failures.
    val intent = Intent(action).setClassName(Program.app, AutomationActionActivity::class.java.name).putExtra("token", token)
    // Only create is called, so the activity must handle the token and finish by itself; asVpn
    // runs it as the ":vpn" process would.
    val activity = Program.asVpn { Robolectric.buildActivity(AutomationActionActivity::class.java, intent).create().get() }
    // Waits for the activity to finish before reading, so the outcome file already includes this
    // send.
    Program.until { activity.isFinishing }
    // Counts accumulate across sends within a test, so callers compare against the running total;
    // a missing file reads as an empty object, making every optLong 0.
    return PrivateStore(Program.app).json("Automation/outcomes.json") ?: JSONObject()
  }

  /**
   * Collects the text extra of every posted notification, in the order the shadow lists them.
   */
  private fun notices(): List<String> =
    shadowOf(Program.app.getSystemService(NotificationManager::class.java)).allNotifications
      .map { it.extras.getCharSequence("android.text").toString() }

  @Test
  fun tokenRunsItsActionFromAnotherApp() {
    val created = create("disconnect")
    // The intent action follows from the operation: disconnect maps to the DISCONNECT action, and
    // the reply also names the activity that receives it.
    assertEquals("net.torsaria.android.action.DISCONNECT", created.getString("intentAction"))
    assertEquals(AutomationActionActivity::class.java.name, created.getString("activity"))
    val outcomes = send(created.getString("intentAction"), created.getString("token"))
    // A disconnect while nothing is connected is tallied as noop, yet it still counts as a use of
    // the token.
    assertEquals(outcomes.toString(), 1L, outcomes.optLong("noop"))
    val action = (Program.value("automationState") as JSONObject).getJSONArray("actions").getJSONObject(0)
    // lastUsedAt changes from JSON null to a value once the token has been used.
    assertNotEquals(JSONObject.NULL, action.get("lastUsedAt"))
  }

  @Test
  fun tokensThatAreUnknownRevokedDisabledOrForAnotherActionAreRefused() {
    val disconnect = create("disconnect")
    val token = disconnect.getString("token")
    // A 43-character token that was never issued is counted as unknown.
    assertEquals(1L, send("net.torsaria.android.action.DISCONNECT", "x".repeat(43)).optLong("unknown"))
    // A valid disconnect token sent with the TOGGLE action counts as mismatch, so a token works
    // only for its own operation.
    assertEquals(1L, send("net.torsaria.android.action.TOGGLE", token).optLong("mismatch"))

    Program.value("automationSetEnabled", JSONObject().put("enabled", false))
    // With automation off, the same valid token counts as disabled; enabling it again restores the
    // state for the checks below.
    assertEquals(1L, send("net.torsaria.android.action.DISCONNECT", token).optLong("disabled"))
    Program.value("automationSetEnabled", JSONObject().put("enabled", true))

    // Revoking by action id returns the new state, whose actions list is now empty.
    val state = Program.value("automationRevoke", JSONObject().put("id", disconnect.getJSONObject("action").getString("id"))) as JSONObject
    assertEquals(0, state.getJSONArray("actions").length())
    assertEquals(1L, send("net.torsaria.android.action.DISCONNECT", token).optLong("revoked"))
    // A second send of the revoked token leaves the running noop total at 0, so the revoked action
    // never ran.
    assertEquals(0L, send("net.torsaria.android.action.DISCONNECT", token).optLong("noop"))
    // At least one posted notification must contain the expected notice text; the whole list is
    // the failure message.
    assertTrue(notices().toString(), notices().any { it.contains("Управление из других приложений выключено") })
  }

  @Test
  fun theNewestRevokedTokenIsKnownAsRevokedPastSixtyFourRevocations() {
    // Two rounds of 32 creations, each followed by revoke-all, revoke 64 tokens before the latest
    // one is revoked, so that latest revocation must still be recognised after that many earlier
    // ones.
    repeat(2) {
      repeat(32) { create("disconnect") }
      Program.value("automationRevokeAll", JSONObject())
    }
    val latest = create("disconnect")
    Program.value("automationRevoke", JSONObject().put("id", latest.getJSONObject("action").getString("id")))
    assertEquals(1L, send("net.torsaria.android.action.DISCONNECT", latest.getString("token")).optLong("revoked"))
  }

  @Test
  fun connectWithNoConfigChosenIsReportedNotStarted() {
    val created = create("connect")
    val outcomes = send(created.getString("intentAction"), created.getString("token"))
    // connect with no config chosen counts as unavailable and shows a notice instead of starting
    // anything.
    assertEquals(outcomes.toString(), 1L, outcomes.optLong("unavailable"))
    assertTrue(notices().toString(), notices().any { it.contains("Сначала выберите конфиг в приложении") })
    // Drains every service start Robolectric recorded; none may target the VPN service class.
    val started = generateSequence { shadowOf(Program.app).nextStartedService }.toList()
    assertTrue(started.toString(), started.none { it.component?.className == "net.torsaria.mobile.TorsaRiaVpnService" })
  }

  @Test
  fun failuresAreThrottledEvenForAValidToken() {
    val created = create("disconnect")
    // Twenty sends with no token record failures; the next send, though its token is valid, must
    // be rate_limited and must not run the action.
    repeat(20) { send("net.torsaria.android.action.DISCONNECT", null) }
    val outcomes = send(created.getString("intentAction"), created.getString("token"))
    assertEquals(1L, outcomes.optLong("rate_limited"))
    assertEquals(0L, outcomes.optLong("noop"))
  }

  @Test
  fun stateIsBroadcastToTheChosenApps() {
    Program.value("automationSetStatusPackages", JSONObject().put("packages", JSONArray().put("com.example.tasker")))
    // Choosing a package should lead to a STATE broadcast, so the test waits until at least one
    // appears.
    Program.until { shadowOf(Program.app).broadcastIntents.any { it.action == "net.torsaria.android.action.STATE" } }
    // Every STATE broadcast so far must be addressed to the chosen package and report
    // disconnected, since no VPN was started.
    for (state in shadowOf(Program.app).broadcastIntents.filter { it.action == "net.torsaria.android.action.STATE" }) {
      assertEquals("com.example.tasker", state.`package`)
      assertEquals("disconnected", state.getStringExtra("phase"))
    }
  }

  @Test
  fun statusPackagesRefuseTheAppItselfAndMalformedNames() {
    // Three inputs, each refused: the app's own package, a name with spaces, and a list of 17
    // well-formed names.
    for (packages in listOf(listOf(Program.app.packageName), listOf("not a package"), (1..17).map { "com.example.app$it" })) {
      val reply = Program.command("automationSetStatusPackages", JSONObject().put("packages", JSONArray(packages)))
      assertFalse(reply.toString(), reply.getBoolean("ok"))
    }
    // None of the refused calls may leave a partial list behind.
    assertEquals(0, (Program.value("automationState") as JSONObject).getJSONArray("statusPackages").length())
  }
}
