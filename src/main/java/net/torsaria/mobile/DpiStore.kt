/*
 * Keeps DPI bypass probe state in one JSON file, and every public call does its read-modify-write
 * under a single lock. The "networks" section holds per-service verdicts for each network, and
 * "results" holds per-strategy, per-host outcomes. "pins" holds a chosen strategy for each
 * service, while "custom" and "digests" hold the profile and service digests. rememberCustom and
 * rememberServices compare stored digests against new ones and call forget to drop stale verdicts
 * and results. verdicts applies expiry times when reading, and evict caps how many networks are
 * kept. An unreadable file or unknown schema starts an empty cache, and write errors are
 * swallowed.
 */
package net.torsaria.mobile

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

// Persists DPI bypass probe verdicts, results, pins and profile digests.
object DpiStore {
    private const val FILE = "dpi-bypass.json"
    private const val SCHEMA = 3
    private const val MAX_NETWORKS = 32
    private const val MAX_RESULT_NETWORKS = 8
    private const val MAX_RESULT_STRATEGIES = 96
    /**
     * Failed verdicts last one hour by default. They last 12 hours when another service on the
     * same network passed. Passing verdicts last seven days.
     */
    const val VERDICT_FAILED_MS = 60L * 60_000L
    private const val VERDICT_FAILED_PARTIAL_MS = 12L * 3_600_000L
    private const val VERDICT_PASSED_MS = 7L * 24 * 3_600_000L
    private val lock = Any()

    /**
     * Returns the earliest expiry among failed verdicts, meaning those with an empty strategy, or
     * null when none failed.
     */
    fun failedExpiry(verdicts: Map<String, DpiVerdict>): Long? = verdicts.values
        .filter { it.strategy.isEmpty() }
        .minOfOrNull { it.expires }
    fun pins(context: Context, key: String): Map<String, String> = synchronized(lock) {
        val pins = read(context).optJSONObject("pins")?.optJSONObject(key)?.optJSONObject("services")
            ?: return@synchronized emptyMap()
        // Services pinned to an empty string are skipped rather than returned.
        pins.keys().asSequence().mapNotNull { host -> pins.optString(host).takeIf { it.isNotEmpty() }?.let { host to it } }.toMap()
    }
    /**
     * Merges outcomes into results/key/strategies/strategy, replacing earlier outcomes for the
     * same hosts. It also stamps the network with "now" so evict treats it as the most recent.
     */
    fun recordResults(context: Context, key: String, strategy: String, outcomes: Map<String, DpiOutcome>) {
        if (outcomes.isEmpty()) return
        synchronized(lock) {
            val json = read(context)
            val results = json.child("results")
            val now = System.currentTimeMillis()
            val network = results.child(key).put("at", now)
            val strategies = network.child("strategies")
            val values = strategies.optJSONObject(strategy) ?: JSONObject()
            outcomes.forEach { (host, outcome) -> values.put(host, outcome.json(now)) }
            strategies.put(strategy, values)
            // Example: after a 97th strategy is added, the one whose newest outcome "at" is
            // smallest is removed. Strategies with no timestamps count as 0 and go first.
            while (strategies.length() > MAX_RESULT_STRATEGIES) {
                // A strategy's recency is the newest outcome recorded for it.
                val oldest = strategies.keys().asSequence().minByOrNull { name ->
                    strategies.optJSONObject(name)?.let { hosts ->
                        hosts.keys().asSequence().maxOfOrNull { hosts.optJSONObject(it)?.optLong("at") ?: 0L }
                    } ?: 0L
                } ?: break
                strategies.remove(oldest)
            }
            // Network result records carry their own "at", so eviction here uses the last
            // recordResults time.
            evict(results, MAX_RESULT_NETWORKS)
            write(context, json)
        }
    }
    /**
     * Returns the slots whose digest differs from the saved one, including slots no longer
     * present. New slots are not returned.
     */
    fun rememberCustom(context: Context, digests: Map<String, String>): Set<String> = synchronized(lock) {
        val json = read(context)
        val previous = json.optJSONObject("custom")?.let { saved ->
            saved.keys().asSequence().associateWith(saved::optString)
        }.orEmpty()
        // On the first call there is no saved "custom", so the previous map is empty. An empty
        // digests map then needs no change.
        if (previous == digests) return@synchronized emptySet()
        // Cached verdicts for changed profiles are dropped; pins to removed profiles are cleared.
        val changed = previous.filter { (slot, digest) -> digests[slot] != digest }.keys
        val removed = previous.keys - digests.keys
        // Verdicts and results are matched by strategy name equal to a changed slot, whatever the
        // host.
        json.forget { _, strategy -> strategy in changed }
        json.optJSONObject("pins")?.let { pinnedNetworks ->
            pinnedNetworks.keys().asSequence().toList().forEach { network ->
                val hosts = pinnedNetworks.optJSONObject(network)?.optJSONObject("services") ?: return@forEach
                hosts.keys().asSequence().toList().forEach { host ->
                    if (hosts.optString(host) in removed) hosts.remove(host)
                }
                // A network whose last pin was removed is deleted, not left as an empty object.
                if (hosts.length() == 0) pinnedNetworks.remove(network)
            }
        }
        json.put("custom", JSONObject(digests))
        write(context, json)
        changed
    }
    /**
     * Returns the hosts whose digest is new or changed. Hosts missing from digests keep their
     * cached entries, though their saved digest is replaced.
     */
    fun rememberServices(context: Context, digests: Map<String, String>): Set<String> = synchronized(lock) {
        val json = read(context)
        val previous = json.optJSONObject("digests")?.let { saved ->
            saved.keys().asSequence().associateWith(saved::optString)
        }
        if (previous == digests) return@synchronized emptySet()
        // Only services whose digest changed or that are new lose their cached verdicts.
        val changed = previous?.let { saved ->
            digests.filter { (host, digest) -> saved[host] != digest }.keys
        }.orEmpty()
        json.forget { service, _ -> service in changed }
        json.put("digests", JSONObject(digests))
        write(context, json)
        changed
    }
    /**
     * Clears verdicts, pins and results in one write.
     */
    fun reset(context: Context) = synchronized(lock) {
        val json = read(context)
        // Custom profiles and service digests are kept.
        json.remove("networks")
        json.remove("pins")
        json.remove("results")
        write(context, json)
    }
    /**
     * Returns the raw per-network record, with its "at" and "strategies", or null if nothing was
     * recorded under key.
     */
    fun results(context: Context, key: String): JSONObject? = synchronized(lock) {
        read(context).optJSONObject("results")?.optJSONObject(key)
    }

    // Failed verdicts record which strategy tokens were tried.
    fun saveVerdicts(
        context: Context,
        key: String,
        updates: Map<String, String>,
        strategies: Collection<DpiStrategy>,
    ) {
        if (updates.isEmpty()) return
        synchronized(lock) {
            val json = read(context)
            val networks = json.child("networks")
            val services = networks.child(key).child("services")
            val now = System.currentTimeMillis()
            // Every failed verdict in this batch stores the same de-duplicated token list of the
            // strategies probed.
            val tried = strategies.map(::token).distinct().let(::JSONArray)
            updates.forEach { (host, strategy) ->
                val verdict = JSONObject().put("strategy", strategy).put("at", now)
                if (strategy.isEmpty()) verdict.put("tried", tried)
                services.put(host, verdict)
            }
            // Verdict network records have no "at" of their own, so newest falls back to their
            // latest service timestamp.
            evict(networks, MAX_NETWORKS)
            write(context, json)
        }
    }

    fun setPin(context: Context, key: String, service: String, strategy: String?) {
        synchronized(lock) {
            val json = read(context)
            val pins = json.child("pins")
            // Refreshing "at" on every change keeps recently edited pin sets from being evicted.
            val network = pins.child(key).put("at", System.currentTimeMillis())
            val services = network.child("services")
            if (strategy == null) services.remove(service) else services.put(service, strategy)
            // Removing the last pin deletes the whole network entry, including the "at" set above.
            if (services.length() == 0) pins.remove(key)
            evict(pins, MAX_NETWORKS)
            write(context, json)
        }
    }

    // Read-only: expired entries are filtered out, not removed.
    fun verdicts(
        context: Context,
        key: String,
        services: Set<String>?,
        strategies: Collection<DpiStrategy>,
    ): Map<String, DpiVerdict> = synchronized(lock) {
        val stored = read(context).optJSONObject("networks")?.optJSONObject(key)?.optJSONObject("services")
            ?: return@synchronized emptyMap()
        // Tokens change when a strategy's id or digest changes, so older failures stop matching.
        val currentTokens = strategies.map(::token).toSet()
        val known = stored.keys().asSequence()
            .filter { services == null || it in services }
            .mapNotNull { host ->
                val saved = stored.optJSONObject(host) ?: return@mapNotNull null
                val strategy = saved.optString("strategy")
                val recorded = saved.optJSONArray("tried")?.let { array ->
                    (0 until array.length()).map(array::optString).toSet()
                }.orEmpty()
                // A failure only counts if every current strategy was tried.
                if (strategy.isEmpty() && !recorded.containsAll(currentTokens)) return@mapNotNull null
                host to (strategy to saved.optLong("at"))
            }.toMap()
        // Passing verdicts are counted before the time-to-live is chosen, so one passing service
        // raises the other services' failure lifetime from 1 hour to 12.
        val anyPassed = known.values.any { it.first.isNotEmpty() }
        val now = System.currentTimeMillis()
        known.mapValues { (_, candidate) ->
            val at = candidate.second
            val ttl = when {
                candidate.first.isNotEmpty() -> VERDICT_PASSED_MS
                anyPassed -> VERDICT_FAILED_PARTIAL_MS
                else -> VERDICT_FAILED_MS
            }
            // Example: a pass stored at time t expires at t + 604,800,000 ms. The filter below
            // also drops entries stamped later than now.
            DpiVerdict(candidate.first, at, at + ttl)
        }.filterValues { now <= it.expires && it.at <= now }
    }

    /**
     * Uses the first 8 characters of the sha256 result over "id:digest" in UTF-8.
     */
    private fun token(strategy: DpiStrategy): String =
        sha256("${strategy.id}:${strategy.digest}".toByteArray(Charsets.UTF_8)).take(8)

    private fun read(context: Context): JSONObject {
        val current = runCatching { PrivateStore(context).json(FILE) }.getOrNull()
            ?: return JSONObject().put("schema", SCHEMA)
        // Schema 2 data is converted and anything else is discarded. A converted cache is saved
        // only when a later call writes.
        return when (current.optInt("schema")) {
            SCHEMA -> current
            2 -> migrate(current)
            else -> JSONObject().put("schema", SCHEMA)
        }
    }

    private fun write(context: Context, json: JSONObject) {
        runCatching { PrivateStore(context).jsonWrite(FILE, json) }
    }

    // Converts a schema 2 cache: each network's strategies take its check time, and
    // enabled services map to the builtin profile.
    private fun migrate(old: JSONObject): JSONObject {
        val networks = JSONObject()
        old.optJSONObject("networks")?.let { saved ->
            saved.keys().forEach { key ->
                val network = saved.optJSONObject(key) ?: return@forEach
                // A missing checked_at reads as 0, so those migrated verdicts come out already
                // expired in verdicts.
                val checkedAt = network.optLong("checked_at")
                val services = JSONObject()
                network.keys().forEach { host ->
                    if (host != "checked_at") services.put(
                        host,
                        JSONObject().put("strategy", network.optString(host)).put("at", checkedAt),
                    )
                }
                networks.put(key, JSONObject().put("services", services))
            }
        }
        return JSONObject().put("schema", SCHEMA).put("networks", networks).apply {
            old.optJSONArray("enabled")?.let { enabled ->
                val digests = JSONObject()
                // Each enabled service gets the digest "builtin", so a later rememberServices call
                // can compare it.
                for (index in 0 until enabled.length()) digests.put(enabled.optString(index), "builtin")
                put("digests", digests)
            }
        }
    }
    /**
     * Uses a record's own "at" when it has one, otherwise the latest service "at", and 0 when
     * neither exists or the record is null.
     */
    private fun newest(json: JSONObject?): Long =
        json?.let {
            if (it.has("at")) return@let it.optLong("at")
            val services = json.optJSONObject("services") ?: return@let 0L
            services.keys().asSequence().maxOfOrNull { host -> services.optJSONObject(host)?.optLong("at") ?: 0L } ?: 0L
        } ?: 0L

    /**
     * Gets or creates a nested object and attaches it to its parent, so edits to the returned
     * object are saved with the parent.
     */
    private fun JSONObject.child(name: String): JSONObject =
        optJSONObject(name) ?: JSONObject().also { put(name, it) }

    /**
     * Applies drop(host, strategy) to both verdicts and results. Keys are copied to lists before
     * removal so iteration isn't disturbed by the removals.
     */
    private fun JSONObject.forget(drop: (String, String) -> Boolean) {
        optJSONObject("networks")?.let { networks ->
            networks.keys().asSequence().toList().forEach { key ->
                val services = networks.optJSONObject(key)?.optJSONObject("services") ?: return@forEach
                services.keys().asSequence().toList().forEach { host ->
                    val strategy = services.optJSONObject(host)?.optString("strategy").orEmpty()
                    if (drop(host, strategy)) services.remove(host)
                }
            }
        }
        optJSONObject("results")?.let { results ->
            results.keys().asSequence().toList().forEach { networkId ->
                val strategies = results.optJSONObject(networkId)?.optJSONObject("strategies") ?: return@forEach
                strategies.keys().asSequence().toList().forEach { strategy ->
                    val hosts = strategies.optJSONObject(strategy) ?: return@forEach
                    hosts.keys().asSequence().toList().forEach { host ->
                        if (drop(host, strategy)) hosts.remove(host)
                    }
                    // Empty strategy groups in results are removed, while emptied verdict
                    // "services" objects stay in place.
                    if (hosts.length() == 0) strategies.remove(strategy)
                }
            }
        }
    }

    // Drops the least recently updated records until at most max remain.
    private fun evict(networks: JSONObject, max: Int) {
        while (networks.length() > max) {
            // Among equally old records, the first one in key order is removed.
            val oldest = networks.keys().asSequence().minByOrNull { newest(networks.optJSONObject(it)) } ?: break
            networks.remove(oldest)
        }
    }
}
