package net.torsaria.mobile

import android.content.Context
import android.os.PowerManager
import android.os.SystemClock
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.math.min

internal class DynamicConfigController(context: Context, private val service: TorsaRiaVpnService) {
    internal class HealthInconclusive : Exception()
    internal class HealthRecovered : Exception()
    internal class MutationUnresolved : Exception("Account mutation visibility is unresolved")

    private val account = DynamicAccountClient(context)
    internal val store = PrivateStore(context)
    private val powerManager = context.getSystemService(PowerManager::class.java)
    private val executor = Executors.newSingleThreadScheduledExecutor()
    private val scheduleGate = Any()
    private var watched = ""
    private var healthPacing = "fast"
    private val waitMutations = LinkedHashMap<String, Int>()
    private var failedProfileScope = ""
    private val failedProfiles = LinkedHashMap<String, Long>()
    private var admissionNote = ""
    private var loggedHealth = ""

    @Volatile
    private var stopped = false
    private var recoveryInProgress = false

    private var mutationAttempted = false
    private var record: JSONObject? = null
    private var recoveryStage = RecoveryStage.IDLE
    private var failed = 0
    private var retryAt = 0L
    private var admissionNoteAt = 0L
    private var baseline = false
    private var episodeRecovered = false
    private var healthTask: ScheduledFuture<*>? = null
    private var healthySince = 0L
    private var idleHealthPacing = false
    private var idleTraffic: TrafficObservation? = null
    private var lastHealthyAt = 0L
    private var lastIdleTraffic: TrafficObservation? = null
    private var stableHealth = false
    private var unloggedHealthyRounds = 0

    private fun apply(
        binding: Binding,
        base: JSONObject,
        target: JSONObject,
        locationId: Long,
        serverId: Long,
        healthGate: Boolean = true,
    ): JSONObject {
        check(binding)
        val policy = binding.payload
        val transport = target.getJSONObject("transport")
        val sha256 = binding.activation.getString("sha256")
        variant(policy, target, transport, locationId, serverId, sha256)
        traceStage(RecoveryStage.ACCOUNT_READ)
        val current = row(binding)
        expect(current, base)
        check(binding)
        // The row already matches the target, so no PATCH or health probe is made and the current
        // transport is returned.
        if (
            location(current) == locationId &&
            server(current) == serverId &&
            DynamicConfigTransport.settingsSourceEqual(
                DynamicConfigTransport.settingsSource(current),
                target.getJSONObject("settings_source"),
            )
        ) {
            return DynamicConfigTransport.transport(current)
        }
        // Paid accounts take a single server_id and use the paid-options path. Others take a
        // one-element server_ids array.
        val body = copy(target.getJSONObject("settings_body")).put("location_id", locationId).apply {
            if (paid(binding)) {
                put("server_id", serverId)
            } else {
                put("server_ids", JSONArray().put(serverId))
            }
        }
        val prefix = if (paid(binding)) "paid-options/4/configs" else "configs"

        // The health probe runs only before the first PATCH of an episode. A waiting binding
        // counts as failed without probing. With healthGate off, every outcome falls through to
        // the PATCH.
        if (!mutationAttempted) {
            traceStage(RecoveryStage.HEALTH_PREPATCH)
            // healthy aborts with HealthRecovered and inconclusive aborts with HealthInconclusive.
            // failed marks the binding's current profile, not the target, then still proceeds to
            // the PATCH.
            when (if (binding.waiting) "failed" else health(binding, 6_000, "health_prepatch")) {
                "healthy" -> {
                    if (healthGate) throw HealthRecovered()
                }
                "failed" ->
                    if (healthGate) {
                        markProfileFailed(
                            binding.policy.getLong("location_id"),
                            binding.policy.getLong("server_id"),
                            binding.policy.getJSONObject("settings_source"),
                        )
                    }

                "inconclusive" ->
                    if (healthGate) {
                        throw HealthInconclusive()
                    }
            }
        }
        check(binding)
        traceStage(RecoveryStage.PATCH_INTENT)
        // This copy is taken before any pending_* field is added, so a rollback restores the
        // record as it was before the intent. intentBase is null once a mutation was already
        // attempted.
        val unchanged = copy(base)
        val priorMutationAttempted = mutationAttempted
        val intentBase = if (priorMutationAttempted) null else unchanged
        // Charged before the intent is written, so the streak and retry time are persisted
        // together with the intent.
        chargeEpisode(base)
        val token = UUID.randomUUID().toString()
        base.remove("pending_not_sent")
        base.put("pending_nonce", token)
        base.put("pending_variant_id", target.opt("id") ?: JSONObject.NULL)
        base.put("pending_location", locationId)
        base.put("pending_server", serverId)
        base.put("pending_settings_source", copy(target.getJSONObject("settings_source")))
        base.put("pending_at_ms", System.currentTimeMillis())
        base.put("blocked", true)

        // Restores the mutation flag and records the intent as not sent. The stored record must
        // still belong to the same activation and policy, or the call fails.
        fun rememberNoMutation() {
            mutationAttempted = priorMutationAttempted
            val settled = markIntentNotSent(store, binding, token, intentBase)
                ?: throw IllegalStateException("Подключение изменилось")
            if (!sameBase(settled, binding.activation, binding.policy)) {
                throw IllegalStateException("Подключение изменилось")
            }
            replaceRecord(base, settled)
        }

        // The pending intent is persisted before the PATCH is sent; if that fails, the record is rolled back.
        try {
            write(store, base)
        } catch (error: Exception) {
            // If the intent could not be persisted, try to mark it not sent. Fall back to the
            // untouched copy when that also fails or the stored record now belongs to another
            // activation or policy.
            val intent =
                kotlin.runCatching {
                    markIntentNotSent(store, binding, token, intentBase)
                }.getOrNull()
            val recovered =
                when {
                    intent == null -> unchanged
                    sameBase(intent, binding.activation, binding.policy) -> intent
                    else -> null
                } ?: unchanged
            replaceRecord(base, recovered)
            mutationAttempted = priorMutationAttempted
            throw error
        }
        traceStage(RecoveryStage.PATCH)
        val mutationResult = runCatching {
            request(
                binding,
                "PATCH",
                "$prefix/${binding.policy.getLong("config_id")}/settings",
                body,
                onRequestNotApplied = ::rememberNoMutation,
                onPendingBoundary = {
                    check(binding)
                    chargeEpisode(base)
                    val persisted = rearmIntent(store, binding, token, base)
                    replaceRecord(base, persisted)
                },
            )
        }
        val activationError = mutationResult.exceptionOrNull()
        if (activationError != null) {
            traceFailure(activationError)
        }
        if (mutationResult.exceptionOrNull() is DynamicAccountClient.RequestNotApplied) {
            rememberNoMutation()
        }
        // Readback ignores the binding's own deadline so a sent PATCH can still be verified.
        // Authorization is still checked on every step.
        val verificationBinding = binding.copy(deadline = Long.MAX_VALUE)
        check(verificationBinding)
        traceStage(RecoveryStage.READBACK_WAIT)
        // Short pause before reading the change back, bounded by the binding's deadline.
        val end = min(SystemClock.elapsedRealtime() + 1_200, service.dynamicDeadline(verificationBinding))
        while (SystemClock.elapsedRealtime() < end) {
            check(verificationBinding)
            Thread.sleep(50)
        }
        check(verificationBinding)
        traceStage(RecoveryStage.READBACK)
        val readback = row(verificationBinding)
        traceStage(RecoveryStage.READBACK_VERIFY)
        // The request never left, so the server row must still equal the base record. Pending
        // fields are cleared and persisted before the original RequestNotApplied, or a
        // RequestNotSent, is rethrown.
        if (base.optBoolean("pending_not_sent")) {
            expect(readback, base)
            clearPending(base)
            write(store, base)
            throw (mutationResult.exceptionOrNull() as? DynamicAccountClient.RequestNotApplied
                ?: DynamicAccountClient.RequestNotSent()
            )
        }
        val readbackSource = DynamicConfigTransport.settingsSource(readback)
        val locationMatch = location(readback) == locationId && server(readback) == serverId
        val sourceMatch =
            DynamicConfigTransport.settingsSourceEqual(
                readbackSource,
                target.getJSONObject("settings_source"),
            )
        // On mismatch the readback is compared with the base record, which may throw. Otherwise
        // the change is left unresolved and the stored intent stays blocked.
        if (!locationMatch || !sourceMatch) {
            val result = if (!locationMatch) "location_mismatch" else "settings_mismatch"
            kotlin.runCatching {
                store.appendDiagnostic("dynamic_config stage=readback_verify result=$result")
            }
            expect(readback, base)
            kotlin.runCatching {
                store.appendDiagnostic("dynamic_config stage=readback_verify result=pending_visibility")
            }
            throw MutationUnresolved()
        }
        traceStage(RecoveryStage.TRANSPORT)
        val actual = DynamicConfigTransport.transport(readback)
        traceStage(RecoveryStage.MAPPING)
        // The transport actually reported by the server is revalidated against the payload before
        // it is recorded as expected.
        variant(binding.payload, target, actual, locationId, serverId, binding.activation.getString("sha256"))
        clearPending(
            base.put("expected_transport", actual)
                .put("expected_settings_source", readbackSource)
                .put("expected_variant_id", target.opt("id") ?: JSONObject.NULL)
                .put("expected_location", locationId)
                .put("expected_server", serverId)
                .put("blocked", false)
                .put("account_runtime_settled", false)
        )
        traceStage(RecoveryStage.PERSIST)
        write(store, base)
        return actual
    }

    /**
     * Runs under the service lifecycle gate, so recoveryInProgress is set only while the binding
     * is still current.
     */
    private fun beginRecovery(binding: Binding): Boolean =
        synchronized(TorsaRiaVpnService.lifecycleGate) {
            current(binding).also { active ->
                if (active) {
                    recoveryInProgress = true
                }
            }
        }

    /**
     * Runs once per mutation episode. The stored streak is clamped to 0..5, incremented, and
     * capped at 5: a stored 5 stays 5, a stored -3 becomes 1. Episodes are reset.
     */
    private fun chargeEpisode(state: JSONObject) {
        if (mutationAttempted) {
            return
        }
        val next = state.optInt("recovery_streak").coerceIn(0, 5) + 1
        val streak = if (next <= 5) next else 5
        state.put("recovery_streak", streak)
            .put("recovery_retry_wall_ms", System.currentTimeMillis() + recoveryBackoff(streak, false))
        state.remove("episodes")
        mutationAttempted = true
    }

    private fun check(binding: Binding) {
        // Throws IllegalStateException when the binding is stale or its account is no longer
        // authorized. It is called around every network and storage step.
        check(authorized(binding)) { "Динамическое восстановление отменено" }
    }

    private fun clearPending(state: JSONObject) {
        state.put("blocked", false)
        for (key in listOf(
            "pending_variant_id",
            "pending_location",
            "pending_server",
            "pending_settings_source",
            "pending_at_ms",
            "pending_nonce",
            "pending_not_sent",
        )) {
            state.remove(key)
        }
    }

    private fun current(binding: Binding): Boolean = !stopped && service.dynamicIsCurrent(binding)

    private fun authorized(binding: Binding): Boolean =
        current(binding) && account.isAuthorized(binding.policy.getString("id"), binding.policy.getString("credential_ref"))

    /**
     * The capture runs on the service worker. On timeout after 2 s or on failure, the task is
     * cancelled without interrupting and the error is rethrown.
     */
    private fun capture(): Binding {
        val future = TorsaRiaVpnService.worker
            .submit(Callable { service.dynamicCapture() })
        try {
            return future.get(2, TimeUnit.SECONDS)
        } catch (error: Exception) {
            future.cancel(false)
            throw error
        }
    }

    companion object {
        private const val HEALTH_INTERVAL_SECONDS = 5L
        private const val HEALTH_OBSERVATION_GAP_MS = 15_000L
        private const val IDLE_HEALTH_INTERVAL_MS = 60_000L
        private const val BUSY_HEALTH_INTERVAL_MS = 20_000L
        private const val SWITCH_COMPLETION_GRACE_MS = 2_000L
        private const val MAX_RECOVERY_BACKOFF_MS = 120_000L
        private val recoveryBudgetFields = listOf("recovery_streak", "recovery_retry_wall_ms", "episodes")
        /**
         * 5 × 60 × 1000 = 300000 ms.
         */
        private const val FAILED_PROFILE_COOLDOWN_MS = 5L * 60L * 1000L
        private const val WAIT_MUTATION_EPISODES = 2
        private const val WAIT_SCOPES = 16
        private const val MAX_DISCOVERED_SERVERS = 8
        private const val MAX_RECORD = 8 * 1024 * 1024
        private const val MAX_RECORDS = 32
        private const val LEGACY_RECORD = "dynamic-runtime-v1"
        private const val RECORD = "dynamic-runtime-v2"
        private val storageGate = Any()
        private val digest = Regex("[a-f0-9]{64}")
        private val protocols = setOf("vless", "vless-2410", "trojan", "trojan-2901",
            "shadowsocks-2022", "outline", "hysteria2", "wg", "amnezia-wg-2")
        internal val udpProtocols = setOf("hysteria2", "wg", "amnezia-wg-2")
        private const val UDP_VARIANT = "hysteria2"
        private val variantIds = setOf("vless-2410", "vless-reality", "vless-grpc", "vless-xhttp", "hysteria2")
        private const val STABLE_HEALTH_WINDOW_MS = 60_000L
        private var outcomeSeq = 0L
        private val outcomeLock = Any()
        private var outcomeInstanceId = UUID.randomUUID().toString()
        private val recentOutcomes = ArrayDeque<String>()
    }
}
