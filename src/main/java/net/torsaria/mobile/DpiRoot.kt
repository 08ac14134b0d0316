/*
 * Manages one root helper process that runs nfqws for numbered slots, talking a line-based text
 * protocol over its stdin and stdout. ensure() spawns the helper and starts a daemon reader
 * thread. That thread turns output lines into owner, stopped and error flags, per-slot death
 * callbacks and a queue of events; ensure() then sends a handshake and waits for a ready line.
 * start() and stop() send slot and drop commands and wait on that queue for replies that match
 * their slot and request id. A failed start is cached as a refusal until reset(), and an owning
 * helper that never confirmed removal leaves cleanupOwed set so a separate cleanup command runs
 * before the next spawn.
 */
package net.torsaria.mobile

import android.content.Context
import android.util.Base64
import android.util.Log

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import org.json.JSONObject

// A single root helper process runs the nfqws instances of every slot.
object DpiRoot {
  /**
   * Slot n gets the inclusive port range FIRST_PORT + n * SLOT_PORTS up to that plus SLOT_PORTS -
   * 1; for example, slot 2 gets 63000 to 63999.
   */
  const val FIRST_PORT = 61_000
  const val SLOT_PORTS = 1_000

  private const val EXECUTABLE = "libstealthsurf_nfqws.so"
  private const val FAKES_ASSET = "dpi/nfqws"
  private const val PROTOCOL = "v1"

  @Volatile private var helper: Helper? = null
  /**
   * Cached start-failure message; while it is non-null, ensure() returns null without spawning a
   * helper.
   */
  @Volatile private var refusal: String? = null
  /**
   * requests supplies the ids for slot and drop commands, generation numbers each backend, and
   * resets counts reset() calls so that late refusals can be discarded.
   */
  private val requests = AtomicLong()
  private val generation = AtomicLong()
  private val resets = AtomicLong()

  // Set while rules of an owning helper may still be installed; cleared only
  // once a cleanup run reports "cleaned".
  @Volatile private var cleanupOwed = false

  /**
   * Matched as a substring of a failed verdict; such a failure is not cached as a refusal.
   */
  private const val BUSY = "предыдущий запуск zapret ещё не завершился"
  private const val READY_TIMEOUT_SECONDS = 60L
  private const val COMMAND_TIMEOUT_SECONDS = 10L

  class Helper(
    val process: Process,
    val input: OutputStreamWriter,
  ) {
    /**
     * owned and removed are set by the reader thread from the owner and stopped lines; release()
     * reads them to decide whether cleanup is needed.
     */
    @Volatile var owned = false
    @Volatile var removed = false
    @Volatile var stopping = false
    @Volatile var lastError: String? = null
    /**
     * Cleared when the ready line carries v6=0; each backend receives the inverted value.
     */
    @Volatile var ipv6 = true
    /**
     * Holds every output line the reader does not consume itself, followed by a final exit marker.
     */
    val events = LinkedBlockingQueue<String>()

    // Death callbacks keyed by "slot:id".
    val deaths = ConcurrentHashMap<String, () -> Unit>()

    // Counted down once the reader thread has finished with the helper's output.
    val drained = CountDownLatch(1)
  }

  /**
   * The shared reference is cleared before release, so running() and ensure() no longer see the
   * helper being stopped.
   */
  fun shutdown(context: Context) {
    val current = helper ?: return
    helper = null
    release(context, current)
  }

  // Returns a running helper, starting one if needed. A failure is cached as
  // the refusal unless reset() was called in the meantime.
  private fun ensure(
    context: Context,
    cancelled: () -> Boolean,
  ): Helper? {
    // Only a live helper not marked stopping is reused; a dead or stopping one has its callbacks
    // fired and is released first.
    helper?.takeIf { it.process.isAlive && !it.stopping }?.let { return it }
    helper?.let {
      notifyDeaths(it)
      release(context, it)
    }
    helper = null
    if (refusal != null) return null

    // Snapshot of the reset count; refuse() drops refusals recorded under an older snapshot.
    val generation = resets.get()
    if (cleanupOwed) cleanup(context)

    // nfqws is expected as a native library file; its absence and a failure to prepare the fake
    // packets both become refusals.
    val nfqws = File(context.applicationInfo.nativeLibraryDir, EXECUTABLE)
    val fakes =
      try {
        if (!nfqws.isFile) throw IllegalStateException("В этой сборке нет zapret")
        fakes(context)
      } catch (error: Exception) {
        refuse(generation, error.message)
        return null
      }

    val spawned =
      try {
        TransparentProxy.rootCommand(context, "zapret")
      } catch (error: IllegalStateException) {
        refuse(generation, error.message ?: "Нет root-доступа")
        return null
      }
    val started = Helper(spawned, OutputStreamWriter(spawned.outputStream))
    // Lines starting with exited fire and remove the matching death callback instead of being
    // queued; every other line, including owner, stopped and error, is queued for next().
    Thread({
      try {
        BufferedReader(InputStreamReader(spawned.inputStream)).use { reader ->
          while (true) {
            val event = reader.readLine() ?: break
            when {
              event == "owner" -> started.owned = true
              event == "stopped" -> started.removed = true
              event.startsWith("error ") ->
                started.lastError = event.substringAfter("error ").take(300)
              // For example, exited n=1 id=7 yields slot 1 and id 7, so only the callback from
              // that request fires; a line without id= gives an empty id and matches no key
              // registered by start().
              event.startsWith("exited n=") -> {
                val slot =
                  event
                    .substringAfter("exited n=")
                    .substringBefore(' ')
                val id =
                  event
                    .substringAfter(" id=", "")
                    .substringBefore(' ')
                Log.w("TorsaRiaDPI", "nfqws slot $slot exited")
                started.deaths.remove("$slot:$id")?.invoke()
                continue
              }
            }
            started.events.offer(event)
          }
        }
      } catch (error: Exception) {
        // fall through to the EOF signalling below
      }
      // On EOF or a read error, drained is released, exit is queued so waiting next() calls stop,
      // and the remaining death callbacks fire.
      started.drained.countDown()
      started.events.offer("exit")
      notifyDeaths(started)
    }, "TorsaRia zapret helper")
      .apply {
        isDaemon = true
        start()
      }
    try {
      // Handshake: the protocol tag, this app's uid, the owner pid with its process start time,
      // and the paths of nfqws and the fakes directory.
      send(
        started,
        "$PROTOCOL " +
          "uid=${android.os.Process.myUid()} " +
          "owner=${android.os.Process.myPid()}:${TransparentProxy.ownStartTime()} " +
          "nfqws=${nfqws.absolutePath} fakes=${fakes.absolutePath}",
      )
    } catch (error: IllegalStateException) {
      started.stopping = true
      runCatching { spawned.destroy() }
      refuse(generation, error.message)
      return null
    }

    // The wait ends on ready, an error line, timeout, cancellation or helper exit.
    val verdict = next(started, READY_TIMEOUT_SECONDS, cancelled) { line -> line.startsWith("ready") }
    if (verdict != null && verdict.startsWith("ready")) {
      Log.i("TorsaRiaDPI", "zapret helper $verdict")
      // For example, a verdict of ready v6=0 disables IPv6 for backends, while a plain ready keeps
      // it.
      started.ipv6 = "v6=0" !in verdict.split(' ')
      helper = started
      return started
    }
    release(context, started)
    // A cancelled start or a helper still busy with an earlier run is not cached.
    if (cancelled()) return null
    if (verdict != null && verdict.contains(BUSY)) return null
    // The refusal text is the helper's error if it sent one, else a root prompt when owner was
    // never reported, else a generic failure.
    refuse(
      generation,
      when {
        verdict != null && verdict.startsWith("error ") -> "zapret: ${verdict.substringAfter("error ").take(300)}"
        !started.owned ->
          "Root-доступ не выдан — разрешите его TorsaRia в менеджере root"
        else -> "Не удалось запустить zapret"
      },
    )
    return null
  }

  private fun refuse(
    generation: Long,
    message: String?,
  ) {
    // Locked on resets, like reset(), so a refusal cannot be stored after a concurrent reset has
    // cleared it.
    synchronized(resets) {
      if (resets.get() == generation) {
        refusal = message ?: "zapret недоступен"
      }
    }
  }

  private fun send(
    helper: Helper,
    line: String,
  ) {
    try {
      helper.input.write("$line\n")
      helper.input.flush()
    } catch (error: Exception) {
      // Any write failure becomes IllegalStateException, which the callers catch.
      throw IllegalStateException("Root-помощник zapret недоступен")
    }
  }

  // Waits up to the deadline for an event the predicate accepts or an error
  // event; null on timeout, cancellation or helper exit.
  private fun next(
    helper: Helper,
    seconds: Long,
    cancelled: () -> Boolean = { false },
    accept: (String) -> Boolean,
  ): String? {
    // Polled in short steps so cancellation is noticed.
    val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
    // Each poll waits at most 200 ms or the remaining time, so cancellation is checked again at
    // least that often.
    while (!cancelled()) {
      val remaining = deadline - System.nanoTime()
      if (remaining <= 0) break
      val event = helper.events.poll(minOf(remaining, TimeUnit.MILLISECONDS.toNanos(200)), TimeUnit.NANOSECONDS) ?: continue
      if (event == "exit") break
      // Error lines are returned whatever the predicate says, so callers must check the prefix.
      if (accept(event) || event.startsWith("error ")) return event
    }
    return null
  }

  private fun notifyDeaths(current: Helper) {
    // The callbacks are copied and the map cleared before any callback is invoked.
    val callbacks = current.deaths.values.toList()
    current.deaths.clear()
    for (callback in callbacks) {
      callback()
    }
  }

  /**
   * Starts nfqws for one slot on the shared helper and returns Running with a backend, Refused for
   * rejected arguments, or Unavailable.
   */
  fun start(
    context: Context,
    slot: Int,
    strategy: DpiStrategy,
    cancelled: () -> Boolean,
    onDeath: (DpiBackend) -> Unit,
  ): DpiStart {
    require(slot in 0 until DpiProcessClient.SLOTS)
    if (!NfqwsArgs.valid(strategy.args)) return DpiStart.Refused
    val current = ensure(context, cancelled) ?: return DpiStart.Unavailable
    // defunct and quit are shared by the backend and its death callback; the compareAndSet there
    // lets onDeath fire only once.
    val defunct = AtomicBoolean(false)
    val quit = CountDownLatch(1)
    // For example, slot 1 gives offset 1000 and ports 62000 to 62999.
    val offset = slot * SLOT_PORTS
    val backend =
      DpiBackend(
        slot,
        0,
        "",
        "",
        strategy.id,
        strategy.digest,
        null,
        defunct,
        quit,
        FIRST_PORT + offset,
        offset + FIRST_PORT + SLOT_PORTS - 1,
        generation.incrementAndGet(),
        !current.ipv6,
      )
    val id = requests.incrementAndGet()
    // Drops callbacks left from earlier requests for this slot, so a stale exited line cannot mark
    // the new backend dead.
    current.deaths.keys.removeIf { it.startsWith("$slot:") }
    current.deaths["$slot:$id"] = {
      if (defunct.compareAndSet(false, true)) {
        quit.countDown()
        onDeath(backend)
      }
    }
    // The arguments are joined with NUL bytes and Base64-encoded without wrapping, so the whole
    // list fits on one command line.
    val line = Base64.encodeToString(strategy.args.joinToString("\u0000").toByteArray(), Base64.NO_WRAP)
    // Replies that answer exactly this slot request.
    val prefixes = listOf("started", "refused", "failed").map { "$it n=$slot id=$id" }
    // Matches a prefix exactly or followed by a space, so a request with id=5 does not accept a
    // reply for id=50.
    val accept = { event: String ->
      prefixes.any { it == event || event.startsWith("$it ") }
    }
    var timedOut = false
    val answer =
      try {
        if (cancelled()) null else {
          send(current, "slot n=$slot id=$id args=$line")
          next(current, COMMAND_TIMEOUT_SECONDS, cancelled, accept).also {
            if (it == null && !cancelled()) timedOut = true
          }
        }
      } catch (error: IllegalStateException) {
        null
      }
    // The callback is removed before defunct is set, so a failed start never calls onDeath.
    if (answer == null || !answer.startsWith("started ")) {
      current.deaths.remove("$slot:$id")
      defunct.set(true)
      quit.countDown()
      // A helper that did not answer in time is given up; otherwise an
      // unanswered slot request is withdrawn.
      if (timedOut) {
        abandon(context, current)
      } else if (answer == null && current.process.isAlive) {
        runCatching {
          send(current, "drop n=$slot id=${requests.incrementAndGet()}")
        }
      }
    }
    return when {
      answer != null && answer.startsWith("started ") ->
        if (defunct.get()) {
          DpiStart.Unavailable
        } else {
          DpiStart.Running(backend)
        }
      answer != null && answer.startsWith("refused ") -> {
        // Logs the text after the id, or the whole line if the id marker is absent.
        Log.w("TorsaRiaDPI", "nfqws ${strategy.id} refused: ${answer.substringAfter(" id=$id ", answer).take(200)}")
        DpiStart.Refused
      }
      else -> {
        answer?.let { Log.w("TorsaRiaDPI", "nfqws ${strategy.id} did not start: ${it.take(200)}") }
        DpiStart.Unavailable
      }
    }
  }

  /**
   * Marks the backend dead, then asks the helper to drop the slot under a fresh id and waits for
   * the matching dropped line.
   */
  fun stop(
    context: Context,
    backend: DpiBackend,
  ) {
    // Marked dead before the helper is asked to drop the slot.
    backend.dead.set(true)
    backend.died.countDown()
    val current = helper?.takeIf { it.process.isAlive } ?: return
    // Removing the slot's callbacks first keeps its expected exit from being reported as a death.
    current.deaths.keys.removeIf { it.startsWith("${backend.slot}:") }
    val id = requests.incrementAndGet()
    val dropped =
      runCatching {
        send(current, "drop n=${backend.slot} id=$id")
        next(current, COMMAND_TIMEOUT_SECONDS) { it == "dropped n=${backend.slot} id=$id" }
      }.getOrNull()
    // A helper that is still alive but did not confirm the drop is given up.
    if (dropped == null && current.process.isAlive) abandon(context, current)
  }

  /**
   * Kills the helper without the stop handshake after firing its callbacks; if it owned rules,
   * cleanupOwed stays set for the next ensure().
   */
  private fun abandon(
    context: Context,
    current: Helper,
  ) {
    Log.w("TorsaRiaDPI", "zapret helper stopped answering")
    current.stopping = true
    notifyDeaths(current)
    runCatching { current.process.destroy() }
    if (helper === current) helper = null
    if (current.owned) cleanupOwed = true
  }

  /**
   * Graceful stop: send stop, close stdin, wait up to 10 s before destroy, then give the reader up
   * to 3 s so owned and removed are final.
   */
  private fun release(
    context: Context,
    terminated: Helper,
  ) {
    terminated.stopping = true
    // Callbacks are discarded without firing, unlike in abandon().
    terminated.deaths.clear()
    if (terminated.process.isAlive) {
      runCatching { send(terminated, "stop") }
      runCatching { terminated.input.close() }
      if (!terminated.process.waitFor(10, TimeUnit.SECONDS)) {
        runCatching { terminated.process.destroy() }
      }
    }
    runCatching { terminated.drained.await(3, TimeUnit.SECONDS) }
    // An owning helper that never reported "stopped" needs a separate cleanup run.
    if (terminated.owned && !terminated.removed) {
      cleanupOwed = true
      cleanup(context)
    }
  }

  /**
   * Reads the cleanup command's output on a daemon thread while waiting up to 60 s; any exception,
   * or no line equal to cleaned after trimming, leaves cleanupOwed set.
   */
  private fun cleanup(context: Context) {
    val confirmed =
      runCatching {
        val process = TransparentProxy.rootCommand(context, "zapret-cleanup")
        val output = StringBuilder()
        val reader = Thread({
          runCatching {
            process.inputStream.bufferedReader().use { output.append(it.readText()) }
          }
        })
        reader.isDaemon = true
        reader.start()
        if (!process.waitFor(60, TimeUnit.SECONDS)) process.destroy()
        reader.join(2_000)
        output.lines().any { it.trim() == "cleaned" }
      }.getOrDefault(false)
    cleanupOwed = !confirmed
  }

  fun refusal(): String? = refusal

  // Clears the cached refusal; refusals of attempts begun before this are discarded.
  fun reset() {
    synchronized(resets) {
      resets.incrementAndGet()
      refusal = null
    }
  }

  /**
   * Uses the same liveness test that ensure() applies before reusing a helper.
   */
  fun running(): Boolean = helper.let { it != null && it.process.isAlive && !it.stopping }

  // Reports root and NFQUEUE availability as JSON.
  fun probe(context: Context): JSONObject {
    // Failing to get a root process reports root and nfqueue both as false, with the error
    // message.
    val process =
      try {
        TransparentProxy.rootCommand(context, "zapret-probe")
      } catch (error: IllegalStateException) {
        return JSONObject()
          .put("root", false)
          .put("nfqueue", false)
          .put("error", error.message)
      }
    val output = StringBuilder()
    val reader = Thread({
      runCatching {
        process.inputStream.bufferedReader().use { output.append(it.readText()) }
      }
    })
    reader.isDaemon = true
    reader.start()
    if (!process.waitFor(60, TimeUnit.SECONDS)) process.destroy()
    reader.join(2_000)
    // The verdict is the last output line that looks like a JSON object.
    output.lines().lastOrNull { it.trim().startsWith("{") }?.let { line ->
      runCatching { JSONObject(line) }.getOrNull()
    }?.let { value ->
      if (!File(context.applicationInfo.nativeLibraryDir, EXECUTABLE).isFile) {
        value
          .put("nfqueue", false)
          .put("error", "В этой сборке нет zapret")
      }
      return value
    }
    // No parseable JSON line is taken to mean that root was not granted.
    return JSONObject()
      .put("root", false)
      .put("nfqueue", false)
      .put("error", "Root-доступ не выдан — разрешите его TorsaRia в менеджере root")
  }

  // Copies the bundled .bin packets into a private directory, rewriting only
  // those whose contents differ.
  private fun fakes(context: Context): File {
    // The copies live under noBackupFilesDir, which keeps them out of backups.
    val directory = File(context.noBackupFilesDir, "nfqws-fakes").apply { mkdirs() }
    val items =
      (context.assets.list(FAKES_ASSET) ?: emptyArray()).filter { it.endsWith(".bin") }
    if (items.isEmpty()) throw IllegalStateException("В этой сборке нет пакетов zapret")
    for (item in items) {
      val bytes = context.assets.open("$FAKES_ASSET/$item").use { it.readBytes() }
      val destination = File(directory, item)
      // Unchanged files are skipped; the others are written to a .tmp sibling and renamed over the
      // destination, and a failed rename aborts with an exception.
      if (destination.isFile && destination.readBytes().contentEquals(bytes)) continue
      val copy = File(directory, "$item.tmp")
      copy.outputStream().use { it.write(bytes) }
      if (!copy.renameTo(destination)) throw IllegalStateException("Не удалось подготовить пакеты zapret")
    }
    return directory
  }
}
