/*
 * Runs the phone side of a watch link: it answers command frames from the watch and pushes
 * debounced snapshots of the VPN state to it through the Wearable data layer. receive hands each
 * frame to the command pool, where answer validates it, checks preconditions against the current
 * tunnel and widget view, takes the single operation slot (which a disconnect may overtake) and
 * runs execute on another pool thread. If the work finishes within the launch wait, the result
 * goes back in the reply itself; otherwise an ACCEPTED reply is emitted first, and finish later
 * records the result and publishes it. The operation lists, launch futures, last check and result,
 * revision counters and cached companion presence are shared across threads under lock.
 */
package net.torsaria.mobile

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.CapabilityClient
import com.google.android.gms.wearable.CapabilityInfo
import com.google.android.gms.wearable.PutDataRequest
import com.google.android.gms.wearable.Wearable
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.max
import net.torsaria.wear.protocol.WearCommand
import net.torsaria.wear.protocol.WearConfig
import net.torsaria.wear.protocol.WearConnectionCheck
import net.torsaria.wear.protocol.WearLink
import net.torsaria.wear.protocol.WearLinkException
import net.torsaria.wear.protocol.WearOperation
import net.torsaria.wear.protocol.WearOperationResult
import net.torsaria.wear.protocol.WearPhase
import net.torsaria.wear.protocol.WearReply
import net.torsaria.wear.protocol.WearRequest
import net.torsaria.wear.protocol.WearSnapshot
import org.json.JSONObject

object WearBridge {
  /**
   * Phase view of the VPN built by tunnel(): waiting marks a reasserting tunnel that is waiting
   * for network but shown as connected, activeId is the SHA-256 hex of the extension's selection
   * key, and connectedAt is kept only for a live forwarding or reasserting tunnel from the last
   * week.
   */
  class Tunnel(
    val phase: WearPhase,
    val waiting: Boolean,
    val activeId: String?,
    val connectedAt: Long?,
  )

  /**
   * A connection check saved with the config id and connect time it was taken under; snapshot
   * shows it only while both still match the running tunnel.
   */
  class StoredCheck(val check: WearConnectionCheck, val configId: String?, val connectedAt: Long?)

  /**
   * Result of one executed command; message is shown to the watch as is, so failure paths pass it
   * through displayMessage first.
   */
  class Outcome(val ok: Boolean, val message: String?, val check: WearConnectionCheck? = null)

  /**
   * A positive companion result stays cached until capabilityChanged replaces it, while an absent
   * result is queried again after this many milliseconds.
   */
  private const val ABSENT_RECHECK_MS = 900_000L
  private const val CHECK_TIMEOUT_MS = 25_000L
  private const val COMMAND_TIMEOUT_MS = 150_000L
  private const val CONFIGS_BYTE_BUDGET = 40_960
  private const val FINAL_PUBLISH_WAIT_MS = 2_000L
  private const val LAUNCH_WAIT_MS = 12_000L
  private const val PUBLISH_DEBOUNCE_MS = 300L
  const val REPLY_HOLD_MS = 15_000L
  /**
   * The persisted revision mark is placed this far ahead, so the store is written about once per
   * interval instead of once per revision.
   */
  private const val REVISION_MARK_AHEAD_MS = 3_600_000L
  private const val STATE = "Wear/bridge.json"
  private const val STOP_RETRIES = 4
  private const val STOP_RETRY_DELAY_MS = 300L
  /**
   * Failure text of a stop the service rejects because the connection changed in the meantime; a
   * disconnect retries only on an exact match with it.
   */
  private const val SUPERSEDED_STOP = "Подключение VPN уже изменилось"

  /**
   * Cached presence of a reachable watch app; null until first checked.
   */
  private var companion: Boolean? = null
  private var companionCheckedAt = 0L
  /**
   * Random id saved next to the revision mark and sent in every snapshot.
   */
  private var epoch: String? = null
  private var lastCheck: StoredCheck? = null
  private var lastResult: WearOperationResult? = null
  /**
   * Highest revision handed out so far; revisionMark is the persisted upper bound, and
   * revisionLoaded records whether the store has been read yet.
   */
  private var lastRevision = 0L
  private var lastSignature: String? = null
  private var revisionLoaded = false
  private var revisionMark = 0L

  /**
   * True while a debounced publish is queued; further publish calls in that window are dropped.
   */
  @Volatile
  private var scheduled = false
  /**
   * Grows by one for each operation; finish records lastResult only for the newest number.
   */
  private var sequence = 0L

  /**
   * A single thread, so publishNow runs never overlap and tasks run in submission order.
   */
  private val publisher: ScheduledExecutorService =
    Executors.newSingleThreadScheduledExecutor { Thread(it, "WearBridge") }
  /**
   * An unbounded pool: answer blocks its own thread while execute and the check probes run on
   * others, so a fixed size could starve them.
   */
  private val commands: ExecutorService =
    Executors.newCachedThreadPool { Thread(it, "WearCommand") }

  // Saved-profile starts waiting for the VPN service to report back, keyed by request id.
  private val pendingStarts = ConcurrentHashMap<String, CompletableFuture<Unit>>()

  private val lock = Any()
  /**
   * Operations in flight in start order, each with its sequence number; snapshot shows the last
   * one.
   */
  private val active = mutableListOf<Pair<Long, WearOperation>>()
  /**
   * Sequence numbers overtaken by a disconnect; prepare and startSaved refuse to launch these.
   */
  private val cancelled = mutableSetOf<Long>()

  // Cancelled operations that were stopped before they reached the native dispatcher.
  private val stoppedBeforeLaunch = mutableSetOf<Long>()

  // Resolves once an operation has reached the tunnel; a disconnect waits on these.
  private val launches = mutableMapOf<Long, CompletableFuture<Unit>>()

  /**
   * Runs one request on a command thread and returns the final reply, calling emit with an
   * ACCEPTED reply first when the work outlasts LAUNCH_WAIT_MS.
   */
  private fun answer(context: Context, frame: ByteArray?, emit: (WearReply) -> Unit): WearReply {
    val request = try {
      WearRequest.decode(frame)
    } catch (failed: WearLinkException) {
      // An undecodable frame is refused with its id if one can still be read, otherwise with an
      // empty id.
      return refusal(WearRequest.peekId(frame) ?: "", failed.message, null)
    }
    formatFailure(request)?.let { return refusal(request.id, it, null) }
    // STATUS needs no operation slot, so it is answered at once.
    if (request.command == WearCommand.STATUS) {
      return WearReply(
        request.id, WearReply.Outcome.COMPLETED, null, snapshot(context), null,
      )
    }
    val running = tunnel(context)
    val view = WidgetState.actions(context)
    premiseFailure(context, request, running, view)?.let {
      return refusal(request.id, it, snapshot(context, running))
    }
    val idle = synchronized(lock) { active.isEmpty() }
    // Nothing to disconnect and nothing in flight: already done.
    if (
      request.command == WearCommand.DISCONNECT &&
      idle &&
      !running.phase.running &&
      !running.phase.paused
    ) {
      return WearReply(
        request.id, WearReply.Outcome.COMPLETED, null, snapshot(context, running), null,
      )
    }
    // Switching to the config that is already forwarding is a no-op.
    if (
      request.command == WearCommand.SWITCH_CONFIG &&
      running.phase.forwarding &&
      running.activeId == request.configId &&
      !view.optBoolean("networkAuto")
    ) {
      return WearReply(
        request.id, WearReply.Outcome.COMPLETED, null, snapshot(context, running), null,
      )
    }
    // Only one operation at a time; a disconnect may overtake the ones in flight.
    val operation = synchronized(lock) {
      // Example: with operation 3 in flight a CONNECT is refused, but a DISCONNECT becomes 4,
      // marks 3 as cancelled, and both stay in active until their own finish.
      if (active.isEmpty() || request.command == WearCommand.DISCONNECT) {
        sequence += 1
        if (request.command == WearCommand.DISCONNECT) {
          cancelled += active.map { it.first }
        }
        active += sequence to WearOperation(request.id, request.command, System.currentTimeMillis())
        // A mutating command drops the stored check, so an old latency is not shown for the new
        // connection.
        if (request.command.mutating) lastCheck = null
        sequence
      } else {
        null
      }
    } ?: return refusal(
      request.id,
      "Другая VPN-операция ещё выполняется",
      snapshot(context, running),
    )
    val launched = CompletableFuture<Unit>()
    // The new launch future is registered before the others are collected, so the disconnect waits
    // on every operation registered up to this point except itself.
    val overtaken = synchronized(lock) {
      launches[operation] = launched
      if (request.command == WearCommand.DISCONNECT) {
        launches.filterKeys { it != operation }
      } else {
        emptyMap()
      }
    }
    val answer = CompletableFuture<Outcome>()
    // launched is completed after answer in every case, so the wait below cannot outlast execute
    // even if the command never signalled its launch.
    commands.execute {
      val outcome = runCatching {
        execute(context, operation, request, running, view, launched, overtaken)
      }.getOrElse { Outcome(false, message(it, request.command)) }
      answer.complete(outcome)
      launched.complete(Unit)
    }
    // Waits until the command reaches the tunnel, ends, or 12 s pass; a timeout is ignored, and
    // only answer.isDone decides which reply is sent.
    runCatching { launched.get(LAUNCH_WAIT_MS, TimeUnit.MILLISECONDS) }
    if (answer.isDone) {
      val outcome = answer.get()
      // announce is off here because the reply's snapshot is taken after finish and already
      // carries the result.
      finish(context, operation, request, outcome, false)
      return WearReply(
        request.id,
        if (outcome.ok) WearReply.Outcome.COMPLETED else WearReply.Outcome.REFUSED,
        outcome.message, snapshot(context), outcome.check,
      )
    }
    val accepted = WearReply(request.id, WearReply.Outcome.ACCEPTED, null, snapshot(context), null)
    // The ACCEPTED reply resolves the receive Task now; the value returned at the end is later
    // rejected by trySetResult, so the final result reaches the watch only through finish's
    // publish.
    emit(accepted)
    val outcome = runCatching { answer.get(COMMAND_TIMEOUT_MS, TimeUnit.MILLISECONDS) }
      .getOrElse { Outcome(false, "Телефон не дождался результата") }
    finish(context, operation, request, outcome)
    return accepted
  }

  // Picks the configs to send: the required ids always, then catalog order while
  // the count and byte budget allow.
  private fun bounded(configs: List<WearConfig>, required: Set<String>): List<WearConfig> {
    val kept = required.toMutableSet()
    var count = configs.count { it.id in required }
    var size = configs.filter { it.id in required }
      .sumOf { it.json().toString().toByteArray(Charsets.UTF_8).size }
    for (config in configs) {
      if (config.id in required) continue
      // The count check comes before the size check, so one config too many stops the loop even if
      // it would fit in the budget.
      if (count >= WearLink.MAX_CONFIGS) break
      size += config.json().toString().toByteArray(Charsets.UTF_8).size
      // Example: with the required configs at 30 000 bytes, a next config of 12 000 bytes makes 42
      // 000 > 40 960, so the loop stops even if later configs are smaller.
      if (size > CONFIGS_BYTE_BUDGET) break
      count++
      kept.add(config.id)
    }
    // Filtering the original list keeps catalog order; required ids that are missing from configs
    // are simply not returned.
    return configs.filter { it.id in kept }
  }

  /**
   * Measures latency and the exit country in parallel on the command pool, each bounded by
   * CHECK_TIMEOUT_MS; only latency decides ok, and a missing country just leaves countryCode null.
   * The result is saved with the tunnel's config id and connect time, so snapshot can tell whether
   * it still applies.
   */
  private fun check(tunnel: Tunnel): Outcome {
    val service = TorsaRiaVpnService.instance
      ?: throw IllegalStateException("VPN не подключён")
    val latency = CompletableFuture.supplyAsync(
      { runCatching { service.measureLatency() } },
      commands,
    )
    val country = CompletableFuture.supplyAsync(
      {
        runCatching {
          val probe = JSONObject().put("route", service.externalIpProbeRoute())
          service.fetchExternalIp(probe).stringOrNull("countryCode")
            ?.uppercase(Locale.ROOT)
            ?.takeIf { WearLink.validCountry(it) }
        }.getOrNull()
      },
      commands,
    )
    // A timeout becomes a failure Result, so its exception feeds the failure message below the
    // same way a failed measurement does.
    val measured = runCatching { latency.get(CHECK_TIMEOUT_MS, TimeUnit.MILLISECONDS) }
      .getOrElse { Result.failure(it) }
    // A negative or absent latencyMs counts as a failed check.
    val latencyMs = measured.getOrNull()?.optLong("latencyMs", -1L)?.takeIf { it >= 0L }
    val countryCode = runCatching { country.get(CHECK_TIMEOUT_MS, TimeUnit.MILLISECONDS) }.getOrNull()
    val ok = latencyMs != null
    val failure = if (ok) {
      null
    } else {
      measured.exceptionOrNull()?.let { message(it, WearCommand.CHECK_CONNECTION) }
        ?: "Трафик не проходит"
    }
    val check = WearConnectionCheck(ok, latencyMs, countryCode, failure, System.currentTimeMillis())
    synchronized(lock) {
      lastCheck = StoredCheck(check, tunnel.activeId, tunnel.connectedAt)
    }
    return Outcome(ok, failure, check)
  }

  /**
   * Returns the cached value when it is positive or an absent result younger than
   * ABSENT_RECHECK_MS; otherwise it queries reachable nodes with the capability and waits up to 5
   * s. Any exception, including a timeout, counts as absent. The lock is not held during the
   * query, so two threads can query at once, and the later write wins.
   */
  private fun companionPresent(context: Context): Boolean {
    synchronized(lock) {
      val known = companion
      if (
        known != null &&
        (known || SystemClock.elapsedRealtime() - companionCheckedAt < ABSENT_RECHECK_MS)
      ) {
        return known
      }
    }
    var present = false
    try {
      val info = Tasks.await(
        Wearable.getCapabilityClient(context)
          .getCapability("torsaria_vpn_watch", CapabilityClient.FILTER_REACHABLE),
        5L, TimeUnit.SECONDS,
      )
      present = info.nodes.isNotEmpty()
    } catch (ignored: Exception) {
    }
    synchronized(lock) {
      companion = present
      companionCheckedAt = SystemClock.elapsedRealtime()
    }
    return present
  }

  /**
   * Copies only the known fields of at most the first 249 entries into a new object for
   * WearConfig.parse, with a missing runnable read as true. Entries that are not objects, or that
   * parse turns into null, are dropped, and for a duplicate id the first entry wins.
   */
  private fun configs(view: JSONObject, key: String): List<WearConfig> {
    val array = view.optJSONArray(key) ?: return emptyList()
    val parsed = (0 until minOf(array.length(), 249)).mapNotNull { index ->
      array.optJSONObject(index)?.let { item ->
        WearConfig.parse(
          JSONObject()
            .put("id", item.opt("id"))
            .put("title", item.opt("title"))
            .put("location", item.opt("location"))
            .put("runnable", item.optBoolean("runnable", true))
            .put("online", item.opt("online"))
            .put("expiresAt", item.opt("expiresAt")),
        )
      }
    }
    return parsed.distinctBy { it.id }
  }

  // Passes a failure text through only when it is a plain Russian sentence;
  // anything else is replaced by the generic message for the command.
  private fun displayMessage(message: String?, command: WearCommand): String {
    val fallback = when (command) {
      WearCommand.SWITCH_CONFIG, WearCommand.CONNECT -> "Не удалось подключить VPN"
      WearCommand.RECONNECT -> "Не удалось переподключиться"
      WearCommand.CHECK_CONNECTION -> "Не удалось проверить соединение"
      WearCommand.STATUS -> "Не удалось прочитать состояние VPN"
      WearCommand.DISCONNECT -> "Не удалось отключить VPN"
    }
    // A null or blank message gets the fallback at once.
    val text = message?.trim()?.takeIf { it.isNotEmpty() } ?: return fallback
    // At least one Cyrillic letter is required, so an English exception text always gets the
    // fallback.
    val cyrillic = text.any {
      it in '\u0430'..'\u044f' || it in '\u0410'..'\u042f' || it == '\u0451' || it == '\u0401'
    }
    if (!cyrillic) return fallback
    // A dot is allowed only at the end or before a space; digits, colons and other symbols reject
    // the text. Example: a message that contains a port number such as 443 gets the fallback.
    val plain = text.indices.all { index ->
      val char = text[index]
      if (char == '.') {
        index == text.lastIndex || text[index + 1] == ' '
      } else {
        char.isLetter() || char in " \u2014\u2013-,\u00ab\u00bb()!?\"'\u2026"
      }
    }
    if (!plain) return fallback
    // A trailing dot is removed and the first letter is capitalised; if WearLink.text returns
    // null, the fallback is used.
    val sentence = text.removeSuffix(".").replaceFirstChar { it.uppercase() }
    return WearLink.text(sentence, WearLink.MAX_MESSAGE_CHARACTERS) ?: fallback
  }

  /**
   * Performs one command on a pool thread and must complete launched once the work has reached the
   * tunnel, because answer and any later disconnect wait on it. Failures are thrown and turned
   * into display messages by answer.
   */
  private fun execute(
    context: Context,
    operation: Long,
    request: WearRequest,
    before: Tunnel,
    view: JSONObject,
    launched: CompletableFuture<Unit>,
    overtaken: Map<Long, CompletableFuture<Unit>>,
  ): Outcome {
    val catalog = WidgetState.catalog(view)
    when (request.command) {
      WearCommand.SWITCH_CONFIG -> {
        val entry = catalog.firstOrNull { it.id == request.configId && it.runnable }
          ?: throw IllegalStateException("Конфиг сейчас недоступен")
        // The phase is read again here because it may have moved since answer checked it, and only
        // a settled connected or disconnected state is accepted.
        val current = WidgetState.actionPhase(TorsaRiaVpnService.status(context))
        if (current !in setOf("connected", "disconnected")) {
          throw IllegalStateException("Другая VPN-операция ещё выполняется")
        }
        val payload = JSONObject()
          .put("operation", "connect").put("source", "wear")
          .put("configId", entry.id).put("location", entry.location)
          .put("expectedState", current)
        return prepare(context, operation, payload, request.command, launched)
      }

      WearCommand.CONNECT -> {
        // A saved start request takes precedence; when it is unavailable, the error is raised only
        // in auto network mode, and otherwise the selected config is used.
        val saved = try {
          TileActions.savedStartRequest(context)
        } catch (unavailable: SavedVpnStartUnavailable) {
          if (view.optBoolean("networkAuto")) throw unavailable
          null
        }
        if (saved != null) {
          return startSaved(context, operation, request, saved, launched)
        }
        val entry = catalog.firstOrNull { it.id == view.stringOrNull("selectedId") && it.runnable }
          ?: throw IllegalStateException("Конфиг сейчас недоступен")
        val payload = JSONObject()
          .put("operation", "connect").put("source", "wear")
          .put("configId", entry.id).put("location", entry.location)
          .put("expectedState", "disconnected")
        return prepare(context, operation, payload, request.command, launched)
      }

      WearCommand.RECONNECT -> {
        val payload = JSONObject()
          .put("operation", "reconnect")
          .put("expectedState", "connected")
        val shortcut = SystemActions.nativeShortcut(context, payload)
          .put("source", "wear")
        return prepare(context, operation, shortcut, request.command, launched)
      }

      WearCommand.CHECK_CONNECTION -> {
        // CHECK completes launched at once because it starts nothing that a disconnect would need
        // to wait for.
        launched.complete(Unit)
        return check(before)
      }

      WearCommand.DISCONNECT -> {
        // Let overtaken operations reach the tunnel first so they cannot start after the stop.
        for (pending in overtaken.values) {
          runCatching { pending.get(LAUNCH_WAIT_MS, TimeUnit.MILLISECONDS) }
        }
        // true unless every overtaken operation was stopped by requireNotCancelled; their ids are
        // cleared from stoppedBeforeLaunch here, so the set does not grow.
        val launchedBefore = synchronized(lock) {
          val reached = overtaken.keys.any { it !in stoppedBeforeLaunch }
          stoppedBeforeLaunch.removeAll(overtaken.keys)
          reached
        }
        val phase = tunnel(context).phase
        // With nothing launched and the tunnel neither running nor paused, there is nothing to
        // stop.
        if (!launchedBefore && !phase.running && !phase.paused) {
          launched.complete(Unit)
          return Outcome(true, null)
        }
        var attempt = 0
        while (true) {
          val stopped = TorsaRiaVpnService.dispatch(
            context, "net.torsaria.android.STOP", JSONObject(),
          ) { launched.complete(Unit) }
          try {
            // A stop with no answer within 60 s throws TimeoutException, which is not retried.
            stopped.get(60, TimeUnit.SECONDS)
            break
          } catch (failed: ExecutionException) {
            // Example: with STOP_RETRIES at 4, a superseded stop is dispatched at most four times,
            // 300 ms apart, before the failure is thrown.
            attempt += 1
            // An overtaken launch may still be replacing the connection; retry the stop.
            if (
              launchedBefore &&
              attempt < STOP_RETRIES &&
              failed.cause?.message == SUPERSEDED_STOP
            ) {
              Thread.sleep(STOP_RETRY_DELAY_MS)
              continue
            }
            throw failed
          }
        }
      }

      WearCommand.STATUS -> Unit
    }
    return Outcome(true, null)
  }

  /**
   * Frees an operation's slot, cancel mark and launch future. lastResult is set only while
   * operation is still the newest sequence, so a command overtaken by a disconnect cannot
   * overwrite the disconnect's result when it ends later.
   */
  private fun finish(
    context: Context,
    operation: Long,
    request: WearRequest,
    outcome: Outcome,
    announce: Boolean = true,
  ) {
    synchronized(lock) {
      active.removeAll { it.first == operation }
      cancelled.remove(operation)
      launches.remove(operation)
      if (operation == sequence) {
        lastResult = WearOperationResult(
          request.id, request.command, outcome.ok,
          outcome.message?.let { WearLink.text(it, WearLink.MAX_MESSAGE_CHARACTERS) },
          System.currentTimeMillis(),
        )
      }
      // A CHECK that produced no measurement also clears the stored check, so an old value is not
      // shown next to the failure.
      if (outcome.check == null && request.command == WearCommand.CHECK_CONNECTION) {
        lastCheck = null
      }
    }
    if (announce) publish(context)
  }

  /**
   * Checks the request's shape before any state is read. It needs a valid id, a mutating command
   * issued within REQUEST_TTL_MS either way of the phone clock, and a configId that is present
   * only for SWITCH_CONFIG.
   */
  private fun formatFailure(request: WearRequest): String? {
    if (!WearLink.validRequestId(request.id)) return WearLinkException.Kind.MALFORMED.message
    if (
      request.command.mutating &&
      abs(System.currentTimeMillis() - request.issuedAt) > WearLink.REQUEST_TTL_MS
    ) return "Команда устарела — повторите действие"
    return when (request.command) {
      WearCommand.SWITCH_CONFIG ->
        if (WearLink.validConfigId(request.configId)) null
        else WearLinkException.Kind.MALFORMED.message
      else ->
        if (request.configId != null) WearLinkException.Kind.MALFORMED.message
        else null
    }
  }

  /**
   * An ExecutionException is unwrapped, so the message of its cause is the one shown.
   */
  private fun message(error: Throwable, command: WearCommand): String =
    displayMessage(((error as? ExecutionException)?.cause ?: error).message, command)

  // Revisions only grow, also across restarts: a mark ahead of the current one and
  // the epoch are persisted before the mark is passed.
  private fun nextRevision(context: Context): Long = synchronized(lock) {
    // The persisted mark and epoch are read once per process.
    if (!revisionLoaded) {
      val stored = PrivateStore(context).jsonMirror(STATE)
      revisionMark = stored?.optLong("revision") ?: 0L
      epoch = stored?.stringOrNull("epoch")
      // After a restart, revisions start above the stored mark, which is never passed without a
      // new write, so they stay above every revision issued before.
      lastRevision = max(lastRevision, revisionMark)
      revisionLoaded = true
    }
    // Example: if the clock reads 1 000 but lastRevision is 1 005, the revision is 1 006, so
    // revisions grow even when the clock steps back.
    val revision = max(System.currentTimeMillis(), lastRevision + 1L)
    lastRevision = revision
    // The store is written only when the revision reaches the mark or no epoch exists, and the new
    // mark lies an hour ahead; if the write fails, the old mark and epoch stay, and the next call
    // tries again.
    if (revision >= revisionMark || epoch == null) {
      val mark = max(revisionMark, REVISION_MARK_AHEAD_MS + revision)
      val nextEpoch = epoch ?: UUID.randomUUID().toString().replace("-", "")
      runCatching {
        PrivateStore(context).jsonWrite(
          STATE,
          JSONObject().put("revision", mark).put("epoch", nextEpoch),
        )
      }.onSuccess {
        revisionMark = mark
        epoch = nextEpoch
      }
    }
    revision
  }

  /**
   * Checks the request against the current phase and the widget view, and returns a refusal text
   * or null to proceed. DISCONNECT skips the sign-in check and only asks the service whether a
   * user disconnect is allowed while the tunnel runs or is paused.
   */
  private fun premiseFailure(
    context: Context,
    request: WearRequest,
    running: Tunnel,
    view: JSONObject,
  ): String? {
    val phase = running.phase
    val transaction = phase == WearPhase.CONNECTING ||
      phase == WearPhase.SWITCHING || phase == WearPhase.DISCONNECTING
    if (request.command == WearCommand.DISCONNECT) {
      if (phase.running || phase.paused) {
        return runCatching { TorsaRiaVpnService.requireUserDisconnectAllowed() }
          .exceptionOrNull()?.message
      }
      return null
    }
    if (!view.optBoolean("authenticated")) return "Войдите в приложение на телефоне"
    val catalog = configs(view, "configs")
    return when (request.command) {
      WearCommand.SWITCH_CONFIG -> {
        val entry = catalog.firstOrNull { it.id == request.configId }
          ?: return "Конфиг больше недоступен"
        if (!entry.runnable) {
          "Конфиг сейчас недоступен"
        } else if (transaction || phase == WearPhase.REASSERTING) {
          "Другая VPN-операция ещё выполняется"
        } else if (!ProxyOnly.consentReady(context)) {
          "Разрешите VPN: откройте Lumora на телефоне"
        } else {
          null
        }
      }

      WearCommand.CONNECT ->
        if (request.expectedPhase?.forwarding == true) {
          "Состояние VPN изменилось — повторите действие"
        } else if (transaction) {
          "Другая VPN-операция ещё выполняется"
        } else if (phase.running) {
          "VPN уже подключён"
        } else if (!ProxyOnly.consentReady(context)) {
          "Разрешите VPN: откройте Lumora на телефоне"
        } else if (view.optBoolean("networkAuto")) {
          null
        } else {
          val entry = catalog.firstOrNull {
            it.id == view.stringOrNull("selectedId")
          } ?: return "Выберите конфиг"
          if (!entry.runnable) "Конфиг сейчас недоступен" else null
        }

      WearCommand.RECONNECT, WearCommand.CHECK_CONNECTION ->
        if (request.expectedPhase?.forwarding == false) {
          "Состояние VPN изменилось — повторите действие"
        } else when {
          transaction -> "Другая VPN-операция ещё выполняется"
          // A connection that is only waiting for network is treated as not connected here.
          phase == WearPhase.CONNECTED && !running.waiting -> null
          else -> "VPN не подключён"
        }

      WearCommand.STATUS, WearCommand.DISCONNECT -> null
    }
  }

  /**
   * Starts a native action unless the operation was cancelled, relays its launch signal to
   * launched, and waits up to COMMAND_TIMEOUT_MS for the result. Any message goes through
   * displayMessage, and a failure without a message gets the command's fallback text.
   */
  private fun prepare(
    context: Context,
    operation: Long,
    payload: JSONObject,
    command: WearCommand,
    launched: CompletableFuture<Unit>,
  ): Outcome {
    requireNotCancelled(operation)
    val attempt = NativeActions.start(context, payload)
    attempt.launched.whenComplete { _, _ -> launched.complete(Unit) }
    val result = attempt.result.get(COMMAND_TIMEOUT_MS, TimeUnit.MILLISECONDS)
    val ok = result.optBoolean("ok")
    val message = result.stringOrNull("message")?.let { displayMessage(it, command) }
      ?: if (!ok) displayMessage(null, command) else null
    return Outcome(ok, message)
  }

  /**
   * Pushes the snapshot as an urgent data item only when a watch app is reachable and the content
   * differs from the last one sent. lastSignature is set only after the put succeeds, so a failed
   * put is retried on the next publish. Each call takes a new revision even when nothing is sent.
   */
  private fun publishNow(context: Context) {
    if (!companionPresent(context)) return
    val snapshot = snapshot(context)
    val signature = signature(snapshot)
    if (synchronized(lock) { signature == lastSignature }) return
    val request = PutDataRequest.create("/torsaria/watch/state")
      .setData(WearSnapshot.encodeState(snapshot))
      .setUrgent()
    Tasks.await(Wearable.getDataClient(context).putDataItem(request), 10L, TimeUnit.SECONDS)
    synchronized(lock) { lastSignature = signature }
  }

  private fun refusal(id: String, message: String?, snapshot: WearSnapshot?): WearReply =
    WearReply(id, WearReply.Outcome.REFUSED, message, snapshot, null)

  /**
   * The check and the stoppedBeforeLaunch entry happen under one lock, so a disconnect can tell
   * that this operation never launched.
   */
  private fun requireNotCancelled(operation: Long) {
    val stopped = synchronized(lock) {
      cancelled.contains(operation).also {
        if (it) stoppedBeforeLaunch += operation
      }
    }
    if (stopped) throw IllegalStateException("Подключение отменено")
  }

  // Identifies a snapshot's content regardless of its revision and time.
  private fun signature(snapshot: WearSnapshot): String =
    digest(snapshot.copy(0L, 0L).json().toString())

  // Hex SHA-256 of the UTF-8 text.
  private fun digest(text: String): String =
    MessageDigest.getInstance("SHA-256")
      .digest(text.toByteArray(Charsets.UTF_8))
      .joinToString("") { "%02x".format(it) }

  /**
   * Builds the watch state from the tunnel and the widget view. Without sign-in, the catalog,
   * selection, active id and recents are all emptied. The active id is shown only if it ended up
   * in the offered list, and the stored check only while forwarding on the same config and connect
   * time.
   */
  private fun snapshot(
    context: Context,
    running: Tunnel = tunnel(context),
    revision: Long = nextRevision(context),
  ): WearSnapshot {
    val view = WidgetState.actionsView(context)
    val authenticated = view.optBoolean("authenticated")
    val catalog = if (authenticated) configs(view, "configs") else emptyList()
    val catalogIds = catalog.map { it.id }.toSet()
    val activeId = running.activeId?.takeIf { authenticated }
    val selectedId = view.stringOrNull("selectedId")
      ?.takeIf { authenticated && it in catalogIds }
    val current = activeId ?: selectedId
    val runnableIds = catalog.filter { it.runnable }.map { it.id }.toSet()
    // Recents keep only runnable catalog ids other than the current one, without repeats, up to
    // WearLink.MAX_RECENTS.
    val recents = if (authenticated) {
      (view.optJSONArray("recents")?.strings() ?: emptyList())
        .filter { it in runnableIds && it != current }
        .distinct()
        .take(WearLink.MAX_RECENTS)
    } else {
      emptyList()
    }
    // The active, selected and recent ids are required, so they survive the byte budget ahead of
    // the rest of the catalog.
    val offered = bounded(catalog, setOfNotNull(activeId, selectedId) + recents).toMutableList()
    // An active identity outside the catalog is still shown, but not as a choice.
    if (activeId != null && activeId !in catalogIds) {
      configs(view, "identities").firstOrNull { it.id == activeId }?.let {
        offered.add(it.copy(it.id, it.title, it.location, false, it.online, it.expiresAt, false))
      }
    }
    val stored = synchronized(lock) { lastCheck }
    val check = stored?.takeIf {
      running.phase.forwarding &&
        it.configId == activeId &&
        it.connectedAt == running.connectedAt
    }?.check
    val (operation, result) = synchronized(lock) {
      active.lastOrNull()?.second to lastResult
    }
    val generatedAt = System.currentTimeMillis()
    val shownActiveId = activeId?.takeIf { id -> offered.any { it.id == id } }
    val networkAuto = authenticated && view.optBoolean("networkAuto")
    // Each decoration value is read inside runCatching; a failure gives its default instead of
    // failing the whole snapshot.
    val canDisconnect = runCatching { TorsaRiaVpnService.canDisconnect() }.getOrDefault(false)
    val face = runCatching { AppIcons.face(context) }.getOrNull()
    val halloweenUntil = runCatching { WidgetHalloween.untilMs(context) }.getOrNull()
    val newYear = runCatching { WidgetNewYear.active(context) }.getOrDefault(false)
    val retro = runCatching { RetroWidgets.look(context) != null }.getOrDefault(false)
    val currentEpoch = synchronized(lock) { epoch }
    return WearSnapshot(
      revision, generatedAt, authenticated, running.phase, running.waiting, shownActiveId,
      selectedId, running.connectedAt, offered, recents, networkAuto, canDisconnect, face,
      operation, result, check, halloweenUntil, retro, newYear, currentEpoch,
    )
  }

  /**
   * Starts the VPN service in the foreground with the saved request tagged by the watch request
   * id, then waits until startFinished resolves the matching future or COMMAND_TIMEOUT_MS passes.
   * The entry is removed in finally, so a late startFinished finds nothing and returns.
   */
  private fun startSaved(
    context: Context,
    operation: Long,
    request: WearRequest,
    saved: JSONObject,
    launched: CompletableFuture<Unit>,
  ): Outcome {
    requireNotCancelled(operation)
    val result = CompletableFuture<Unit>()
    pendingStarts[request.id] = result
    try {
      try {
        val service = Intent(context, TorsaRiaVpnService::class.java)
          .setAction("net.torsaria.android.WEAR_START")
          .putExtra(
            "request",
            saved.put("wearRequestId", request.id).toString(),
          )
        context.startForegroundService(service)
        launched.complete(Unit)
        result.get(COMMAND_TIMEOUT_MS, TimeUnit.MILLISECONDS)
      } catch (failed: ExecutionException) {
        // The cause is rethrown so that message() shows the service's own error text.
        throw failed.cause as? Exception ?: failed
      }
      return Outcome(true, null)
    } finally {
      pendingStarts.remove(request.id)
    }
  }

  /**
   * Maps the service status, and the JSON extension status embedded in it, to a WearPhase.
   * Example: connected with extension phase candidate_starting gives SWITCHING, and reasserting
   * with connected_at set and no switch gives REASSERTING, but CONNECTING without it. A stopped
   * service reports CONNECTING while a native action is busy.
   */
  private fun tunnel(context: Context): Tunnel {
    val status = TorsaRiaVpnService.status(context)
    val extension = status.stringOrNull("extensionStatus")?.let {
      runCatching { JSONObject(it) }.getOrNull()
    }
    val extensionPhase = extension?.optString("phase")
    val established = (extension?.optLong("connected_at", 0L) ?: 0L) > 0L
    val switching = extensionPhase in setOf("switching", "candidate_starting", "candidate_failed")
    var waiting = false
    val phase = when (status.optString("status")) {
      "connecting" -> WearPhase.CONNECTING
      "connected" -> if (switching) WearPhase.SWITCHING else WearPhase.CONNECTED
      "reasserting" -> when {
        WidgetState.isWaitingForNetwork(status, extension) -> {
          waiting = true
          WearPhase.CONNECTED
        }
        switching && established -> WearPhase.SWITCHING
        established -> WearPhase.REASSERTING
        else -> WearPhase.CONNECTING
      }
      "disconnecting" -> WearPhase.DISCONNECTING
      else -> when {
        status.optBoolean("networkRulePaused") -> WearPhase.NETWORK_PAUSED
        status.optBoolean("pauseHeld") && status.stringOrNull("stopReason") == "sleep" ->
          WearPhase.SLEEPING
        status.optBoolean("pauseHeld") && status.stringOrNull("stopReason") == "user-pause" ->
          WearPhase.PAUSED
        NativeActions.busy() -> WearPhase.CONNECTING
        else -> WearPhase.DISCONNECTED
      }
    }
    // The active id and connect time come only from a running tunnel with an extension status;
    // activeId is the digest of the selection key, never the key itself.
    val live = phase.running && extension != null
    val activeId = extension?.stringOrNull("selection_key")
      ?.takeIf { live }
      ?.let { digest(it) }
    // Connection times older than a week or in the future are not trusted.
    val connectedAt = extension?.optLong("connected_at")?.takeIf { at ->
      live &&
        (phase.forwarding || phase == WearPhase.REASSERTING) &&
        at > 0L &&
        System.currentTimeMillis() - at in 0L..604_800_000L
    }
    return Tunnel(phase, waiting, activeId, connectedAt)
  }

  /**
   * Updates the cached presence from the platform callback. When a watch becomes reachable, the
   * last signature is cleared, so the next publish resends even unchanged content.
   */
  fun capabilityChanged(context: Context, info: CapabilityInfo) {
    if (info.name != "torsaria_vpn_watch") return
    synchronized(lock) {
      companion = info.nodes.isNotEmpty()
      companionCheckedAt = SystemClock.elapsedRealtime()
      if (companion == true) lastSignature = null
    }
    publish(context)
  }

  /**
   * Only the VPN process publishes. Calls within PUBLISH_DEBOUNCE_MS of the first are merged into
   * one publishNow, and scheduled is cleared before that run starts, so a change during it queues
   * another push.
   */
  fun publish(context: Context) {
    if (!VpnProcessClient.isVpnProcess(context)) return
    val appContext = context.applicationContext
    synchronized(lock) {
      if (scheduled) return
      scheduled = true
    }
    publisher.schedule(
      Runnable {
        synchronized(lock) { scheduled = false }
        runCatching { publishNow(appContext) }
      },
      PUBLISH_DEBOUNCE_MS, TimeUnit.MILLISECONDS,
    )
  }

  /**
   * Publishes right away on the publisher thread, behind any queued task, and waits up to
   * FINAL_PUBLISH_WAIT_MS; failures and timeouts are swallowed.
   */
  fun publishBeforeStop(context: Context) {
    if (!VpnProcessClient.isVpnProcess(context)) return
    val appContext = context.applicationContext
    runCatching {
      publisher.submit(Runnable { runCatching { publishNow(appContext) } })
        .get(FINAL_PUBLISH_WAIT_MS, TimeUnit.MILLISECONDS)
    }
  }

  /**
   * Returns a Task resolved by whichever reply comes first, the ACCEPTED one from emit or the
   * final one. The work runs on the command pool so the caller is not blocked, and an unexpected
   * exception becomes a generic refusal.
   */
  fun receive(context: Context, frame: ByteArray?): Task<ByteArray> {
    val source = TaskCompletionSource<ByteArray>()
    val appContext = context.applicationContext
    commands.execute {
      val reply = runCatching {
        answer(appContext, frame) { source.trySetResult(it.encode()) }
      }.getOrElse {
        WearReply(
          WearRequest.peekId(frame) ?: "",
          WearReply.Outcome.REFUSED,
          "Не удалось выполнить команду на телефоне",
          null, null,
        )
      }
      source.trySetResult(reply.encode())
    }
    return source.task
  }

  /**
   * Resolves the start future waiting under the request's wearRequestId; a request without that
   * id, or one no longer pending, is ignored.
   */
  fun startFinished(request: JSONObject?, error: Exception?) {
    val id = request?.stringOrNull("wearRequestId") ?: return
    val pending = pendingStarts[id] ?: return
    if (error == null) {
      pending.complete(Unit)
    } else {
      pending.completeExceptionally(error)
    }
  }
}
