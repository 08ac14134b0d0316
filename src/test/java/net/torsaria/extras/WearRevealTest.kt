/*
 * Plays a watch's requests to WearBridgeService, run as in the ":vpn" process, and checks the
 * decoded replies against the tunnel state and the protocol's rules. It also checks the launch
 * cover over MainActivity's window, which leaves when the page asks or after a timeout. Finally it
 * checks that a fold posture streamed through androidx.window reaches the page as CSS values, and
 * that the page is covered while it lays out again.
 */
package net.torsaria.extras

import android.app.Activity
import android.graphics.Rect
import android.view.ViewGroup
import android.webkit.WebView
import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowInfoTracker
import androidx.window.layout.WindowInfoTrackerDecorator
import androidx.window.layout.WindowLayoutInfo
import com.google.android.gms.tasks.Task
import net.torsaria.Program
import net.torsaria.mobile.LaunchRevealView
import net.torsaria.mobile.WearBridgeService
import net.torsaria.wear.protocol.WearCommand
import net.torsaria.wear.protocol.WearPhase
import net.torsaria.wear.protocol.WearReply
import net.torsaria.wear.protocol.WearRequest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import android.os.Looper
import java.time.Duration
import kotlinx.coroutines.flow.MutableSharedFlow
import org.robolectric.shadows.ShadowSystem

@RunWith(RobolectricTestRunner::class)
class WearRevealTest {
  /**
   * Each call builds a fresh WearBridgeService in the ":vpn" process and hands it the frame on the
   * watch request path, sending null as an empty frame. It then runs the main looper until the
   * reply task completes, and decodes the reply.
   */
  private fun ask(frame: ByteArray?): WearReply {
    val service = Program.asVpn { Robolectric.buildService(WearBridgeService::class.java).create().get() }
    val reply: Task<ByteArray> = Program.asVpn { service.onRequest("watch", "/torsaria/watch/request", frame ?: ByteArray(0))!! }
    Program.until { reply.isComplete }
    return WearReply.decode(reply.result)
  }

  @Test
  fun watchStatusAndDisconnectAreAnsweredWithTheTunnelState() {
    Program.start()
    val status = WearRequest.create(WearCommand.STATUS)
    val reply = ask(status.encode())
    assertEquals(status.id, reply.requestId)
    assertEquals(WearReply.Outcome.COMPLETED, reply.outcome)
    assertEquals(WearPhase.DISCONNECTED, reply.snapshot!!.phase)

    val disconnect = WearRequest.create(WearCommand.DISCONNECT)
    val stopped = ask(disconnect.encode())
    assertEquals(disconnect.id, stopped.requestId)
    assertEquals(WearReply.Outcome.COMPLETED, stopped.outcome)
  }

  @Test
  fun watchRequestsThatBreakTheProtocolAreRefused() {
    Program.start()
    val garbage = ask("not json".toByteArray())
    // A frame that is not JSON is refused with an empty request id, since no id could be read from
    // it.
    assertEquals("" to WearReply.Outcome.REFUSED, garbage.requestId to garbage.outcome)
    assertEquals("Некорректные данные от другого устройства", garbage.message)

    val id = java.util.UUID.randomUUID().toString()
    // Each frame has the same id and schema 1; pairs given later replace these keys, as with
    // schema 2 below.
    fun frame(vararg pairs: Pair<String, Any>) = JSONObject(mapOf("id" to id, "schema" to 1) + pairs).toString().toByteArray()
    val now = ShadowSystem.currentTimeMillis()
    // A launch command and schema 2 both get the message asking to update the app on both phone
    // and watch.
    assertEquals("Обновите TorsaRia на телефоне и часах", ask(frame("command" to "launch", "issuedAt" to now)).message)
    assertEquals("Обновите TorsaRia на телефоне и часах", ask(frame("command" to "status", "schema" to 2)).message)
    // A command issued 60 seconds ago is refused as stale, and the reply still carries the frame's
    // id.
    val stale = ask(frame("command" to "disconnect", "issuedAt" to now - 60_000))
    assertEquals(id to "Команда устарела — повторите действие", stale.requestId to stale.message)
    // A config id on a status request, and a config id of "x" on switchConfig, are both refused as
    // bad data.
    assertEquals("Некорректные данные от другого устройства", ask(frame("command" to "status", "configId" to "a".repeat(64))).message)
    assertEquals("Некорректные данные от другого устройства", ask(frame("command" to "switchConfig", "issuedAt" to now, "configId" to "x")).message)
  }

  @Test
  fun launchRevealCoversTheWindowUntilThePageIsRevealed() {
    val activity = Program.start().get()
    val decor = activity.window.decorView as ViewGroup
    fun reveals() = (0 until decor.childCount).count { decor.getChildAt(it) is LaunchRevealView }
    assertEquals(1, reveals())
    // Once the page asks for the reveal, the cover is gone within two seconds of looper time.
    Program.value("revealLaunchScreen")
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    assertEquals(0, reveals())
  }

  @Test
  fun launchRevealFadesOutByItselfWhenThePageNeverAnswers() {
    val activity = Program.start().get()
    val decor = activity.window.decorView as ViewGroup
    fun reveals() = (0 until decor.childCount).count { decor.getChildAt(it) is LaunchRevealView }
    // With no answer from the page, the cover stays for at least nine seconds and is gone by
    // twelve.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
    assertEquals(1, reveals())
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
    assertEquals(0, reveals())
  }

  /** A hinge as the device reports it: a half-opened fold, which separates the two halves. */
  private class Hinge(private val rect: Rect, private val vertical: Boolean) : FoldingFeature {
    /**
     * A copy is returned each time, so a caller that changes the rectangle does not change the
     * hinge.
     */
    override val bounds get() = Rect(rect)
    override val isSeparating get() = true
    override val occlusionType get() = FoldingFeature.OcclusionType.NONE
    override val orientation get() = if (vertical) FoldingFeature.Orientation.VERTICAL else FoldingFeature.Orientation.HORIZONTAL
    override val state get() = FoldingFeature.State.HALF_OPENED
  }

  @Test
  @Config(qualifiers = "xxhdpi")
  fun halfOpenedHingeReachesThePageAsFoldPostureAndCoversTheRelayout() {
    // The window's layout as the device's window manager streams it, through androidx.window's own hook.
    val layouts = MutableSharedFlow<WindowLayoutInfo>(replay = 1, extraBufferCapacity = 4)
    // Every tracker that androidx.window hands out returns this flow, so the test decides which
    // layouts the activity sees; a replay of one gives a late collector the last layout.
    WindowInfoTracker.overrideDecorator(object : WindowInfoTrackerDecorator {
      override fun decorate(tracker: WindowInfoTracker) = object : WindowInfoTracker {
        override fun windowLayoutInfo(activity: Activity) = layouts
      }
    })
    try {
      val controller = Program.start()
      val web = controller.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
      val page = shadowOf(web)
      layouts.tryEmit(WindowLayoutInfo(listOf(Hinge(Rect(0, 1200, 1080, 1260), vertical = false))))
      Program.until { page.lastEvaluatedJavascript?.contains("torsaria-fold-posture") == true }
      // Window pixels in CSS pixels at xxhdpi (density 3), the WebView at the window's corner.
      val script = page.lastEvaluatedJavascript
      // At density 3 the hinge's 0, 1200, 1080 and 1260 window pixels become 0, 400, 360 and 420
      // CSS pixels, and a horizontal half-opened fold is named tabletop.
      for (css in listOf("'--fold-left','0.0px'", "'--fold-top','400.0px'", "'--fold-right','360.0px'", "'--fold-bottom','420.0px'", "foldPosture='tabletop'")) {
        assertTrue(script, script.contains(css))
      }
      // The cover is drawn in the WebView's overlay, so a non-empty overlay means the page is
      // covered.
      fun covered() = !ReflectionHelpers.callInstanceMethod<Boolean>(web.overlay, "isEmpty")
      assertEquals("the starting posture needs no cover", false, covered())

      // Unfolded flat: the posture is cleared, and the page is covered until it answers after its relayout.
      layouts.tryEmit(WindowLayoutInfo(emptyList()))
      Program.until { page.lastEvaluatedJavascript == "document.readyState" }
      assertTrue(covered())
      // Answering the readyState query the way evaluateJavascript does, with a JSON string, lets
      // the app lift the cover.
      page.lastEvaluatedJavascriptCallback.onReceiveValue("\"complete\"")
      Program.idle()
      assertEquals(false, covered())

      // After the window closes, no posture reaches the page.
      controller.pause().stop().destroy()
      // After destroy a new hinge makes no new script run: the last script is still the readyState
      // query.
      layouts.tryEmit(WindowLayoutInfo(listOf(Hinge(Rect(540, 0, 600, 2000), vertical = true))))
      Program.idle()
      assertEquals("document.readyState", page.lastEvaluatedJavascript)
    } finally {
      WindowInfoTracker.reset()
    }
  }
}
