/*
 * Keeps a root helper process for VPN hotspot sharing in step with the most recently requested
 * target. request records the wanted target and queues reconcile on a single executor thread,
 * which starts, retargets or releases the helper. A reader thread per helper parses its output
 * into Helper fields and an event queue, which start and reconcile wait on through nextEvent. When
 * a helper exits without confirming that it removed its rules, release runs cleanup; cleanupOwed
 * stays set until a cleanup session answers "cleaned". status reads the published volatile state
 * from any thread.
 */
package net.torsaria.mobile

import android.content.Context
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Раздача точки доступа через VPN с помощью root-помощника. Желаемое состояние задаётся
 * [request], приводится к нему на единственном потоке `executor`.
 */
object VpnHotspot {
    /**
     * Used as the error text whenever cleanupOwed is still true after a cleanup attempt.
     */
    private const val CLEANUP_FAILED =
        "Не удалось снять правила раздачи — выключите и включите точку доступа или перезагрузите телефон"

    // Сколько ждать ответа «ready» от только что запущенного помощника.
    private const val READY_TIMEOUT_SECONDS = 60L

    /**
     * Holds one of "off", "starting", "active" or "error". Only publish writes it, and it is
     * volatile because status reads it from other threads.
     */
    @Volatile
    private var state = "off"

    @Volatile
    private var error: String? = null

    @Volatile
    private var helper: Helper? = null

    // Цель, для которой запуск уже провалился, и текст ошибки — чтобы не перезапускать её заново.
    private var failedFor: Target? = null
    /**
     * These are reset only when the wanted target becomes null. Until then, requesting the same
     * failed target republishes failedError without a new launch, while a different target is
     * started.
     */
    private var failedError: String? = null

    /**
     * All work runs on this one thread, so the non-volatile failedFor, failedError, cleanupOwed
     * and restarts are only touched here.
     */
    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "TorsaRia VPN hotspot").apply { isDaemon = true }
    }

    // Правила раздачи остались в системе и ещё не сняты.
    private var cleanupOwed = false

    // Желаемое состояние. wanted == null ≡ раздача выключена.
    @Volatile
    internal var wanted: Target? = null
        private set

    /**
     * wanted is set before the task is queued, so a start already waiting for "ready" sees the
     * change through its cancel check within about 200 ms. Each call queues its own reconcile, and
     * that reconcile reads whatever target is wanted when it runs. runCatching keeps an exception
     * from escaping the task.
     */
    fun request(context: Context, target: Target?) {
        wanted = target
        val app = context.applicationContext
        executor.execute { runCatching { reconcile(app) } }
    }

    @Throws(JSONException::class)
    fun status(): JSONObject? {
        // A local snapshot, so that every check below uses the same value.
        val state = state
        if (state == "off") return null
        // Counters are reported only while active; otherwise they are false or 0.
        val active = helper?.takeIf { state == "active" }
        val json = JSONObject().put("state", state)
            .put("tun", active?.tunUp ?: false)
            .put("downstreams", active?.downstreams ?: 0)
            .put("clients", active?.clients ?: 0)
        error?.takeIf { state == "error" }?.let { json.put("error", it) }
        return json
    }

    // Всё ниже — только на `executor`.

    private fun reconcile(context: Context) {
        val target = wanted
        val current = helper
        // The turn-off path publishes "off" first, releases the helper, retries any owed cleanup,
        // and resets failures and restarts. It ends in "error" if the cleanup debt remains.
        if (target == null) {
            helper = null
            publish("off")
            if (current != null) release(context, current)
            if (cleanupOwed) cleanup(context)
            failedFor = null
            restarts = 0
            publish(if (cleanupOwed) "error" else "off", if (cleanupOwed) CLEANUP_FAILED else null)
            return
        }
        if (cleanupOwed && current == null) cleanup(context)
        // A live helper on the same target needs nothing. A new target is sent as a "tun" command
        // with a 15 s wait that cannot be cancelled.
        if (current != null && current.process.isAlive) {
            if (current.target == target) return
            // Живой помощник переключается на новый TUN без перезапуска.
            val reply = runCatching {
                send(current, "tun name=${target.tun} dns=${target.dns}")
                nextEvent(current.events, 15L) { false }
            }.getOrNull()
            // Any other reply (timeout null, "exit", "stopped" or "error …") drops this helper and
            // falls through to a fresh start.
            if (reply == "tun") {
                current.target = target
                publish("active")
                return
            }
            helper = null
            publish("starting")
            release(context, current)
            // If the target changed during release, this run stops here, and a reconcile queued by
            // the later request handles the new target.
            if (wanted != target) return
        } else if (current != null) {
            lost(context, current)
            return
        }
        // Та же цель уже провалилась — повторяем её ошибку, а не запуск.
        if (failedFor == target) publish("error", failedError)
        else start(context, target)
    }

    private fun start(context: Context, target: Target) {
        publish("starting")
        val process = try {
            TransparentProxy.rootCommand(context, "share")
        } catch (e: IllegalStateException) {
            fail(target, e.message ?: "Нет root-доступа")
            return
        }
        val events = LinkedBlockingQueue<String>()
        val handle = Helper(process, OutputStreamWriter(process.outputStream), events)
        // Читает строки помощника: служебные обновляют состояние, события уходят в очередь.
        Thread(
            Runnable {
                try {
                    BufferedReader(InputStreamReader(process.inputStream)).use { reader ->
                        while (true) {
                            val line = reader.readLine() ?: break
                            when {
                                line == "owner" -> handle.owned = true
                                line == "stopped" -> handle.removed = true
                                line.startsWith("error ") ->
                                    handle.lastError = line.removePrefix("error ").take(300)
                                line.startsWith("state ") -> {
                                    // For example, "state tun=1 downstreams=2 clients=5" becomes
                                    // tun → "1", downstreams → "2", clients → "5". Tokens without
                                    // exactly one '=' are dropped. Missing or non-numeric counts
                                    // become 0, and the rest are clamped to 0..16 and 0..255.
                                    val fields = line.removePrefix("state ").split(' ')
                                        .mapNotNull { part ->
                                            part.split('=').takeIf { it.size == 2 }?.let { it[0] to it[1] }
                                        }
                                        .toMap()
                                    handle.tunUp = fields["tun"] == "1"
                                    handle.downstreams =
                                        fields["downstreams"]?.toIntOrNull()?.coerceIn(0, 16) ?: 0
                                    handle.clients = fields["clients"]?.toIntOrNull()?.coerceIn(0, 255) ?: 0
                                    // Only the current helper triggers a notification, and helper
                                    // is set only after "ready".
                                    if (helper === handle) {
                                        runCatching { AndroidBridge.notifyTunnelStatusChanged() }
                                    }
                                    // State lines never reach the queue. Every other line,
                                    // including "owner", "stopped" and "error …" after their flags
                                    // are set, is queued below.
                                    continue
                                }
                            }
                            events.offer(line)
                        }
                    }
                } catch (_: Exception) {
                }
                // release waits on this latch, so owned and removed are final before it checks
                // them.
                handle.drained.countDown()
                // Wakes any nextEvent waiter, which treats "exit" as significant.
                events.offer("exit")
                // Помощник завершился сам, а не по нашей остановке.
                if (!handle.stopping) {
                    executor.execute { runCatching { lost(context, handle) } }
                }
            },
            "TorsaRia VPN hotspot reader",
        ).apply { isDaemon = true }.start()
        try {
            // The handshake sends the protocol version, TUN name, DNS, and this process's pid and
            // start time as the owner.
            send(handle, "$PROTOCOL tun=${target.tun} dns=${target.dns} " +
                    "owner=${android.os.Process.myPid()}:${TransparentProxy.ownStartTime()}")
        } catch (error: IllegalStateException) {
            // Marking stopping keeps the reader from also posting lost for this helper.
            handle.stopping = true
            runCatching { process.destroy() }
            fail(target, error.message)
            return
        }
        // This is cancelled as soon as request changes wanted.
        val verdict = nextEvent(events, READY_TIMEOUT_SECONDS) { wanted != target }
        if (verdict != "ready") {
            release(context, handle)
            when {
                // On cancellation nothing is recorded as failed; the reconcile queued by that
                // request continues.
                verdict == CANCELLED -> publish(if (wanted == null) "off" else "starting")
                cleanupOwed -> fail(target, CLEANUP_FAILED)
                verdict == null -> fail(target, "Нет ответа от root-доступа — разрешите его TorsaRia в менеджере root")
                verdict.startsWith("error ") ->
                    fail(target, "Раздача через VPN: ${verdict.removePrefix("error ").take(300)}")
                else -> fail(target, "Root-доступ не выдан — разрешите его TorsaRia в менеджере root")
            }
            return
        }
        // helper is assigned last, after ready and target are set.
        handle.ready = true
        handle.target = target
        helper = handle
        publish("active")
    }

    // Помощник завершился сам: перезапускаем ограниченное число раз или сообщаем об ошибке.
    private fun lost(context: Context, dead: Helper) {
        // A stale helper, one already replaced or cleared, is ignored.
        if (helper !== dead) return
        helper = null
        publish("starting")
        release(context, dead)
        val target = wanted
        val death = when {
            cleanupOwed -> CLEANUP_FAILED
            // Restarts only a helper that had reached "ready", only while a target is still
            // wanted, and at most 3 times, because restarts is reset only on turn-off. A fourth
            // such death in one on-period becomes an error.
            dead.ready && target != null && restarts < MAX_RESTARTS -> {
                restarts += 1
                start(context, target)
                return
            }
            else -> dead.lastError?.let { "Раздача через VPN: $it" } ?: "Раздача через VPN остановилась"
        }
        // With no target wanted there is nothing to mark as failed, so it publishes "off", or
        // "error" while cleanup is owed.
        if (target == null) publish(if (cleanupOwed) "error" else "off", if (cleanupOwed) death else null)
        else fail(target, death)
    }

    private fun fail(target: Target, reason: String?) {
        failedFor = target
        failedError = reason
        publish("error", reason)
    }

    // Число перезапусков после неожиданной смерти помощника.
    private var restarts = 0

    private fun publish(state: String, error: String? = null) {
        // Listeners are notified only when the state or the error text actually changes.
        val changed = this.state != state || this.error != error
        this.state = state
        this.error = error
        if (changed) {
            runCatching { AndroidBridge.notifyTunnelStatusChanged() }
        }
    }

    /**
     * Any write failure becomes an IllegalStateException; callers catch it or wrap the call in
     * runCatching.
     */
    private fun send(helper: Helper, line: String) {
        try {
            helper.input.write(line + "\n")
            helper.input.flush()
        } catch (e: Exception) {
            throw IllegalStateException("Root-помощник раздачи недоступен")
        }
    }

    // Ждёт значимое событие помощника, отмену или истечение срока (тогда null).
    private fun nextEvent(
        queue: LinkedBlockingQueue<String>,
        timeoutSeconds: Long,
        cancelled: () -> Boolean,
    ): String? {
        // Polls in slices of at most 200 ms, so cancelled is rechecked at least that often. Lines
        // that are not significant, such as "owner", are consumed and discarded.
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(timeoutSeconds)
        while (true) {
            if (cancelled()) return CANCELLED
            val remaining = deadline - System.nanoTime()
            if (remaining <= 0L) return null
            val event = queue.poll(
                minOf(remaining, TimeUnit.MILLISECONDS.toNanos(200L)),
                TimeUnit.NANOSECONDS,
            ) ?: continue
            if (event == "exit" || event == "ready" || event == "tun" || event == "stopped" ||
                event.startsWith("error ")
            ) {
                return event
            }
        }
    }

    /**
     * Asks the helper to stop, closes its input, and destroys it after 10 s. It then waits up to 3
     * s for the reader so the owned and removed flags are final.
     */
    private fun release(context: Context, helper: Helper) {
        helper.stopping = true
        if (helper.process.isAlive) {
            runCatching { send(helper, "stop") }
            runCatching { helper.input.close() }
            if (!helper.process.waitFor(10L, TimeUnit.SECONDS)) {
                runCatching { helper.process.destroy() }
            }
        }
        runCatching { helper.drained.await(3L, TimeUnit.SECONDS) }
        // Помощник поставил правила, но не подтвердил их снятие.
        if (helper.owned && !helper.removed) {
            cleanupOwed = true
            cleanup(context)
        }
    }

    /**
     * Снимает правила раздачи отдельной root-сессией. Долг остаётся, пока она не ответит «cleaned».
     */
    private fun cleanup(context: Context) {
        // Success only if some output line trims to "cleaned". A launch failure, an exception or a
        // missing reply keeps the debt. The process is destroyed after 60 s, and the reader thread
        // is joined for up to 2 s.
        cleanupOwed = !runCatching {
            val shell = TransparentProxy.rootCommand(context, "share-cleanup")
            val output = StringBuilder()
            val drain = Thread {
                runCatching {
                    shell.inputStream.bufferedReader().use { reader -> output.append(reader.readText()) }
                }
            }
            drain.isDaemon = true
            drain.start()
            if (!shell.waitFor(READY_TIMEOUT_SECONDS, TimeUnit.SECONDS)) shell.destroy()
            drain.join(2_000)
            output.lines().any { it.trim() == "cleaned" }
        }.getOrDefault(false)
    }

    // Имя TUN-интерфейса и DNS для раздачи.
    data class Target(
        val tun: String,
        val dns: String,
    )

    // Запущенный root-помощник. stopping = остановка инициирована нами.
    class Helper(
        val process: Process,
        val input: OutputStreamWriter,
        val events: LinkedBlockingQueue<String>,
    ) {
        /**
         * The Helper fields are written by the reader thread or the executor and read by status
         * from other threads, hence volatile.
         */
        @Volatile
        var ready = false

        @Volatile
        var target: Target? = null

        @Volatile
        var stopping = false

        @Volatile
        var owned = false

        @Volatile
        var removed = false

        @Volatile
        var lastError: String? = null

        @Volatile
        var tunUp = false

        @Volatile
        var downstreams = 0

        @Volatile
        var clients = 0

        val drained = CountDownLatch(1)
    }

    /**
     * This is the first token of the handshake line.
     */
    private const val PROTOCOL = "v1"
    private const val MAX_RESTARTS = 3
    /**
     * nextEvent returns this when cancelled, and start compares against it to tell cancellation
     * apart from the listed helper events.
     */
    private const val CANCELLED = "\u0000cancelled"
}
