/*
 * Keeps per-game network marks in step with the installed game list and a saved on/off setting,
 * running a root helper and recording what it applied. Every state change goes through locked(),
 * which reads the JSON state file under a JVM monitor plus a file lock, lets the action change it,
 * then writes it back. apply() and clear() call helper(), which turns the helper's last stdout
 * answer into an Outcome. A sign-out marker, kept under its own lock with a counter, forces the
 * state to disabled around every locked action. Applied records carry the boot id, so marks from
 * an earlier boot count as gone.
 */
package net.torsaria.mobile

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.core.content.ContextCompat
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object GameMarks {
    const val BOOT_WAIT_SECONDS = 30L

    private const val FILE = "game-marks.json"
    private const val LOCK = "game-marks.lock"
    private const val SIGNED_OUT = "game-marks.signed-out"
    private const val MARKER_LOCK = "game-marks.signed-out.lock"
    private const val SIGN_OUTS = "game-marks.sign-outs"
    private const val UNKNOWN = ""
    private const val DEBOUNCE_MS = 3_000L
    private const val TIMEOUT_SECONDS = 60L
    /**
     * Upper bound on exception entries kept from routing input or the state file; anything past
     * the first 4096 is dropped by take().
     */
    private const val MAX_EXCEPT = 4_096
    private const val ROOT_REFUSED = "Root-доступ не выдан — разрешите его QuietLane в менеджере root"
    private const val NO_ANSWER = "Нет ответа от root-доступа — разрешите его QuietLane в менеджере root"
    private const val UNSUPPORTED =
        "Ядро устройства не поддерживает метки DSCP"
    private const val APPLY_FAILED = "Не удалось поставить метки играм"
    private const val CLEAR_FAILED = "Не удалось снять метки игр — перезагрузите телефон"

    /**
     * Each JVM monitor pairs with a file lock, because FileChannel.lock() throws
     * OverlappingFileLockException when the same JVM already holds an overlapping lock, so threads
     * of this process must queue on the monitor first.
     */
    private val processLock = Any()
    private val markerProcessLock = Any()
    /**
     * Number of helper runs in flight; status() reports pending while it is above zero.
     */
    private val running = AtomicInteger()
    private val attached = AtomicBoolean()
    /**
     * One thread runs the startup refresh, debounced refreshes and sign-out work strictly one
     * after another; it is a daemon so it never keeps the JVM alive.
     */
    private val executor: ExecutorService =
        Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "QuietLane game marks").apply { isDaemon = true }
        }
    private val handler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * Reads pendingContext only when it fires, so the context comes from the last broadcast;
     * errors from refresh are swallowed.
     */
    private val debounced =
        Runnable {
            pendingContext?.let { context ->
                executor.execute { runCatching { refresh(context, routing = null, force = false) } }
            }
        }

    @Volatile
    private var pendingContext: Context? = null

    @Volatile
    private var initial: Future<*>? = null

    fun attach(context: Context): Future<*>? {
        val app = context.applicationContext
        // Only the first call schedules the refresh and registers the receiver; later calls get
        // the stored future.
        if (!attached.compareAndSet(false, true)) return initial
        val submitted = executor.submit(Runnable { runCatching { refresh(app, routing = null, force = false) } })
        initial = submitted
        val receiver =
            object : BroadcastReceiver() {
                override fun onReceive(
                    context: Context,
                    intent: Intent,
                ) {
                    pendingContext = app
                    // Removing before posting collapses bursts: broadcasts at 0 s, 1 s and 2 s
                    // give a single refresh at 5 s.
                    handler.removeCallbacks(debounced)
                    handler.postDelayed(debounced, DEBOUNCE_MS)
                }
            }
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_PACKAGE_ADDED)
            addAction(Intent.ACTION_PACKAGE_REMOVED)
            addAction(Intent.ACTION_PACKAGE_REPLACED)
            // Package broadcasts carry package: URI data, and an IntentFilter without a matching
            // data scheme would not match them.
            addDataScheme("package")
        }
        // A failed registration is ignored; the startup refresh is already queued either way.
        runCatching { ContextCompat.registerReceiver(app, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED) }
        return submitted
    }

    /**
     * Updates routes if given, then re-applies only when forced or when the applied record is from
     * another boot or has another uid signature; when disabled it clears leftover or owed marks.
     * The returned status is read after the lock is released.
     */
    @Throws(IOException::class, JSONException::class)
    fun refresh(
        context: Context,
        routing: JSONObject?,
        force: Boolean,
    ): JSONObject =
        locked(context) { state ->
            routes(state, routing)
            // Once root was refused, refreshes stop running the helper; only setEnabled(true)
            // resets rootRefused.
            if (state.rootRefused) return@locked
            if (state.enabled) {
                val wanted = wanted(context, state)
                state.games = wanted.games
                state.directGames = wanted.packages
                val settled = current(context, state.applied) &&
                    state.applied?.signature == wanted.signature
                if (force || !settled) apply(context, state, wanted)
            } else if (state.applied != null || state.cleanupOwed) {
                clear(context, state)
            }
        }.let { status(context) }

    /** Reads the sign-out count without taking the state lock. */
    @Throws(JSONException::class)
    fun session(context: Context): JSONObject =
        JSONObject().put("signOuts", signOutCount(context))

    /**
     * Applies or clears under the lock. When enabling, the sign-out count is
     * rechecked under the marker lock first.
     */
    @Throws(IOException::class, JSONException::class)
    fun setEnabled(
        context: Context,
        enabled: Boolean,
        routing: JSONObject?,
        signOuts: Long?,
    ): JSONObject {
        // Set when the caller's sign-out count no longer matches, meaning a sign-out happened
        // after the caller read it.
        var stale = false
        locked(context) { state ->
            if (enabled) {
                // The marker lock is taken inside the state lock here; no code takes them in the
                // reverse order, so the two cannot deadlock.
                stale = !withMarker(context) {
                    // Example: a caller read signOuts = 2 from session(), then another sign-out
                    // raised the counter to 3, so 3 != 2 and enabling is refused; a null count is
                    // always refused.
                    val current = signOuts != null && signOutCount(context) == signOuts
                    // Removing the marker stops locked() from forcing the state back to disabled
                    // after this action.
                    if (current) signedOutFile(context).delete()
                    current
                }
                // This leaves only the lambda; locked() still applies the sign-out reset and
                // writes the state.
                if (stale) return@locked
            }
            routes(state, routing)
            if (enabled) {
                state.rootRefused = false
                state.kernelUnsupported = false
                state.enabled = apply(context, state, wanted(context, state))
                // A failed apply that left marks behind still owes a cleanup.
                if (!state.enabled && state.applied != null) state.cleanupOwed = true
            } else {
                state.enabled = false
                state.error = null
                if (state.applied != null || state.cleanupOwed) {
                    // Writing before clear() saves cleanupOwed, so if the helper hangs or the
                    // process dies, a later run still knows marks may remain.
                    state.cleanupOwed = true
                    write(context, state)
                    clear(context, state)
                }
            }
        }
        return status(context).also { if (stale) it.put("stale", true) }
    }

    /**
     * Records a sign-out marker, then resets and clears the marks in the background.
     */
    fun signOut(context: Context) {
        val app = context.applicationContext
        // Null when the marker could not be written; the job below then resets unconditionally.
        val token = markSignedOut(app)
        executor.execute {
            runCatching {
                locked(app) { state ->
                    if (token == null || signedOut(app) == token) {
                        resetForSignOut(state)
                        if (state.applied != null) {
                            // Without root the helper is not run; resetForSignOut has already set
                            // cleanupOwed.
                            if (state.rootRefused) {
                                state.error = CLEAR_FAILED
                            } else {
                                clear(app, state)
                            }
                        }
                    }
                }
                // Consumed after the state lock is released, keeping the state-then-marker lock
                // order.
                token?.let { consumeSignedOut(app, it) }
            }
        }
    }

    @Throws(JSONException::class)
    fun status(context: Context): JSONObject {
        // Read without the lock; since write() replaces the file by rename, the read sees either
        // the old or the new file whole.
        val state = read(context)
        val signedOut = signedOut(context)
        // A pending marker reports disabled even before the background sign-out job has run.
        if (signedOut != null) {
            state.enabled = false
        }
        val applied = state.applied?.takeIf { current(context, it) }
        val wanted = runCatching { wanted(context, state) }.getOrNull()
        val pending = running.get() > 0
        // Example: enabled, no helper running, and an applied record from this boot whose
        // signature equals the freshly computed one gives settled = true; disabled is settled only
        // when no record remains.
        val settled =
            !pending &&
                if (state.enabled) {
                    applied != null && wanted != null && applied.signature == wanted.signature
                } else {
                    state.applied == null
                }
        return JSONObject()
            .put("enabled", state.enabled)
            .put("cleanupOwed", state.cleanupOwed && state.applied != null)
            .put("applied", if (state.enabled && applied != null) applied.count else 0)
            .put("games", wanted?.games ?: state.games)
            .put("directGames", wanted?.packages ?: state.directGames)
            .put("pending", pending)
            .put("settled", settled)
            .put("error", state.error ?: JSONObject.NULL)
            .put("rootRefused", state.rootRefused)
            .put("kernelUnsupported", state.kernelUnsupported)
    }

    /**
     * Serializes every state change across threads and processes; if the action throws, nothing is
     * written.
     */
    @Throws(IOException::class)
    private fun <T> locked(
        context: Context,
        action: (State) -> T,
    ): T =
        synchronized(processLock) {
            RandomAccessFile(File(context.noBackupFilesDir, LOCK), "rw").use { file ->
                file.channel.lock().use {
                    val state = read(context)
                    // A record from another boot is dropped because marks do not survive a reboot;
                    // with no readable boot id the record is kept.
                    if (bootId(context)?.let { state.applied?.boot != it } == true) {
                        state.applied = null
                    }
                    if (state.applied == null) state.cleanupOwed = false
                    // Fail-shut before the action.
                    if (signedOut(context) != null) resetForSignOut(state)
                    val result = action(state)
                    // Recheck the sign-out marker after the action.
                    if (signedOut(context) != null) resetForSignOut(state)
                    // Also written when the action returned early through return@locked.
                    write(context, state)
                    result
                }
            }
        }

    /**
     * Guards the marker and counter files across threads and processes; it does not take the state
     * lock.
     */
    private fun <T> withMarker(
        context: Context,
        action: () -> T,
    ): T =
        synchronized(markerProcessLock) {
            RandomAccessFile(File(context.noBackupFilesDir, MARKER_LOCK), "rw").use { file ->
                file.channel.lock().use { action() }
            }
        }

    /** Bumps the seq and writes the token inside the marker lock. */
    private fun markSignedOut(context: Context): String? =
        runCatching {
            withMarker(context) {
                // Example: a counter holding 2 becomes 3 before the new token is written, so
                // callers that read 2 become stale.
                val seq = signOutCount(context) + 1
                val counter = context.noBackupFilesDir.resolve(SIGN_OUTS)
                val tempCounter = File(counter.parentFile, "$SIGN_OUTS.tmp")
                tempCounter.writeText(seq.toString())
                // A failed rename throws inside runCatching, so the method returns null.
                check(tempCounter.renameTo(counter))
                val token = UUID.randomUUID().toString()
                val marker = signedOutFile(context)
                val temp = File(marker.parentFile, "$SIGNED_OUT.tmp")
                temp.writeText(token)
                check(temp.renameTo(marker))
                token
            }
        }.getOrNull()

    /** Deletes the marker if it still holds [token]. */
    private fun consumeSignedOut(
        context: Context,
        token: String,
    ) {
        withMarker(context) {
            if (signedOut(context) == token) signedOutFile(context).delete()
        }
    }

    /**
     * Trimmed marker contents, or null when the file is absent or unreadable.
     */
    private fun signedOut(context: Context): String? =
        runCatching { signedOutFile(context).takeIf { it.isFile }?.readText()?.trim() }
            .getOrNull()

    /**
     * A missing or unparsable counter counts as 0.
     */
    private fun signOutCount(context: Context): Long =
        runCatching { context.noBackupFilesDir.resolve(SIGN_OUTS).readText().trim().toLong() }
            .getOrDefault(0L)

    /**
     * The error is kept while marks are still applied so a pending or failed cleanup stays
     * visible.
     */
    private fun resetForSignOut(state: State) {
        state.enabled = false
        state.routingEnabled = false
        state.except = emptySet()
        if (state.applied != null) {
            state.cleanupOwed = true
        } else {
            state.error = null
        }
    }

    private fun signedOutFile(context: Context): File = context.noBackupFilesDir.resolve(SIGNED_OUT)

    /**
     * False when the boot id cannot be read, so such a record never counts as current.
     */
    private fun current(
        context: Context,
        applied: Applied?,
    ): Boolean = applied != null && bootId(context)?.let { it == applied.boot } == true

    /**
     * Returns true only on Done; on any other outcome it records an error and leaves enabled to
     * the caller.
     */
    private fun apply(
        context: Context,
        state: State,
        wanted: Wanted,
    ): Boolean {
        state.games = wanted.games
        state.directGames = wanted.packages
        val previous = state.applied
        // Persist a placeholder entry before running the helper.
        state.applied = Applied(bootId(context) ?: "-", signature = UNKNOWN, count = 0)
        write(context, state)
        // Decremented in finally so pending cannot stick above zero after an exception.
        running.incrementAndGet()
        val outcome =
            try {
                helper(
                    context = context,
                    name = "game-marks",
                    input = "v1 uids=${wanted.uids.joinToString(",")}",
                    accept = { it.startsWith("ok ") },
                )
            } finally {
                running.decrementAndGet()
            }
        when (outcome) {
            Outcome.Done -> {
                state.applied =
                    Applied(bootId(context) ?: "-", wanted.signature, wanted.packages)
                state.error = null
                state.kernelUnsupported = false
                state.cleanupOwed = false
                return true
            }
            Outcome.Refused -> {
                // Restores the record from before the placeholder; the Failed branch keeps the
                // placeholder instead.
                state.applied = previous
                state.rootRefused = true
                state.error = ROOT_REFUSED
            }
            Outcome.Unsupported -> {
                state.applied = previous
                state.kernelUnsupported = true
                state.error = UNSUPPORTED
            }
            is Outcome.Failed -> {
                state.error = outcome.message
                // A timeout without a started line counts as root refused, which stops later
                // refreshes from retrying.
                if (outcome.message == NO_ANSWER) state.rootRefused = true
            }
        }
        return false
    }

    private fun clear(
        context: Context,
        state: State,
    ): Boolean {
        running.incrementAndGet()
        val outcome =
            try {
                // Sends no input and accepts only an exact cleaned answer.
                helper(context, "game-marks-clear", null) { it == "cleaned" }
            } finally {
                running.decrementAndGet()
            }
        if (outcome == Outcome.Done) {
            state.applied = null
            state.cleanupOwed = false
            state.error = null
            return true
        }
        // Marks may still be in place.
        state.cleanupOwed = true
        // Every failure shows the same error; refused and no-answer results also set rootRefused.
        when (outcome) {
            Outcome.Refused -> {
                state.rootRefused = true
                state.error = CLEAR_FAILED
            }
            is Outcome.Failed -> {
                state.error = CLEAR_FAILED
                if (outcome.message == NO_ANSWER) state.rootRefused = true
            }
            else -> {
                state.error = CLEAR_FAILED
            }
        }
        return false
    }

    /**
     * Starts the root command, feeds it optional input, waits up to 60 seconds and maps the last
     * recognised answer line to an Outcome.
     */
    private fun helper(
        context: Context,
        name: String,
        input: String?,
        accept: (String) -> Boolean,
    ): Outcome {
        val process =
            try {
                TransparentProxy.rootCommand(context, name)
            } catch (cause: IllegalStateException) {
                // A message with that prefix maps to APPLY_FAILED; any other IllegalStateException
                // means root was refused.
                return if (cause.message?.startsWith("В этой сборке") == true) {
                    Outcome.Failed(APPLY_FAILED)
                } else {
                    Outcome.Refused
                }
            }
        val lines = StringBuilder()
        // Stdout is drained on its own thread so the helper cannot block on a full pipe while this
        // thread waits.
        val reader =
            Thread {
                drainOutput(process, lines)
            }.apply {
                isDaemon = true
                start()
            }
        // Closing the writer signals end of input; with null input it closes at once, and write
        // errors are ignored.
        runCatching {
            process.outputStream.bufferedWriter().use { writer ->
                input?.let { writer.write(it + "\n") }
            }
        }
        val failed = Outcome.Failed(if (name == "game-marks") APPLY_FAILED else CLEAR_FAILED)
        if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            process.destroy()
            reader.join(2_000)
            val answers = synchronized(lines) { lines.lines() }
            // A started line means root was granted but the helper ran too long; without it, root
            // never answered.
            return if (answers.any { it.trim() == "started" }) {
                // The helper started but never finished.
                failed
            } else {
                Outcome.Failed(NO_ANSWER)
            }
        }
        // Gives the reader up to 2 seconds to pick up the last lines after exit.
        reader.join(2_000)
        val answers =
            synchronized(lines) { lines.lines() }
                .map(String::trim)
        // The last recognised line wins: with output started, then ok 12, the answer is ok 12,
        // which apply accepts.
        val answer = answers.lastOrNull { it.startsWith("ok") || it == "cleaned" || it.startsWith("error") || it.startsWith("unsupported") }
        return when {
            answer == null -> {
                // A non-zero exit before the helper started means root was refused.
                if (process.exitValue() != 0 && "started" !in answers) {
                    Outcome.Refused
                } else {
                    failed
                }
            }
            accept(answer) -> Outcome.Done
            // Only this exact error line counts as refused; other error lines fall through to the
            // generic failure.
            answer == "error нет прав root" -> Outcome.Refused
            answer.startsWith("unsupported") -> Outcome.Unsupported
            else -> failed
        }
    }

    /** Drains the helper's stdout into [output]. */
    private fun drainOutput(
        process: Process,
        output: StringBuilder,
    ) {
        // Read errors, such as the stream closing after destroy(), end draining silently.
        runCatching {
            process.inputStream.bufferedReader().useLines { sequence ->
                sequence.forEach { line ->
                    synchronized(output) {
                        output.append(line)
                        output.append('\n')
                    }
                }
            }
        }
    }

    /**
     * A missing, unreadable or malformed file yields a default State, which is disabled with no
     * applied record.
     */
    private fun read(context: Context): State =
        runCatching { State.of(JSONObject(file(context).readText())) }
            .getOrDefault(State())

    private fun write(
        context: Context,
        state: State,
    ) {
        val target = file(context)
        // Written to a temp file and renamed so readers never see a half-written file.
        val temp = File(target.parentFile, "$FILE.tmp")
        temp.writeText(state.json().toString())
        check(temp.renameTo(target)) { "Не удалось сохранить настройку меток игр" }
    }

    private fun file(context: Context): File = context.noBackupFilesDir.resolve(FILE)

    /** Applies routes only when supplied. */
    private fun routes(
        state: State,
        routing: JSONObject?,
    ) {
        // Null routing keeps the saved routing settings.
        if (routing == null) return
        state.routingEnabled = routing.optBoolean("routingEnabled")
        state.except =
            (routing.optJSONArray("except")?.strings() ?: emptyList())
                .take(MAX_EXCEPT)
                .toSet()
    }

    /**
     * Collects the UIDs of the installed games that should be marked.
     */
    private fun wanted(
        context: Context,
        state: State,
    ): Wanted {
        // Computes which uids to mark from the installed games, leaving out excepted packages only
        // while routing is enabled.
        val installed = RuApps.games(context)
        val packageManager = context.packageManager
        // App id of an installed package; ids below 10000 are not apps.
        fun appId(pkg: String): Int? =
            try {
                (packageManager.getPackageUid(pkg, 0) % 100_000)
                    .takeIf { it >= 10_000 }
            } catch (e: PackageManager.NameNotFoundException) {
                null
            }
        // Excepted app ids also remove any other game package that maps to the same app id.
        val exceptIds =
            if (state.routingEnabled) {
                installed
                    .filter { it in state.except }
                    .mapNotNull(::appId)
                    .toSet()
            } else {
                emptySet()
            }
        val games =
            if (state.routingEnabled) {
                installed.filterNot { it in state.except }
            } else {
                installed
            }
        // Example: a uid of 1010123 gives 1010123 % 100000 = 10123, an app; a uid of 1000 gives
        // 1000, below 10000, so it is skipped.
        var packageCount = 0
        val uids =
            sortedSetOf<Int>().apply {
                for (pkg in games) {
                    // Packages that are not installed, are not apps, or share an excepted app id
                    // are skipped and not counted.
                    val appId = appId(pkg)?.takeIf { it !in exceptIds } ?: continue
                    // The sorted set drops duplicate uids and fixes their order, so the signature
                    // depends only on which uids are present.
                    addAll(TransparentProxy.uidsOf(context, appId))
                    packageCount++
                }
            }
        // packages counts packages actually marked; games is the number of installed games before
        // exceptions.
        return Wanted(uids.toList(), packageCount, installed.size)
    }

    /**
     * Falls back to the boot count setting when the kernel boot id is unreadable or fails the 8 to
     * 64 character, no control character check.
     */
    private fun bootId(context: Context): String? =
        runCatching { File("/proc/sys/kernel/random/boot_id").readText().trim() }
            .getOrNull()
            ?.takeIf { it.length in 8..64 && it.none(Char::isISOControl) }
            ?: runCatching {
                "count:${Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT)}"
            }.getOrNull()

    sealed class Outcome {
        object Done : Outcome()

        object Refused : Outcome()

        /** The kernel does not support the marks. */
        object Unsupported : Outcome()

        class Failed(val message: String) : Outcome()
    }

    /**
     * SHA-256 hex digest of the comma-joined sorted uids; equal uid sets give equal signatures.
     */
    class Wanted(val uids: List<Int>, val packages: Int, val games: Int) {
        val signature: String =
            MessageDigest.getInstance("SHA-256").digest(uids.joinToString(",").toByteArray())
                .joinToString("") { "%02x".format(it) }
    }

    /**
     * Records the boot the marks were set in, the uid signature and the number of marked packages.
     */
    class Applied(val boot: String, val signature: String, val count: Int)

    /**
     * In-memory form of the state file; only locked() writes it back.
     */
    class State(
        var enabled: Boolean = false,
        var routingEnabled: Boolean = false,
        var except: Set<String> = emptySet(),
        var rootRefused: Boolean = false,
        var kernelUnsupported: Boolean = false,
        var cleanupOwed: Boolean = false,
        var error: String? = null,
        var applied: Applied? = null,
        var games: Int = 0,
        var directGames: Int = 0,
    ) {
        /**
         * Stores applied as JSON null when there is none, which of() reads back as null.
         */
        fun json(): JSONObject =
            JSONObject()
                .put("enabled", enabled)
                .put("routingEnabled", routingEnabled)
                .put("except", JSONArray(except.toList()))
                .put("rootRefused", rootRefused)
                .put("kernelUnsupported", kernelUnsupported)
                .put("cleanupOwed", cleanupOwed)
                .put("error", error ?: JSONObject.NULL)
                .put("games", games)
                .put("directGames", directGames)
                .put(
                    "applied",
                    applied?.let {
                        JSONObject()
                            .put("boot", it.boot)
                            .put("signature", it.signature)
                            .put("count", it.count)
                    } ?: JSONObject.NULL,
                )

        companion object {
            // Absent fields default to false or 0, but an applied object without boot or signature
            // throws, and read() then falls back to a default State.
            @Throws(JSONException::class)
            fun of(value: JSONObject): State =
                State(
                    enabled = value.optBoolean("enabled"),
                    routingEnabled = value.optBoolean("routingEnabled"),
                    except = (value.optJSONArray("except")?.strings() ?: emptyList()).take(MAX_EXCEPT).toSet(),
                    rootRefused = value.optBoolean("rootRefused"),
                    kernelUnsupported = value.optBoolean("kernelUnsupported"),
                    cleanupOwed = value.optBoolean("cleanupOwed"),
                    error = value.stringOrNull("error"),
                    applied =
                        value.optJSONObject("applied")?.let {
                            Applied(it.getString("boot"), it.getString("signature"), it.optInt("count"))
                        },
                    games = value.optInt("games"),
                    directGames = value.optInt("directGames"),
                )
        }
    }
}
