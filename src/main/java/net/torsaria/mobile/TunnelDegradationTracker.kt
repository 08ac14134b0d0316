/*
 * Finds two kinds of tunnel trouble and keeps at most one current report as JSON. Probe round-trip
 * times feed an EWMA baseline with a mean-absolute-deviation spread and a CUSUM-style score, which
 * flag latency spikes. Traffic counter totals give per-window deltas, which flag silent stalls
 * where data goes out but little comes back. Every public method locks gate. Each observe method
 * returns whether the report's JSON text changed, so an identical replacement counts as no change.
 * A stall report replaces a latency report and the other way round.
 */
package net.torsaria.mobile

import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.roundToLong

internal class TunnelDegradationTracker {
    private val gate = Any()

    // Adaptive EWMA/MAD baseline for probe RTT.
    private var samples = 0
    private var ewmaMs = 0.0
    private var ewmaMadMs = 20.0
    private var rttCusum = 0.0
    private var elevatedRttStreak = 0
    private var stallStreak = 0
    private var idleWindows = 0
    private var lastRevision = -1L
    /**
     * Null means no reference totals yet, so the next traffic observation only sets them.
     */
    private var lastTotals: Pair<Long, Long>? = null
    private var current: JSONObject? = null

    fun observeProbeRtt(rttMs: Long): Boolean = synchronized(gate) {
        val before = current?.toString()
        // Clamping keeps single outliers within 1 to 30000 ms before any arithmetic.
        val sample = rttMs.coerceIn(1, 30_000).toDouble()
        if (samples == 0) {
            samples = 1
            ewmaMs = sample
            // The first sample seeds the baseline. Example: 200 ms gives a spread of max(30, 20) =
            // 30.
            ewmaMadMs = (sample * 0.15).coerceAtLeast(20.0)
        } else {
            val baseline = ewmaMs
            val mad = ewmaMadMs.coerceAtLeast(20.0)
            // Example with baseline 100 and spread 20: anomaly = max(320, 820) = 820, severe =
            // max(500, 1600) = 1600, detectable = max(160, 350) = 350.
            val anomaly = (baseline * 3.2).coerceAtLeast(baseline + 3.5 * mad + 650.0)
            val severe = (baseline * 5.0).coerceAtLeast(baseline + 5.0 * mad + 1_400.0)
            val detectable = (baseline * 1.6).coerceAtLeast(baseline + (mad * 2.0).coerceAtLeast(250.0))
            val standardized = ((sample - baseline) / mad).coerceIn(0.0, 10.0)
            // The score only grows once three baseline samples exist. Example: 900 ms against
            // baseline 100 and spread 20 standardizes to the cap of 10, so the score rises by 8.5.
            if (samples >= 3 && sample >= detectable) {
                rttCusum = (rttCusum * 0.85 + (standardized - 1.5).coerceAtLeast(0.0)).coerceIn(0.0, 20.0)
            }
            // Elevated samples never reach the baseline update in the else branch, so a spike
            // cannot raise its own baseline.
            if (samples >= 3 && (sample >= anomaly || sample >= (baseline * 2.5).coerceAtLeast(baseline + 450.0) && rttCusum >= 5.0)) {
                elevatedRttStreak = (elevatedRttStreak + 1).coerceAtMost(255)
                // Example: three samples of 900 ms raise the score to 8.5, then 15.7, then 20 (the
                // cap). At a streak of 3 this gives a mild report, because 900 is below the severe
                // threshold of 1600.
                if (elevatedRttStreak >= 3 && rttCusum >= 4.0) {
                    val severity = if (sample >= severe || elevatedRttStreak >= 5) "severe" else "mild"
                    val baselineRounded = baseline.roundToLong()
                    current = JSONObject()
                        .put("severity", severity)
                        .put("kind", "latency_spike")
                        .put("reason", "Задержка туннеля выросла до ~$rttMs мс при обычных ~$baselineRounded мс")
                        .put("baseline_ms", baselineRounded)
                        .put("current_ms", rttMs)
                }
            } else {
                // Samples above detectable that are not elevated are capped before they are
                // blended in. Example: baseline 100 with a sample of 400 contributes 205.
                val accepted = if (samples >= 3 && sample >= detectable) {
                    sample.coerceAtMost(1.25 * baseline + 80.0)
                } else sample
                samples += 1
                val deviation = abs(accepted - ewmaMs)
                // Blend weight 0.18 for the new sample. The spread is clamped to 15..5000 here,
                // but is read with a floor of 20.
                ewmaMs = accepted * 0.18 + ewmaMs * 0.82
                ewmaMadMs = (deviation * 0.18 + ewmaMadMs * 0.82).coerceIn(15.0, 5_000.0)
                elevatedRttStreak = 0
                // Samples between detectable and the elevated thresholds break the streak, but
                // they keep the score and any latency report.
                if (sample < detectable) {
                    rttCusum *= 0.4
                    if (current?.optString("kind") == "latency_spike") current = null
                }
            }
        }
        current?.toString() != before
    }

    /**
     * Clears only the stall state and any stall report. The RTT baseline and any latency report
     * stay.
     */
    fun resetTrafficWindow(): Boolean = synchronized(gate) {
        val before = current?.toString()
        stallStreak = 0
        idleWindows = 0
        lastRevision = -1L
        lastTotals = null
        if (current?.optString("kind") == "silent_stall") current = null
        current?.toString() != before
    }
    fun reset() = synchronized(gate) {
        samples = 0; ewmaMs = 0.0; ewmaMadMs = 20.0; rttCusum = 0.0
        elevatedRttStreak = 0; stallStreak = 0; idleWindows = 0
        lastRevision = -1L; lastTotals = null; current = null
    }
    /**
     * The string round trip gives callers a separate copy of the report.
     */
    fun snapshot(): JSONObject? = synchronized(gate) { current?.let { JSONObject(it.toString()) } }

    /**
     * A window with no traffic counts as idle, and two such windows clear a stall report.
     */
    fun observeIdleTrafficWindow(): Boolean = synchronized(gate) {
        val before = current?.toString()
        applyTrafficDeltaLocked(0, 0)
        current?.toString() != before
    }

    fun observePreProbeTraffic(
        revision: Long,
        txTotal: Long,
        rxTotal: Long
    ): Boolean = synchronized(gate) {
        val before = current?.toString()
        val previous = lastTotals
        // Restarts from the new totals when there are no earlier totals, when both revisions are
        // non-negative and differ, or when either counter went down. No stall is judged in that
        // window.
        if (
            previous == null ||
            revision >= 0L && lastRevision >= 0L && revision != lastRevision ||
            txTotal < previous.first ||
            rxTotal < previous.second
        ) {
            stallStreak = 0; idleWindows = 0
            if (current?.optString("kind") == "silent_stall") current = null
            lastRevision = revision; lastTotals = txTotal to rxTotal
            return current?.toString() != before
        }
        val txDelta = txTotal - previous.first
        val rxDelta = rxTotal - previous.second
        lastRevision = revision; lastTotals = txTotal to rxTotal
        applyTrafficDeltaLocked(txDelta, rxDelta)
        current?.toString() != before
    }

    /**
     * Moves the reference totals without judging, so the traffic before this call is left out of
     * the next delta.
     */
    fun recordPostProbeTraffic(revision: Long, txTotal: Long, rxTotal: Long) = synchronized(gate) {
        lastRevision = revision
        lastTotals = txTotal to rxTotal
    }

    private fun applyTrafficDeltaLocked(txDelta: Long, rxDelta: Long) {
        // Example: 10000 bytes out and 100 bytes in counts as a stall window. The report starts at
        // the third window in a row and becomes severe from the fifth.
        if (txDelta >= 4 * 1024 && rxDelta < 256) {
            idleWindows = 0
            stallStreak = (stallStreak + 1).coerceAtMost(255)
            if (stallStreak >= 3) current = JSONObject()
                .put("severity", if (stallStreak >= 5) "severe" else "mild")
                .put("kind", "silent_stall")
                .put("reason", "Исходящий трафик уходит, но ответы через VPN почти не приходят")
        } else if (rxDelta >= 1024) {
            // At least 1 KB received proves the tunnel answers, so any stall report clears at
            // once.
            stallStreak = 0
            idleWindows = 0
            if (current?.optString("kind") == "silent_stall") current = null
        } else {
            // This also covers heavy sending with 256 to 1023 bytes received. That ends a stall
            // streak but only clears a report after two such windows.
            stallStreak = 0
            idleWindows = (idleWindows + 1).coerceAtMost(255)
            if (idleWindows >= 2 && current?.optString("kind") == "silent_stall") current = null
        }
    }
}
