package net.torsaria.mobile

import android.content.Context
import android.os.PowerManager
import android.os.SystemClock
import org.json.JSONArray
import org.json.JSONObject
import java.util.LinkedHashMap
import java.util.concurrent.ScheduledExecutorService

class DynamicConfigController(
    private val service: TorsaRiaVpnService,
    internal val store: PrivateStore,
    private val account: DynamicAccountClient,
    private val executor: ScheduledExecutorService,
) {
    private val powerManager = service.getSystemService(Context.POWER_SERVICE) as PowerManager
    @Volatile private var stopped = false
    private var watched = ""
    private var failed = 0
    private var baseline = false
    private var record: JSONObject? = null
    private var retryAt = 0L
    private var healthySince = 0L
    private var lastHealthyAt = 0L
    private var stableHealth = false
    private var idleHealthPacing = false
    private var healthPacing: String? = null
    private var idleTraffic: TrafficObservation? = null
    private var lastIdleTraffic: TrafficObservation? = null
    private var mutationAttempted = false
    private var episodeRecovered = false
    private var failedProfileScope: String? = null
    private val failedProfiles = LinkedHashMap<String, Long>()
    private var admissionNote: String? = null
    private var admissionNoteAt = 0L
    private var loggedHealth: String? = null
    private lateinit var recoveryStage: RecoveryStage

    class HealthInconclusive : Exception()

    class HealthRecovered : Exception()

    private fun request(
        binding: Binding,
        method: String,
        path: String,
        body: JSONObject? = null,
        onSent: () -> Unit = {},
        onAuthorized: () -> Unit = {},
    ): Any {
        val started = SystemClock.elapsedRealtime()
        try {
            return account.request(
                binding.policy.getString("credential_ref"),
                binding.policy.getString("id"),
                method,
                path,
                body,
                service.dynamicDeadline(binding),
                onSent,
                onAuthorized,
            ) { current(binding) }
        } finally {
            // Diagnostics are written in finally, with their own failures swallowed, so logging
            // never masks the request result or its exception.
            try {
                store.appendDiagnostic(
                    "dynamic_config " +
                        "stage=${recoveryStage.label} request=$method " +
                        "elapsed_ms=${SystemClock.elapsedRealtime() - started}",
                )
            } catch (_: Throwable) {
            }
        }
    }

    private fun resetHealthyWindow() {
        setIdleHealthPacing("fast")
        healthySince = 0
        lastHealthyAt = 0
        stableHealth = false
        idleTraffic = null
        lastIdleTraffic = null
    }

    private fun resetWatch() {
        watched = ""
        baseline = false
        failed = 0
        resetHealthyWindow()
    }

    private fun row(binding: Binding): JSONObject {
        val payload = request(
            binding,
            "GET",
            if (paid(binding)) "paid-options" else "configs",
        )
        val rows = payload as? JSONArray ?: error("Список конфигов недоступен")
        val matches = mutableListOf<JSONObject>()
        // The cap of 4096 bounds the scan of an oversized listing.
        for (index in 0 until rows.length().coerceAtMost(4096)) {
            val rawOption = rows.getJSONObject(index)
            val rawRows = if (paid(binding)) {
                // In the paid listing, only option 4 is searched for the config.
                if (id(rawOption.opt("option_id")) != 4L) continue
                rawOption.optJSONArray("configs") ?: continue
            } else {
                JSONArray().put(rawOption)
            }
            for (rowIndex in 0 until rawRows.length().coerceAtMost(4096)) {
                val rawConfig = rawRows.getJSONObject(rowIndex)
                val id = id(rawConfig.opt("id"))
                val configId = binding.policy.getLong("config_id")
                if (id == null || id != configId) continue
                matches += rawConfig
            }
        }
        // Zero matches or a duplicated config id throws here, before the protocol and flag checks.
        require(matches.size == 1)
        val config = matches.single()
        require(config.getString("protocol") in protocols)
        val flags = config.optJSONArray("flags") ?: JSONArray()
        // A config flagged cantChangeSettings is rejected.
        require((0 until flags.length()).none { index ->
            flags.optString(index) == "cantChangeSettings"
        })
        check(binding)
        return config
    }

    private fun server(config: JSONObject): Long =
        id(config.opt("server_id")) ?: error("Сервер недоступен")

    private fun setIdleHealthPacing(value: String) {
        // Any mode other than "fast" counts as idle pacing.
        val next = value != "fast"
        // Only a change of mode is logged.
        if (idleHealthPacing == next && healthPacing == value) return
        idleHealthPacing = next
        healthPacing = value
        try {
            store.appendDiagnostic(
                "dynamic_config stage=health_pacing mode=$value",
            )
        } catch (_: Throwable) {
        }
    }

    private fun tick() {
        if (stopped) return
        if (!service.dynamicPolicyPresent) {
            resetWatch()
            return
        }
        val binding = capture() ?: run {
            resetWatch()
            return
        }
        if (!authorized(binding)) {
            resetWatch()
            return
        }
        if (watched != binding.identity) {
            val seeded = initialRecord(binding)
            watched = binding.identity
            baseline = true
            failed = 0
            loggedHealth = ""
            // Failed profiles are cleared only when the path identity changes. Their cooldown
            // history survives identity changes on the same path.
            if (failedProfileScope != binding.pathIdentity) {
                failedProfileScope = binding.pathIdentity
                failedProfiles.clear()
            }
            resetHealthyWindow()
            record = seeded
            // The persisted wall-clock retry time is honoured only if 1 to 120,000 ms remain. For
            // example, a stored time 45 s ahead gives retryAt = now + 45,000. A stale value, or
            // one more than two minutes ahead, allows an immediate retry.
            retryAt = SystemClock.elapsedRealtime() + (seeded!!
                .optLong("recovery_retry_wall_ms")
                .minus(System.currentTimeMillis())
                .takeIf { it in 1..<120_001 } ?: 0L)
        }
        // A stored record counts only if it shares the current activation and policy base.
        // Otherwise a fresh initial record replaces it.
        val existing = read(store, binding.policy)?.takeIf {
            sameBase(it, binding.activation, binding.policy)
        }
        val trackedRecord = existing ?: initialRecord(binding)
        record = trackedRecord
        val mutationPending = trackedRecord != null && (
            outstanding(trackedRecord) ||
                !expectedMatchesRuntime(binding, trackedRecord)
            )
        // A failed profile's cooldown applies only while waiting with a mutation pending and the
        // record not blocked. During it, the pending mutation is not retried and health checks run
        // instead.
        val failedProfileCoolingDown = binding.waiting && mutationPending &&
            record?.takeUnless { it.optBoolean("blocked") }?.let { pending ->
                profileCoolingDown(
                    pending.getLong("expected_location"),
                    pending.getLong("expected_server"),
                    pending.getJSONObject("expected_settings_source"),
                )
            } == true
        if (
            mutationPending &&
            !failedProfileCoolingDown &&
            SystemClock.elapsedRealtime() >= retryAt
        ) {
            resetHealthyWindow()
            val pending = record!!
            mutationAttempted = false
            episodeRecovered = false
            if (beginRecovery(binding)) {
                try {
                    reconcilePending(binding, pending)
                } catch (caught: Exception) {
                    traceFailure(caught)
                } finally {
                    finishRecovery()
                    // dynamicFinish runs on the worker after finishRecovery, whether
                    // reconciliation succeeded or threw.
                    TorsaRiaVpnService.worker.execute { service.dynamicFinish(binding) }
                }
                val delayMilliseconds = when {
                    mutationAttempted -> recoveryBackoff(
                        pending.optInt("recovery_streak"),
                        episodeRecovered,
                    )
                    episodeRecovered -> 2_500L
                    else -> 30_000L
                }.let { selected ->
                    if (episodeRecovered) selected
                    else maxOf(selected, 30_000L)
                }
                retryAt = SystemClock.elapsedRealtime() + delayMilliseconds
                // The retry time is persisted only after a mutation was attempted and while the
                // binding is still authorized, so a re-seed (see the seeding block) resumes the
                // same backoff.
                if (mutationAttempted && authorized(binding)) {
                    pending.put(
                        "recovery_retry_wall_ms",
                        System.currentTimeMillis() + delayMilliseconds,
                    )
                    runCatching {
                        write(store, pending)
                    }.onFailure(::traceFailure)
                }
            }
            return
        }
        if (record?.optBoolean("blocked") == true) {
            traceAdmission("mutation_unresolved")
        } else if (mutationPending && !failedProfileCoolingDown) {
            traceAdmission("runtime_unreconciled")
        }
        val dueHealth = SystemClock.elapsedRealtime() >= retryAt &&
            (!mutationPending || failedProfileCoolingDown)
        if (binding.waiting) {
            recoverWhileWaiting(binding, dueHealth)
            return
        }
        if (deferIdleHealth(dueHealth)) return
        val health = health(binding, 2_000, "health")
        if (health == "healthy") {
            baseline = true
            failed = 0
            if (mutationPending) resetHealthyWindow() else observeHealthy(binding)
            // A traffic observation is kept only once health is stable and the screen is off. Any
            // other healthy tick clears it.
            val preserveIdle = stableHealth && !powerManager.isInteractive
            val observation = if (preserveIdle) trafficObservation() else null
            idleTraffic = observation
            lastIdleTraffic = observation
            return
        }
        resetHealthyWindow()
        // Inconclusive results neither count toward the failure streak nor reset the healthy
        // baseline.
        if (health != "failed") {
            failed = 0
            return
        }
        if (!dueHealth) {
            failed = 0
            return
        }
        // Recovery needs a prior healthy baseline and two consecutive "failed" probes. Only then
        // is the longer 6 s confirmation probe spent.
        if (!baseline || ++failed < 2) return
        failed = 0
        traceStage(RecoveryStage.HEALTH_SUSPECTED)
        traceStage(RecoveryStage.HEALTH_CONFIRMATION)
        val confirmation = health(binding, 6_000, "health_confirmation")
        // If the confirmation probe is healthy, the next check is held off 5 s. The streak was
        // already reset.
        if (confirmation == "healthy") {
            baseline = true
            retryAt = SystemClock.elapsedRealtime() + 5_000
            return
        }
        if (confirmation != "failed") return
        val pending = record ?: return
        mutationAttempted = false
        episodeRecovered = false
        if (!beginRecovery(binding)) return
        try {
            recover(binding, pending)
            traceStage(RecoveryStage.COMPLETE)
        } catch (_: HealthRecovered) {
            baseline = true
            episodeRecovered = true
            try {
                store.appendDiagnostic(
                    "dynamic_config stage=health_prepatch result=healthy_abort",
                )
            } catch (_: Throwable) {
            }
        } catch (_: HealthInconclusive) {
            try {
                store.appendDiagnostic(
                    "dynamic_config stage=health_prepatch result=inconclusive_abort",
                )
            } catch (_: Throwable) {
            }
        } catch (caught: Exception) {
            traceFailure(caught)
        } finally {
            finishRecovery()
            TorsaRiaVpnService.worker.execute { service.dynamicFinish(binding) }
        }
        // Here the floor is 10 s, unlike the 30 s floor for pending reconciliation.
        val delayMilliseconds = if (mutationAttempted) {
            recoveryBackoff(
                pending.optInt("recovery_streak"),
                episodeRecovered,
            )
        } else if (episodeRecovered) {
            2_500L
        } else {
            10_000L
        }
        retryAt = SystemClock.elapsedRealtime() + delayMilliseconds
        if (mutationAttempted && authorized(binding)) {
            pending.put(
                "recovery_retry_wall_ms",
                System.currentTimeMillis() + delayMilliseconds,
            )
            runCatching {
                write(store, pending)
            }.onFailure(::traceFailure)
        }
    }

    private fun traceAdmission(result: String) {
        val now = SystemClock.elapsedRealtime()
        // The same admission reason is logged at most once per 60 s. A different reason logs at
        // once.
        if (
            admissionNote == result &&
            now - admissionNoteAt < 60_000
        ) {
            return
        }
        admissionNote = result
        admissionNoteAt = now
        try {
            store.appendDiagnostic(
                "dynamic_config stage=admission result=blocked reason=$result",
            )
        } catch (_: Throwable) {
        }
    }

    companion object {
        private val protocols = setOf(
            "vless",
            "vless-2410",
            "trojan",
            "trojan-2901",
            "shadowsocks-2022",
            "outline",
            "hysteria2",
            "wg",
            "amnezia-wg-2",
        )
    }
}
