package net.torsaria.mobile

import android.os.SystemClock
import androidx.core.net.toUri
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONObject

internal data class DynamicActivation(val credentialRef: String)

internal class DynamicCredentialMissingException : IllegalStateException("Учетные данные для конфигурации недоступны.")

internal class DynamicConfigController(
    private val privateStore: PrivateStore,
    private val accountClient: DynamicAccountClient = DynamicAccountClient(
        BuildConfig.ACCOUNT_ISOLATED_BASE.toUri(),
        BuildConfig.ACCOUNT_ISOLATED_HASHES.split(';')
            .filter { it.isNotBlank() }
            .associate { entry ->
                entry.substringBefore('=').lowercase(Locale.ROOT) to entry.substringAfter('=').lowercase(Locale.ROOT)
            }
    ),
    private val now: () -> Long = { SystemClock.elapsedRealtime() }
) {
    data class Binding(
        val activation: JSONObject,
        val payload: JSONObject,
        val operation: Long,
        val network: Long,
        val epoch: Long,
        val physical: Long,
        val port: Int,
        val credentialGeneration: Long = DynamicAccountClient.credentialGeneration(),
        val recoveryDeadline: Long = Long.MAX_VALUE,
        val phaseDeadline: Long = Long.MAX_VALUE,
        val liveDeadline: Long = Long.MAX_VALUE,
        val wait: Long = 0L,
        val waitPath: String = ""
    ) {
        val pathIdentity: String get() = "${activation.optLong("generation")}:${activation.optString("sha256")}:$operation:$network:$epoch:$physical"
        /**
         * pathIdentity leaves out wait, so two bindings differing only in wait share a path but
         * not an identity.
         */
        val identity: String get() = "$pathIdentity:$wait"
        val policy: JSONObject get() = payload.getJSONObject("dynamic_config")
        val waiting: Boolean get() = wait != 0L
    }

    companion object {
        /**
         * Shared by all controller instances, so ledger reads and writes from every instance are
         * serialized.
         */
        private val storageGate = Any()
        private val digest = Regex("[a-f0-9]{64}")
        private val variantIds = setOf("vless-2410", "vless-reality", "vless-grpc", "vless-xhttp", "hysteria2")
        private val recoveryBudgetFields = listOf("recovery_streak", "recovery_retry_wall_ms", "episodes")

        private fun accountRuntimeSettled(store: PrivateStore, record: JSONObject): Boolean = synchronized(storageGate) {
            val current = store.secretGetCached("dynamic-runtime-v2", 8 * 1024 * 1024)
            // With no v2 ledger, the account counts as settled only if no v1 record is waiting for
            // migration.
            if (current == null) {
                store.secretGet("dynamic-runtime-v1", 8 * 1024 * 1024) == null
            } else {
                val ledger = JSONObject(current)
                val entries = ledger.getJSONObject("entries")
                require(ledger.getInt("schema") == 1 && entries.length() <= 32)
                entries.keys().forEach { key ->
                    val saved = entries.getJSONObject(key)
                    validateRecord(saved)
                    require(key == namespace(saved))
                }
                // A namespace with no ledger entry counts as settled.
                entries.optJSONObject(namespace(record))?.let { !outstanding(it) } ?: true
            }
        }

        private fun armIdForVariant(record: JSONObject, variant: String?): String? {
            val selected = variant ?: return null
            val arms = record.optJSONObject("variant_arm_ids") ?: return null
            // Arm ids that are empty or longer than 64 characters give null.
            return arms.optString(selected).takeIf { it.length in 1..64 }
        }

        /**
         * Falls back to template_sha256 when base_template_sha256 is absent or empty.
         */
        private fun baseTemplate(record: JSONObject): String = record.optString("base_template_sha256").ifEmpty { record.getString("template_sha256") }

        fun canonicalVariantId(record: JSONObject): String {
            val id = record.optString("id")
            if (id in variantIds) {
                return id
            }
            val protocol = record.optString("protocol")
            val candidateSettings = record.optJSONObject("settings_body")
            if (protocol == "vless-2410" || protocol == "hysteria2") {
                return protocol
            }
            // xhttp is checked before grpc, so a record with both flags maps to vless-xhttp.
            if (protocol == "vless" && candidateSettings?.optBoolean("use_xhttp") == true) {
                return "vless-xhttp"
            }
            if (protocol == "vless" && candidateSettings?.optBoolean("use_grpc") == true) {
                return "vless-grpc"
            }
            if (protocol == "vless") {
                return "vless-reality"
            }
            // Unknown protocols pass through unchanged, including an empty string.
            return protocol
        }

        fun copy(record: JSONObject): JSONObject = DynamicConfigTransport.copy(record)

        private fun copyRecoveryBudget(target: JSONObject, source: JSONObject) {
            recoveryBudgetFields.forEach { field ->
                if (source.has(field)) {
                    // Fields missing from the source are removed, so the target's budget matches
                    // the source exactly.
                    target.put(field, source.get(field))
                } else {
                    target.remove(field)
                }
            }
        }

        // Accepts only whole numbers that are exactly representable as a JSON (double) integer.
        private fun id(value: Any?): Long? {
            val raw = value as? Number ?: return null
            val amount = raw.toLong()
            // Rejects fractions and values beyond 2^53 - 1: 1.5 truncates to 1, and 1.0 != 1.5, so
            // it returns null; zero and negatives are also null.
            return amount.takeIf { amount.toDouble() == raw.toDouble() && amount in 1..9_007_199_254_740_991L }
        }

        private fun ledger(store: PrivateStore, expected: JSONObject? = null): JSONObject {
            val current = store.secretGetCached("dynamic-runtime-v2", 8 * 1024 * 1024)
            if (current != null) {
                val loaded = JSONObject(current)
                val entries = loaded.getJSONObject("entries")
                require(loaded.getInt("schema") == 1 && entries.length() <= 32)
                entries.keys().forEach { key ->
                    val record = entries.getJSONObject(key)
                    validateRecord(record)
                    require(key == namespace(record))
                }
                return loaded
            }
            val result = JSONObject().put("schema", 1).put("entries", JSONObject())
            store.secretGet("dynamic-runtime-v1", 8 * 1024 * 1024)?.let { oldValue ->
                val migrated = JSONObject(oldValue)
                // The caller's policy is used only when both id and credential_ref match the v1
                // record; otherwise it is rebuilt from the stored snapshot.
                val matchingExpected = expected?.takeIf {
                    migrated.optString("id") == it.getString("id") &&
                        migrated.optString("credential_ref") == it.getString("credential_ref")
                }
                val policy = matchingExpected ?: run {
                    val storedPolicy = JSONObject()
                        .put("generation", migrated.getLong("generation"))
                        .put("sha256", migrated.getString("sha256"))
                        .put("relativePath", migrated.getString("relative_path"))
                    val snapshot = policy(store.loadSnapshot(storedPolicy)) ?: error("Динамический конфиг недоступен")
                    require(sameBase(migrated, storedPolicy, snapshot))
                    snapshot
                }
                migrated.put("config_id", policy.getLong("config_id"))
                    .put("paid_option_id", policy.opt("paid_option_id") ?: JSONObject.NULL)
                    .put("record_revision", 1)
                // A migrated record starts unsettled, so outstanding() reports it until it is
                // marked settled.
                migrated.put("account_runtime_settled", false)
                validateRecord(migrated)
                result.getJSONObject("entries").put(namespace(migrated), migrated)
            }
            // The v2 ledger is written before v1 is deleted. If the delete fails, the next call
            // finds v2 and never migrates v1 again.
            persistLedger(store, result)
            store.secretDeleteVerified("dynamic-runtime-v1")
            return result
        }

        private fun markIntentNotSent(
            store: PrivateStore,
            binding: Binding,
            nonce: String,
            freshRecoveryBudget: JSONObject?
        ): JSONObject? = synchronized(storageGate) {
            val workingLedger = ledger(store, binding.policy)
            val key = namespace(binding.policy)
            val saved = workingLedger.getJSONObject("entries").optJSONObject(key) ?: return@synchronized null
            // Acts only on a blocked entry whose pending nonce matches; any other state returns
            // null and writes nothing.
            if (!saved.optBoolean("blocked") || saved.optString("pending_nonce") != nonce) {
                return@synchronized null
            }
            freshRecoveryBudget?.let { copyRecoveryBudget(saved, it) }
            saved.put("pending_not_sent", true)
            // addExact throws on overflow instead of wrapping the revision.
            saved.put("record_revision", Math.addExact(saved.getLong("record_revision"), 1L))
            persistLedger(store, workingLedger)
            copy(saved)
        }

        private fun namespace(record: JSONObject): String {
            val credentialReference = record.getString("credential_ref")
            require(digest.matches(credentialReference) && id(record.opt("config_id")) != null)
            val paidOption = id(record.opt("paid_option_id"))
            // paid_option_id must be absent, JSON null or exactly 4; any other value fails the
            // require.
            require(record.opt("paid_option_id") == null || record.isNull("paid_option_id") || paidOption == 4L)
            // The same credential and config_id yield different keys for paid option 4 and
            // ordinary records.
            val valueNamespace = if (paidOption == 4L) "paid:4" else "ordinary"
            val text = "$credentialReference:$valueNamespace:${record.getLong("config_id")}"
            // Ledger keys are the SHA-256 hex digest of the namespace text.
            return MessageDigest.getInstance("SHA-256")
                .digest(text.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
        }

        private fun outstanding(record: JSONObject): Boolean = record.optBoolean("blocked") || !record.getBoolean("account_runtime_settled")

        private fun persistLedger(store: PrivateStore, ledger: JSONObject) {
            val entries = ledger.getJSONObject("entries")
            // Every entry is checked for its schema, key and the 32-entry cap before writing; one
            // bad entry throws and nothing is stored.
            require(ledger.getInt("schema") == 1 && entries.length() <= 32)
            entries.keys().forEach { key ->
                val record = entries.getJSONObject(key)
                validateRecord(record)
                require(key == namespace(record))
            }
            store.secretSetVerifiedCached("dynamic-runtime-v2", ledger.toString(), 8 * 1024 * 1024)
        }
    }

    private val credentialLock = Any()
    private val storageLock = Any()

    private var relayCandidateIndex = 0

    private var crashAbandonmentHandled = false

    private var activeEvent: String? = null

}
