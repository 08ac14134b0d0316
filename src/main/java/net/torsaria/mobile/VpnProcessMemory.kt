/*
 * Estimates the current process's memory footprint in bytes by trying a fixed chain of sources and
 * returning the first positive reading. Each reading comes with a JSON description naming the
 * metric ("pss" or "rss"), the source and, where available, a per-category byte breakdown. The
 * ActivityManager step is throttled through state shared under amsLock: a per-generation cache of
 * the last attempt, an in-flight flag that allows one query at a time, and an epoch counter.
 * sample() bumps that counter whenever a direct Debug reading succeeds, so results from older
 * queries are not cached.
 */
package net.torsaria.mobile

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Debug
import android.os.Process
import android.os.SystemClock
import android.system.Os
import android.system.OsConstants
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import org.json.JSONObject

object VpnProcessMemory {
    /**
     * A successful ActivityManager sample stays reusable for five minutes of elapsedRealtime
     * (300,000 ms). On Q and later, this is also how long a success for a different generation
     * suppresses new queries.
     */
    private const val AMS_CACHE_MAX_AGE_MS = 5 * 60 * 1000L
    // Minimum interval between AMS queries for the same generation; a cached
    // sample is also reused while another query is in flight.
    private const val AMS_REFRESH_INTERVAL_MS = 30_000L
    // After a failed AMS query for a generation, wait this long before retrying.
    private const val AMS_FAIL_BACKOFF_MS = 60_000L

    /**
     * footprintBytes and processMemory are both null only when every source in sample() failed.
     */
    data class Sample(
        val footprintBytes: Long?,
        val processMemory: JSONObject?,
    )

    /**
     * attemptedAt and sampledAt are elapsedRealtime values, while sampledAtEpochMs is wall-clock
     * time. A null info marks a failed attempt, and in that case sampledAt and sampledAtEpochMs
     * are both 0.
     */
    data class CachedAms(
        val generation: Long,
        val info: Debug.MemoryInfo?,
        val attemptedAt: Long,
        val sampledAt: Long,
        val sampledAtEpochMs: Long,
    )

    data class AmsResult(
        val info: Debug.MemoryInfo,
        val sampledAtEpochMs: Long,
    )

    /**
     * Guards every mutable field below; the ActivityManager call itself runs outside the lock.
     */
    private val amsLock = Any()
    private var cachedAms: CachedAms? = null
    /**
     * Set on every successful query, even one whose result is discarded by an epoch change.
     */
    private var lastAmsSuccessGeneration: Long? = null
    private var lastAmsSuccessAt: Long = 0L
    private var amsInFlight = false
    /**
     * Captured when a query starts; if sample() increments it before the query finishes, the
     * result is not written to cachedAms.
     */
    private var amsEpoch = 0L

    /**
     * Decides under the lock whether to reuse the cache, back off or query. It then queries
     * without holding the lock, records the outcome under the lock, and on failure falls back to
     * any still-fresh cached success. It returns null when throttled or when nothing usable
     * exists.
     */
    private fun activityManagerSample(
        context: Context,
        generation: Long,
    ): AmsResult? {
        val now = SystemClock.elapsedRealtime()
        val requestedEpoch: Long
        synchronized(amsLock) {
            // Only on Q and later, a success for another generation within the last five minutes
            // makes this call return null without querying.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val lastGen = lastAmsSuccessGeneration
                if (lastGen != null && lastGen != generation && now - lastAmsSuccessAt < AMS_CACHE_MAX_AGE_MS) {
                    // Another generation succeeded recently; skip the query.
                    return null
                }
            }
            val cached = cachedAms
            if (cached != null) {
                val sameGen = cached.generation == generation
                val attemptAge = now - cached.attemptedAt
                val info = cached.info
                if (info != null) {
                    val sampleAge = now - cached.sampledAt
                    if (sameGen && sampleAge < AMS_CACHE_MAX_AGE_MS) {
                        // Example: a same-generation success from 10 s ago is returned as is. At
                        // 40 s old a refresh is attempted, unless a query is already running, in
                        // which case the cached value is still returned.
                        if (attemptAge < AMS_REFRESH_INTERVAL_MS || amsInFlight) {
                            return AmsResult(info, cached.sampledAtEpochMs)
                        }
                    }
                } else if (sameGen && attemptAge < AMS_FAIL_BACKOFF_MS) {
                    // Already failed recently for this generation; don't pile on another call.
                    return null
                }
            }
            // Never let two threads query AMS at once.
            if (amsInFlight) return null
            // Claiming the flag here makes other threads take the cached or null paths until the
            // finally block clears it.
            amsInFlight = true
            requestedEpoch = amsEpoch
        }

        var resolved: Debug.MemoryInfo? = null
        var finishedEpochMs = 0L
        try {
            resolved =
                runCatching {
                    val activityManager = context.getSystemService(ActivityManager::class.java)
                    val mem =
                        activityManager
                            ?.getProcessMemoryInfo(intArrayOf(Process.myPid()))
                            ?.firstOrNull()
                    // A zero totalPss counts as failure, as do a missing service or an exception
                    // caught by runCatching.
                    mem?.takeIf { it.totalPss > 0 }
                }.getOrNull()
            finishedEpochMs = System.currentTimeMillis()
        } finally {
            // The outcome is recorded and the in-flight flag released in finally, so the flag
            // cannot stay set after this call.
            val finishedAt = SystemClock.elapsedRealtime()
            synchronized(amsLock) {
                amsInFlight = false
                if (resolved != null) {
                    lastAmsSuccessGeneration = generation
                    lastAmsSuccessAt = finishedAt
                }
                // If sample() bumped the epoch meanwhile, the cache it cleared is left null rather
                // than refilled with this older result.
                if (amsEpoch == requestedEpoch) {
                    cachedAms =
                        if (resolved != null) {
                            CachedAms(generation, resolved, finishedAt, finishedAt, finishedEpochMs)
                        } else {
                            // Update the cached attemptedAt without overriding a still-fresh prior success.
                            val current = cachedAms
                            val prior =
                                if (current != null && current.generation == generation && current.info != null &&
                                    finishedAt - current.sampledAt < AMS_CACHE_MAX_AGE_MS
                                ) {
                                    current
                                } else {
                                    null
                                }
                            // On failure, a fresh same-generation success is kept with only
                            // attemptedAt moved forward, so the next 30 s reuse it. Otherwise a
                            // failure marker is stored, which starts the 60-second backoff for
                            // this generation.
                            prior?.copy(attemptedAt = finishedAt) ?: CachedAms(generation, null, finishedAt, 0L, 0L)
                        }
                }
            }
        }

        if (resolved != null) {
            return AmsResult(resolved, finishedEpochMs)
        }
        // A failed query still yields a result if a same-generation success under five minutes old
        // is cached.
        synchronized(amsLock) {
            val fresh = cachedAms
            if (fresh != null &&
                fresh.generation == generation &&
                fresh.info != null &&
                SystemClock.elapsedRealtime() - fresh.sampledAt < AMS_CACHE_MAX_AGE_MS
            ) {
                return AmsResult(fresh.info, fresh.sampledAtEpochMs)
            }
        }
        return null
    }

    /**
     * Builds the PSS description. sampledAtMs is added only for a positive wall-clock time, which
     * only the ActivityManager path passes.
     */
    private fun debugBreakdown(
        info: Debug.MemoryInfo,
        source: String,
        sampledAtEpochMs: Long? = null,
    ): JSONObject {
        val result =
            JSONObject()
                .put("metric", "pss")
                .put("source", source)
        if (sampledAtEpochMs != null && sampledAtEpochMs > 0L) {
            result.put("sampledAtMs", sampledAtEpochMs)
        }
        return result
            .put("javaHeapBytes", info.debugBreakdownBytes("java-heap"))
            .put("nativeHeapBytes", info.debugBreakdownBytes("native-heap"))
            .put("codeBytes", info.debugBreakdownBytes("code"))
            .put("stackBytes", info.debugBreakdownBytes("stack"))
            .put("graphicsBytes", info.debugBreakdownBytes("graphics"))
            .put("privateOtherBytes", info.debugBreakdownBytes("private-other"))
            .put("systemBytes", info.debugBreakdownBytes("system"))
    }

    /**
     * getMemoryStat summary values are kilobyte strings, so 512 becomes 524,288 bytes. A missing
     * or non-numeric stat gives null, and org.json's put with a null value leaves the key out.
     */
    private fun Debug.MemoryInfo.debugBreakdownBytes(key: String): Long? =
        getMemoryStat("summary.$key")
            ?.toLongOrNull()
            ?.let { kb -> kb * 1024L }

    /** Parses a single decimal kB value out of kernel status files like
     *  `VmRSS:   1234 kB` or `Pss:  1024 kB`. */
    private fun parseProcKb(
        line: String,
        prefix: String,
    ): Long? {
        if (!line.startsWith(prefix)) return null
        var i = prefix.length
        // Skips spaces and tabs, then reads digits only, so "VmRSS:\t 1234 kB" yields 1234. A line
        // with no digits after the prefix yields null.
        while (i < line.length && (line[i] == ' ' || line[i] == '\t')) i++
        val start = i
        while (i < line.length && line[i] in '0'..'9') i++
        if (i <= start) return null
        // A digit run too long for a Long gives null instead of throwing.
        return line.substring(start, i).toLongOrNull()
    }

    /** Sums Pss and SwapPss from /proc/self/smaps_rollup; null if unreadable. */
    private fun readSmapsRollupPssBytes(): Long? =
        runCatching {
            BufferedReader(InputStreamReader(File("/proc/self/smaps_rollup").inputStream(), Charsets.UTF_8), 8 * 1024)
                .use { reader ->
                    var pssKb: Long? = null
                    var swapPssKb: Long? = null
                    for (line in reader.lineSequence()) {
                        // If a key appears more than once, the last value read wins.
                        parseProcKb(line, "Pss:")?.let { pssKb = it }
                        parseProcKb(line, "SwapPss:")?.let { swapPssKb = it }
                    }
                    // A missing Pss line makes the whole result null, while a missing SwapPss
                    // counts as 0. Example: Pss 1000 kB plus SwapPss 24 kB gives 1,048,576 bytes.
                    val total = (pssKb ?: return@runCatching null) + (swapPssKb ?: 0L)
                    if (total > 0L) total * 1024L else null
                }
        }.getOrNull()

    private fun readProcStatusRss(): Sample? =
        runCatching {
            BufferedReader(InputStreamReader(File("/proc/self/status").inputStream(), Charsets.UTF_8), 8 * 1024)
                .use { reader ->
                    var rss: Long? = null
                    var rssAnon: Long? = null
                    var rssFile: Long? = null
                    var rssShmem: Long? = null
                    for (line in reader.lineSequence()) {
                        // Each prefix is tested before parsing, so a line updates at most one of
                        // the four values.
                        when {
                            line.startsWith("VmRSS:") -> parseProcKb(line, "VmRSS:")?.let { rss = it }
                            line.startsWith("RssAnon:") -> parseProcKb(line, "RssAnon:")?.let { rssAnon = it }
                            line.startsWith("RssFile:") -> parseProcKb(line, "RssFile:")?.let { rssFile = it }
                            line.startsWith("RssShmem:") -> parseProcKb(line, "RssShmem:")?.let { rssShmem = it }
                        }
                    }
                    // A missing or non-positive VmRSS discards the whole sample, breakdown
                    // included. A missing breakdown line only drops its key.
                    val rssKb = rss ?: return@runCatching null
                    if (rssKb <= 0L) return@runCatching null
                    Sample(
                        rssKb * 1024L,
                        JSONObject()
                            .put("metric", "rss")
                            .put("source", "proc-status")
                            .put("rssAnonBytes", rssAnon?.let { it * 1024L })
                            .put("rssFileBytes", rssFile?.let { it * 1024L })
                            .put("rssShmemBytes", rssShmem?.let { it * 1024L }),
                    )
                }
        }.getOrNull()

    /** /proc/self/statm fields are in pages; the page size comes from
     *  sysconf(_SC_PAGESIZE), falling back to 4096. */
    private fun readProcStatmRssBytes(): Long? =
        runCatching {
            val line =
                BufferedReader(
                    InputStreamReader(File("/proc/self/statm").inputStream(), Charsets.UTF_8),
                    8 * 1024,
                ).use { it.readLine() }
            // The second field is resident pages. Example: "5000 1200 300 ..." gives 1200 pages,
            // or 4,915,200 bytes at 4096-byte pages. Splitting on single spaces means a tab or a
            // double space shifts the fields.
            val rssPages = line?.trim()?.split(' ')?.getOrNull(1)?.toLongOrNull()?.takeIf { it > 0L }
            if (rssPages == null) {
                null
            } else {
                val pageSize =
                    runCatching { Os.sysconf(OsConstants._SC_PAGESIZE) }
                        .getOrDefault(4096L)
                        .takeIf { it > 0L } ?: 4096L
                rssPages * pageSize
            }
        }.getOrNull()

    /**
     * Tries Debug.getMemoryInfo() totalPss first, then
     * ActivityManager.getProcessMemoryInfo, then Debug.getPss(), then
     * /proc/self/smaps_rollup, then /proc/self/status VmRSS, then
     * /proc/self/statm. The first to return a positive result wins.
     */
    fun sample(
        context: Context,
        generation: Long,
    ): Sample {
        // If getMemoryInfo throws, totalPss stays 0 and the chain moves on to ActivityManager.
        val managed = Debug.MemoryInfo()
        runCatching { Debug.getMemoryInfo(managed) }
        val managedPss = managed.takeIf { it.totalPss > 0 }?.totalPss
        if (managedPss != null) {
            // A direct sample invalidates any cached or in-flight AMS result.
            synchronized(amsLock) {
                // Bumping the epoch stops an in-flight ActivityManager query from caching its
                // result; clearing the cache forces later fallbacks to query afresh.
                amsEpoch++
                cachedAms = null
            }
            return Sample(managedPss * 1024L, debugBreakdown(managed, "debug"))
        }
        // generation keys the ActivityManager cache and backoff, so callers must pass the same
        // value to benefit from reuse.
        val activityPss = activityManagerSample(context, generation)
        if (activityPss != null) {
            return Sample(activityPss.info.totalPss * 1024L, debugBreakdown(activityPss.info, "activity-manager", activityPss.sampledAtEpochMs))
        }
        // Debug.getPss reports kilobytes; zero or an exception falls through to the proc files.
        val fallbackPssKb = runCatching { Debug.getPss().takeIf { it > 0L } }.getOrNull()
        if (fallbackPssKb != null) {
            return Sample(fallbackPssKb * 1024L, JSONObject().put("metric", "pss").put("source", "debug-pss"))
        }
        readSmapsRollupPssBytes()?.let { pssBytes ->
            return Sample(pssBytes, JSONObject().put("metric", "pss").put("source", "smaps-rollup"))
        }
        readProcStatusRss()?.let { rss ->
            return rss
        }
        readProcStatmRssBytes()?.let { rssBytes ->
            return Sample(rssBytes, JSONObject().put("metric", "rss").put("source", "proc-statm"))
        }
        // Returned only when no source produced a positive value.
        return Sample(null, null)
    }
}
