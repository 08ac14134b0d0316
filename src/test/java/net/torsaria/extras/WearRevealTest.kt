package net.torsaria.extras

import android.view.ViewGroup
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
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.time.Duration
import org.robolectric.shadows.ShadowSystem

@RunWith(RobolectricTestRunner::class)
class WearRevealTest {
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
    assertEquals("" to WearReply.Outcome.REFUSED, garbage.requestId to garbage.outcome)
    assertEquals("Некорректные данные от другого устройства", garbage.message)

    val id = java.util.UUID.randomUUID().toString()
    fun frame(vararg pairs: Pair<String, Any>) = JSONObject(mapOf("id" to id, "schema" to 1) + pairs).toString().toByteArray()
    val now = ShadowSystem.currentTimeMillis()
    assertEquals("Обновите TorsaRia на телефоне и часах", ask(frame("command" to "launch", "issuedAt" to now)).message)
    assertEquals("Обновите TorsaRia на телефоне и часах", ask(frame("command" to "status", "schema" to 2)).message)
    val stale = ask(frame("command" to "disconnect", "issuedAt" to now - 60_000))
    assertEquals(id to "Команда устарела — повторите действие", stale.requestId to stale.message)
    assertEquals("Некорректные данные от другого устройства", ask(frame("command" to "status", "configId" to "a".repeat(64))).message)
    assertEquals("Некорректные данные от другого устройства", ask(frame("command" to "switchConfig", "issuedAt" to now, "configId" to "x")).message)
  }

  @Test
  fun launchRevealCoversTheWindowUntilThePageIsRevealed() {
    val activity = Program.start().get()
    val decor = activity.window.decorView as ViewGroup
    fun reveals() = (0 until decor.childCount).count { decor.getChildAt(it) is LaunchRevealView }
    assertEquals(1, reveals())
    Program.value("revealLaunchScreen")
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    assertEquals(0, reveals())
  }

  @Test
  fun launchRevealFadesOutByItselfWhenThePageNeverAnswers() {
    val activity = Program.start().get()
    val decor = activity.window.decorView as ViewGroup
    fun reveals() = (0 until decor.childCount).count { decor.getChildAt(it) is LaunchRevealView }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
    assertEquals(1, reveals())
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
    assertEquals(0, reveals())
  }
}
