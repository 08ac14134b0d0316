/*
 * Decides when to release idle memory by feeding cumulative uplink and downlink byte counters into
 * shouldRelease. A new revision, a falling counter or a clock that has not advanced reseeds the
 * tally, while normal samples add deltas capped at 8 MiB. It returns true only after 8 MiB of
 * traffic since the last cleanup, 30 s under 16 KiB/s, and 120 s since the last release. Callers
 * report releases through didRelease with the same revision. When counters can't be read they call
 * observationUnavailable, so the next valid sample only sets a baseline.
 */
package net.torsaria.mobile

import kotlin.math.min

internal class AndroidIdleMemoryPolicy {
    data class Sample(
        val revision: Long,
        val uplink: Long,
        val downlink: Long,
        val at: Long,
    )

    private var sample: Sample? = null
    private var bytesSinceCleanup = 0L
    private var quietSince: Long? = null
    private var lastCleanupAt: Long? = null
    private var needsBaseline = false

    fun shouldRelease(
        revision: Long,
        uplink: Long,
        downlink: Long,
        at: Long,
    ): Boolean {
        if (uplink < 0 || downlink < 0 || at < 0) {
            observationUnavailable()
            return false
        }
        val previous = sample
        sample = Sample(revision, uplink, downlink, at)
        if (
            previous == null ||
            previous.revision != revision ||
            uplink < previous.uplink ||
            downlink < previous.downlink ||
            at <= previous.at
        ) {
            // After a reset the absolute counters count as traffic: uplink 5 MiB and downlink 6
            // MiB give 5+6=11 MiB, capped to 8 MiB.
            bytesSinceCleanup =
                (min(uplink, BURST_BYTES) + min(downlink, BURST_BYTES))
                    .coerceAtMost(BURST_BYTES)
            quietSince = null
            needsBaseline = false
            return false
        }

        val uplinkDelta = uplink - previous.uplink
        val downlinkDelta = downlink - previous.downlink
        bytesSinceCleanup =
            (
                bytesSinceCleanup +
                    min(uplinkDelta, BURST_BYTES) +
                    min(downlinkDelta, BURST_BYTES)
            ).coerceAtMost(BURST_BYTES)
        val elapsed = at - previous.at
        if (needsBaseline || elapsed > MAX_SAMPLE_INTERVAL_MS) {
            quietSince = null
            needsBaseline = false
            return false
        }
        // For example, a 10 000 ms gap allows 16384*10000/1000 = 163 840 combined bytes before the
        // quiet streak breaks.
        val quietLimit = QUIET_BYTES_PER_SECOND * elapsed.toDouble() / 1_000.0
        if (uplinkDelta.toDouble() + downlinkDelta > quietLimit) {
            quietSince = null
            return false
        }

        // The streak starts at the earlier sample of the first quiet pair, so that interval
        // already counts toward QUIET_MS.
        val quietStartedAt = quietSince ?: previous.at.also { quietSince = it }
        // With no earlier cleanup this passes, and a clock behind the last cleanup counts as not
        // cooled down.
        val cooldownElapsed =
            lastCleanupAt?.let { previousCleanup ->
                at >= previousCleanup && at - previousCleanup >= COOLDOWN_MS
            } ?: true
        return bytesSinceCleanup >= BURST_BYTES &&
            at - quietStartedAt >= QUIET_MS &&
            cooldownElapsed
    }

    fun observationUnavailable() {
        quietSince = null
        needsBaseline = true
    }

    fun didRelease(
        revision: Long,
        at: Long,
    ) {
        val current = sample
        // A release reported for a stale revision is ignored, so it can't zero the tally for a
        // newer one.
        if (current?.revision != revision) return
        bytesSinceCleanup = 0
        quietSince = null
        lastCleanupAt = at
    }

    companion object {
        private const val QUIET_MS = 30_000L
        private const val COOLDOWN_MS = 120_000L
        private const val MAX_SAMPLE_INTERVAL_MS = 60_000L
        private const val BURST_BYTES = 8L * 1024L * 1024L
        private const val QUIET_BYTES_PER_SECOND = 16L * 1024L
    }
}
