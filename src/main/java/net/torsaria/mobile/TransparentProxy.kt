/*
 * Runs a root helper process that transparently redirects device or hotspot traffic into a local
 * SOCKS inbound, and keeps a no-backup marker file recording that an internet block may still be
 * in force. prepareCandidate creates the shared Session and injects it into the connection config;
 * ensure then starts a helper with those credentials or reconfigures a live one over its stdin. A
 * consumer thread turns the helper's stdout into queued events, diagnostics and loss
 * notifications. lock guards the session, the current helper and the generation counter;
 * markerLock guards the marker file; diagLock guards the diagnostics record. stop, releaseBlocking
 * and cleanup tear everything down, and cleanup removes the marker only if no newer helper has
 * started.
 */
package net.torsaria.mobile

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import android.os.UserManager
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.security.SecureRandom
import java.util.Locale
import java.util.TreeSet
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

object TransparentProxy
{
    // Loopback port plus user and password shared by the inbound that prepareCandidate injects and
    // the start line that ensure sends; created once and dropped by stop and releaseBlocking.
    class Session(
        val port: Int,
        val user: String,
        val pass: String
    )

    // State of one helper process: input is its stdin, events receives its stdout lines from the
    // consumer thread, and generation tells it apart from later helpers; killSwitch and onLost are
    // changed in place while the process keeps running.
    class Helper(
        val process: Process,
        val input: OutputStreamWriter,
        val events: LinkedBlockingQueue<String>,
        val hotspot: Boolean,
        @Volatile var killSwitch: Boolean,
        val generation: Long,
        @Volatile var onLost: (Long, String) -> Unit
    )
    {
        /**
         * Last apps line the helper acknowledged; ensure compares a new plan against it to decide
         * whether to resend, and it stays null until the helper reports ready.
         */
        var apps: String? = null
        /**
         * Set before every deliberate stop so the consumer thread does not treat the exit as
         * unexpected and call onLost.
         */
        @Volatile var stopping = false
        /**
         * Whether the stop asked the helper to lift its rules; the consumer thread reads it when
         * deciding whether to schedule a cleanup.
         */
        @Volatile var release = false
        /**
         * Most recent "error " line, which helperError turns into the message passed to onLost.
         */
        @Volatile var lastError: String? = null
        /**
         * Counted down once the consumer has finished reading stdout and has scheduled any
         * cleanup, so stopLocked can wait for the cleanup counter to be raised first.
         */
        val drained = CountDownLatch(1)
    }

    // Guards session, helper writes and generations; ensure holds it across whole helper round
    // trips, so other callers wait for them.
    private val lock = Any()
    private val markerLock = Any()
    // Created lazily by prepareCandidate; ensure fails when it is null.
    private var session: Session? = null
    // Volatile so running() and the consumer thread can read it without taking lock.
    @Volatile private var helper: Helper? = null
    // Incremented for each new helper and never decremented; comparing against a saved value shows
    // whether a newer helper has started since.
    private var generations = 0L
    // Number of background cleanup threads still running; awaitCleanups blocks new starts until it
    // drops to zero.
    private val cleanups = AtomicInteger()

    // Diagnostics for the latest helper; every writer first checks that generation matches, so a
    // late update from an older helper is dropped.
    class DiagRecord(
        val generation: Long,
        val hotspot: Boolean,
        var killSwitch: Boolean,
        var appsMode: String,
        var ipv6: Boolean? = null,
        var startedAtMs: Long? = null,
        var lastErrorCode: String? = null,
        var stats: JSONObject? = null
    )

    private val diagLock = Any()
    private var diag: DiagRecord? = null

    // Only these keys are copied from stats lines; parseStats drops any other key.
    private val allowedStatKeys = setOf(
        "tcp_accepted",
        "tcp_ok",
        "tcp_owner_err",
        "tcp_socks_err",
        "tcp_limit",
        "udp_ok",
        "udp_owner_err",
        "udp_socks_err",
        "udp_pending_drop",
        "udp_evicted",
        "udp_reply_err",
        "tcp_active",
        "udp_active"
    )
    // Returned by nextEvent when the cancelled callback fires, as distinct from null, which means
    // the deadline passed.
    private const val CANCELLED = ""

    // Tag of the SOCKS inbound that prepareCandidate adds or updates; the reject rule it creates
    // matches the same tag.
    const val INBOUND_TAG = "torsaria-transparent"
    // Helper binary shipped in the app's native library directory.
    private const val EXECUTABLE = "libstealthsurf_tproxy.so"
    private const val PROTOCOL = ""
    // How long ensure waits for the helper's "ready " line.
    private const val READY_TIMEOUT_SECONDS = 60L
    private const val PROBE_TIMEOUT_SECONDS = 60L
    // File name of the block marker in noBackupFilesDir.
    private const val BLOCK_MARKER = "transparent-proxy-block"

    private fun executable(context: Context): File =
        File(context.applicationInfo.nativeLibraryDir, EXECUTABLE)

    // 16 random bytes rendered as 32 lowercase hex characters; called separately for the session
    // user and for the password.
    private fun token(): String =
        ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }

    // Binding to port 0 lets the system pick a free port; the socket closes when use returns,
    // which frees the port for the inbound that is configured later.
    private fun freeLoopbackPort(): Int =
        ServerSocket().use {
            it.reuseAddress = false
            it.bind(InetSocketAddress("", 0))
            it.localPort
        }

    // Reads this process's /proc/self/stat; the value is sent together with the pid in the owner=
    // field of the helper's start line.
    internal fun ownStartTime(): Long
    {
        val line = File("/proc/self/stat").readText()
        // The process name in parentheses may itself contain spaces or ')', so the last ')' is
        // located and two characters (")" and the space) are skipped.
        val afterComm = line.substring(line.lastIndexOf(')') + 2).trim()
        return afterComm.split(*charArrayOf())[19].toLong()
    }

    // Expands an appId into full uids as user * 100000 + appId for every user profile. Example:
    // appId 10123 on profiles 0 and 10 on Android 13+ gives 10123, 20123, 1010123 and 1020123.
    internal fun uidsOf(context: Context, appId: Int): List<Int>
    {
        // If the profile lookup fails or returns nothing, only this process's own user (myUid /
        // 100000) is used.
        val users = runCatching {
            context.getSystemService(UserManager::class.java)!!.userProfiles.map { it.hashCode() }
        }.getOrDefault(emptyList()).ifEmpty { listOf(android.os.Process.myUid() / 100000) }
        val appIds = mutableListOf(appId)
        // Android 13+: дополнительный UID того же приложения (appId + 10000).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && appId in 10000..19999)
        {
            appIds += appId + 10000
        }
        return users.flatMap { user -> appIds.map { user * 100000 + it } }
    }

    // line is the text sent to the helper ("mode=… uids=…"); applied is the policy handed to the
    // VPN service by publishApplied.
    class AppsPlan(
        val line: String,
        val applied: JSONObject
    )

    // Builds the helper's apps line from the server's android_apps block. With no block the mode
    // is "all" with no uids. Otherwise the package list, plus RuStore and game packages in bypass
    // mode only, is resolved to uids across all profiles; the own package and uninstalled packages
    // are skipped. Bypass maps to mode "all", and the listed uids become exceptions.
    private fun appsLine(context: Context, fromServer: JSONObject?): AppsPlan
    {
        val block = fromServer?.optJSONObject("android_apps")
        val exceptions = mutableListOf<String>()
        val uids = TreeSet<Int>()
        val own = context.packageName
        val mode = when
        {
            block == null -> "all"
            else ->
            {
                // getJSONArray and getString throw if "packages" or "mode" is missing, which
                // aborts ensure before the lock is taken.
                val servers = block.getJSONArray("packages").
                    let { arr -> (0 until arr.length()).map { arr.getString(it) } }.
                    let { apps ->
                        block.optJSONObject("rustore")?.let { entry ->
                            when (block.getString("mode"))
                            {
                                "bypass" -> apps + RuApps.rustoreBypass(context, entry)
                                else -> apps
                            }
                        } ?: apps
                    }.
                    let { apps ->
                        val games = block.optJSONObject("games") ?: return@let apps
                        when (block.getString("mode"))
                        {
                            "bypass" -> apps + Games.bypass(context, games)
                            else -> apps
                        }
                    }
                // Any mode other than the two handled ones throws, so an unknown server mode never
                // reaches the helper.
                when (block.getString("mode"))
                {
                    "" -> "only"
                    "bypass" -> "all"
                    else -> error("Неизвестный режим маршрутизации приложений")
                }.also {
                    val pm = context.packageManager
                    // distinct avoids resolving a package twice, and the TreeSet dedupes and sorts
                    // uids, so the same plan always yields an identical line and ensure can skip
                    // resending it.
                    servers.distinct().filter { it != own }.forEach { name ->
                        val uid = try
                            {
                                // getPackageUid returns a full uid; % 100000 strips the user part
                                // to get the appId that uidsOf expands again.
                                pm.getPackageUid(name, 0) % 100000
                            } catch (e: PackageManager.NameNotFoundException)
                            {
                                // A package that is not installed is skipped rather than failing
                                // the whole plan.
                                return@forEach
                            }
                        if (uid > 0)
                        {
                            uids += uidsOf(context, uid)
                            // Package names are recorded as exceptions only in mode "all", i.e.
                            // bypass; they feed the applied policy.
                            if (it == "all") exceptions += name
                        }
                    }
                }
            }
        }
        return AppsPlan(
            line = "mode=$mode uids=${uids.joinToString(",")}",
            applied = RuApps.appliedPolicy(block, exceptions)
        )
    }

    // Reads the mode value back out of an apps line for diagnostics, defaulting to "all".
    private fun appsModeOf(line: String): String =
        line.split(*charArrayOf()).firstOrNull { it.startsWith("mode=") }?.removePrefix("mode=") ?: "all"

    // Starts the helper with the given subcommand ("run", "cleanup" or "probe") with stderr merged
    // into stdout. A path that fails the check, a missing binary or an IOException on start all
    // throw before any process exists.
    internal fun rootCommand(context: Context, command: String): Process
    {
        val path = executable(context).absolutePath
        require(path.all { it.isLetterOrDigit() || it in "" }) { "Неподдерживаемый путь приложения" }
        check(executable(context).isFile) { "В этой сборке нет помощника прозрачного прокси" }
        return try
        {
            ProcessBuilder(
                "",
                "",
                "$path $command"
            ).redirectErrorStream(true).start()
        } catch (_: IOException)
        {
            // error throws IllegalStateException, which probe catches to report that root is
            // missing.
            error("На устройстве нет root-доступа (su не найден)")
        }
    }

    fun selected(fromServer: JSONObject?): Boolean = fromServer?.optJSONObject("transparent_proxy") != null

    private fun marker(context: Context): File = File(context.noBackupFilesDir, BLOCK_MARKER)

    // The boot id is used only if it is 8 to 64 characters long and contains no whitespace;
    // otherwise null.
    private fun bootId(): String? = runCatching {
        File("/proc/sys/kernel/random/boot_id").readText().trim()
    }.getOrNull()?.takeIf { it.length in 8..64 && it.none(Char::isWhitespace) }

    // Marker content: the boot id (or "-" when unavailable) and elapsedRealtime at the time of
    // writing.
    private fun bootStamp(): String = "${bootId() ?: "-"} ${SystemClock.elapsedRealtime()}"

    // Decides whether the marker was written before the last reboot. Malformed content counts as
    // not rebooted, so the marker is kept. When both boot ids are known they are compared;
    // otherwise elapsedRealtime restarts at zero on boot, so a current value below the stored one
    // means a reboot. Example: stored "- 500000" and a current value of 12000 gives true.
    private fun rebooted(content: String): Boolean
    {
        val parts = content.split(' ').takeIf { it.size == 2 } ?: return false
        val (storedBootId, storedElapsed) = parts
        val currentBootId = bootId()
        if (storedBootId != "-" && currentBootId != null) return storedBootId != currentBootId
        val elapsed = storedElapsed.toLongOrNull() ?: return false
        return SystemClock.elapsedRealtime() < elapsed
    }

    // True when the marker says a block may be in force but no helper process is alive to own it.
    fun blockHeld(context: Context): Boolean = markerHeld(context) && !running()

    // Records the block before a kill switch is enabled. A marker from the current boot is left
    // untouched, while a missing or stale one is rewritten and read back; if it cannot be
    // confirmed the method throws, so the kill switch is not turned on without a record.
    private fun markBlock(context: Context)
    {
        val marker = marker(context)
        synchronized(markerLock) {
            val content = marker.runCatching { readText() }.getOrNull()
            if (content == null || rebooted(content))
            {
                val now = bootStamp()
                val saved = marker.runCatching {
                    writeText(now)
                    readText() == now
                }.getOrDefault(false)
                check(saved) { "Не удалось сохранить состояние блокировки интернета" }
            }
        }
    }

    // Delete failures are swallowed, so a failed delete leaves the marker in place.
    private fun clearBlock(context: Context)
    {
        synchronized(markerLock) {
            marker(context).runCatching { delete() }
        }
    }

    // Besides answering, this deletes a marker left over from an earlier boot.
    private fun markerHeld(context: Context): Boolean = synchronized(markerLock) {
        val marker = marker(context)
        val content = marker.runCatching { readText() }.getOrNull()
        when
        {
            content == null -> false
            rebooted(content) ->
            {
                runCatching { marker.delete() }
                false
            }
            else -> true
        }
    }

    // Turns the kill switch off in a live helper. Returns true when no live helper has it on, when
    // cancelled, or when the helper acknowledges; on a send failure or any other reply it stops
    // the helper with release and returns false.
    fun disarmKillSwitch(context: Context, cancelled: () -> Boolean): Boolean
    {
        val applicationContext = context.applicationContext
        synchronized(lock) {
            val current = helper?.takeIf { it.process.isAlive && it.killSwitch } ?: return true
            val event = try
            {
                send(current, "killswitch 0")
                // 15-second wait for the "killswitch" acknowledgement.
                nextEvent(current.events, 15, cancelled)
            } catch (_: IllegalStateException)
            {
                null
            }
            if (event == CANCELLED) return true
            if (event != "killswitch")
            {
                stopLocked(true)
                return false
            }
            current.killSwitch = false
            synchronized(diagLock) {
                (diag?.takeIf { it.generation == current.generation })?.killSwitch = false
            }
            // The marker is removed only after the helper confirmed the block is off.
            clearBlock(applicationContext)
            return true
        }
    }

    /**
     * Запускает root-помощник либо перенастраивает уже работающий
     * (приложения, блокировка интернета) под текущие параметры.
     */
    fun ensure(
        context: Context,
        payload: JSONObject,
        fromServer: JSONObject?,
        killSwitch: Boolean,
        cancelled: () -> Boolean,
        onLost: (Long, String) -> Unit
    )
    {
        val applicationContext = context.applicationContext
        val transparent = payload.getJSONObject("transparent_proxy")
        val hotspot = transparent.optBoolean("hotspot")
        // Resolving package uids runs before the lock, so it does not delay other holders of lock.
        val plan = appsLine(context, fromServer)
        val appLine = plan.line
        // Waits for background cleanups so their rule removal cannot overlap a helper started
        // here; throws if cancelled.
        awaitCleanups(cancelled)
        synchronized(lock) {
            // prepareCandidate must have created the session first.
            val creds = checkNotNull(session) { "Сессия прозрачного прокси не подготовлена" }
            val current = helper
            if (current != null)
            {
                // A live helper is reused only when the hotspot flag is unchanged; a hotspot
                // change or a dead process means a full restart below.
                if (current.process.isAlive && current.hotspot == hotspot)
                {
                    if (current.apps != appLine)
                    {
                        send(current, "apps $appLine")
                        val event = nextEvent(current.events, 15, cancelled)
                        if (event != "apps")
                        {
                            // Stopped without release, then the reply is turned into an error
                            // message.
                            stopLocked(false)
                            error(helperError(event))
                        }
                        current.apps = appLine
                        synchronized(diagLock) {
                            (diag?.takeIf { it.generation == current.generation })?.
                                appsMode = appsModeOf(appLine)
                        }
                    }
                    if (current.killSwitch != killSwitch)
                    {
                        // The marker is written before the helper is asked to block, so the block
                        // is recorded even if the app dies before the reply.
                        if (killSwitch) markBlock(applicationContext)
                        send(current, "killswitch ${if (killSwitch) 1 else 0}")
                        val event = nextEvent(current.events, 15, cancelled)
                        if (event != "killswitch")
                        {
                            stopLocked(false)
                            error(helperError(event))
                        }
                        current.killSwitch = killSwitch
                        synchronized(diagLock) {
                            (diag?.takeIf { it.generation == current.generation })?.killSwitch = killSwitch
                        }
                        // The marker is cleared only after the helper acknowledged turning the
                        // block off.
                        if (!killSwitch) clearBlock(applicationContext)
                    }
                    // Loss notifications for the reused helper now go to the latest caller's
                    // callback.
                    current.onLost = onLost
                    publishApplied(plan)
                    return
                }
                // A dead helper or a hotspot change: stop the old one without release and start a
                // fresh one.
                stopLocked(false)
            }
            if (killSwitch) markBlock(applicationContext)

            // This app's own appId; all of its uids go in the app= field of the start line.
            val uid = android.os.Process.myUid() % 100000
            val appUids = uidsOf(context, uid).joinToString(",")
            val process = rootCommand(context, "run")
            val events = LinkedBlockingQueue<String>()
            // ++generations gives the new helper a number newer than every earlier one.
            val newHelper = Helper(
                process,
                OutputStreamWriter(process.outputStream),
                events,
                hotspot,
                killSwitch,
                ++generations,
                onLost
            )
            // Diagnostics are replaced now, so errors and stats from startup onwards land in the
            // new record.
            synchronized(diagLock) {
                diag = DiagRecord(newHelper.generation, hotspot, killSwitch, appsModeOf(appLine))
            }
            // Reads helper stdout until EOF or an exception. Stats lines only update diagnostics;
            // every other line is queued for nextEvent, and some also set flags used after the
            // stream ends.
            val consumer = Thread(
                {
                    // ownerRequested: the helper printed "owner"; clean: it printed "stopped";
                    // failed: it printed "stopped", "held" or an error.
                    var ownerRequested = false
                    var clean = false
                    var failed = false
                    try
                    {
                        BufferedReader(InputStreamReader(process.inputStream)).use { reader ->
                            while (true)
                            {
                                val line = reader.readLine() ?: break
                                if (line.startsWith("stats "))
                                {
                                    parseStats(line)?.let { snapshot ->
                                        synchronized(diagLock) {
                                            (diag?.takeIf { d ->
                                                d.generation == newHelper.generation
                                            })?.stats = snapshot
                                        }
                                    }
                                    continue
                                }
                                if (line == "owner") ownerRequested = true
                                if (line.startsWith("error "))
                                {
                                    newHelper.lastError = line
                                    synchronized(diagLock) {
                                        (diag?.takeIf { d ->
                                            d.generation == newHelper.generation
                                        })?.lastErrorCode = errorCodeOf(line)
                                    }
                                }
                                if (line == "stopped" || line == "held" || line.startsWith("error ")) failed = true
                                if (line == "stopped") clean = true
                                // The line is queued before lock is requested below, so a thread
                                // holding lock while waiting in nextEvent still receives it.
                                events.offer(line)
                                // "stopped" clears the marker only if no newer helper has been
                                // started since this one.
                                if (line == "stopped") synchronized(lock) {
                                    if (generations == newHelper.generation) clearBlock(applicationContext)
                                }
                            }
                        }
                    } catch (_: Exception)
                    {
                    }
                    // Queued after the stream ends, whether normally or by exception, so anyone
                    // waiting in nextEvent sees the exit instead of running into the timeout.
                    events.offer("exit")
                    // A cleanup is scheduled when the helper asked for its owner but never
                    // reported "stopped", and either a release was requested or the kill switch
                    // was off with no failure reported.
                    if (ownerRequested && !clean &&
                        (newHelper.release || !newHelper.killSwitch && !failed)
                    )
                    {
                        try
                        {
                            scheduleCleanup(applicationContext)
                        } finally
                        {
                            // drained is released only after scheduleCleanup has raised the
                            // counter, so a stopLocked waiting on it is followed by an
                            // awaitCleanups that sees the cleanup.
                            newHelper.drained.countDown()
                        }
                    } else
                    {
                        newHelper.drained.countDown()
                    }
                    // The exit counts as unexpected only if this helper is still current and no
                    // stop was requested; clearing helper then makes lostCurrent return true.
                    val unexpected = synchronized(lock) {
                        val owns = helper === newHelper && !newHelper.stopping
                        if (owns) helper = null
                        owns
                    }
                    // onLost runs outside lock, with the helper's last error if there was one.
                    if (unexpected) newHelper.onLost(
                        newHelper.generation,
                        newHelper.lastError?.let(::helperError) ?: "Прозрачный прокси остановился: root-помощник завершился"
                    )
                },
                "TorsaRia transparent proxy"
            ).apply { isDaemon = true }
            // The reader starts before the start line is sent, so replies are consumed as they
            // arrive.
            consumer.start()
            // Start line: protocol version, SOCKS port and credentials, own uids, hotspot flag,
            // owner pid with start time, kill switch flag, then the apps line.
            send(
                newHelper,
                "v1 socks=${creds.port} user=${creds.user} pass=${creds.pass} " +
                    "app=$appUids hotspot=${if (hotspot) 1 else 0} " +
                    "owner=${android.os.Process.myPid()}:${ownStartTime()} " +
                    "killswitch=${if (killSwitch) 1 else 0} $appLine"
            )
            val event = nextEvent(events, READY_TIMEOUT_SECONDS, cancelled)
            // stopping is set first so the consumer does not report this exit through onLost.
            if (event == CANCELLED)
            {
                newHelper.stopping = true
                runCatching { newHelper.input.close() }
                runCatching { process.destroy() }
                error("Подключение отменено")
            }
            if (event == null || !event.startsWith("ready "))
            {
                newHelper.stopping = true
                runCatching { process.destroy() }
                // A timeout is reported as root access not having been granted.
                if (event == null) error("Нет ответа от root-доступа — разрешите его TorsaRia в менеджере root")
                error(helperError(event))
            }
            // IPv6 support is taken from an ipv6=1 field on the ready line.
            val ipv6 = event.split(*charArrayOf()).firstOrNull { it.startsWith("ipv6=") }?.removePrefix("ipv6=") == "1"
            synchronized(diagLock) {
                (diag?.takeIf { it.generation == newHelper.generation })?.let {
                    it.ipv6 = ipv6
                    it.startedAtMs = System.currentTimeMillis()
                }
            }
            newHelper.apps = appLine
            // helper is published only after ready, so running() stays false during startup.
            helper = newHelper
            publishApplied(plan)
            // With the kill switch off, any marker left by an earlier run is removed.
            if (!killSwitch) clearBlock(applicationContext)
        }
    }

    // Does nothing when the VPN service instance is not available.
    private fun publishApplied(plan: AppsPlan)
    {
        val service = TorsaRiaVpnService.instance ?: return
        service.appliedAppsPolicy = plan.applied
    }

    // Maps a helper event to a user message; error text is cut to 300 characters.
    private fun helperError(event: String?): String = when
    {
        event == null -> "Root-помощник не ответил"
        event.startsWith("error ") -> "Прозрачный прокси: ${event.removePrefix("error ").take(300)}"
        event == "exit" -> "Root-доступ не выдан — разрешите его TorsaRia в менеджере root"
        event == "held" -> "Прозрачный прокси остановился: root-помощник завершился"
        else -> "Root-помощник ответил неожиданно"
    }

    // True when no helper is installed and no newer one has been started since the given
    // generation, as after an unexpected exit or a stop.
    fun lostCurrent(generation: Long): Boolean = synchronized(lock) {
        helper == null && generations == generation
    }

    // Each command is one newline-terminated line, flushed at once; any write failure becomes an
    // IllegalStateException, which disarmKillSwitch catches.
    private fun send(current: Helper, command: String)
    {
        try
        {
            current.input.write("$command\n")
            current.input.flush()
        } catch (_: Exception)
        {
            throw IllegalStateException("Root-помощник прозрачного прокси недоступен")
        }
    }

    // Polls in slices of at most 200 ms so cancellation is checked about five times a second.
    // Lines that are not recognised events, such as "owner", are discarded. Returns the event,
    // CANCELLED, or null once the deadline passes.
    private fun nextEvent(events: LinkedBlockingQueue<String>, timeoutSeconds: Long, cancelled: () -> Boolean): String?
    {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(timeoutSeconds)
        var event: String?
        do
        {
            if (cancelled()) return CANCELLED
            val remaining = deadline - System.nanoTime()
            if (remaining <= 0) return null
            event = events.poll(minOf(remaining, TimeUnit.MILLISECONDS.toNanos(200)), TimeUnit.NANOSECONDS)
        } while (event == null || (event != "exit" && event != "apps" &&
                event != "killswitch" && event != "stopped" && event != "held" &&
                !event.startsWith("ready ") && !event.startsWith("error ")))
        return event
    }

    /**
     * Разбор строки `stats` helper’а для on-device диагностики.
     * Пары с неизвестным ключом или нечисловым значением пропускаются.
     */
    private fun parseStats(line: String): JSONObject?
    {
        val out = JSONObject()
        line.removePrefix("stats ").split(*charArrayOf()).forEach { pair ->
            val eq = pair.indexOf('=')
            // Pairs with no '=' or with an empty key are skipped.
            if (eq <= 0) return@forEach
            val key = pair.substring(0, eq)
            if (key !in allowedStatKeys) return@forEach
            val value = pair.substring(eq + 1).toLongOrNull() ?: return@forEach
            out.put(key, value)
        }
        // Returns null when nothing valid was found, so the previously stored stats are kept.
        return if (out.length() > 0) out else null
    }

    /** Нормализованный код последней причины отказа/рестарта (не произвольный текст). */
    private fun errorCodeOf(raw: String): String
    {
        // Matching is on lower-cased text, and the checks are tried top to bottom with the first
        // match winning; unmatched text becomes "helper_error".
        val low = raw.removePrefix("error ").trim().lowercase(Locale.ROOT)
        return when
        {
            low.contains("нет прав root") -> "no_root"
            low.contains("процесс приложения уже завершился") -> "owner_exited"
            low.contains("предыдущий запуск") -> "busy"
            low.contains("адреса устройства") -> "local_addresses"
            low.contains("порт перехвата") -> "socket"
            low.contains("socket:") || low.contains("bind:") ||
                low.contains("listen:") || low.contains("setsockopt:") -> "socket"
            low.contains("iptables") || low.contains("") -> "iptables"
            low.startsWith("") || low.contains("") -> "ip_route"
            low.contains("снять блокировку") -> "killswitch_cleanup"
            low.contains("запустить поток") -> "thread_spawn"
            low.contains("") || low.contains("") || low.contains("нет поля") ||
                low.contains("неизвестный режим") || low.contains("слишком много") -> "protocol"
            else -> "helper_error"
        }
    }

    /**
     * Диагностика прозрачного прокси: жив ли помощник, удерживается ли
     * блокировка, последние stats. Секреты session в вывод не попадают.
     */
    fun diagnostics(context: Context): JSONObject?
    {
        // Held and running are computed before diagLock is taken; null is returned only when there
        // is no record, no marker and no live helper.
        val held = blockHeld(context)
        val running = running()
        synchronized(diagLock) {
            val rec = diag
            val any = rec != null || held || running
            if (!any) return null
            return JSONObject()
                .put("running", running)
                .put("blockHeld", held)
                .put("ipv6", rec?.ipv6 ?: JSONObject.NULL)
                .put("hotspot", rec?.hotspot ?: JSONObject.NULL)
                .put("killSwitch", rec?.killSwitch ?: JSONObject.NULL)
                .put("appsMode", rec?.appsMode ?: JSONObject.NULL)
                .put("startedAtMs", rec?.startedAtMs ?: JSONObject.NULL)
                .put("lastErrorCode", rec?.lastErrorCode ?: JSONObject.NULL)
                .put("stats", rec?.stats?.let { JSONObject(it.toString()) } ?: JSONObject.NULL)
        }
    }

    fun running(): Boolean = helper?.process?.isAlive == true

    // Ensures a session exists and points the candidate's config at it. The kind equal to PROTOCOL
    // needs the ferrum core and an existing inbound tagged INBOUND_TAG, which gets the port and
    // accounts; every other kind gets a new SOCKS inbound and a reject rule in front of its
    // existing route rules.
    fun prepareCandidate(candidate: JSONObject)
    {
        val creds = synchronized(lock) {
            // The session is reused, so every candidate prepared before a stop shares the same
            // port and credentials.
            session ?: Session(freeLoopbackPort(), token(), token()).also { session = it }
        }
        if (candidate.getString("kind") == PROTOCOL)
        {
            check(candidate.optString("core") == "ferrum") { "Xray-TUN (beta) не работает с прозрачным прокси" }
            val inbounds = candidate.getJSONObject("xray_config").getJSONArray("inbounds")
            val inbound = (0 until inbounds.length()).map { inbounds.getJSONObject(it) }.
                find { it.optString("tag") == INBOUND_TAG } ?: error("Нет входа прозрачного прокси")
            inbound.put("port", creds.port)
            inbound.getJSONObject("settings").put(
                "accounts",
                JSONArray().put(JSONObject().put("user", creds.user).put("pass", creds.pass)))
            return
        }

        // sing_box_direct candidates keep their config under "config"; others under
        // "bridge_config".
        val key = if (candidate.getString("kind") == "sing_box_direct") "config" else "bridge_config"
        val config = candidate.getJSONObject(key)
        config.getJSONArray("inbounds").put(JSONObject().put("type", "socks").put("tag", INBOUND_TAG).
            put("listen", "").put("listen_port", creds.port).put("users", JSONArray().put(
                JSONObject().put("username", creds.user).put("password", creds.pass))))
        val route = config.optJSONObject("route") ?: JSONObject().also { config.put("route", it) }
        // The reject rule for traffic from this inbound to the listed addresses is placed first so
        // it takes precedence over every existing rule.
        val rules = JSONArray().put(JSONObject().put("inbound", JSONArray().put(INBOUND_TAG))
            .put("ip_cidr", JSONArray(listOf("0.0.0.0/8", "", "::/128", "::1/128")))
            .put("action", "reject"))
        // Existing rules are appended after the new one.
        route.optJSONArray("rules")?.let { for (i in 0 until it.length()) rules.put(it.get(i)) }
        route.put("rules", rules)
    }

    // Caller must hold lock. helper is cleared first and stopping is set so the consumer does not
    // report a loss. With release, "stop" is sent; stdin is closed, the process gets 5 s before
    // destroy, and then up to 3 s is spent waiting on drained, so lock can be held for about 8 s.
    private fun stopLocked(release: Boolean)
    {
        val current = helper ?: return
        helper = null
        current.stopping = true
        current.release = release
        if (release) runCatching { send(current, "stop") }
        runCatching { current.input.close() }
        if (!current.process.waitFor(5, TimeUnit.SECONDS))
        {
            runCatching { current.process.destroy() }
        }
        runCatching { current.drained.await(3, TimeUnit.SECONDS) }
    }

    fun stop(context: Context, release: Boolean)
    {
        val applicationContext = context.applicationContext
        val cleanupNeeded = synchronized(lock) {
            val ownerWasAlive = helper?.process?.isAlive == true
            stopLocked(release)
            session = null
            // A cleanup is needed when release was requested, no live helper existed to lift its
            // own rules, and the marker is still held.
            release && !ownerWasAlive && markerHeld(applicationContext)
        }
        if (cleanupNeeded) scheduleCleanup(applicationContext)
    }

    // Synchronous release: stops the helper, waits for pending cleanups, runs cleanup itself if
    // the marker remains, and returns whether the marker is gone.
    fun releaseBlocking(context: Context, cancelled: () -> Boolean): Boolean
    {
        val applicationContext = context.applicationContext
        synchronized(lock) {
            stopLocked(true)
            session = null
        }
        awaitCleanups(cancelled)
        if (!markerHeld(applicationContext)) return true
        cleanup(applicationContext, cancelled)
        return !markerHeld(applicationContext)
    }

    // The counter is raised before the thread starts so awaitCleanups already sees it, and lowered
    // again if starting fails.
    private fun scheduleCleanup(context: Context)
    {
        cleanups.incrementAndGet()
        try
        {
            Thread(
                {
                    try
                    {
                        cleanup(context)
                    } finally
                    {
                        cleanups.decrementAndGet()
                    }
                    // Status is announced after the counter drops, so a listener that rechecks
                    // sees the cleanup finished.
                    AndroidBridge.notifyTunnelStatusChanged()
                },
                "TorsaRia transparent proxy cleanup"
            ).apply {
                isDaemon = true
                start()
            }
        } catch (e: Throwable)
        {
            cleanups.decrementAndGet()
            throw e
        }
    }

    // Polls every 100 ms; throws when cancelled.
    private fun awaitCleanups(cancelled: () -> Boolean)
    {
        while (cleanups.get() > 0)
        {
            if (cancelled()) throw IllegalStateException("Подключение отменено")
            Thread.sleep(100)
        }
    }

    /**
     * Снимает правила и блокировку, оставленные root-помощником. Маркер
     * блокировки удаляется, только если за это время не появился новый помощник.
     */
    fun cleanup(context: Context, cancelled: () -> Boolean = { false })
    {
        // The generation is captured before running so a helper started meanwhile can be detected
        // below.
        val generation = synchronized(lock) { generations }
        // Every failure, including a missing root, is swallowed; the marker then stays.
        runCatching {
            // Успех определяется по строке «cleaned» в выводе помощника, а не по коду завершения.
            val process = rootCommand(context, "cleanup")
            val output = StringBuilder()
            // Output is read on its own thread so a full pipe cannot stall the process while it is
            // waited on.
            val drainer = Thread {
                runCatching { process.inputStream.bufferedReader().use { output.append(it.readText()) } }
            }.apply {
                isDaemon = true
                start()
            }
            // Waits at most 60 s, checking cancellation and the deadline every 200 ms.
            val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60)
            while (!process.waitFor(200, TimeUnit.MILLISECONDS))
            {
                if (cancelled() || System.nanoTime() >= deadline)
                {
                    process.destroy()
                    break
                }
            }
            drainer.join(2000)
            val cleaned = output.lines().any { it.trim() == "cleaned" }
            if (cleaned)
            {
                synchronized(lock) {
                    // The marker is removed only if no helper is running and none was started
                    // since cleanup began.
                    if (generations == generation && helper == null)
                    {
                        clearBlock(context)
                    }
                }
            }
        }
    }

    // Asks the helper what the device supports and returns JSON with root, tproxy4 and tproxy6
    // flags plus an error message when something is missing.
    fun probe(context: Context): JSONObject
    {
        val process = try
        {
            rootCommand(context, "probe")
        } catch (e: IllegalStateException)
        {
            // A missing binary or a failed start is reported as no root.
            return JSONObject().put("root", false).put("tproxy4", false).put("tproxy6", false).
                put("error", e.message)
        }
        val output = StringBuilder()
        val drainer = Thread {
            runCatching { process.inputStream.bufferedReader().use { output.append(it.readText()) } }
        }.apply {
            isDaemon = true
            start()
        }
        if (!process.waitFor(PROBE_TIMEOUT_SECONDS, TimeUnit.SECONDS))
        {
            process.destroy()
            return JSONObject().put("root", false).put("tproxy4", false).put("tproxy6", false).
                put("error", "Нет ответа от root-доступа — разрешите его TorsaRia в менеджере root")
        }
        drainer.join(2000)
        // Only the last line starting with "{" is parsed, and only when the exit code is 0.
        output.lines().lastOrNull { it.trim().startsWith("{") }?.takeIf { process.exitValue() == 0 }?.let {
            val result = JSONObject(it.trim())
            if (!result.optBoolean("root"))
            {
                return result.put("error", "Root-доступ не выдан — разрешите его TorsaRia в менеджере root")
            }
            if (!result.optBoolean("tproxy4"))
            {
                val nativeError = result.optString("error").takeUnless(String::isBlank)
                return result.put("error", buildString {
                    append("Ядро устройства не поддерживает TPROXY")
                    nativeError?.let { append(" (").append(it).append(")") }
                })
            }
            // sockOwner=false: root не даёт проверять локальные сокеты процессов.
            if (result.has("sockOwner") && !result.optBoolean("sockOwner", true))
            {
                val nativeError = result.optString("error").takeUnless(String::isBlank)
                // Sockets that cannot be checked make transparent mode unusable, so tproxy4 is
                // forced to false.
                return result.put("tproxy4", false).put("error", buildString {
                    append("Root-доступ не позволяет проверять локальные сокеты")
                    nativeError?.let { append(" (").append(it).append(")") }
                })
            }
            // Full success removes any error text the helper included.
            return result.apply { remove("error") }
        }
        // Reached when there was no JSON line or the exit code was non-zero.
        return JSONObject().put("root", false).put("tproxy4", false).put("tproxy6", false).
            put("error", "Root-доступ не выдан — разрешите его TorsaRia в менеджере root")
    }
}
