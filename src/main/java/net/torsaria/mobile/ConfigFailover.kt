package net.torsaria.mobile

import android.os.SystemClock
import config.FailoverGroups
import net.torsaria.androidruntime.Androidruntime
import org.json.JSONObject
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture

// Automatic failover between the groups of the configured failover chain.
// An episode remembers every group tried; once nothing is left, further moves
// are held for START_OVER_AFTER_MS.
internal class ConfigFailover {
    companion object {
        const val PROBE_BUDGET_MS = 10_000L

        const val RECHECK_DELAY_MS = 5_000L
        const val WAKE_DELAY_MS = 3_000L
        const val DISPLAY_ON_INTERVAL_MS = 60_000L
        const val DISPLAY_OFF_INTERVAL_MS = 5 * 60_000L
        const val START_OVER_AFTER_MS = 5 * 60_000L
        const val HEALTHY_EPISODE_END_MS = 3 * 60_000L
        const val WAIT_MIN_ROUNDS = 2

        // Uplink probe targets run by different operators, reached on port 443; the system
        // property torsaria.uplink (host:port, comma-separated) names others in their place.
        val UPLINK_TARGETS = listOf("77.88.8.8", "1.1.1.1", "8.8.8.8")
        fun uplinkTargets(): List<InetSocketAddress> = System.getProperty("torsaria.uplink")?.split(',')
            ?.map { InetSocketAddress(it.substringBeforeLast(':'), it.substringAfterLast(':').toInt()) }
            ?: UPLINK_TARGETS.map { InetSocketAddress(it, 443) }
        const val UPLINK_TIMEOUT_MS = 3_000

        // Single-thread probe executor: one probe at a time. Its thread is a
        // daemon, so it does not keep the process alive.
        val probes: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
            val thread = Thread(runnable, "TorsaRiaFailover")
            thread.isDaemon = true
            thread
        }

        // The failover chain from the applied configuration: [primary group,
        // fallback 1, …]. Null when no failover block or no groups are present.
        fun chain(config: JSONObject?): List<JSONObject>? {
            val failover = config?.optJSONObject("failover") ?: return null
            val groups = failover.optJSONArray("groups") ?: return null
            if (groups.length() == 0) return null
            // The list starts with whatever primaryGroups returns for the config, followed by each
            // failover group in order. A non-object entry in "groups" makes getJSONObject throw.
            return FailoverGroups.primaryGroups(config) + (0 until groups.length()).map { i -> groups.getJSONObject(i) }
        }

        // Traffic mark: the runtime's revision and byte totals, followed by the
        // packet counters of the open generations (at most 16; left empty when
        // the diagnostics exceed 32 KiB or cannot be read). Null when traffic
        // stats are unavailable or unreadable.
        fun trafficMark(): String? = try {
            val stats = JSONObject(Androidruntime.trafficStats())
            if (!stats.optBoolean("trafficAvailable")) {
                null
            } else {
                val generations = runCatching {
                    val raw = Androidruntime.networkDiagnostics()
                    // The limit is in characters: 32 * 1024 = 32768.
                    if (raw.length > 32 * 1024) {
                        ""
                    } else {
                        JSONObject(raw).optJSONArray("generations")
                            ?.let { array ->
                                val collected = ArrayList<JSONObject>()
                                // The cap of 16 applies before filtering, so open generations past
                                // the first 16 entries are never counted.
                                for (index in 0 until minOf(array.length(), 16)) {
                                    array.optJSONObject(index)?.let(collected::add)
                                }
                                collected
                            }
                            ?.let { generations ->
                                generations
                                    .filter {
                                        // Only generations that carry both stamps as 0 count as
                                        // open. A missing stamp reads as -1, so that generation is
                                        // left out.
                                        it.optLong("closing_at_ms", -1L) == 0L &&
                                            it.optLong("closed_at_ms", -1L) == 0L
                                    }
                                    .joinToString(",") {
                                        "${it.optLong("generation")}/${it.optLong("rx_packets")}/${it.optLong("tx_packets_attempted")}"
                                    }
                            }
                            .orEmpty()
                    }
                }.getOrDefault("")
                "${stats.optLong("revision", -1)}:${stats.optLong("uplinkTotal", -1)}:${stats.optLong("downlinkTotal", -1)}|$generations"
            }
        } catch (e: Throwable) {
            // Any throw, including a malformed trafficStats string, yields null rather than a
            // mark.
            null
        }

        // The round trip of the winning probe: the reported latency when it lies
        // in 1–60000 ms, else the first "ok" evidence row's elapsed time in that
        // band, else the fallback clamped to it.
        fun winningProbeRttMs(result: JSONObject, fallbackMs: Long): Long {
            val reported = result.optLong("latencyMs", 0L)
            // Examples: latencyMs 0 falls through to the evidence rows. A fallback of 90000
            // becomes 60000, and a fallback of 0 becomes 1.
            if (reported in 1L..60_000L) return reported
            val evidence = result.optJSONArray("evidence")
            if (evidence != null) {
                for (index in 0 until evidence.length()) {
                    val row = evidence.optJSONObject(index) ?: continue
                    if (row.optString("category") != "ok") continue
                    val elapsed = row.optLong("elapsed_ms", 0L)
                    if (elapsed in 1L..60_000L) return elapsed
                }
            }
            return fallbackMs.coerceIn(1L, 60_000L)
        }
    }

    enum class Outcome { OK, FAILED, INCONCLUSIVE }

    // Index into the chain: 0 = primary.
    var index = 0
        private set

    // Every group tried during the current episode.
    private val tried = mutableSetOf<Int>()

    // Why the last move happened, and when (wall clock).
    var reason: String? = null
        private set
    var movedAt = 0L
        private set

    // Set while a failover attempt is in progress; cleared by nextArm() and cancelWatch().
    var busy = false

    // Failure count of the current watch; cleared by cancelWatch().
    var failures = 0

    // Generation stamp for armed callbacks, advanced by every arm and cancel.
    var token = 0L
        private set

    // Cancels the pending timer and returns a fresh token for the next arm.
    fun nextArm(): Long {
        // cancel(false) does not interrupt a callback that is already running; such a callback can
        // only tell it is outdated by its token.
        timer?.cancel(false)
        timer = null
        busy = false
        // Pre-increment returns the new stamp, so any callback armed earlier holds a smaller
        // value.
        return ++token
    }

    var timer: ScheduledFuture<*>? = null
    var traffic: String? = null

    fun cancelWatch() {
        timer?.cancel(false)
        timer = null
        // Advancing the token marks every callback armed before this call as outdated.
        token++
        busy = false
        failures = 0
        traffic = null
        waitDecided = null
        waitCheck = null
    }

    // Relay wait state; the decision and the check are cleared with the watch.
    var waitDecided: String? = null
    var waitCheck: Any? = null

    var waitMoveSerial = 0L
    var waitMoveRounds = 0L

    // Whether an episode is under way.
    fun episodeOpen(): Boolean = tried.isNotEmpty()

    fun endEpisode() {
        tried.clear()
    }

    var healthySince = 0L

    // Whether a group not yet tried this episode remains, outside the
    // exhaustion window.
    fun canMove(chainSize: Int): Boolean {
        val now = SystemClock.elapsedRealtime()
        if (now < exhaustedUntil) return false
        // Candidates are checked in chain order after the current group. For chainSize 4 and index
        // 2, they are 3, 0, 1. A chainSize of 1 or less gives no candidates.
        return (1 until chainSize).map { step -> (index + step) % chainSize }.any { it !in tried }
    }

    // Ends a walk that can make no progress and stamps the exhaustion window.
    // Returns whether it did.
    fun exhaustIfDone(chainSize: Int): Boolean {
        // Inside the window canMove is already false, so the last check keeps a repeated call from
        // pushing the window further out.
        if (!episodeOpen() || canMove(chainSize) || SystemClock.elapsedRealtime() < exhaustedUntil) return false
        exhaustedInPlace()
        return true
    }

    // The untried groups in chain order after the current one; null inside the
    // exhaustion window. A non-empty result marks the current group as tried.
    fun targets(chainSize: Int): List<Int>? {
        if (SystemClock.elapsedRealtime() < exhaustedUntil) return null
        val ordered = (1 until chainSize).map { step -> (index + step) % chainSize }.filter { it !in tried }
        // When every other group has been tried, the result is an empty list, not null, and tried
        // is left unchanged.
        if (ordered.isNotEmpty()) tried.add(index)
        return ordered
    }

    fun moveTo(index: Int, why: String) {
        // The destination is marked tried so this episode never returns to it.
        tried.add(index)
        this.index = index
        reason = why
        movedAt = System.currentTimeMillis()
    }

    // Exhaustion: settles on the given state, ends the episode and holds
    // further moves for START_OVER_AFTER_MS.
    fun exhausted(state: State) {
        index = state.index
        reason = state.reason
        movedAt = state.movedAt
        // Tried is cleared rather than taken from the state, so the cooldown always starts a fresh
        // episode.
        tried.clear()
        exhaustedUntil = SystemClock.elapsedRealtime() + START_OVER_AFTER_MS
    }

    // Ends the episode in place and starts the same cooldown.
    fun exhaustedInPlace() {
        tried.clear()
        exhaustedUntil = SystemClock.elapsedRealtime() + START_OVER_AFTER_MS
    }

    /**
     * 0 means no window, because elapsedRealtime is never negative.
     */
    private var exhaustedUntil = 0L

    // Journal entry for the current move.
    fun journal(primaryKey: String): JSONObject {
        // A move with no recorded reason is journaled as "unhealthy".
        return JSONObject().put("index", index).put("primary_key", primaryKey).put("reason", reason ?: "unhealthy").put("at_ms", movedAt)
    }

    // Snapshot of the state that restore() can bring back.
    fun state(): State = State(index, tried.toSet(), reason, movedAt, exhaustedUntil)
    fun restore(state: State) {
        // The watch is cancelled first, so callbacks armed before the restore carry an outdated
        // token.
        cancelWatch()
        index = state.index
        tried.clear()
        tried.addAll(state.tried)
        reason = state.reason
        movedAt = state.movedAt
        exhaustedUntil = state.exhaustedUntil
    }

    fun reset() {
        cancelWatch()
        index = 0
        tried.clear()
        reason = null
        movedAt = 0
        exhaustedUntil = 0
        // The wait-move counters survive cancelWatch and are zeroed only here.
        waitMoveSerial = 0
        waitMoveRounds = 0
    }

    class State(val index: Int, val tried: Set<Int>, val reason: String?, val movedAt: Long, val exhaustedUntil: Long)
}
