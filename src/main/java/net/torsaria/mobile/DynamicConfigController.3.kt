package net.torsaria.mobile

import android.os.SystemClock
import net.torsaria.androidruntime.Androidruntime
import org.json.JSONArray
import org.json.JSONObject

// Shared by every controller instance so ledger reads and writes never interleave.
private val storageGate = Any()

internal class DynamicConfigController(
    private val service: TorsaRiaVpnService,
    private val store: PrivateStore
) {
    private var baseline = false
    private var episodeRecovered = false
    private var healthySince = 0L
    private var idleHealthPacing = false
    private var lastHealthyAt = 0L
    private var record: JSONObject? = null
    private var retryAt = 0L
    private var stableHealth = false
    private var unloggedHealthyRounds = 0

    private val failedProfiles = LinkedHashMap<String, Long>()
    private var loggedHealth: String? = null

    // Checked again after the blocking native probe, since the binding can change while the probe
    // runs up to the deadline.
    private fun health(binding: Binding, deadline: Long, stage: String): String {
        check(binding)
        // Only the periodic "health" stage samples traffic counters and reports RTT, so counters
        // are read on both sides of the probe only here.
        val counterBefore = stage == "health"
        val before = if (counterBefore) service.readTrafficCounterSnapshot() else null
        val startedAt = SystemClock.elapsedRealtime()
        val native = JSONObject(
            Androidruntime.checkHealthWithEvidence("socks5h://127.0.0.1:${binding.port}", deadline)
        )
        check(binding)
        val result = when {
            native.optBoolean("ok") -> "healthy"
            native.optString("errorCode") in listOf("failed", "timeout") -> "failed"
            else -> "inconclusive"
        }
        val elapsed = SystemClock.elapsedRealtime() - startedAt
        if (stage == "health") {
            val after = service.readTrafficCounterSnapshot()
            val rttMs = if (result == "healthy") {
                ConfigFailover.winningProbeRttMs(native, elapsed)
            } else {
                null
            }
            service.observeDynamicHealthProbe(
                binding,
                rttMs,
                before,
                after
            )
        }
        // Consecutive healthy "health" results are logged once. Later ones are only counted, and
        // the count rides on the next logged line. For example, a logged healthy round, three more
        // healthy rounds, then a failure gives "result=failed ... unlogged_healthy_rounds=3".
        if (
            stage != "health" ||
            result != "healthy" ||
            loggedHealth != "healthy"
        ) {
            // Only the "health" stage moves the dedup state; other stages log every time without
            // resetting it.
            if (stage == "health") loggedHealth = result
            val aggregateSuffix = if (unloggedHealthyRounds > 0) {
                " unlogged_healthy_rounds=$unloggedHealthyRounds"
            } else ""
            unloggedHealthyRounds = 0
            // Diagnostics are best effort: a store failure must not change the probe result.
            runCatching {
                store.appendDiagnostic(
                    "dynamic_config stage=$stage result=$result elapsed_ms=$elapsed$aggregateSuffix"
                )
            }
            // At most two evidence items are logged. Every field is mapped onto a fixed set or
            // range, so native text never reaches the log as is.
            val evidence = native.optJSONArray("evidence") ?: JSONArray()
            repeat(minOf(evidence.length(), 2)) { index ->
                val item = evidence.optJSONObject(index) ?: return@repeat
                val endpoint = item.optString("endpoint")
                    .takeIf { it in listOf("google", "cloudflare") } ?: "unknown"
                val probeStage = item.optString("stage")
                    .takeIf { it in listOf("setup", "socks", "dns", "tls", "http") }
                    ?: "unknown"
                val category = item.optString("category")
                    .takeIf {
                        it in listOf(
                            "ok", "cancelled", "timeout", "dns", "socks", "tls", "http",
                            "network", "invalid_request"
                        )
                    } ?: "unknown"
                // Statuses outside 100..599, including a missing one read as 0, are logged as 0.
                val status = item.optInt("http_status")
                    .takeIf { it in 100..599 } ?: 0
                val elapsedProbe = item.optLong("elapsed_ms").coerceIn(0L, 60_000L)
                runCatching {
                    store.appendDiagnostic(
                        "dynamic_config stage=$stage endpoint=$endpoint probe_stage=$probeStage " +
                            "category=$category http_status=$status elapsed_ms=$elapsedProbe"
                    )
                }
            }
        } else {
            unloggedHealthyRounds++
        }
        return result
    }

    // Ledger read, update and write happen under the shared gate so two controllers cannot both
    // load and then overwrite the ledger.
    private fun initialRecord(binding: Binding): JSONObject = synchronized(storageGate) {
        val policy = binding.policy
        val ledger = ledger(store, policy)
        val entries = ledger.getJSONObject("entries")
        val key = namespace(policy)
        val existing = entries.optJSONObject(key)
        // A record with the same base is reused as is, keeping its revision and pending state.
        if (existing != null && sameBase(existing, binding.activation, policy)) {
            return@synchronized copy(existing)
        }
        val record = JSONObject().put("schema", 1)
            .put("generation", binding.activation.getLong("generation"))
            .put("sha256", binding.activation.getString("sha256"))
            .put("relative_path", binding.activation.getString("relativePath"))
            .put("id", policy.getString("id"))
            .put("credential_ref", policy.getString("credential_ref"))
            .put("config_id", policy.getLong("config_id"))
            .put("paid_option_id", policy.opt("paid_option_id") ?: JSONObject.NULL)
            .put("template_sha256", baseTemplate(policy))
            .put("record_revision", Math.addExact(existing?.getLong("record_revision") ?: 0L, 1L))
            .put("expected_transport", copy(policy.getJSONObject("transport")))
            .put("expected_settings_source", copy(policy.getJSONObject("settings_source")))
            .put("expected_variant_id", runtimeVariant(policy) ?: JSONObject.NULL)
            .put("expected_location", policy.getLong("location_id"))
            .put("expected_server", policy.getLong("server_id"))
            .put("account_runtime_settled", true)
            .put("recovery_streak", 0)
        // An unfinished change from the older record is carried over, and the account runtime is
        // marked unsettled until it is reconciled.
        if (existing != null && outstanding(existing)) {
            listOf(
                "expected_transport",
                "expected_settings_source",
                "expected_location",
                "expected_server",
                "blocked",
                "pending_location",
                "pending_server",
                "pending_settings_source",
                "pending_at_ms",
                "pending_nonce",
                "pending_not_sent",
                "recovery_streak",
                "recovery_retry_wall_ms"
            ).forEach { key ->
                if (existing.has(key)) {
                    record.put(key, existing.get(key))
                }
            }
            record.put("account_runtime_settled", false)
        }
        // Only a new key grows the ledger. At the 32-entry cap, one entry with no outstanding
        // change is evicted; if all 32 are outstanding, the new record is refused.
        if (existing == null && entries.length() >= 32) {
            val retained = entries.keys().asSequence().firstOrNull { candidate ->
                val current = entries.getJSONObject(candidate)
                !outstanding(current)
            } ?: throw IllegalStateException("Не завершены предыдущие изменения конфигов")
            entries.remove(retained)
        }
        entries.put(key, record)
        persistLedger(store, ledger)
        copy(record)
    }

    // Takes the first of the three fields that yields an id, in this order, and fails if none
    // does.
    private fun location(json: JSONObject): Long {
        return listOf(
            json.opt("location_real_id"),
            json.opt("location_id"),
            json.optJSONObject("location")?.opt("id")
        ).firstNotNullOfOrNull { value -> id(value) }
            ?: error("Локация недоступна")
    }

    private fun markProfileFailed(location: Long, server: Long, settings: JSONObject) {
        val key = profileKey(location, server, settings)
        // Removing before re-inserting moves the key to the end of insertion order, so the cap
        // below evicts the least recently failed profile. A failure blocks the profile for 5
        // minutes.
        failedProfiles.remove(key)
        failedProfiles[key] = SystemClock.elapsedRealtime() + 300_000L
        while (failedProfiles.size > 32) {
            failedProfiles.remove(failedProfiles.keys.first())
        }
    }

    private fun observeHealthy(binding: Binding) {
        val now = SystemClock.elapsedRealtime()
        // Gaps between healthy probes up to 15 s (75 s while stable and idle-paced) count as one
        // continuous healthy run.
        val contiguousWindow = if (stableHealth && idleHealthPacing) 75_000L else 15_000L
        if (
            lastHealthyAt == 0L ||
            now - lastHealthyAt > contiguousWindow
        ) {
            healthySince = now
            stableHealth = false
        }
        lastHealthyAt = now
        // After 60 s of continuous health the streak is treated as stable. From then on, a nonzero
        // recovery streak is reset once per authorized binding.
        if (
            stableHealth ||
            now - healthySince >= 60_000L
        ) {
            stableHealth = true
            val existing = record ?: return
            val currentStreak = existing.optInt("recovery_streak")
            if (currentStreak == 0 || !authorized(binding)) return
            existing.put("recovery_streak", 0).remove("recovery_retry_wall_ms")
            existing.remove("episodes")
            retryAt = now
            // A failed write is traced, not thrown, so health observation continues.
            runCatching { write(store, existing) }.onFailure { traceFailure(it) }
        }
    }

    private fun paid(binding: Binding): Boolean {
        return id(binding.policy.opt("paid_option_id")) == 4L
    }

    private fun profileCoolingDown(location: Long, server: Long, settings: JSONObject): Boolean {
        val now = SystemClock.elapsedRealtime()
        // Expired entries are pruned before the lookup so an elapsed cooldown never blocks a
        // profile.
        failedProfiles.entries.removeAll { (_, expiry) -> expiry <= now }
        return failedProfiles.containsKey(profileKey(location, server, settings))
    }

    private fun profileKey(location: Long, server: Long, settings: JSONObject): String {
        val scope = DynamicConfigTransport.settingsSourceKey(settings)
        // The settings scope is hashed so the key has a fixed length whatever the settings hold.
        return "$location:$server:${scope.toByteArray(Charsets.UTF_8).sha256()}"
    }

    private fun reconcilePending(binding: Binding, pending: JSONObject) {
        // A blocked record targets the pending route; otherwise the expected route is re-verified.
        // A record missing any target field is left untouched.
        val settingsSource = (if (pending.optBoolean("blocked")) {
            pending.optJSONObject("pending_settings_source")
        } else {
            pending.optJSONObject("expected_settings_source")
        }) ?: return
        val settingsScope = settingsSource
        val location = id(if (pending.optBoolean("blocked")) {
            pending.opt("pending_location")
        } else {
            pending.opt("expected_location")
        }) ?: return
        val server = id(if (pending.optBoolean("blocked")) {
            pending.opt("pending_server")
        } else {
            pending.opt("expected_server")
        }) ?: return
        // The readback and any trial run under their own 90-second limit.
        val verificationBinding = binding.copy(closedRealtime = SystemClock.elapsedRealtime() + 90_000)
        traceStage(RecoveryStage.READBACK)
        val current = row(verificationBinding)
        // The pending change was never sent, so it is dropped without touching the route.
        if (pending.optBoolean("blocked") && pending.optBoolean("pending_not_sent")) {
            expect(current, pending)
            check(verificationBinding)
            clearPending(pending)
            write(store, pending)
            runCatching {
                store.appendDiagnostic("dynamic_config stage=readback_verify result=pending_not_sent")
            }
            return
        }
        if (!pending.optBoolean("blocked")) {
            expect(current, pending)
        }
        // The server does not yet show the target route. Pending state is kept so a later pass can
        // retry.
        if (
            location(current) != location ||
            server(current) != server ||
            !DynamicConfigTransport.settingsSourceEqual(
                DynamicConfigTransport.settingsSource(current),
                settingsScope
            )
        ) {
            expect(current, pending)
            check(verificationBinding)
            runCatching {
                store.appendDiagnostic(
                    "dynamic_config stage=readback_verify result=pending_visibility"
                )
            }
            return
        }
        val snapshot = store.loadSnapshot(verificationBinding.activation)
        val policy = policy(snapshot)
            ?: error("Динамический конфиг недоступен")
        val previousPlan = plan(snapshot, runtimeVariant(policy))
        // Candidates in priority order: previous plan, current payload plan, then snapshot
        // variants. The first one whose settings source matches the readback is adopted.
        val adoption = ArrayList(
            listOf(
                previousPlan,
                plan(verificationBinding.payload, runtimeVariant(verificationBinding.policy))
            )
        )
        val variants = policy(snapshot)?.optJSONArray("variants") ?: JSONArray()
        for (index in 0 until variants.length()) {
            adoption += variants.getJSONObject(index)
        }
        val variant = adoption.firstOrNull {
            DynamicConfigTransport.settingsSourceEqual(
                it.getJSONObject("settings_source"),
                settingsScope
            )
        } ?: error("Настройки динамического конфига изменились")
        val transport = DynamicConfigTransport.transport(current)
        variant(
            verificationBinding.payload,
            variant,
            transport,
            location,
            server,
            verificationBinding.activation.getString("sha256")
        )
        check(verificationBinding)
        // Settled only when the route read back already matches what the current payload runs.
        val routeMatchesPayload = verificationBinding.policy.getLong("location_id") == location &&
            verificationBinding.policy.getLong("server_id") == server &&
            DynamicConfigTransport.equal(
                verificationBinding.policy.getJSONObject("transport"),
                transport
            ) &&
            DynamicConfigTransport.settingsSourceEqual(
                verificationBinding.policy.getJSONObject("settings_source"),
                settingsScope
            )
        // Pending state is cleared and the readback route persisted before any trial, so the
        // record reflects the server whatever the trial does.
        pending.put("expected_transport", transport)
            .put("expected_settings_source", settingsScope)
            .put("expected_variant_id", variant.opt("id") ?: JSONObject.NULL)
            .put("expected_location", location)
            .put("expected_server", server)
            .put("account_runtime_settled", routeMatchesPayload)
        clearPending(pending)
        write(store, pending)
        if (routeMatchesPayload) {
            check(verificationBinding)
            baseline = true
            episodeRecovered = true
            runCatching {
                store.appendDiagnostic("dynamic_config stage=readback_verify result=pending_adopted")
            }
            return
        }
        val trial = trial(
            verificationBinding,
            pending,
            variant,
            transport,
            location,
            server
        )
        if (!trial.applied) {
            // A failed trial puts this profile in cooldown whether or not it was rolled back.
            markProfileFailed(location, server, settingsScope)
            // Without a rollback, no restore is attempted.
            if (!trial.rolledBack) return
            check(verificationBinding)
            val previousRoute = verificationBinding.policy
            baseline = true
            // Restores the route of the current payload after a rolled-back trial.
            val restorePlan = plan(
                verificationBinding.payload,
                runtimeVariant(verificationBinding.policy)
            )
            val restoreLocation = previousRoute.getLong("location_id")
            val restoreServer = previousRoute.getLong("server_id")
            traceStage(RecoveryStage.RESTORE)
            val recovery = trial(
                verificationBinding,
                pending,
                restorePlan,
                apply(
                    verificationBinding,
                    pending,
                    restorePlan,
                    restoreLocation,
                    restoreServer,
                    false
                ),
                restoreLocation,
                restoreServer
            )
            check(verificationBinding)
            if (recovery.applied) {
                episodeRecovered = true
                runCatching {
                    store.appendDiagnostic(
                        "dynamic_config stage=readback_verify result=pending_restored"
                    )
                }
            }
            return
        }
        check(verificationBinding)
        baseline = true
        episodeRecovered = true
        runCatching {
            store.appendDiagnostic("dynamic_config stage=readback_verify result=pending_adopted")
        }
    }

}
