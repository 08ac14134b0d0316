/*
 * Ranks DPI bypass strategies with a contextual Beta bandit whose whole state is one JSON
 * document, read and written through PrivateStore under one object-wide lock. recordOutcome turns
 * a probe's per-target pass/fail results into rewards and updates each arm's decayed alpha/beta
 * evidence in six buckets: global, network class, time of day, day kind, network, and network by
 * time of day. It also trains symptom-by-trait weight matrices, remembers the network's symptom
 * profile, and then trims and saves the document. pickNext reads the same document and scores each
 * candidate from four parts: the blended bucket evidence, an order prior, a variance bonus and a
 * symptom adjustment. Evidence can also be borrowed from networks with similar symptoms, and a
 * per-engine Brier-score record shrinks learned evidence when predictions do worse than a constant
 * 0.5. The reset methods, reconcileCustomStrategies and stats edit or summarise the document, and
 * every mutating method works inside the lock.
 */
package net.torsaria.mobile

import android.content.Context
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.util.Calendar
import java.util.HashSet
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlin.math.sqrt

/**
 * Contextual bandit ranker for DPI bypass strategies. Persists
 * `dpi-ranker-v1.json` via [PrivateStore]; all mutation is serialised on a
 * single lock.
 */
@Suppress("TooManyFunctions", "LargeClass", "MagicNumber")
object DpiRanker {
    /**
     * Name of the single JSON file that every method reads or writes through PrivateStore; reset
     * deletes it outright.
     */
    private const val FILE = "dpi-ranker-v1.json"
    /**
     * A stored document whose "schema" field differs from this value is treated as empty by
     * readRoot, readRootForWrite and readRootChecked, so the next save after a schema change
     * replaces the old file wholesale.
     */
    private const val SCHEMA = 2
    /**
     * Rows of every symptom weight matrix, in the order of Symptoms.vector(): tcpBlocked,
     * icmpReachable, tlsReset, bodyFreeze, udpFailed, tcpFailed.
     */
    private const val SYMPTOM_COUNT = 6
    /**
     * Columns of every weight matrix, in extractTraits order: fake, split, disorder, quic, custom
     * options, dns, and the strategy's own custom flag.
     */
    private const val TRAIT_COUNT = 7

    // Exponential decay half-lives (seconds) per context bucket.
    private const val GLOBAL_HALF_LIFE_SECS = 2_592_000.0
    /**
     * The half-lives are 30 days (global), 21 days (class, time of day, day kind), 14 days
     * (network) and 3 hours (network symptom memory). decayed() multiplies evidence by
     * 0.5^(elapsed/halfLife), so a network arm last updated 7 days ago keeps 0.5^0.5 ≈ 0.71 of its
     * alpha and beta.
     */
    private const val CLASS_HALF_LIFE_SECS = 1_814_400.0
    private const val TOD_HALF_LIFE_SECS = 1_814_400.0
    private const val NETWORK_HALF_LIFE_SECS = 1_209_600.0
    private const val DAY_KIND_HALF_LIFE_SECS = 1_814_400.0
    /**
     * Symptom memory fades much faster than arm evidence; similarNetworkHashes, stats and
     * recordOutcome all decay stored intensities with it, so a profile recorded 6 hours ago counts
     * a quarter.
     */
    private const val NETWORK_SYMPTOM_HALF_LIFE_SECS = 3.0 * 3600.0

    // Symptom-prior weight-init tables.
    @Suppress("LocalVariableName")
    private val SYMPTOM_PRIOR_BYEDPI = arrayOf(
        doubleArrayOf(0.10, 0.10, 0.04, 0.06, 0.12, 0.08, 0.0), // tcp_blocked
        doubleArrayOf(0.08, 0.08, 0.04, 0.06, 0.08, 0.06, 0.0), // icmp_alive_tcp_dead
        doubleArrayOf(0.08, 0.14, 0.08, 0.06, 0.12, 0.02, 0.0), // tls_reset
        doubleArrayOf(0.14, 0.12, 0.06, 0.04, 0.14, 0.04, 0.0), // body_freeze
        doubleArrayOf(0.0, 0.0, 0.0, 0.0, 0.0, -0.10, 0.0), // udp_quic_failed
        doubleArrayOf(0.04, 0.06, 0.04, 0.04, 0.06, 0.04, 0.0) // tcp_connect_failed
    )

    /**
     * Both prior tables are added to the learned weights in computeSymptomDelta. The zapret table
     * differs in two rows: tls_reset and body_freeze favour the dns column (0.16 and 0.10 instead
     * of 0.02 and 0.04), and udp_quic_failed penalises the quic column instead of the dns column.
     */
    @Suppress("LocalVariableName")
    private val SYMPTOM_PRIOR_ZAPRET = arrayOf(
        doubleArrayOf(0.10, 0.10, 0.04, 0.06, 0.12, 0.08, 0.0), // tcp_blocked
        doubleArrayOf(0.08, 0.08, 0.04, 0.06, 0.08, 0.06, 0.0), // icmp_alive_tcp_dead
        doubleArrayOf(0.08, 0.14, 0.08, 0.0, 0.12, 0.16, 0.0), // tls_reset
        doubleArrayOf(0.14, 0.12, 0.06, 0.04, 0.14, 0.10, 0.0), // body_freeze
        doubleArrayOf(0.0, 0.0, 0.0, -0.12, 0.0, 0.0, 0.0), // udp_quic_failed
        doubleArrayOf(0.04, 0.06, 0.04, 0.04, 0.06, 0.04, 0.0) // tcp_connect_failed
    )

    // Learning/scoring hyperparameters.
    private const val WEIGHT_CLAMP = 0.45
    /**
     * Bound on the symptom adjustment added to a score, applied after sparsity normalisation.
     * recordOutcome also withholds training when the unclamped value already lies beyond it in the
     * direction of the error.
     */
    private const val SYMPTOM_DELTA_CLAMP = 0.4
    /**
     * Scales class-specific weights when they are combined with prior and global weights, and
     * scales the class learning rate (0.08 × 0.65 = 0.052).
     */
    private const val CLASS_SYMPTOM_WEIGHT_SCALE = 0.65
    /**
     * Used twice: as the coverage slope in rewardFor (full coverage gives 0.5 + 0.42 = 0.92) and
     * as the multiplier on the posterior standard deviation bonus in scoreArmLocked.
     */
    private const val UCB_KAPPA = 0.42
    /**
     * Mixing weights for each bucket's decayed evidence, used both in scoreArmLocked and in
     * recordOutcome's calibration prediction. The current network's own bucket counts at 1.0;
     * every other bucket counts fractionally.
     */
    private const val WEIGHT_GLOBAL = 0.25
    private const val WEIGHT_CLASS = 0.35
    private const val WEIGHT_TOD = 0.15
    private const val WEIGHT_NETWORK = 1.0
    private const val WEIGHT_NETWORK_TOD = 0.45
    private const val WEIGHT_DAY_KIND = 0.12
    /**
     * Per-neighbour weight for borrowed evidence, further multiplied by the neighbour's similarity
     * and by how little local evidence the current network has.
     */
    private const val WEIGHT_SIMILAR_NETWORK = 0.45
    /**
     * Serves as the L2 decay on global symptom weights during training and as the bonus per unit
     * of (1 − order score) in scoreArmLocked, so the first track gains 0.02 over the last.
     */
    private const val WEIGHT_L2 = 0.02
    /**
     * Learning rate for the global symptom weights; class weights use this value times
     * CLASS_SYMPTOM_WEIGHT_SCALE.
     */
    private const val WEIGHT_LR = 0.08

    /**
     * Drift detector used by updateArm on failures. Each failure adds (posterior mean − reward −
     * PH_DELTA) to a cumulative sum that is first multiplied by PH_DECAY. Reaching PH_THRESHOLD
     * with at least PH_MIN_EVIDENCE of alpha+beta triggers a regime shift.
     */
    private const val PH_DELTA = 0.12
    private const val PH_THRESHOLD = 1.15
    private const val PH_DECAY = 0.85
    private const val PH_MIN_EVIDENCE = 3.0
    /**
     * Nearest-network borrowing uses at most 3 neighbours, each needing cosine similarity of at
     * least 0.65. KNN_CONFIDENCE_PRIOR damps similarity by e/(e + 1.5), where e is the neighbour's
     * decayed evidence count.
     */
    private const val KNN_SIMILAR_NETWORKS = 3
    private const val KNN_MIN_COSINE_SIM = 0.65
    private const val KNN_CONFIDENCE_PRIOR = 1.5

    // Cap on stored networks (also applied to the network symptom rows).
    private const val MAX_NETWORKS = 32

    // Maximum entries in the per-network time-of-day map.
    private const val MAX_NETWORK_TOD = 32

    /**
     * Calibration record settings: samples halve every 14 days, shrinkage applies only once at
     * least 8 decayed samples exist, the scale never drops below 0.30, and the Brier
     * moving-average step is never smaller than 0.08.
     */
    private const val EVAL_HALF_LIFE_SECS = 1_209_600.0
    private const val EVAL_MIN_SAMPLES_GUARDRAIL = 8.0
    private const val EVAL_GUARDRAIL_MIN_SCALE = 0.30
    private const val EVAL_EMA_ALPHA = 0.08

    /**
     * Cap on alpha+beta for any arm. sanitizeNonNeg, decayed() and updateArm all rescale to stay
     * within it, so no arm looks more certain than 30 observations.
     */
    private const val MAX_TOTAL_EVIDENCE = 30.0
    /**
     * displayLabel and the relabelling in reconcileCustomStrategies both cut labels to this
     * length.
     */
    private const val MAX_ARM_LABEL_LEN = 64
    private const val MAX_ARM_ID_LEN = 96
    /**
     * trimBucket evicts the least recently updated arms once a bucket holds more than this many.
     */
    private const val MAX_ARMS_PER_BUCKET = 64
    /**
     * trimAndSave keeps evicting networks, then single arms, until the serialised UTF-8 document
     * fits in 64 KiB; stats reports this value as maxFileBytes.
     */
    private const val MAX_FILE_BYTES = 64 * 1024

    /**
     * updateTimestamp treats a stored timestamp more than 5 minutes ahead of now as clock skew and
     * replaces it with now; stats accepts symptom memory up to this far in the future.
     */
    private const val CLOCK_SKEW_REBASE_SECS = 300L
    /**
     * Subtracted from scoreArmLocked's result once per consecutive failure, up to three, while the
     * network arm's last update is within the 600-second window. The same window decides in
     * updateArm whether a failure extends a streak.
     */
    private const val RECENT_FAILURE_PENALTY = 0.12
    private const val RECENT_FAILURE_WINDOW_SECS = 600L

    /**
     * Guards every read-modify-write of the file as well as the reads in pickNext and stats;
     * because DpiRanker is a singleton object, this lock covers the whole process.
     */
    private val lock = Any()

    /**
     * Reward in [0.5, 1.0] scaled by the passed share of targets, plus a small
     * fast-response bonus. No passes ⇒ 0.
     */
    private fun rewardFor(passed: Int, total: Int, duration: Long?): Double {
        // Zero passes give reward 0, which updateArm treats as a failure (anything below 0.5); any
        // pass yields at least 0.5.
        if (passed <= 0 || total <= 0) return 0.0
        val coverage = (passed.toDouble() / total.toDouble()).coerceIn(0.0, 1.0)
        // Example: 2 of 4 targets passing at 500 ms gives 0.5 + 0.42·0.5 = 0.71, plus
        // 0.08/(500/500 + 1) = 0.04, for 0.75. All targets passing near-instantly would reach 0.92
        // plus almost 0.08 and be capped at 1.0.
        var r = 0.5 + UCB_KAPPA * coverage
        // The latency bonus halves at 500 ms and fades towards zero for slow probes; a null or
        // non-positive duration earns none.
        if (duration != null && duration > 0) r += 0.08 / (duration.toDouble() / 500.0 + 1.0)
        return r.coerceIn(0.5, 1.0)
    }

    /**
     * Returns the arm-id prefix — engine tag + strategy id + digest,
     * EXCLUDING the scope suffix.
     */
    private fun armChainPrefix(engine: String, strategy: DpiStrategy): String {
        // Truncation bounds the full arm id at 1 + 1 + 76 + 1 + 8 + 1 + 6 = 94 characters once
        // armId appends the scope hash.
        val track = strategy.id.take(76)
        val digest = strategy.digest.take(8)
        // Every engine value other than "zapret" shares the "b" tag. resetDomain,
        // buildEngineDomain and reconcileCustomStrategies all select arms by this tag prefix.
        val tag = if (engine == "zapret") "z" else "b"
        // Because the digest is part of the prefix, arms learned for an earlier digest of the same
        // strategy id do not match, and the trailing ':' lets one prefix select every scope of
        // this exact strategy version.
        return "$tag:$track@$digest:"
    }

    /** Stable bandit-arm id: `<tag>:<track>@<digest8>:<scope-hash6>`. */
    private fun armId(engine: String, strategy: DpiStrategy, scope: String): String =
        armChainPrefix(engine, strategy) +
            sha256("dpi-ranker-scope|$scope".toByteArray(Charsets.UTF_8)).take(6)

    /**
     * Read-only loader used by pickNext. Any read or parse failure, and any other schema, yields a
     * fresh empty root, which this path never writes back.
     */
    private fun readRoot(context: Context): JSONObject {
        val json = runCatching { PrivateStore(context).json(FILE) }.getOrNull()
        return if (json == null || json.optInt("schema") != SCHEMA) emptyRoot() else json
    }

    /**
     * Returns the arm's alpha and beta decayed to nowSecs; a null arm contributes (0, 0).
     */
    private fun decayed(arm: JSONObject?, nowSecs: Long, halfLifeSecs: Double): Pair<Double, Double> {
        if (arm == null) return Pair(0.0, 0.0)
        var alpha = sanitizeNonNeg(arm.optDouble("alpha", 0.0))
        var beta = sanitizeNonNeg(arm.optDouble("beta", 0.0))
        val total = alpha + beta
        // A total above 30 is rescaled proportionally before decay, so an oversized stored pair
        // keeps its success ratio but not its weight.
        if (total > MAX_TOTAL_EVIDENCE) {
            val scale = MAX_TOTAL_EVIDENCE / total
            alpha *= scale
            beta *= scale
        }
        val lastAt = arm.optLong("last_updated_at", 0L)
        // With no timestamp, or a timestamp that is not in the past (clock skew), no decay is
        // applied.
        if (lastAt <= 0L || nowSecs <= lastAt) return Pair(alpha, beta)
        // Example: 14 days elapsed on a 14-day half-life gives factor 0.5, so (6, 2) becomes (3,
        // 1).
        val factor = 0.5.pow((nowSecs - lastAt) / halfLifeSecs)
        return Pair(sanitizeNonNeg(alpha * factor), sanitizeNonNeg(beta * factor))
    }

    /**
     * Display label for an arm: strategy name plus a coverage suffix, control
     * characters stripped, capped at 64 chars. Returns null when empty.
     */
    private fun displayLabel(strategy: DpiStrategy, scope: String): String? {
        // Falls back to the strategy id when the name is null or blank.
        val name = strategy.name?.takeIf { it.isNotBlank() } ?: strategy.id
        val base = name.trim()
        if (base.isEmpty()) return null
        // The scope is the comma-joined list built by serviceScope; the '@digest' part of each key
        // is dropped before service ids are matched.
        val services = scope.split(",").filter { it.isNotEmpty() }
        var hasYt = false
        var hasDc = false
        var lists = 0
        for (key in services) {
            val serviceId = key.substringBefore('@')
            when {
                serviceId == "youtube" -> hasYt = true
                serviceId == "discord" -> hasDc = true
                serviceId.startsWith("l") -> lists += 1
            }
        }
        val tags = ArrayList<String>(3)
        if (hasYt) tags.add("YouTube")
        if (hasDc) tags.add("Discord")
        // Service keys starting with "l" are counted together: one gives the singular tag, several
        // give the plural.
        if (lists > 0) tags.add(if (lists == 1) "список" else "списки")
        // Example: name "Fake TLS" with scope "discord,youtube" becomes "Fake TLS · YouTube +
        // Discord". reconcileCustomStrategies later relies on the " · " separator to carry this
        // suffix over to a renamed strategy.
        val decorated = if (tags.isEmpty()) base else "$base \u00b7 ${tags.joinToString(" + ")}"
        // Stripping happens after decoration, so a name made only of control characters leaves
        // just the tags, and an empty result returns null, in which case no label is stored.
        val stripped = decorated.replace(Regex("[\\p{Cntrl}]"), "").trim()
        val label = stripped.take(MAX_ARM_LABEL_LEN)
        return label.takeIf { it.isNotEmpty() }
    }

    /** Drops learned arms of custom strategies that are no longer kept and refreshes their labels. */
    fun reconcileCustomStrategies(
        context: Context,
        keepStrategies: Collection<DpiStrategy>
    ) {
        // Kept strategies are keyed by their "b"-tagged prefix, so an arm counts as kept only if
        // its key starts with a kept strategy's current id and digest.
        val keepPrefixes = keepStrategies.associate { strategy ->
            armChainPrefix("byedpi", strategy) to strategy
        }.toMap()
        val allPrefixes = keepPrefixes.keys

        fun purgeBucket(purged: BooleanArray, bucket: JSONObject?) {
            val arms = bucket?.optJSONObject("arms") ?: return
            val toRemove = ArrayList<String>()
            val keys = arms.keys()
            while (keys.hasNext()) {
                val armKey = keys.next()
                // Extracts the track between the first ':' and the first '@'; a key without ':' is
                // used whole.
                val trackField = armKey.substringAfter(':', armKey).substringBefore('@')
                // Only arms whose track starts with "custom-" are candidates, so non-custom arms
                // are never purged here.
                if (!trackField.startsWith("custom-")) continue
                // A custom arm survives only if its key begins with some kept prefix, so a custom
                // strategy whose digest changed loses the arms learned under its old digest.
                if (allPrefixes.isNotEmpty() &&
                    allPrefixes.any { prefix -> armKey.startsWith(prefix) }
                ) continue
                toRemove.add(armKey)
            }
            if (toRemove.isEmpty()) return
            for (key in toRemove) arms.remove(key)
            // The flag lives in a one-element array so the local function can report a change to
            // the enclosing scope.
            purged[0] = true
        }

        // The file is re-read inside the lock so that outcomes recorded concurrently are not lost;
        // a transient read failure (null) returns without writing anything.
        synchronized(lock) {
            val root = readRootForWrite(context) ?: return
            val purged = booleanArrayOf(false)

            purgeBucket(purged, root.optJSONObject("global"))

            root.optJSONObject("classes")?.let { classes ->
                val keys = classes.keys()
                while (keys.hasNext()) purgeBucket(purged, classes.optJSONObject(keys.next()))
            }
            root.optJSONObject("time_buckets")?.let { tb ->
                val keys = tb.keys()
                while (keys.hasNext()) purgeBucket(purged, tb.optJSONObject(keys.next()))
            }
            root.optJSONObject("day_kinds")?.let { dk ->
                val keys = dk.keys()
                while (keys.hasNext()) purgeBucket(purged, dk.optJSONObject(keys.next()))
            }

            // Network and network-by-time buckets left with no arms are removed entirely, while
            // class, time and day-kind buckets may remain empty.
            root.optJSONObject("networks")?.let { nets ->
                val emptyKeys = ArrayList<String>()
                val keys = nets.keys()
                while (keys.hasNext()) {
                    val netKey = keys.next()
                    val netBucket = nets.optJSONObject(netKey)
                    purgeBucket(purged, netBucket)
                    val armCount = netBucket?.optJSONObject("arms")?.length() ?: 0
                    if (armCount == 0) emptyKeys.add(netKey)
                }
                for (key in emptyKeys) nets.remove(key)
            }
            root.optJSONObject("network_tod")?.let { netTod ->
                val emptyKeys = ArrayList<String>()
                val keys = netTod.keys()
                while (keys.hasNext()) {
                    val compound = keys.next()
                    val todBucket = netTod.optJSONObject(compound)
                    purgeBucket(purged, todBucket)
                    val armCount = todBucket?.optJSONObject("arms")?.length() ?: 0
                    if (armCount == 0) emptyKeys.add(compound)
                }
                for (key in emptyKeys) netTod.remove(key)
            }

            // Labels of kept arms are rebuilt from the strategy's current name, keeping any " · "
            // service suffix from the old label. Labels of removed arms are dropped by
            // pruneOrphanLabels inside trimAndSave.
            root.optJSONObject("labels")?.let { labels ->
                val updates = ArrayList<Pair<String, String>>()
                val keys = labels.keys()
                while (keys.hasNext()) {
                    val armKey = keys.next()
                    val matched = keepPrefixes.entries.firstOrNull { (prefix, _) ->
                        armKey.startsWith(prefix)
                    } ?: continue
                    val strategy = matched.value
                    val oldValue = labels.optString(armKey)
                    // An empty stored label is left alone rather than created.
                    if (oldValue.isEmpty()) continue
                    val displayName = strategy.name?.takeIf { it.isNotBlank() } ?: strategy.id
                    val trimmedName = displayName.trim()
                    if (trimmedName.isEmpty()) continue
                    // Example: old label "Old name · YouTube" and new name "Renamed" give "Renamed
                    // · YouTube".
                    val separatorIdx = oldValue.indexOf(" · ")
                    val suffix = if (separatorIdx >= 0) oldValue.substring(separatorIdx) else ""
                    val constructed = trimmedName + suffix
                    val stripped = constructed.replace(Regex("[\\p{Cntrl}]"), "").trim()
                    val newLabel = stripped.take(MAX_ARM_LABEL_LEN).takeIf { it.isNotEmpty() }
                    if (newLabel != null && newLabel != oldValue) {
                        updates.add(Pair(armKey, newLabel))
                    }
                }
                if (updates.isNotEmpty()) {
                    for (u in updates) labels.put(u.first, u.second)
                    purged[0] = true
                }
            }

            // Nothing is written unless an arm was purged or a label changed. With no current
            // network passed, trimAndSave may evict any network when a cap is exceeded.
            if (purged[0]) trimAndSave(context, root, null)
        }
    }

    /** Wipe every ranker domain (all posteriors / labels / network state). */
    fun reset(context: Context): JSONObject {
        // Deletes the file rather than writing an empty root; the next writer starts from
        // emptyRoot() through readRootForWrite.
        synchronized(lock) {
            val store = PrivateStore(context)
            store.deleteFileVerified(FILE)
            return JSONObject().put("ok", true)
        }
    }

    /**
     * Forget the network the user is currently on: drops that network's arms,
     * the matching `network_tod` rows and its symptom-memory row.
     */
    fun resetCurrentNetwork(
        context: Context,
        expectedNet: String? = null
    ): JSONObject {
        synchronized(lock) {
            // The network identity is hashed exactly as in recordOutcome, so the hash matches the
            // stored bucket keys.
            val currentNet = DpiBypass.activeNetworkSnapshot(context)?.first
            val currentHash = currentNet?.let { netHash(it) }
            // expectedNet is compared against the hash, not the raw identity. A mismatch means the
            // active network differs from what the caller expected, and the method throws before
            // the file is read.
            if (expectedNet != null && expectedNet.isNotEmpty() && expectedNet != currentHash) {
                throw IllegalStateException("network_changed")
            }
            // With no active network there is nothing to forget, so it reports no change without
            // reading the file.
            if (currentHash == null) {
                return JSONObject().put("ok", true).put("changed", false)
            }
            // Unlike recordOutcome, which silently returns, a read failure here surfaces as an
            // exception.
            val root = readRootForWrite(context)
                ?: throw IllegalStateException("dpi_ranker_read_failed")
            var changed = false
            root.optJSONObject("networks")?.let { nets ->
                if (nets.remove(currentHash) != null) changed = true
            }
            root.optJSONObject("network_symptoms")?.let { symptoms ->
                if (symptoms.remove(currentHash) != null) changed = true
            }
            root.optJSONObject("network_tod")?.let { netTod ->
                val toRemove = ArrayList<String>()
                val keys = netTod.keys()
                while (keys.hasNext()) {
                    val compound = keys.next()
                    // Network-by-time keys come from networkTodKey as "<hash>:<bucket>", so the
                    // part before ':' identifies the network.
                    val prefix = compound.substringBefore(':', "")
                    if (prefix == currentHash) toRemove.add(compound)
                }
                if (toRemove.isNotEmpty()) {
                    for (k in toRemove) netTod.remove(k)
                    changed = true
                }
            }
            // Labels of arms that lived only in the removed buckets are pruned before writing.
            // trimAndSave is not called here, so no caps are enforced on this path.
            if (changed) {
                pruneOrphanLabels(root)
                PrivateStore(context).jsonWrite(FILE, root)
            }
            return JSONObject().put("ok", true).put("changed", changed)
        }
    }

    /**
     * Wipe a single engine domain. Arm keys carry the engine tag, so the other
     * engine's arms survive.
     */
    fun resetDomain(context: Context, domain: String): JSONObject {
        synchronized(lock) {
            // The four keys are destructured from a list; any other domain throws before the file
            // is read.
            val (tagPrefix, totalKey, lastUpdatedKey, weightKey) = when (domain) {
                "byedpi" -> listOf(
                    "b:",
                    "total_trials_byedpi",
                    "last_updated_byedpi",
                    "symptom_weights_byedpi"
                )
                "android_zapret" -> listOf(
                    "z:",
                    "total_trials_zapret",
                    "last_updated_zapret",
                    "symptom_weights_zapret"
                )
                else -> throw IllegalArgumentException("unknown_dpi_domain")
            }
            val root = readRootForWrite(context)
                ?: throw IllegalStateException("dpi_ranker_read_failed")
            var changed = false

            // Class weights and the eval record are keyed by engine ("zapret" or "byedpi") rather
            // than by domain name.
            val engineForMatrix = if (domain == "android_zapret") "zapret" else "byedpi"
            val classWeightKey = classWeightKeyFor(engineForMatrix)

            // Removes every arm whose key starts with this engine's tag and flags a change; the
            // same helper serves every bucket kind below.
            fun purgeEngineArms(bucket: JSONObject?) {
                val arms = bucket?.optJSONObject("arms") ?: return
                val toRemove = ArrayList<String>()
                val keys = arms.keys()
                while (keys.hasNext()) {
                    val armKey = keys.next()
                    if (armKey.startsWith(tagPrefix)) toRemove.add(armKey)
                }
                if (toRemove.isEmpty()) return
                for (k in toRemove) arms.remove(k)
                changed = true
            }

            purgeEngineArms(root.optJSONObject("global"))
            root.optJSONObject("classes")?.let {
                val keys = it.keys()
                while (keys.hasNext()) purgeEngineArms(it.optJSONObject(keys.next()))
            }
            root.optJSONObject("time_buckets")?.let {
                val keys = it.keys()
                while (keys.hasNext()) purgeEngineArms(it.optJSONObject(keys.next()))
            }
            root.optJSONObject("day_kinds")?.let {
                val keys = it.keys()
                while (keys.hasNext()) purgeEngineArms(it.optJSONObject(keys.next()))
            }
            // The engine's whole class-weight object is removed, since every class row in it was
            // learned from this engine's outcomes.
            if (root.has(classWeightKey)) {
                root.remove(classWeightKey)
                changed = true
            }
            val evKey = if (domain == "android_zapret") "eval_zapret" else "eval_byedpi"
            if (root.has(evKey)) {
                root.remove(evKey)
                changed = true
            }
            // As in reconcileCustomStrategies, network and network-by-time buckets emptied by the
            // purge are dropped. network_symptoms is not keyed by engine and is left untouched.
            root.optJSONObject("networks")?.let { nets ->
                val emptyKeys = ArrayList<String>()
                val keys = nets.keys()
                while (keys.hasNext()) {
                    val netKey = keys.next()
                    val netBucket = nets.optJSONObject(netKey)
                    purgeEngineArms(netBucket)
                    val armCount = netBucket?.optJSONObject("arms")?.length() ?: 0
                    if (armCount == 0) emptyKeys.add(netKey)
                }
                for (k in emptyKeys) nets.remove(k)
            }
            root.optJSONObject("network_tod")?.let { netTod ->
                val emptyKeys = ArrayList<String>()
                val keys = netTod.keys()
                while (keys.hasNext()) {
                    val compound = keys.next()
                    val todBucket = netTod.optJSONObject(compound)
                    purgeEngineArms(todBucket)
                    val armCount = todBucket?.optJSONObject("arms")?.length() ?: 0
                    if (armCount == 0) emptyKeys.add(compound)
                }
                for (k in emptyKeys) netTod.remove(k)
            }
            // Counters are zeroed only when nonzero, so resetting an already clean domain reports
            // changed=false.
            if (root.optLong(totalKey, 0L) != 0L) {
                root.put(totalKey, 0L)
                changed = true
            }
            if (root.optLong(lastUpdatedKey, 0L) != 0L) {
                root.put(lastUpdatedKey, 0L)
                changed = true
            }
            val engine = if (domain == "android_zapret") "zapret" else "byedpi"
            val weights = readWeights(root, engine)
            // The global weight matrix is replaced with zeros in memory every time, but counts as
            // a change only if some weight was nonzero. If nothing changed, the edit is discarded
            // and nothing is written.
            if (weights.any { row -> row.any { it != 0.0 } }) changed = true
            root.put(weightKey, zeroWeightMatrix())
            if (changed) {
                pruneOrphanLabels(root)
                PrivateStore(context).jsonWrite(FILE, root)
            }
            return JSONObject().put("ok", true).put("changed", changed)
        }
    }

    /** Stable canonical bandit scope per probed service. */
    fun targetKey(service: String, definitions: Map<String, DpiServiceDef>): String {
        // Builtin services keep their bare name, while others get the first 8 characters of their
        // definition digest, so an edited definition starts fresh arms. Example: service "s1" with
        // digest "abcdef0123" becomes "s1@abcdef01"; a service missing from definitions is
        // returned unchanged.
        val def = definitions[service]
        val digest = def?.takeIf { it.digest != "builtin" }?.digest
        return digest?.let { "$service@${it.take(8)}" } ?: service
    }

    /**
     * Matching ignores case. Null and unrecognised classes all share the "unknown" bucket, and
     * "ethernet" is folded into "wired".
     */
    private fun canonicalClass(netClass: String?): String = when (
        netClass?.lowercase(Locale.ROOT)
    ) {
        "wifi" -> "wifi"
        "cellular" -> "cellular"
        "wired", "ethernet" -> "wired"
        else -> "unknown"
    }

    /** Scope key for the current probe set: sorted `keys.joinToString(",")`. */
    fun serviceScope(services: Set<String>, definitions: Map<String, DpiServiceDef>): String =
        services.map { targetKey(it, definitions) }
            .sorted()
            .joinToString(",")

    /* ------------------------------------------------------------------ */
    /*  Multi-target (network x service x track)                           */
    /* ------------------------------------------------------------------ */

    private fun symptomPriorFor(engine: String) =
        if (engine == "zapret") SYMPTOM_PRIOR_ZAPRET else SYMPTOM_PRIOR_BYEDPI

    /**
     * These keys match emptyRoot and resetDomain; every engine except "zapret" uses
     * "symptom_weights_byedpi".
     */
    private fun weightKeyFor(engine: String): String =
        if (engine == "zapret") "symptom_weights_zapret" else "symptom_weights_byedpi"

    /** All-zero symptom weight matrix. */
    private fun zeroWeightMatrix(): JSONArray {
        // Builds 6 rows of 7 zeros, the shape readWeights and writeWeights expect.
        val out = JSONArray()
        for (r in 0 until SYMPTOM_COUNT) {
            val rowArr = JSONArray()
            for (c in 0 until TRAIT_COUNT) rowArr.put(0.0)
            out.put(rowArr)
        }
        return out
    }

    /**
     * The stored value is an object that maps each canonical class to a 6×7 array.
     */
    private fun classWeightKeyFor(engine: String): String =
        if (engine == "zapret") "class_symptom_weights_zapret" else "class_symptom_weights_byedpi"

    /**
     * A missing object, missing class, short row or non-numeric cell reads as 0. Non-finite values
     * become 0 and the rest are clamped to ±0.45, so stored junk cannot push a weight past the
     * clamp.
     */
    private fun readClassWeights(root: JSONObject, engine: String, classKey: String): Array<DoubleArray> {
        val out = Array(SYMPTOM_COUNT) { DoubleArray(TRAIT_COUNT) { 0.0 } }
        val matrix = root.optJSONObject(classWeightKeyFor(engine)) ?: return out
        val rowArr = matrix.optJSONArray(classKey) ?: return out
        val rowCount = minOf(SYMPTOM_COUNT, rowArr.length())
        for (i in 0 until rowCount) {
            val rowJson = rowArr.optJSONArray(i) ?: continue
            val colCount = minOf(TRAIT_COUNT, rowJson.length())
            for (j in 0 until colCount) {
                val value = rowJson.optDouble(j, 0.0)
                out[i][j] = if (value.isInfinite() || value.isNaN()) {
                    0.0
                } else {
                    value.coerceIn(-WEIGHT_CLAMP, WEIGHT_CLAMP)
                }
            }
        }
        return out
    }

    /**
     * Writes a full clamped 6×7 array for one class and creates the engine's class map on first
     * use; other classes' rows are left untouched.
     */
    private fun writeClassWeights(root: JSONObject, engine: String, classKey: String, weights: Array<DoubleArray>) {
        val out = JSONArray()
        for (i in 0 until SYMPTOM_COUNT) {
            val rowArr = JSONArray()
            for (j in 0 until TRAIT_COUNT) rowArr.put(weights[i][j].coerceIn(-WEIGHT_CLAMP, WEIGHT_CLAMP))
            out.put(rowArr)
        }
        child(root, classWeightKeyFor(engine)).put(classKey, out)
    }

    /**
     * Replaces the engine's whole global matrix with clamped values.
     */
    private fun writeWeights(root: JSONObject, engine: String, weights: Array<DoubleArray>) {
        val out = JSONArray()
        for (i in 0 until SYMPTOM_COUNT) {
            val rowArr = JSONArray()
            for (j in 0 until TRAIT_COUNT) rowArr.put(weights[i][j].coerceIn(-WEIGHT_CLAMP, WEIGHT_CLAMP))
            out.put(rowArr)
        }
        root.put(weightKeyFor(engine), out)
    }

    /**
     * Hours 7–17 map to "day", 18–23 to "evening" and 0–6 to "night"; values of 24 or more wrap by
     * modulo.
     */
    private fun timeBucketForHour(hour: Int): String {
        val hrInt = hour % 24
        return when {
            hrInt in 7..17 -> "day"
            hrInt in 18..23 -> "evening"
            else -> "night"
        }
    }

    /**
     * Uses the device's default calendar and time zone; Saturday and Sunday count as "weekend".
     */
    private fun currentDayKind(): String {
        val day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)
        return if (day != Calendar.SUNDAY && day != Calendar.SATURDAY) "weekday" else "weekend"
    }

    private fun currentHour(): Int = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)

    private fun currentTimeBucket(): String = timeBucketForHour(currentHour())

    /**
     * Wall-clock seconds, so changing the clock affects decay; updateTimestamp and the "now is
     * after the last update" checks absorb backward jumps.
     */
    private fun nowSecs(): Long = System.currentTimeMillis() / 1000L

    /** Time-of-day buckets with blend weights; hours next to a bucket edge straddle both sides. */
    private fun softTimeWeights(hour: Int): List<Pair<String, Double>> {
        // Example: at 17:xx a score reads day evidence at 0.75 and evening evidence at 0.25, while
        // recordOutcome still writes only to the hard bucket ("day"). Hours away from a boundary
        // yield one bucket at weight 1.0.
        val hr = hour % 24
        return when (hr) {
            0 -> listOf(Pair("night", 0.75), Pair("evening", 0.25))
            23 -> listOf(Pair("evening", 0.75), Pair("night", 0.25))
            17 -> listOf(Pair("day", 0.75), Pair("evening", 0.25))
            18 -> listOf(Pair("evening", 0.75), Pair("day", 0.25))
            6 -> listOf(Pair("night", 0.75), Pair("day", 0.25))
            7 -> listOf(Pair("day", 0.75), Pair("night", 0.25))
            else -> listOf(Pair(timeBucketForHour(hour), 1.0))
        }
    }

    /**
     * Maps a strategy to a 0/1 vector in the column order of the weight matrices; the last slot is
     * the strategy's custom flag, whatever the engine.
     */
    private fun extractTraits(strategy: DpiStrategy, engine: String): DoubleArray {
        val fake: Boolean
        val split: Boolean
        val disorder: Boolean
        val quic: Boolean
        val custom: Boolean
        val dns: Boolean
        if (engine == "zapret") {
            var hasFake = false
            var hasSplit = false
            var hasDisorder = false
            var hasQuic = false
            var hasCustom = false
            var hasDns = false
            for (arg in strategy.args) {
                val option = arg.lowercase(Locale.ROOT)
                // Only desync-mode options set fake, split, disorder or dns. Because the checks
                // are substring tests, "multisplit" also sets disorder (it contains "split"), and
                // "hostfakesplit" sets fake, disorder and dns.
                if (option.contains("dpi-desync=")) {
                    if (option.contains("fake")) hasFake = true
                    if (option.contains("multisplit") || option.contains("multidisorder")) hasSplit = true
                    if (option.contains("split") || option.contains("disorder")) hasDisorder = true
                    if (option.contains("hostfakesplit")) hasDns = true
                }
                // A UDP 443 filter or any mention of quic, in any argument, sets the quic trait.
                if (option.contains("filter-udp=443") || option.contains("quic")) hasQuic = true
                // Fooling, TTL and signature options set the custom-options trait.
                if (option.contains("fooling=") || option.contains("badseq") || option.contains("badsum") ||
                    option.contains("md5sig") || option.contains("ttl=") || option.contains("autottl")
                ) {
                    hasCustom = true
                }
            }
            fake = hasFake
            split = hasSplit
            disorder = hasDisorder
            quic = hasQuic
            custom = hasCustom
            dns = hasDns
        } else {
            var hasFake = false
            var hasSplit = false
            var hasDisorder = false
            var hasQuic = false
            var hasCustom = false
            var hasDns = false
            // For other engines the args are parsed by DpiStrategies.parsedStrategyOptions into
            // (letter, value) pairs; a null result leaves every trait except the last at 0.
            val parsed = DpiStrategies.parsedStrategyOptions(strategy.args)
            if (parsed != null) {
                for (parsedItem in parsed) {
                    val letter = parsedItem.first
                    val value = parsedItem.second
                    // "q" sets both disorder and quic, and "K" sets dns only when its value
                    // contains "udp" in any case.
                    when (letter) {
                        "f" -> hasFake = true
                        "s", "d" -> hasDisorder = true
                        "q" -> {
                            hasDisorder = true
                            hasQuic = true
                        }
                        "o" -> hasQuic = true
                        "t", "g" -> hasCustom = true
                        "r" -> hasSplit = true
                        "K" -> if (value != null && value.lowercase(Locale.ROOT).contains("udp")) hasDns = true
                    }
                }
            }
            fake = hasFake
            split = hasSplit
            disorder = hasDisorder
            quic = hasQuic
            custom = hasCustom
            dns = hasDns
        }
        return doubleArrayOf(
            if (fake) 1.0 else 0.0,
            if (split) 1.0 else 0.0,
            if (disorder) 1.0 else 0.0,
            if (quic) 1.0 else 0.0,
            if (custom) 1.0 else 0.0,
            if (dns) 1.0 else 0.0,
            if (strategy.custom) 1.0 else 0.0
        )
    }

    /**
     * Raw network identities are never stored. Keys are the first 24 characters of a prefixed
     * sha256 of the identity, and a null or empty identity yields null, which callers treat as
     * having no network.
     */
    private fun netHash(network: String?): String? {
        if (network.isNullOrEmpty()) return null
        return sha256("dpi-ranker-net|$network".toByteArray(Charsets.UTF_8)).take(24)
    }

    /**
     * Parses the engine's global matrix with the same tolerance and clamping as readClassWeights.
     */
    private fun readWeights(root: JSONObject, engine: String): Array<DoubleArray> {
        val out = Array(SYMPTOM_COUNT) { DoubleArray(TRAIT_COUNT) { 0.0 } }
        val matrix = root.optJSONArray(weightKeyFor(engine)) ?: return out
        val rowCount = minOf(SYMPTOM_COUNT, matrix.length())
        for (i in 0 until rowCount) {
            val rowArr = matrix.optJSONArray(i) ?: continue
            val colCount = minOf(TRAIT_COUNT, rowArr.length())
            for (j in 0 until colCount) {
                val value = rowArr.optDouble(j, 0.0)
                out[i][j] = if (value.isInfinite() || value.isNaN()) {
                    0.0
                } else {
                    value.coerceIn(-WEIGHT_CLAMP, WEIGHT_CLAMP)
                }
            }
        }
        return out
    }

    /**
     * NaN, infinities, zero and negatives become 0; positive values are capped at
     * MAX_TOTAL_EVIDENCE.
     */
    private fun sanitizeNonNeg(v: Double): Double =
        if (!v.isFinite() || v <= 0.0) 0.0 else min(v, MAX_TOTAL_EVIDENCE)

    /**
     * Sample counts are capped at 200, the same cap observeEvalCalibration writes.
     */
    private fun sanitizeEvalSamples(v: Double): Double {
        if (!v.isFinite() || v <= 0.0) return 0.0
        return min(v, 200.0)
    }

    /**
     * "day_kinds" and "network_symptoms" are not pre-created; child and bucketOf add them on first
     * write, and every reader tolerates their absence.
     */
    private fun emptyRoot(): JSONObject = JSONObject()
        .put("schema", SCHEMA)
        .put("total_trials", 0L)
        .put("total_trials_byedpi", 0L)
        .put("total_trials_zapret", 0L)
        .put("last_updated_byedpi", 0L)
        .put("last_updated_zapret", 0L)
        .put("global", JSONObject().put("arms", JSONObject()).put("last_updated_at", 0L))
        .put("classes", JSONObject())
        .put("time_buckets", JSONObject())
        .put("networks", JSONObject())
        .put("network_tod", JSONObject())
        .put("labels", JSONObject())
        .put("symptom_weights_byedpi", zeroWeightMatrix())
        .put("symptom_weights_zapret", zeroWeightMatrix())

    private fun evalKey(engine: String): String = if (engine == "zapret") "eval_zapret" else "eval_byedpi"

    /**
     * Shrinks learned evidence toward the prior when the model's Brier score is
     * clearly worse than the constant 0.5 baseline.
     */
    private fun evalShrinkageFactor(root: JSONObject, engine: String, nowSecs: Long): Double {
        // Returns 1.0 (no shrinkage) when there is no eval record, fewer than 8 decayed samples, a
        // non-finite average, or a baseline Brier score at or below 1e-4.
        val eval = root.optJSONObject(evalKey(engine)) ?: return 1.0
        val samples = sanitizeEvalSamples(eval.optDouble("samples", 0.0))
        val lastAt = eval.optLong("last_updated_at", 0L)
        val decayedSamples = if (lastAt > 0L && nowSecs > lastAt) {
            samples * 0.5.pow((nowSecs - lastAt) / EVAL_HALF_LIFE_SECS)
        } else {
            samples
        }
        if (decayedSamples < EVAL_MIN_SAMPLES_GUARDRAIL) return 1.0
        val brierModel = eval.optDouble("brier_model_ema", 0.0)
        val brierBase = eval.optDouble("brier_baseline_ema", 0.0)
        if (!brierModel.isFinite() || !brierBase.isFinite() || brierBase <= 1e-4) return 1.0
        // lift is the relative Brier improvement over the 0.5 baseline; a model up to 5% worse is
        // tolerated.
        val lift = (1.0 - brierModel / brierBase).coerceIn(-1.0, 1.0)
        val deadband = 0.05
        if (lift >= -deadband) return 1.0
        // Example: model 0.25 against baseline 0.20 gives lift −0.25, over = 0.20/0.35 ≈ 0.571 and
        // scale 1 − 0.4 = 0.6. A model at least 40% worse reaches the 0.30 floor.
        val over = (-lift - deadband) / 0.35
        val penalty = over.coerceIn(0.0, 1.0)
        return (1.0 - penalty * 0.70).coerceIn(EVAL_GUARDRAIL_MIN_SCALE, 1.0)
    }

    private fun observeEvalCalibration(
        root: JSONObject,
        engine: String,
        predictedSuccess: Double,
        reward: Double,
        nowSecs: Long
    ) {
        // Keeps moving averages of the squared error of the model's predicted success and of a
        // constant 0.5 prediction, both measured against the observed reward.
        if (!predictedSuccess.isFinite() || !reward.isFinite()) return
        val eval = child(root, evalKey(engine))
        val samples = sanitizeEvalSamples(eval.optDouble("samples", 0.0))
        val lastAt = eval.optLong("last_updated_at", 0L)
        val decayedSamples = if (lastAt > 0L && nowSecs > lastAt) {
            samples * 0.5.pow((nowSecs - lastAt) / EVAL_HALF_LIFE_SECS)
        } else {
            samples
        }
        // Rewards act as soft targets. Example: a pass with reward 0.75 and prediction 0.9 gives
        // model error 0.0225 and baseline error 0.0625.
        val pred = predictedSuccess.coerceIn(0.0, 1.0)
        val base = reward.coerceIn(0.0, 1.0)
        val modelErr = pred - base
        // Baseline always predicts even odds.
        val baseErr = 0.5 - base
        var modelBrier = modelErr * modelErr
        var baseBrier = baseErr * baseErr
        val priorModel = eval.optDouble("brier_model_ema", Double.NaN)
        val priorBase = eval.optDouble("brier_baseline_ema", Double.NaN)
        // The first sample, or one arriving after decay has left fewer than 0.5 samples, seeds
        // both averages directly. After that the step is 1/(n+1), so early samples average evenly,
        // but it never falls below 0.08; with 3 decayed samples the step is 0.25.
        if (decayedSamples >= 0.5 && priorModel.isFinite() && priorBase.isFinite()) {
            val alpha = max(EVAL_EMA_ALPHA, 1.0 / (decayedSamples + 1.0))
            baseBrier = alpha * baseBrier + (1.0 - alpha) * priorBase
            modelBrier = alpha * modelBrier + priorModel * (1.0 - alpha)
        }
        val outModel = modelBrier.coerceIn(0.0, 1.0)
        val outBase = baseBrier.coerceIn(0.0, 1.0)
        val sampleCap = 200.0
        // samples grows by one per observation up to 200, and the timestamp goes through
        // updateTimestamp so that clock skew cannot freeze decay.
        eval.put("brier_model_ema", outModel)
            .put("brier_baseline_ema", outBase)
            .put("samples", min(decayedSamples + 1.0, sampleCap))
            .put("last_updated_at", updateTimestamp(lastAt, nowSecs))
    }

    /**
     * Applies one reward to one arm in one bucket, creating the arm on first use. A reward of 0.5
     * or more counts as a success; anything lower counts as a failure.
     */
    private fun updateArm(
        bucket: JSONObject,
        armKey: String,
        reward: Double,
        duration: Long?,
        nowSecs: Long,
        decayHalfLife: Double
    ) {
        val arms = child(bucket, "arms")
        val arm = arms.optJSONObject(armKey) ?: JSONObject().also { arms.put(armKey, it) }
        val clampedReward = reward.coerceIn(0.0, 1.0)
        // Evidence is decayed to now before the new observation is added. oldPosteriorMean uses a
        // Beta(0.5, 0.5) prior and feeds the drift statistic.
        val (oldAlpha, decayedBeta) = decayed(arm, nowSecs, decayHalfLife)
        var oldBeta = decayedBeta
        val oldEffective = oldAlpha + oldBeta
        val oldPosteriorMean = (oldAlpha + 0.5) / (oldEffective + 1.0)
        val trials = arm.optInt("trials", 0) + 1
        val rewardTrials = arm.optInt("reward_trials", 0) + 1
        val rewardSumPrev = run {
            val v = arm.optDouble("reward_sum", 0.0)
            if (v.isFinite() && v >= 0.0) v else 0.0
        }
        // reward_sum is kept no larger than the reward-trial count, so the mean that stats shows
        // stays within [0, 1].
        val rewardSum = min(rewardSumPrev + clampedReward, rewardTrials.toDouble())
        var wins = arm.optInt("wins", 0)
        var consecutiveFailures = arm.optInt("consecutive_failures", 0)
        val emaLatencyPrev = run {
            val v = arm.optDouble("ema_latency_ms", 0.0)
            if (v.isFinite() && v >= 0.0) v else 0.0
        }
        val emaFailCostPrev = run {
            val v = arm.optDouble("ema_fail_cost_ms", 0.0)
            if (v.isFinite() && v >= 0.0) v else 0.0
        }
        var phCumsumLocal = run {
            val v = arm.optDouble("ph_cumsum", 0.0)
            if (v.isFinite() && v >= 0.0) v else 0.0
        }
        var regimeShifts = arm.optInt("regime_shifts", 0)
        val lastUpdatedAt = arm.optLong("last_updated_at", 0L)

        val newAlpha: Double
        val newBeta: Double
        val newEmaLatency: Double
        var newEmaFailCost = emaFailCostPrev
        // On success, alpha gains the reward and beta the remainder (a 0.75 reward adds 0.75 and
        // 0.25). The drift sum is cut to 40% and zeroed below 0.01, and the latency moving average
        // takes 30% of the new sample, capped at 30 s.
        if (clampedReward >= 0.5) {
            wins += 1
            phCumsumLocal *= 0.4
            if (phCumsumLocal < 1e-2) phCumsumLocal = 0.0
            newAlpha = oldAlpha + clampedReward
            newBeta = 1.0 - clampedReward + oldBeta
            newEmaLatency = if (duration != null && duration > 0) {
                val sample = min(duration, 30_000L).toDouble()
                if (emaLatencyPrev <= 0.0) sample else sample * 0.3 + emaLatencyPrev * 0.7
            } else {
                emaLatencyPrev
            }
            consecutiveFailures = 0
        } else {
            // A failure outside the recent-failure window starts a new streak.
            if (lastUpdatedAt > 0L && nowSecs > 0L) {
                val gap = nowSecs - lastUpdatedAt
                // A negative gap, meaning the clock went back, also resets the streak, as does an
                // arm with no timestamp in the branch below.
                if (gap < 0L || gap > RECENT_FAILURE_WINDOW_SECS) {
                    consecutiveFailures = 0
                    phCumsumLocal = 0.0
                }
            } else {
                consecutiveFailures = 0
                phCumsumLocal = 0.0
            }
            consecutiveFailures = min(consecutiveFailures + 1, 255)
            // Page-Hinkley style drift statistic on the surprise of this failure.
            phCumsumLocal = (phCumsumLocal * PH_DECAY + (oldPosteriorMean - clampedReward - PH_DELTA))
                .coerceIn(0.0, 10.0)
            // Example: an arm with mean 0.8 failing with reward 0 adds 0.8 − 0 − 0.12 = 0.68. A
            // second failure within 600 s, with the mean still near 0.75, gives 0.68·0.85 + 0.63 ≈
            // 1.21, which crosses 1.15; with at least 3 units of evidence most of the arm's
            // history is then discarded.
            val alphaBase: Double
            if (oldEffective >= PH_MIN_EVIDENCE && phCumsumLocal >= PH_THRESHOLD) {
                // Regime shift: forget most of the old evidence.
                oldBeta *= 0.5
                regimeShifts += 1
                alphaBase = oldAlpha * 0.3
                phCumsumLocal = 0.0
            } else {
                // Without a regime shift, a second or later consecutive failure also trims alpha
                // to 65%, so repeated failures pull the mean down faster.
                alphaBase = if (consecutiveFailures >= 2) oldAlpha * 0.65 else oldAlpha
            }
            // nudge multiplies the failure's beta increment: 1.0 for the first failure, 1.35 for
            // the second, and 1.7 for the third and later.
            val nudge = (min(consecutiveFailures, 3) - 1) * 0.35 + 1.0
            newAlpha = alphaBase + clampedReward
            newBeta = (1.0 - clampedReward) * nudge + oldBeta
            if (duration != null && duration > 0) {
                val sample = min(duration, 30_000L).toDouble()
                // Failure durations feed a separate failure-cost moving average; the success
                // latency average is left unchanged.
                newEmaFailCost = if (emaFailCostPrev <= 0.0) sample else sample * 0.3 + emaFailCostPrev * 0.7
            }
            newEmaLatency = emaLatencyPrev
        }
        var finalAlpha = newAlpha
        var finalBeta = newBeta
        val effectiveAfter = newAlpha + newBeta
        // Post-update evidence is rescaled to at most 30 in total while keeping its ratio; for
        // example 24 + 8 = 32 becomes 22.5 + 7.5.
        if (effectiveAfter > MAX_TOTAL_EVIDENCE) {
            val factor = MAX_TOTAL_EVIDENCE / effectiveAfter
            finalAlpha = newAlpha * factor
            finalBeta = newBeta * factor
        }
        arm.put("alpha", finalAlpha)
            .put("beta", finalBeta)
            .put("wins", wins)
            .put("trials", trials)
            .put("reward_sum", rewardSum)
            .put("reward_trials", rewardTrials)
            .put("ema_latency_ms", newEmaLatency)
            .put("ema_fail_cost_ms", newEmaFailCost)
            .put("ph_cumsum", phCumsumLocal)
            .put("regime_shifts", regimeShifts)
            .put("consecutive_failures", consecutiveFailures)
            .put("last_updated_at", updateTimestamp(lastUpdatedAt, nowSecs))
        // trimAndSave ranks network and network-by-time buckets for eviction by this bucket
        // timestamp.
        bucket.put("last_updated_at", updateTimestamp(bucket.optLong("last_updated_at", 0L), nowSecs))
        // The per-bucket arm cap is enforced right after every update.
        trimBucket(bucket)
    }

    /**
     * Timestamps only move forward unless the stored value is far in the future. Example: prev
     * 1000 with now 900 keeps 1000, but prev 1400 with now 900 (more than 300 s ahead) is rebased
     * to 900.
     */
    private fun updateTimestamp(prev: Long, nowSecs: Long): Long {
        if (nowSecs <= 0L) return prev
        if (prev > nowSecs + CLOCK_SKEW_REBASE_SECS) return nowSecs
        return max(prev, nowSecs)
    }

    // Mutates `json` in place.
    private fun trimBucket(json: JSONObject) {
        // Each pass scans all arms and removes the one with the smallest last_updated_at. Arms
        // without a timestamp count as 0 and go first, and ties go to the first in iteration
        // order.
        val arms = json.optJSONObject("arms") ?: return
        while (arms.length() > MAX_ARMS_PER_BUCKET) {
            var oldestKey: String? = null
            var oldestAt = Long.MAX_VALUE
            val keys = arms.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                val at = arms.optJSONObject(k)?.optLong("last_updated_at", 0L) ?: 0L
                if (oldestKey == null || at < oldestAt) {
                    oldestAt = at
                    oldestKey = k
                }
            }
            if (oldestKey == null) break
            arms.remove(oldestKey)
        }
    }

    /**
     * Finds the single arm with the earliest timestamp across time, day-kind, network-by-time,
     * class, current-network and global buckets and removes it; returns false when no arm exists
     * anywhere.
     */
    private fun evictSingleOldestArm(root: JSONObject, currentNetHash: String?): Boolean {
        var target: JSONObject? = null
        var oldestKey: String? = null
        var oldestAt = Long.MAX_VALUE

        fun scanBucket(bucket: JSONObject?) {
            val arms = bucket?.optJSONObject("arms") ?: return
            val keys = arms.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                val at = arms.optJSONObject(k)?.optLong("last_updated_at", 0L) ?: 0L
                if (oldestKey == null || at < oldestAt) {
                    oldestAt = at
                    oldestKey = k
                    target = arms
                }
            }
        }

        // Scan order matters only for ties: because the comparison is strictly earlier, the
        // earliest-scanned bucket wins, so among equally old arms the global ones go last.
        root.optJSONObject("time_buckets")?.let { tb ->
            val keys = tb.keys()
            while (keys.hasNext()) scanBucket(tb.optJSONObject(keys.next()))
        }
        root.optJSONObject("day_kinds")?.let { dk ->
            val keys = dk.keys()
            while (keys.hasNext()) scanBucket(dk.optJSONObject(keys.next()))
        }
        root.optJSONObject("network_tod")?.let { netTod ->
            val keys = netTod.keys()
            while (keys.hasNext()) scanBucket(netTod.optJSONObject(keys.next()))
        }
        root.optJSONObject("classes")?.let { cl ->
            val keys = cl.keys()
            while (keys.hasNext()) scanBucket(cl.optJSONObject(keys.next()))
        }
        // Other networks are not scanned, since trimAndSave calls this only after every
        // non-current network has been removed.
        if (currentNetHash != null) {
            scanBucket(root.optJSONObject("networks")?.optJSONObject(currentNetHash))
        }
        scanBucket(root.optJSONObject("global"))
        val removeKey = oldestKey ?: return false
        target?.remove(removeKey)
        return true
    }

    /**
     * Caps the network maps and the file size (evicting the oldest entries,
     * sparing the current network where possible), then writes the file.
     */
    private fun trimAndSave(context: Context, root: JSONObject, currentNetHash: String?) {
        // networks is created if missing so the loops below need no null checks.
        val networks = child(root, "networks")
        val networkTod = root.optJSONObject("network_tod")

        // Step 1 caps the network count at 32 by removing the least recently updated network other
        // than the current one, together with its network-by-time rows.
        while (networks.length() > MAX_NETWORKS) {
            var oldestKey: String? = null
            var oldestAt = Long.MAX_VALUE
            val keys = networks.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                if (k == currentNetHash) continue
                val at = networks.optJSONObject(k)?.optLong("last_updated_at", 0L) ?: 0L
                if (oldestKey == null || at < oldestAt) {
                    oldestAt = at
                    oldestKey = k
                }
            }
            // Stops once the current network is the only one left to choose from.
            if (oldestKey == null) break
            networks.remove(oldestKey)
            networkTod?.let {
                val toRemove = ArrayList<String>()
                val tKeys = it.keys()
                while (tKeys.hasNext()) {
                    val compound = tKeys.next()
                    if (compound.substringBefore(':', "") == oldestKey) toRemove.add(compound)
                }
                for (k in toRemove) it.remove(k)
            }
        }

        // Step 2 removes network-by-time rows whose network bucket no longer exists, then caps the
        // rows at 32, again sparing the current network's rows.
        networkTod?.let {
            val orphans = ArrayList<String>()
            val keys = it.keys()
            while (keys.hasNext()) {
                val compound = keys.next()
                val prefix = compound.substringBefore(':', "")
                if (prefix.isEmpty() || !networks.has(prefix)) orphans.add(compound)
            }
            for (k in orphans) it.remove(k)
            while (it.length() > MAX_NETWORK_TOD) {
                var oldestKey: String? = null
                var oldestAt = Long.MAX_VALUE
                val todKeys = it.keys()
                while (todKeys.hasNext()) {
                    val k = todKeys.next()
                    if (k.substringBefore(':', "") == currentNetHash) continue
                    val at = it.optJSONObject(k)?.optLong("last_updated_at", 0L) ?: 0L
                    if (oldestKey == null || at < oldestAt) {
                        oldestAt = at
                        oldestKey = k
                    }
                }
                if (oldestKey == null) break
                it.remove(oldestKey)
            }
        }

        // Step 3 drops labels whose arm no longer exists in any bucket.
        pruneOrphanLabels(root)

        // Step 4: while the serialised document exceeds 64 KiB, whole non-current networks are
        // dropped oldest first, then single oldest arms. The loop ends once the document fits or
        // nothing more can be evicted, and the file is written in either case.
        while (true) {
            val bytes = root.toString().toByteArray(Charsets.UTF_8)
            if (bytes.size > MAX_FILE_BYTES) {
                var oldestKey: String? = null
                var oldestAt = Long.MAX_VALUE
                val keys = networks.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    if (k == currentNetHash) continue
                    val at = networks.optJSONObject(k)?.optLong("last_updated_at", 0L) ?: 0L
                    if (oldestKey == null || at < oldestAt) {
                        oldestAt = at
                        oldestKey = k
                    }
                }
                if (oldestKey != null) {
                    networks.remove(oldestKey)
                    networkTod?.let {
                        val toRemove = ArrayList<String>()
                        val tKeys = it.keys()
                        while (tKeys.hasNext()) {
                            val compound = tKeys.next()
                            if (compound.substringBefore(':', "") == oldestKey) toRemove.add(compound)
                        }
                        for (k in toRemove) it.remove(k)
                    }
                    pruneOrphanLabels(root)
                    continue
                }
                // Evicting an arm can empty a network-by-time bucket, so empty ones are removed to
                // free their space.
                val evicted = evictSingleOldestArm(root, currentNetHash)
                networkTod?.let {
                    val emptyKeys = ArrayList<String>()
                    val todKeys = it.keys()
                    while (todKeys.hasNext()) {
                        val compound = todKeys.next()
                        val bucket = it.optJSONObject(compound)
                        val armCount = bucket?.optJSONObject("arms")?.length() ?: 0
                        if (armCount == 0) emptyKeys.add(compound)
                    }
                    for (k in emptyKeys) it.remove(k)
                }
                pruneOrphanLabels(root)
                if (evicted) continue
            }
            // Failures while writing are caught by runCatching and are not reported to the caller.
            runCatching { PrivateStore(context).jsonWrite(FILE, root) }
            return
        }
    }

    /**
     * Collects every arm key present in global and in each child bucket of the five bucket maps,
     * then deletes the labels of keys not in that set.
     */
    private fun pruneOrphanLabels(root: JSONObject) {
        val labels = root.optJSONObject("labels") ?: return
        val live = HashSet<String>()

        fun collect(json: JSONObject?) {
            val arms = json?.optJSONObject("arms") ?: return
            val keys = arms.keys()
            while (keys.hasNext()) live.add(keys.next())
        }
        collect(root.optJSONObject("global"))
        listOf("classes", "time_buckets", "day_kinds", "networks", "network_tod").forEach { bucketKey ->
            root.optJSONObject(bucketKey)?.let { parent ->
                val keys = parent.keys()
                while (keys.hasNext()) collect(parent.optJSONObject(keys.next()))
            }
        }
        val toRemove = ArrayList<String>()
        val keys = labels.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            if (!live.contains(k)) toRemove.add(k)
        }
        for (k in toRemove) labels.remove(k)
    }

    /**
     * Returns the child object, creating and attaching an empty one if it is missing, so writes
     * through it land in the root.
     */
    private fun child(json: JSONObject, key: String): JSONObject =
        json.optJSONObject(key) ?: JSONObject().also { json.put(key, it) }

    /**
     * Like child, but a newly created bucket also gets an empty arms map and a zero timestamp.
     */
    private fun bucketOf(json: JSONObject, key: String): JSONObject =
        json.optJSONObject(key) ?: JSONObject()
            .put("arms", JSONObject())
            .put("last_updated_at", 0L)
            .also { json.put(key, it) }

    /**
     * There are three outcomes. A missing file or another schema gives an empty root, whose save
     * overwrites the old contents. Unparseable JSON also gives an empty root. Any other failure
     * returns null so that callers skip writing.
     */
    private fun readRootForWrite(context: Context): JSONObject? = try {
        val json = PrivateStore(context).json(FILE)
        when {
            json == null -> emptyRoot()
            json.optInt("schema") != SCHEMA -> emptyRoot()
            else -> json
        }
    } catch (e: JSONException) {
        // Unparseable file: start over.
        emptyRoot()
    } catch (_: Exception) {
        // Do not overwrite a valid file on a transient read failure.
        null
    }

    /* ------------------------------------------------------------------ */
    /*  Per-target selection signals                                       */
    /* ------------------------------------------------------------------ */

    @Suppress("LongParameterList")
    fun pickNext(
        context: Context,
        engine: String,
        network: String?,
        networkClass: String?,
        remainingIds: List<String>,
        byId: Map<String, DpiStrategy>,
        runningIds: Set<String>,
        scope: String,
        uncoveredTargets: Set<String>,
        symptomsByTarget: Map<String, Symptoms>,
        priorIndexById: Map<String, Int>,
        totalStrategies: Int
    ): String? {
        // With zero or one candidate no scoring is needed; the first id, or null, is returned.
        if (remainingIds.size <= 1) return remainingIds.firstOrNull()

        // Candidate pool: strategies already running take priority, then custom strategies; every
        // remaining strategy is scored only when neither kind exists.
        val running = remainingIds.filter { id -> id in runningIds }
        val pool = when {
            running.isNotEmpty() -> running
            remainingIds.any { id -> byId[id]?.custom == true } -> remainingIds.filter { id ->
                byId[id]?.custom == true
            }
            else -> remainingIds
        }
        if (pool.size <= 1) return pool.firstOrNull()

        // Hashing matches the keys recordOutcome writes; a null or empty network disables all
        // network-specific buckets and symptom memory for the current network.
        val netKey = netHash(network)
        val netClassKey = canonicalClass(networkClass)
        val todBucket = currentTimeBucket()
        // One timestamp is used for the whole pass, so every candidate's evidence decays to the
        // same instant.
        val nowSecs = nowSecs()

        // Targets are sorted so per-target sums run in a stable order.
        val targets = uncoveredTargets.sorted()
        // Union of the symptoms seen on the uncovered targets (or on every target).
        val mergedSymptoms = Symptoms()
        // Symptoms for the aggregate score come from the uncovered targets when there are any,
        // otherwise from every target with recorded symptoms.
        val symptomSources: Collection<String> = if (targets.isNotEmpty()) targets else symptomsByTarget.keys
        for (target in symptomSources) {
            symptomsByTarget[target]?.let { mergedSymptoms.mergeFrom(it) }
        }
        // blendSymptoms stays empty, so targets without recorded symptoms are scored with no
        // symptom adjustment.
        val blendSymptoms = Symptoms()

        // Reading and scoring happen inside the lock, so a concurrent recordOutcome cannot be seen
        // half-written.
        return synchronized(lock) {
            val root = readRoot(context)
            val weights = readWeights(root, engine)
            var bestId = pool.firstOrNull()
            var bestScore = Double.NEGATIVE_INFINITY
            var bestIndex = Int.MAX_VALUE

            for (id in pool) {
                val strategy = byId[id] ?: continue
                // A strategy without a prior index ranks last (index totalStrategies), which
                // clamps its order prior to the weakest value.
                val idx = priorIndexById[id] ?: totalStrategies
                val traits = extractTraits(strategy, engine)
                // The aggregate arm is keyed by the whole scope, matching the aggregate arm that
                // recordOutcome updates.
                val seedKey = armId(engine, strategy, scope)
                val score = scoreArmLocked(
                    root, engine, weights,
                    netKey, netClassKey, todBucket,
                    seedKey, traits, mergedSymptoms,
                    idx, totalStrategies, nowSecs
                )

                var blended = score
                // Per-target blending is skipped when there are no uncovered targets, or when the
                // only target is the scope itself and the two arms coincide.
                if (targets.isNotEmpty() && !(targets.size == 1 && targets[0] == scope)) {
                    var sum = 0.0
                    for (target in targets) {
                        val perKey = armId(engine, strategy, target)
                        val perSym = symptomsByTarget[target] ?: blendSymptoms
                        sum += scoreArmLocked(
                            root, engine, weights,
                            netKey, netClassKey, todBucket,
                            perKey, traits, perSym,
                            idx, totalStrategies, nowSecs
                        )
                    }
                    val perTargetMean = sum / targets.size
                    val aggMixWeight = if (targets.size == 1) 0.7 else 0.4
                    // Example: aggregate score 0.60 and per-target mean 0.80 over two targets give
                    // 0.4·0.80 + 0.6·0.60 = 0.68; with a single target the per-target mean weighs
                    // 0.7.
                    blended = aggMixWeight * perTargetMean + (1.0 - aggMixWeight) * score
                }

                // Scores within 1e-12 count as equal and go to the lower prior index, so the
                // static order breaks ties.
                if (blended > bestScore + 1e-12 ||
                    (abs(blended - bestScore) <= 1e-12 && idx < bestIndex)
                ) {
                    bestId = id
                    bestScore = blended
                    bestIndex = idx
                }
            }
            // If no pool id is found in byId, the first pool id is still returned.
            bestId
        }
    }

    /** Scores `traits` against the arm at `armKey` across all context buckets. */
    @Suppress("LongParameterList")
    private fun scoreArmLocked(
        root: JSONObject,
        engine: String,
        globalWeights: Array<DoubleArray>,
        network: String?,
        networkClass: String,
        todBucket: String,
        armKey: String,
        traits: DoubleArray,
        symptoms: Symptoms,
        trackIdx: Int,
        totalStrategies: Int,
        nowSecs: Long
    ): Double {
        // Order prior: in a list of 10, index 0 gives order score 0 and mean 0.56, while the last
        // gives score 1 and mean 0.44. The prior always adds exactly one unit of pseudo-evidence.
        val priorOrderScore = (trackIdx.toDouble() / max(totalStrategies - 1, 1)).coerceIn(0.0, 1.0)
        // Static order prior: earlier tracks start slightly above even odds.
        val priorMean = 0.56 - priorOrderScore * 0.12
        val priorAlpha = priorMean * 1.0
        val priorBeta = (1.0 - priorMean) * 1.0

        // Poor calibration scales all learned evidence and the symptom adjustment down together,
        // leaving the order prior intact.
        val guardrailScale = evalShrinkageFactor(root, engine, nowSecs)
        val dayKind = currentDayKind()

        var sumA = 0.0
        var sumB = 0.0
        var denomSum = 0.0

        root.optJSONObject("global")?.optJSONObject("arms")?.optJSONObject(armKey)?.let { arm ->
            val (a, b) = decayed(arm, nowSecs, GLOBAL_HALF_LIFE_SECS)
            sumA += a * WEIGHT_GLOBAL
            sumB += b * WEIGHT_GLOBAL
            denomSum += (a + b) * WEIGHT_GLOBAL
        }
        root.optJSONObject("classes")?.optJSONObject(networkClass)?.optJSONObject("arms")?.optJSONObject(armKey)?.let { arm ->
            val (a, b) = decayed(arm, nowSecs, CLASS_HALF_LIFE_SECS)
            sumA += a * WEIGHT_CLASS
            sumB += b * WEIGHT_CLASS
            denomSum += (a + b) * WEIGHT_CLASS
        }
        // Time-of-day evidence is blended through softTimeWeights, so near a bucket boundary both
        // neighbouring buckets contribute.
        val softTimes = softTimeWeights(currentHour())
        for ((tod, todMix) in softTimes) {
            root.optJSONObject("time_buckets")?.optJSONObject(tod)?.optJSONObject("arms")?.optJSONObject(armKey)?.let { arm ->
                val (a, b) = decayed(arm, nowSecs, TOD_HALF_LIFE_SECS)
                val weight = todMix * WEIGHT_TOD
                sumA += weight * a
                sumB += weight * b
                denomSum += (a + b) * weight
            }
        }
        root.optJSONObject("day_kinds")?.optJSONObject(dayKind)?.optJSONObject("arms")?.optJSONObject(armKey)?.let { arm ->
            val (a, b) = decayed(arm, nowSecs, DAY_KIND_HALF_LIFE_SECS)
            sumA += a * WEIGHT_DAY_KIND
            sumB += b * WEIGHT_DAY_KIND
            denomSum += (a + b) * WEIGHT_DAY_KIND
        }
        var armEvidenceTotal = 0.0
        var recentFailPenaltyPoints = 0.0
        // Network-specific evidence is read only when the caller has a network hash.
        if (network != null) {
            val netTod = root.optJSONObject("network_tod")
            if (netTod != null) {
                for ((tod, todMix) in softTimes) {
                    netTod.optJSONObject(networkTodKey(network, tod))?.optJSONObject("arms")?.optJSONObject(armKey)?.let { arm ->
                        val (a, b) = decayed(arm, nowSecs, NETWORK_HALF_LIFE_SECS)
                        val weight = todMix * WEIGHT_NETWORK_TOD
                        sumA += weight * a
                        sumB += weight * b
                        denomSum += (a + b) * weight
                    }
                }
            }
            val netBucket = root.optJSONObject("networks")?.optJSONObject(network)
            val netArm = netBucket?.optJSONObject("arms")?.optJSONObject(armKey)
            if (netArm != null) {
                val (a, b) = decayed(netArm, nowSecs, NETWORK_HALF_LIFE_SECS)
                sumA += a * WEIGHT_NETWORK
                sumB += b * WEIGHT_NETWORK
                // Only the network bucket's own evidence counts as local evidence when deciding
                // whether to borrow from similar networks.
                armEvidenceTotal = b + a
                denomSum += armEvidenceTotal * WEIGHT_NETWORK
                val consecutiveFailures = netArm.optInt("consecutive_failures", 0)
                val lastUpdatedAt = netArm.optLong("last_updated_at", 0L)
                // A failure streak on this network within the last 600 s subtracts 0.12 per
                // failure, up to 0.36.
                if (consecutiveFailures > 0 && lastUpdatedAt > 0L && nowSecs >= lastUpdatedAt &&
                    nowSecs - lastUpdatedAt <= RECENT_FAILURE_WINDOW_SECS
                ) {
                    recentFailPenaltyPoints = min(consecutiveFailures, 3) * RECENT_FAILURE_PENALTY
                }
            }
        }
        // Borrow evidence from networks with similar symptoms while this one has little.
        if (armEvidenceTotal < 2.5) {
            val similars = similarNetworkHashes(root, network, symptoms, nowSecs)
            if (similars.isNotEmpty()) {
                // Borrowed evidence fades linearly as local evidence grows: full weight with none,
                // half at 1.25, and none from 2.5 on.
                val similarWeightScale = 1.0 - armEvidenceTotal / 2.5
                val netsBucket = root.optJSONObject("networks")
                // used counts only networks that actually hold this arm, so up to three
                // contributing networks are taken from the similarity-ranked list.
                var used = 0
                for ((otherHash, sim) in similars) {
                    val otherNet = netsBucket?.optJSONObject(otherHash)?.optJSONObject("arms")?.optJSONObject(armKey) ?: continue
                    val (a, b) = decayed(otherNet, nowSecs, NETWORK_HALF_LIFE_SECS)
                    val mixWeight = sim * WEIGHT_SIMILAR_NETWORK * similarWeightScale
                    sumA += mixWeight * a
                    sumB += mixWeight * b
                    denomSum += (a + b) * mixWeight
                    used += 1
                    if (used >= KNN_SIMILAR_NETWORKS) break
                }
            }
        }

        // Learned evidence is scaled by the guardrail before the prior is added; effective is at
        // least 1, so the mean is always defined.
        val postA = sumA * guardrailScale + priorAlpha
        val postB = sumB * guardrailScale + priorBeta
        val effective = postA + postB
        val posteriorMean = postA / effective
        // The bonus is κ times the Beta posterior's standard deviation, sqrt(ab /
        // ((a+b)²(a+b+1))), and is given only when some bucket contributed evidence; an arm with
        // no history gets none.
        val frequencyBonus = if (denomSum > 0.05) {
            sqrt(max(postA * postB / ((effective + 1.0) * (effective * effective)), 0.0)) * UCB_KAPPA
        } else {
            0.0
        }
        val symptomDelta = guardrailScale *
            computeSymptomDelta(engine, globalWeights, readClassWeights(root, engine, networkClass), symptoms, traits).first
        // Example: first of 10 tracks, no evidence and no symptoms gives 0 + 0.56 + 0 − 0 + 0.02 =
        // 0.58.
        return symptomDelta + (posteriorMean + frequencyBonus) - recentFailPenaltyPoints + (1.0 - priorOrderScore) * WEIGHT_L2
    }

    /** Returns (clamped delta, unclamped normalised delta, sparsity norm). */
    private fun computeSymptomDelta(
        engine: String,
        globalWeights: Array<DoubleArray>,
        classWeights: Array<DoubleArray>?,
        symptoms: Symptoms,
        traits: DoubleArray
    ): Triple<Double, Double, Double> {
        // No symptoms means no adjustment.
        if (!symptoms.any()) return Triple(0.0, 0.0, 0.0)
        val prior = symptomPriorFor(engine)
        val symptomVec = symptoms.vector()
        var sumV = 0.0
        var raw = 0.0
        for (i in 0 until SYMPTOM_COUNT) {
            val v = symptomVec[i]
            if (v <= 0.0) continue
            sumV += v
            for (j in 0 until TRAIT_COUNT) {
                val t = traits[j]
                if (t <= 0.0) continue
                val classLearned = classWeights?.get(i)?.get(j) ?: 0.0
                // Each active symptom–trait pair contributes prior + global + 0.65·class weight,
                // with the sum clamped to ±0.45.
                val w = (prior[i][j] + globalWeights[i][j] + classLearned * CLASS_SYMPTOM_WEIGHT_SCALE)
                    .coerceIn(-WEIGHT_CLAMP, WEIGHT_CLAMP)
                raw += t * v * w
            }
        }
        // Several simultaneous symptoms are scaled by 1/√count so they do not add up linearly.
        // Example for "zapret" with only tlsReset, traits fake and split, and no learned weights:
        // raw = 0.08 + 0.14 = 0.22 and the delta is 0.22; with two symptoms the sum is divided by
        // √2.
        val sparseNorm = if (sumV > 1.0) 1.0 / sqrt(sumV) else 1.0
        val normalized = raw * sparseNorm
        val clamped = normalized.coerceIn(-SYMPTOM_DELTA_CLAMP, SYMPTOM_DELTA_CLAMP)
        return Triple(clamped, normalized, sparseNorm)
    }

    /**
     * Compound key whose part before the first ':' is the network hash; eviction and reset code
     * split on that character.
     */
    private fun networkTodKey(network: String, todBucket: String): String = "$network:$todBucket"

    /** Other networks whose remembered symptom profile resembles the current one, best first. */
    private fun similarNetworkHashes(
        root: JSONObject,
        currentNetwork: String?,
        symptoms: Symptoms,
        nowSecs: Long
    ): List<Pair<String, Double>> {
        val targetVec = symptoms.vector().copyOf()
        val netSymptoms = root.optJSONObject("network_symptoms") ?: return emptyList()
        // The query vector is the current symptoms, raised component by component to the current
        // network's remembered and decayed intensities.
        if (currentNetwork != null) {
            netSymptoms.optJSONObject(currentNetwork)?.let { ent ->
                val updatedAt = ent.optLong("last_updated_at", 0L)
                val decay = if (updatedAt > 0L && nowSecs > updatedAt) {
                    0.5.pow((nowSecs - updatedAt) / NETWORK_SYMPTOM_HALF_LIFE_SECS)
                } else {
                    1.0
                }
                val intensities = ent.optJSONArray("intensities")
                if (intensities != null) {
                    for (i in 0 until SYMPTOM_COUNT) {
                        val value = intensities.optDouble(i, 0.0)
                        val clean = if (value.isFinite()) value else 0.0
                        val scoreVal = (clean * decay).coerceIn(0.0, 1.0)
                        if (scoreVal > targetVec[i]) targetVec[i] = scoreVal
                    }
                }
            }
        }
        var norm = 0.0
        for (v in targetVec) norm += v * v
        norm = sqrt(norm)
        // A query vector with norm below 0.25 disables borrowing altogether.
        if (norm < 0.25) return emptyList()
        val scored = ArrayList<Pair<String, Double>>()
        val keys = netSymptoms.keys()
        while (keys.hasNext()) {
            val otherHash = keys.next()
            // The current network is never its own neighbour.
            if (otherHash == currentNetwork) continue
            val ent = netSymptoms.optJSONObject(otherHash) ?: continue
            val updatedAt = ent.optLong("last_updated_at", 0L)
            val decay = if (updatedAt > 0L && nowSecs > updatedAt) {
                0.5.pow((nowSecs - updatedAt) / NETWORK_SYMPTOM_HALF_LIFE_SECS)
            } else {
                1.0
            }
            val intensities = ent.optJSONArray("intensities") ?: continue
            val othVec = DoubleArray(SYMPTOM_COUNT)
            for (i in 0 until SYMPTOM_COUNT) {
                val value = intensities.optDouble(i, 0.0)
                val clean = if (value.isFinite()) value else 0.0
                othVec[i] = (clean * decay).coerceIn(0.0, 1.0)
            }
            var otherNorm = 0.0
            for (v in othVec) otherNorm += v * v
            otherNorm = sqrt(otherNorm)
            // Neighbours with weak remembered profiles (norm below 0.35) are ignored.
            if (otherNorm < 0.35) continue
            var dot = 0.0
            for (i in 0 until SYMPTOM_COUNT) dot += targetVec[i] * othVec[i]
            val cosSim = (dot / (otherNorm * norm)).coerceIn(0.0, 1.0)
            if (cosSim < KNN_MIN_COSINE_SIM) continue
            // Confidence comes from the stored evidence_count, decayed like the intensities, or
            // from the sum of intensities when no valid count exists. Example: evidence 3 gives
            // 3/4.5 ≈ 0.67, so a cosine of 0.9 becomes 0.6; results below 0.2 are dropped.
            val evidenceCount = ent.optDouble("evidence_count", 0.0)
            val validEvidence = if (evidenceCount.isFinite() && evidenceCount > 0.0) evidenceCount else null
            val effectiveEvidence = if (validEvidence != null) {
                (validEvidence * decay).coerceIn(0.0, 50.0)
            } else {
                var othSum = 0.0
                for (v in othVec) othSum += v
                othSum.coerceIn(0.0, 50.0)
            }
            val confidence = (effectiveEvidence / (effectiveEvidence + KNN_CONFIDENCE_PRIOR)).coerceIn(0.0, 1.0)
            val finalSim = (cosSim * confidence).coerceIn(0.0, 1.0)
            if (finalSim < 0.20) continue
            scored.add(Pair(otherHash, finalSim))
        }
        // Best similarity first, with ties broken by hash so the order is deterministic.
        scored.sortWith(compareByDescending<Pair<String, Double>> { it.second }.thenBy { it.first })
        return scored
    }

    /* ------------------------------------------------------------------ */
    /*  Record                                                             */
    /* ------------------------------------------------------------------ */

    @Suppress("LongParameterList", "NestedBlockDepth", "CyclomaticComplexMethod")
    fun recordOutcome(
        context: Context,
        engine: String,
        network: String?,
        networkClass: String?,
        strategy: DpiStrategy,
        scope: String,
        targets: List<TargetObservation>,
        symptomsByTarget: Map<String, Symptoms>,
        aggregateSymptoms: Symptoms? = null
    ) {
        // Outcomes without targets or without a network identity are not recorded at all, so every
        // stored update also lands in a network bucket.
        if (targets.isEmpty()) return
        if (network.isNullOrEmpty()) return
        val netKey = netHash(network) ?: return
        val classKey = canonicalClass(networkClass)
        val todBucket = currentTimeBucket()
        val nowSecs = nowSecs()
        val strategyTraits = extractTraits(strategy, engine)

        val passedCount = targets.count { it.passed }
        // Aggregate latency is the slowest passing target; the arm's latency falls back to the
        // slowest of any target when none passed.
        val latencyMs = targets.filter { it.passed }.mapNotNull { it.latencyMs }.maxOrNull()
        val latencyForArm = latencyMs ?: targets.mapNotNull { it.latencyMs }.maxOrNull()
        // Example: 3 of 4 targets pass and the slowest pass takes 1000 ms, giving 0.5 + 0.42·0.75
        // = 0.815 plus 0.08/3 ≈ 0.027, a reward of about 0.84.
        val aggReward = rewardFor(passedCount, targets.size, latencyMs)
        val aggArmKey = armId(engine, strategy, scope)

        val isZapret = engine == "zapret"
        val trialsKey = if (isZapret) "total_trials_zapret" else "total_trials_byedpi"
        val lastUpdatedKey = if (isZapret) "last_updated_zapret" else "last_updated_byedpi"

        synchronized(lock) {
            // A transient read failure drops this outcome rather than overwriting the stored file.
            val root = readRootForWrite(context) ?: return

            val swGlobal = readWeights(root, engine)
            // Snapshots taken before training, used for the calibration prediction.
            val swGlobalSnapshot = Array(SYMPTOM_COUNT) { i -> swGlobal[i].copyOf() }
            val swClasses = readClassWeights(root, engine, classKey)
            val swClassesSnapshot = Array(SYMPTOM_COUNT) { i -> swClasses[i].copyOf() }
            val symPrior = symptomPriorFor(engine)
            val dayKind = currentDayKind()
            val softTimes = softTimeWeights(currentHour())
            var weightsDirty = false

            for (observation in targets) {
                // Only targets with at least one symptom drive weight training.
                val activeSymptoms = symptomsByTarget[observation.service]?.takeIf { it.any() }
                val hasActiveSymptoms = activeSymptoms != null
                val perKey = armId(engine, strategy, observation.service)
                // Per-target reward is 0 on failure, otherwise 0.92 plus up to 0.08 for speed,
                // capped at 1.
                val perReward = rewardFor(if (observation.passed) 1 else 0, 1, observation.latencyMs)

                // Symptom-free expected reward, starting from Beta(0.5, 0.5).
                var muA = 0.5
                var muB = 0.5
                // The prediction mixes the same buckets with the same weights as scoreArmLocked,
                // but with no order prior, no guardrail and no similar networks; time-of-day
                // buckets are soft-weighted here as well.
                root.optJSONObject("global")?.optJSONObject("arms")?.optJSONObject(perKey)?.let { gArm ->
                    val (w, l) = decayed(gArm, nowSecs, GLOBAL_HALF_LIFE_SECS)
                    muB += l * WEIGHT_GLOBAL
                    muA += w * WEIGHT_GLOBAL
                }
                root.optJSONObject("classes")?.optJSONObject(classKey)?.optJSONObject("arms")?.optJSONObject(perKey)?.let { cArm ->
                    val (w, l) = decayed(cArm, nowSecs, CLASS_HALF_LIFE_SECS)
                    muA += w * WEIGHT_CLASS
                    muB += l * WEIGHT_CLASS
                }
                for ((todName, todMix) in softTimes) {
                    root.optJSONObject("time_buckets")?.optJSONObject(todName)?.optJSONObject("arms")?.optJSONObject(perKey)?.let { tArm ->
                        val (w, l) = decayed(tArm, nowSecs, TOD_HALF_LIFE_SECS)
                        val weight = WEIGHT_TOD * todMix
                        muA += w * weight
                        muB += weight * l
                    }
                    root.optJSONObject("network_tod")?.optJSONObject(networkTodKey(netKey, todName))?.optJSONObject("arms")?.optJSONObject(perKey)?.let { ntArm ->
                        val (w, l) = decayed(ntArm, nowSecs, NETWORK_HALF_LIFE_SECS)
                        val weight = todMix * WEIGHT_NETWORK_TOD
                        muA += w * weight
                        muB += weight * l
                    }
                }
                root.optJSONObject("day_kinds")?.optJSONObject(dayKind)?.optJSONObject("arms")?.optJSONObject(perKey)?.let { dkArm ->
                    val (w, l) = decayed(dkArm, nowSecs, DAY_KIND_HALF_LIFE_SECS)
                    muA += w * WEIGHT_DAY_KIND
                    muB += l * WEIGHT_DAY_KIND
                }
                root.optJSONObject("networks")?.optJSONObject(netKey)?.optJSONObject("arms")?.optJSONObject(perKey)?.let { nArm ->
                    val (w, l) = decayed(nArm, nowSecs, NETWORK_HALF_LIFE_SECS)
                    muA += w * WEIGHT_NETWORK
                    muB += l * WEIGHT_NETWORK
                }
                val muEffective = muA + muB
                // evidence excludes the Beta(0.5, 0.5) pseudo-counts, so a never-seen arm has
                // evidence 0 and mu 0.5.
                val evidence = max(0.0, muEffective - 1.0)
                val mu = muA / muEffective

                // Track calibration only where the prediction carries information.
                if (evidence >= 1.0 || hasActiveSymptoms) {
                    // The prediction uses the weight snapshots, so training on earlier targets in
                    // this loop does not leak into later targets' calibration.
                    val symDeltaForTrial = if (activeSymptoms != null) {
                        computeSymptomDelta(
                            engine, swGlobalSnapshot, swClassesSnapshot,
                            activeSymptoms, strategyTraits
                        ).first
                    } else {
                        0.0
                    }
                    // The prediction is clipped to [0.05, 0.95] before being scored against the
                    // reward.
                    val symPred = (mu + symDeltaForTrial).coerceIn(0.05, 0.95)
                    observeEvalCalibration(root, engine, symPred, perReward, nowSecs)
                }

                if (activeSymptoms != null) {
                    val (symMatrixDelta, normalizedRaw, sparseNorm) = computeSymptomDelta(
                        engine, swGlobal, swClasses, activeSymptoms, strategyTraits
                    )
                    // Error between the observed reward and the clipped prediction from the
                    // current weights, which earlier targets in this loop may already have
                    // updated; a positive value means the strategy did better than predicted.
                    val objectiveError = perReward - (mu + symMatrixDelta).coerceIn(0.05, 0.95)
                    // The delta is already past its clamp in the direction of the error.
                    val strengthened = normalizedRaw > SYMPTOM_DELTA_CLAMP && objectiveError > 0.0 ||
                        normalizedRaw < -SYMPTOM_DELTA_CLAMP && objectiveError < 0.0
                    val symptomVec = activeSymptoms.vector()
                    for (i in 0 until SYMPTOM_COUNT) {
                        val v = symptomVec[i]
                        if (v <= 0.0) continue
                        for (j in 0 until TRAIT_COUNT) {
                            val t = strategyTraits[j]
                            if (t <= 0.0) continue
                            val w = swGlobal[i][j]
                            // The combined weight for this pair before the step; if it already
                            // sits at the clamp in the error's direction, the step is withheld.
                            val preRowSw = swClasses[i][j] * CLASS_SYMPTOM_WEIGHT_SCALE + (symPrior[i][j] + w)
                            val saturated = preRowSw >= WEIGHT_CLAMP && objectiveError > 0.0 ||
                                preRowSw <= -WEIGHT_CLAMP && objectiveError < 0.0
                            // The step is scaled by symptom, trait and sparsity norm; when it is
                            // withheld only the decay term below acts.
                            val margin = if (!strengthened && !saturated) {
                                objectiveError * v * t * sparseNorm
                            } else {
                                0.0
                            }
                            // Example: error 0.5 on one symptom and one trait with w = 0 moves the
                            // global weight to 0.5·0.08 = 0.04 and the class weight to 0.5·0.052 =
                            // 0.026. A zero margin shrinks the global weight by 0.16% per update.
                            swGlobal[i][j] = ((margin - WEIGHT_L2 * w) * WEIGHT_LR + w)
                                .coerceIn(-WEIGHT_CLAMP, WEIGHT_CLAMP)
                            val c = swClasses[i][j]
                            swClasses[i][j] = ((margin - 0.03 * c) * (WEIGHT_LR * CLASS_SYMPTOM_WEIGHT_SCALE) + c)
                                .coerceIn(-WEIGHT_CLAMP, WEIGHT_CLAMP)
                        }
                    }
                    weightsDirty = true
                }
            }

            // Weights are written once after all targets, and only if some target had symptoms.
            if (weightsDirty) {
                writeWeights(root, engine, swGlobal)
                writeClassWeights(root, engine, classKey, swClasses)
            }

            // Remember this network's symptoms when any target failed.
            val aggregate = Symptoms()
            // Symptom memory is updated only by outcomes with at least one failed target. Supplied
            // aggregate symptoms take precedence over the union of the failing targets' own
            // symptoms.
            if (targets.isNotEmpty() && targets.any { !it.passed }) {
                if (aggregateSymptoms != null && aggregateSymptoms.any()) {
                    aggregate.mergeFrom(aggregateSymptoms)
                } else {
                    for (observation in targets) {
                        if (observation.passed) continue
                        val targetSymptoms = symptomsByTarget[observation.service] ?: continue
                        aggregate.mergeFrom(targetSymptoms)
                    }
                }
            }
            if (aggregate.any()) {
                val networkSymptoms = child(root, "network_symptoms")
                val netEntry = networkSymptoms.optJSONObject(netKey)
                    ?: JSONObject().also { networkSymptoms.put(netKey, it) }
                // Stored intensities and evidence are decayed to now with the 3-hour half-life
                // before the new observation is folded in.
                val lastUpdatedAt = netEntry.optLong("last_updated_at", 0L)
                val decay = if (lastUpdatedAt > 0L && nowSecs > lastUpdatedAt) {
                    0.5.pow((nowSecs - lastUpdatedAt) / NETWORK_SYMPTOM_HALF_LIFE_SECS)
                } else {
                    1.0
                }
                val intensities = netEntry.optJSONArray("intensities")
                var previousRaw = 0.0
                for (i in 0 until SYMPTOM_COUNT) {
                    val rawValue = if (intensities != null) intensities.optDouble(i, 0.0) else 0.0
                    val rawIntensity = if (rawValue.isFinite() && rawValue > 0.0) rawValue else 0.0
                    previousRaw += (rawIntensity * decay).coerceIn(0.0, 1.0)
                }
                val evidenceVal = netEntry.optDouble("evidence_count", 0.0)
                val validEvidence = if (evidenceVal.isFinite() && evidenceVal > 0.0) evidenceVal else null
                // Falls back to the decayed sum of intensities when no valid count is stored.
                val previousEvidence = validEvidence?.let { (it * decay).coerceIn(0.0, 50.0) }
                    ?: previousRaw.coerceIn(0.0, 50.0)
                val positiveBlend = 0.55
                val obsVec = aggregate.vector()
                val updatedArr = JSONArray()
                for (i in 0 until SYMPTOM_COUNT) {
                    val rawValue = if (intensities != null) intensities.optDouble(i, 0.0) else 0.0
                    val previous = (if (rawValue.isFinite()) rawValue else 0.0) * decay
                    // An observed symptom moves 55% of the way to 1, so a previous 0.4 becomes 0.4
                    // + 0.6·0.55 = 0.73; unobserved symptoms just decay.
                    val updated = if (obsVec[i] > 0.0) {
                        ((1.0 - previous) * positiveBlend + previous).coerceIn(0.0, 1.0)
                    } else {
                        previous.coerceIn(0.0, 1.0)
                    }
                    updatedArr.put(updated)
                }
                val updatedEvidence = min(previousEvidence + 1.0, 50.0)
                netEntry.put("intensities", updatedArr)
                netEntry.put("evidence_count", updatedEvidence)
                netEntry.put("last_updated_at", updateTimestamp(lastUpdatedAt, nowSecs))
                // At most 32 networks keep symptom memory; the least recently updated entry is
                // removed by the same rule as in trimBucket.
                while (networkSymptoms.length() > MAX_NETWORKS) {
                    var oldestKey: String? = null
                    var oldestAt = Long.MAX_VALUE
                    val keys = networkSymptoms.keys()
                    while (keys.hasNext()) {
                        val k = keys.next()
                        val at = networkSymptoms.optJSONObject(k)?.optLong("last_updated_at", 0L) ?: 0L
                        if (oldestKey == null || at < oldestAt) {
                            oldestAt = at
                            oldestKey = k
                        }
                    }
                    if (oldestKey == null) break
                    networkSymptoms.remove(oldestKey)
                }
            }
            // The scope-wide arm receives the aggregate reward, and this is the only update that
            // increments the trial counters.
            recordOutcomeRecordArm(
                root, trialsKey, lastUpdatedKey, nowSecs,
                classKey, todBucket, netKey, aggArmKey, displayLabel(strategy, scope),
                aggReward, latencyForArm, isAggregate = true
            )

            // Per-service arms, without trial accounting.
            if (targets.size > 1) {
                for (observation in targets) {
                    // A target whose service equals the scope is skipped, since its arm is the
                    // aggregate arm just updated.
                    if (observation.service == scope) continue
                    val perKey = armId(engine, strategy, observation.service)
                    recordOutcomeRecordArm(
                        root, trialsKey, lastUpdatedKey, nowSecs,
                        classKey, todBucket, netKey, perKey, displayLabel(strategy, observation.service),
                        rewardFor(if (observation.passed) 1 else 0, 1, observation.latencyMs),
                        observation.latencyMs, isAggregate = false
                    )
                }
            }

            // trimAndSave spares the current network's buckets while enforcing the caps, then
            // writes.
            trimAndSave(context, root, netKey)
        }
    }

    @Suppress("LongParameterList")
    private fun recordOutcomeRecordArm(
        root: JSONObject,
        trialsKey: String,
        lastUpdatedKey: String,
        nowSecs: Long,
        classKey: String,
        todBucket: String,
        networkHash: String,
        armKey: String,
        label: String?,
        reward: Double,
        duration: Long?,
        isAggregate: Boolean
    ) {
        // total_trials counts both engines; the engine-specific counter and timestamp are stored
        // beside it.
        if (isAggregate) {
            root.put("total_trials", root.optLong("total_trials", 0L) + 1L)
            root.put(trialsKey, root.optLong(trialsKey, 0L) + 1L)
            root.put(lastUpdatedKey, updateTimestamp(root.optLong(lastUpdatedKey, 0L), nowSecs))
        }
        val dayKind = currentDayKind()
        // The same reward goes into six buckets, each decaying with its own half-life. Only the
        // hard time bucket is written, even though scoring also reads the neighbouring soft
        // buckets.
        updateArm(child(root, "global"), armKey, reward, duration, nowSecs, GLOBAL_HALF_LIFE_SECS)
        updateArm(bucketOf(child(root, "classes"), classKey), armKey, reward, duration, nowSecs, CLASS_HALF_LIFE_SECS)
        updateArm(bucketOf(child(root, "time_buckets"), todBucket), armKey, reward, duration, nowSecs, TOD_HALF_LIFE_SECS)
        updateArm(bucketOf(child(root, "day_kinds"), dayKind), armKey, reward, duration, nowSecs, DAY_KIND_HALF_LIFE_SECS)
        updateArm(bucketOf(child(root, "networks"), networkHash), armKey, reward, duration, nowSecs, NETWORK_HALF_LIFE_SECS)
        updateArm(
            bucketOf(child(root, "network_tod"), networkTodKey(networkHash, todBucket)),
            armKey, reward, duration, nowSecs, NETWORK_HALF_LIFE_SECS
        )
        // Labels are keyed by arm id and refreshed on every outcome.
        if (label != null) child(root, "labels").put(armKey, label)
    }

    /* ------------------------------------------------------------------ */
    /*  Stats (read-only)                                                  */
    /* ------------------------------------------------------------------ */

    /** One engine's summary: totals plus the top arms of the global bucket by posterior mean. */
    @Suppress("LongParameterList", "ReturnCount")
    private fun buildEngineDomain(
        root: JSONObject,
        now: Long,
        engine: String,
        id: String,
        title: String,
        armPrefix: String,
        totalKey: String,
        lastUpdatedKey: String
    ): JSONObject? {
        // Missing maps read as empty, so a fresh root still yields a result, possibly null.
        val aggBucket = root.optJSONObject("global")?.optJSONObject("arms")
            ?: JSONObject()
        val labels = root.optJSONObject("labels") ?: JSONObject()
        val networks = root.optJSONObject("networks") ?: JSONObject()
        var lastUpdated = root.optLong(lastUpdatedKey, 0L)

        // Networks that hold at least one arm of this engine.
        var contexts = 0
        val netKeys = networks.keys()
        while (netKeys.hasNext()) {
            val netHash = netKeys.next()
            val netBucket = networks.optJSONObject(netHash) ?: continue
            val netArms = netBucket.optJSONObject("arms") ?: continue
            var hasEngineArm = false
            val armKeys = netArms.keys()
            while (armKeys.hasNext()) {
                val armKey = armKeys.next()
                if (armKey.startsWith(armPrefix)) {
                    hasEngineArm = true
                    val armObj = netArms.optJSONObject(armKey)
                    val armUpdated = armObj?.optLong("last_updated_at", 0L) ?: 0L
                    // lastUpdated also takes the newest arm timestamp from network buckets, not
                    // only the engine's counter.
                    lastUpdated = max(lastUpdated, armUpdated)
                }
            }
            if (hasEngineArm) contexts += 1
        }

        var totalEffective = 0.0
        var totalTrials = 0L
        val aggregated = ArrayList<Pair<Double, JSONObject>>()
        val armKeys = aggBucket.keys()
        while (armKeys.hasNext()) {
            val armKey = armKeys.next()
            if (!armKey.startsWith(armPrefix)) continue
            val arm = aggBucket.optJSONObject(armKey) ?: continue
            val (alpha, beta) = decayed(arm, now, GLOBAL_HALF_LIFE_SECS)
            val eff = beta + alpha
            val trials = arm.optInt("trials", 0)
            // Arms with almost no remaining evidence and no trials are hidden.
            if (eff < 0.05 && trials == 0) continue

            val armUpdated = arm.optLong("last_updated_at", 0L)
            lastUpdated = max(lastUpdated, armUpdated)
            totalEffective += eff
            totalTrials += trials

            // Ranking uses a Beta(0.5, 0.5) prior, so 3 wins and 1 loss give (3 + 0.5)/(4 + 1) =
            // 0.7.
            val posteriorMean = (alpha + 0.5) / (eff + 1.0)
            val rewardTrials = arm.optInt("reward_trials", 0)
            // The average uses reward_sum/reward_trials when available, otherwise alpha's share of
            // the evidence; for example, reward_sum 2.5 over 4 trials shows 63.
            val avgPct = if (rewardTrials > 0) {
                val mean = arm.optDouble("reward_sum", 0.0) / rewardTrials
                (mean * 100.0).roundToLong().coerceIn(0L, 100L)
            } else if (eff > 0.0) {
                (alpha / eff * 100.0).roundToLong().coerceIn(0L, 100L)
            } else {
                0L
            }
            val emaLatency = arm.optDouble("ema_latency_ms", 0.0)
            // Falls back to the track part of the arm id when no label is stored.
            val label = labels.optString(armKey).takeIf { it.isNotEmpty() }
                ?: armKey.substringAfter(':', armKey).substringBefore('@')
            // effectiveWeight is rounded to one decimal through the ×10, round, ÷10 step.
            val armJson = JSONObject()
                .put("id", armKey)
                .put("label", label)
                .put("wins", arm.optInt("wins", 0))
                .put("trials", trials)
                .put("avgRewardPct", avgPct)
                .put("effectiveWeight", (eff * 10.0).roundToLong() / 10.0)
                .put("emaLatencyMs", if (emaLatency > 0.0) emaLatency.roundToLong() else JSONObject.NULL)
                .put("consecutiveFailures", arm.optInt("consecutive_failures", 0))
            aggregated.add(Pair(posteriorMean, armJson))
        }
        // Only the six arms with the highest posterior means are reported.
        if (aggregated.size > 1) aggregated.sortByDescending { it.first }
        val topArms = JSONArray()
        for (entry in aggregated.take(6)) topArms.put(entry.second)

        var symptomWeightsLearned = 0
        for (row in readWeights(root, engine)) {
            for (v in row) {
                // Global weights with magnitude above 0.005 count as learned.
                if (abs(v) > 0.005) symptomWeightsLearned++
            }
        }

        val aggregateTrials = root.optLong(totalKey, 0L)
        // Prefers the engine's trial counter and falls back to the summed arm trials when that
        // counter is zero.
        val displayTrials = if (aggregateTrials > 0L) aggregateTrials else totalTrials
        // An engine with no trials, no visible arms and no network buckets is left out of the
        // summary.
        if (displayTrials == 0L && topArms.length() == 0 && contexts == 0) return null

        return JSONObject()
            .put("id", id)
            .put("title", title)
            .put("contextsCount", contexts)
            .put("totalTrials", displayTrials)
            .put("effectiveWeight", (totalEffective * 10.0).roundToLong() / 10.0)
            .put("lastUpdatedAt", if (lastUpdated > 0L) lastUpdated else JSONObject.NULL)
            .put("learnedSymptomWeights", symptomWeightsLearned)
            .put("topArms", topArms)
    }

    /** Read-only summary of `dpi-ranker-v1.json` and the current network's symptom memory. */
    @Suppress("LongMethod", "ReturnCount")
    fun stats(context: Context): JSONObject {
        synchronized(lock) {
            // Uses readRootChecked, which never writes; other read errors propagate to the caller.
            val root = readRootChecked(context)
            val store = PrivateStore(context)
            val file = File(store.root, FILE)
            // The file size is read directly from disk and is 0 when the file is absent.
            val fileBytes = if (file.isFile) file.length() else 0L
            val now = nowSecs()

            val domains = JSONArray()
            buildEngineDomain(
                root, now, "byedpi", "byedpi", "Обход блокировок (ByeDPI)",
                "b:", "total_trials_byedpi", "last_updated_byedpi"
            )?.let { domains.put(it) }
            buildEngineDomain(
                root, now, "zapret", "android_zapret", "Обход блокировок (zapret)",
                "z:", "total_trials_zapret", "last_updated_zapret"
            )?.let { domains.put(it) }

            val currentSymptoms = JSONArray()
            var currentSymptomsAt = 0L
            var currentNetworkClass: String? = null
            var currentNetworkHandleId: String? = null
            // The snapshot's first element is hashed as the network identity, the second is
            // canonicalised as the class, and the third is reported as a handle string.
            val netSnapshot = DpiBypass.activeNetworkSnapshotWithHandle(context)
            val currentNetHash = netSnapshot?.first?.let { netHash(it) }
            val netSymptoms = root.optJSONObject("network_symptoms")
            if (netSnapshot != null && currentNetHash != null && netSymptoms != null) {
                val entry = netSymptoms.optJSONObject(currentNetHash)
                val at = entry?.optLong("last_updated_at", 0L) ?: 0L
                val intens = entry?.optJSONArray("intensities")
                val age = now - at
                // Only recent symptom memory is reported.
                if (intens != null && at > 0L && age >= -CLOCK_SKEW_REBASE_SECS && age <= 21_600L) {
                    currentSymptomsAt = at
                    val factor = if (age <= 0L) 1.0 else 0.5.pow(age / NETWORK_SYMPTOM_HALF_LIFE_SECS)
                    for (i in 0 until SYMPTOM_COUNT) {
                        val raw = intens.optDouble(i, 0.0).let { v ->
                            if (v.isFinite()) v else 0.0
                        }
                        currentSymptoms.put((raw * factor).coerceIn(0.0, 1.0))
                    }
                    currentNetworkClass = canonicalClass(netSnapshot.second)
                    currentNetworkHandleId = netSnapshot.third.toString()
                }
            }
            // True whenever a network identity exists, even if nothing is stored for it.
            val currentNetworkKnown = currentNetHash != null

            // History means a network bucket, symptom memory, or any network-by-time row for the
            // current network hash.
            var currentNetworkHasBucket = false
            if (currentNetHash != null) {
                val nets = root.optJSONObject("networks")
                if (nets != null && nets.has(currentNetHash)) {
                    currentNetworkHasBucket = true
                }
                if (!currentNetworkHasBucket) {
                    if (netSymptoms != null && netSymptoms.has(currentNetHash)) {
                        currentNetworkHasBucket = true
                    }
                }
                if (!currentNetworkHasBucket) {
                    val netTodInner = root.optJSONObject("network_tod")
                    if (netTodInner != null) {
                        val compoundKeys = netTodInner.keys()
                        foundLoop@ while (compoundKeys.hasNext()) {
                            val compound = compoundKeys.next()
                            if (compound.substringBefore(':', "") == currentNetHash) {
                                currentNetworkHasBucket = true
                                break@foundLoop
                            }
                        }
                    }
                }
            }

            return JSONObject()
                .put("fileBytes", fileBytes)
                .put("maxFileBytes", MAX_FILE_BYTES)
                .put("domains", domains)
                .put("currentSymptoms", currentSymptoms)
                .put("currentSymptomsUpdatedAt", if (currentSymptomsAt > 0L) currentSymptomsAt else JSONObject.NULL)
                .put("currentNetworkClass", currentNetworkClass ?: JSONObject.NULL)
                .put("currentNetworkHandle", currentNetworkHandleId ?: JSONObject.NULL)
                .put("currentNetworkKnown", currentNetworkKnown)
                .put("currentNetworkHasHistory", currentNetworkHasBucket)
                .put("currentNetworkHash", currentNetHash ?: JSONObject.NULL)
        }
    }

    /** Read-only root load; an unparseable or schema-drift file reads as empty (and is not cleared). */
    private fun readRootChecked(context: Context): JSONObject {
        // Only JSONException maps to an empty root; other exceptions from PrivateStore reach the
        // caller.
        return try {
            val store = PrivateStore(context)
            val json = store.json(FILE) ?: return emptyRoot()
            val schema = json.optInt("schema")
            if (schema == SCHEMA) json else emptyRoot()
        } catch (_: JSONException) {
            emptyRoot()
        }
    }

    /** Per-target symptom booleans driving the conditional linear scorer. */
    class Symptoms {
        /**
         * Each flag is one row of the weight matrices, and vector() fixes their order.
         */
        var icmpReachable: Boolean = false
        var tcpBlocked: Boolean = false
        var udpFailed: Boolean = false
        var tcpFailed: Boolean = false
        var tlsReset: Boolean = false
        var bodyFreeze: Boolean = false

        /**
         * Returns a separate object with all six flags copied.
         */
        fun copy(): Symptoms {
            val clone = Symptoms()
            clone.tcpBlocked = tcpBlocked
            clone.icmpReachable = icmpReachable
            clone.tlsReset = tlsReset
            clone.bodyFreeze = bodyFreeze
            clone.udpFailed = udpFailed
            clone.tcpFailed = tcpFailed
            return clone
        }

        /**
         * Sets flags from a probe result's "evidence" array, using only entries whose service is
         * in services. Flags are set and never cleared, so repeated calls accumulate.
         */
        fun observeEvidence(result: JSONObject, services: Set<String>) {
            val evidence = result.optJSONArray("evidence") ?: return
            for (i in 0 until evidence.length()) {
                val item = evidence.optJSONObject(i) ?: continue
                if (item.optString("service") !in services) continue
                val stage = item.optString("stage")
                val category = item.optString("category")
                // DNS-stage failures and non-blocking outcomes are not treated as symptoms.
                if (stage == "dns" || category in setOf("ok", "dns", "no_address", "cancelled", "invalid_request")) continue
                // Body-stage resets, timeouts and closes set bodyFreeze; other body categories set
                // nothing.
                if (stage == "body") {
                    if (category == "reset" || category == "timeout" || category == "closed") {
                        bodyFreeze = true
                    }
                } else if (category == "connect") {
                    tcpBlocked = true
                } else if (category in setOf("reset", "tls", "closed", "certificate")) {
                    // Resets and TLS failures during the socks stage count as TCP blocking, and
                    // elsewhere as TLS resets.
                    if (stage == "socks") {
                        tcpBlocked = true
                    } else {
                        tlsReset = true
                    }
                } else if (category == "timeout") {
                    // Timeouts outside the body stage set tcpFailed; this method never sets
                    // icmpReachable or udpFailed.
                    tcpFailed = true
                }
            }
        }

        /**
         * Unions the flags; used to combine targets' symptoms for pickNext and for network symptom
         * memory.
         */
        fun mergeFrom(other: Symptoms) {
            if (other.tcpBlocked) tcpBlocked = true
            if (other.icmpReachable) icmpReachable = true
            if (other.tlsReset) tlsReset = true
            if (other.bodyFreeze) bodyFreeze = true
            if (other.udpFailed) udpFailed = true
            if (other.tcpFailed) tcpFailed = true
        }

        /**
         * True if at least one of the six flags is set; callers use it to skip symptom work
         * entirely.
         */
        fun any(): Boolean = tcpBlocked || icmpReachable || tlsReset || bodyFreeze || udpFailed || tcpFailed

        /**
         * The order must match the rows of the prior tables and SYMPTOM_COUNT; reordering it would
         * misalign every stored weight.
         */
        fun vector(): DoubleArray = doubleArrayOf(
            if (tcpBlocked) 1.0 else 0.0,
            if (icmpReachable) 1.0 else 0.0,
            if (tlsReset) 1.0 else 0.0,
            if (bodyFreeze) 1.0 else 0.0,
            if (udpFailed) 1.0 else 0.0,
            if (tcpFailed) 1.0 else 0.0
        )
    }

    /** One target's outcome for [recordOutcome]. */
    data class TargetObservation(
        val service: String,
        val passed: Boolean,
        val latencyMs: Long?
    )
}
