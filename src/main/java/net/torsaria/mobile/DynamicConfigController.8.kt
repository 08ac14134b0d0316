package net.torsaria.mobile

import org.json.JSONArray
import org.json.JSONObject

internal class DynamicConfigController {

    companion object {
        private var outcomeSeq = 0L
        private val storageGate = Any()
        private val digest = Regex("[a-f0-9]{64}")
        private val variantIds = setOf("vless-2410", "vless-reality", "vless-grpc", "vless-xhttp", "hysteria2")
        private val outcomeLock = Any()
        private var outcomeInstanceId: String? = null
        private val recentOutcomes = ArrayDeque<JSONObject>()

        /** Настройки варианта по id; текущий runtime-вариант берётся из самой политики. */
        private fun plan(payload: JSONObject, variantId: String?): JSONObject {
            val policy = policy(payload) ?: throw IllegalStateException("Динамический конфиг недоступен")
            // Also matches when both are null. In that case the plan is built from the policy's
            // own top-level fields, not from variants.
            if (variantId == runtimeVariant(policy)) {
                val plan = JSONObject().put("id", variantId ?: JSONObject.NULL)
                    .put("candidates", payload.getJSONArray("candidates"))
                for (key in listOf(
                    "protocol", "settings_body", "settings_source", "transport", "patches", "template_sha256"
                )) {
                    plan.put(key, policy.get(key))
                }
                return copy(plan)
            }
            val variants = policy.optJSONArray("variants") ?: JSONArray()
            // The id must match exactly one entry. No match or a duplicate id both throw.
            return (0 until variants.length()).map { variants.getJSONObject(it) }
                .singleOrNull { it.getString("id") == variantId }
                ?.let { copy(it) }
                ?: throw IllegalStateException("Настройки динамического конфига изменились")
        }

        /** Предпочтения действуют, если их класс сети совпадает с текущим или текущий неизвестен. */
        private fun preferencesMatchNetwork(policy: JSONObject, networkClass: String?): Boolean {
            // An empty or absent preference applies on every network.
            val preferred = policy.optString("preferred_network_class").takeIf { it.isNotEmpty() } ?: return true
            // A null, empty or "unknown" current class also counts as a match.
            val current = networkClass?.takeIf { it.isNotEmpty() && it != "unknown" } ?: return true
            return preferred == current
        }

        private fun preferredLocations(policy: JSONObject, networkClass: String?): List<Long> {
            if (!preferencesMatchNetwork(policy, networkClass)) {
                return emptyList()
            }
            val array = policy.optJSONArray("preferred_locations") ?: return emptyList()
            val locations = ArrayList<Long>(16)
            val seen = HashSet<Long>()
            // Reads at most 32 entries and keeps at most 16 distinct ids. Entries for which id()
            // gives null are skipped.
            for (i in 0 until minOf(array.length(), 32)) {
                val location = id(array.opt(i))
                if (location != null && seen.add(location)) {
                    locations.add(location)
                    if (locations.size >= 16) {
                        return locations
                    }
                }
            }
            return locations
        }

        private fun preferredVariants(policy: JSONObject, networkClass: String?): List<String> {
            if (!preferencesMatchNetwork(policy, networkClass)) {
                return emptyList()
            }
            val array = policy.optJSONArray("preferred_variants") ?: return emptyList()
            val variants = ArrayList<String>(5)
            val seen = HashSet<String>()
            // Reads at most 16 entries. Unknown and repeated ids are dropped, and there are only 5
            // known ids, so 5 is the full set.
            for (i in 0 until minOf(array.length(), 16)) {
                val variant = array.optString(i)
                if (variantIds.contains(variant) && seen.add(variant)) {
                    variants.add(variant)
                    if (variants.size >= 5) {
                        return variants
                    }
                }
            }
            return variants
        }

        private fun read(store: PrivateStore, payload: JSONObject): JSONObject? = synchronized(storageGate) {
            ledger(store, payload).getJSONObject("entries").optJSONObject(namespace(payload))?.let { copy(it) }
        }

        private fun rearmIntent(store: PrivateStore, binding: Binding, nonce: String, budget: JSONObject): JSONObject =
            synchronized(storageGate) {
                val ledger = ledger(store, binding.policy)
                val record = ledger.getJSONObject("entries").getJSONObject(namespace(binding.policy))
                // Re-arming needs the same activation and policy, a blocked record, and the nonce
                // it was blocked with. Anything else means the connection changed under us.
                if (!sameBase(record, binding.activation, binding.policy) ||
                    !record.optBoolean("blocked") ||
                    record.optString("pending_nonce") != nonce
                ) {
                    throw IllegalStateException("Подключение изменилось")
                }
                // A re-armed record no longer carries the not-sent mark from the previous attempt.
                record.remove("pending_not_sent")
                copyRecoveryBudget(record, budget)
                // addExact throws ArithmeticException at Long.MAX_VALUE instead of wrapping back
                // to an older-looking revision.
                record.put("record_revision", Math.addExact(record.getLong("record_revision"), 1L))
                persistLedger(store, ledger)
                copy(record)
            }

        /** Хранит не более восьми последних исходов. */
        private fun recordOutcome(
            armId: String?,
            variantId: String?,
            locationId: Long,
            succeeded: Boolean,
            elapsedMs: Long,
            tcpBlocked: Boolean = false,
            icmpReachable: Boolean = false,
            networkClass: String? = null
        ) {
            synchronized(outcomeLock) {
                // Increments under the lock, so seq gives the order of outcomes in this process.
                outcomeSeq += 1L
                val outcome = JSONObject().put("instance_id", outcomeInstanceId)
                    .put("seq", outcomeSeq).put("arm_id", armId ?: JSONObject.NULL)
                    .put("variant_id", variantId ?: JSONObject.NULL).put("location_id", locationId)
                    .put("succeeded", succeeded)
                    .put("elapsed_ms", elapsedMs.coerceIn(1L, 60000L)).put("tcp_blocked", tcpBlocked)
                    .put("icmp_reachable", icmpReachable)
                    .put("network_class", networkClass ?: JSONObject.NULL)
                // Drops the oldest entries first, so at most 8 remain after the add.
                while (recentOutcomes.size >= 8) {
                    recentOutcomes.removeFirst()
                }
                recentOutcomes.addLast(outcome)
            }
        }

        private fun replaceRecord(target: JSONObject, source: JSONObject) {
            // Takes a snapshot of the keys before removing them, so the iterator is not changed
            // during the loop. The target object stays the same instance.
            for (key in target.keys().asSequence().toList()) {
                target.remove(key)
            }
            for (key in source.keys()) {
                target.put(key, source.get(key))
            }
        }

        /**
         * Any non-string value, JSON null included, gives null.
         */
        private fun runtimeVariant(policy: JSONObject): String? = policy.opt("runtime_variant_id") as? String

        /** Запись относится к той же активации и политике. */
        private fun sameBase(record: JSONObject, activation: JSONObject, policy: JSONObject): Boolean =
            record.optLong("generation") == activation.optLong("generation") &&
                record.optString("sha256") == activation.optString("sha256") &&
                record.optString("relative_path") == activation.optString("relativePath") &&
                record.optString("credential_ref") == policy.optString("credential_ref") &&
                record.optString("id") == policy.optString("id") &&
                record.optString("template_sha256") == baseTemplate(policy)

        /** Для wireguard хеширует транспорт целиком, иначе протокол, settings и известные поля streamSettings. */
        private fun transportProof(transport: JSONObject): String {
            // Wireguard hashes the whole transport. Other protocols hash only the listed
            // streamSettings keys, so any other key has no effect on the proof.
            val canonical = if (transport.optString("protocol") == "wireguard") {
                copy(transport)
            } else {
                val streamSettings = JSONObject()
                val source = transport.optJSONObject("streamSettings")
                for (key in listOf(
                    "network", "security", "tlsSettings", "realitySettings", "grpcSettings", "xhttpSettings",
                    "splithttpSettings", "wsSettings", "httpupgradeSettings", "httpSettings", "kcpSettings",
                    "quicSettings", "tcpSettings", "rawSettings", "hysteriaSettings", "finalmask"
                )) {
                    if (source != null && source.has(key)) {
                        streamSettings.put(key, source.get(key))
                    }
                }
                // A missing protocol or settings becomes JSON null, so the canonical shape is the
                // same either way.
                JSONObject().put("protocol", transport.opt("protocol") ?: JSONObject.NULL)
                    .put("settings", transport.opt("settings") ?: JSONObject.NULL)
                    .put("streamSettings", streamSettings)
            }
            return sha256(DynamicConfigTransport.canonical(canonical).toByteArray(Charsets.UTF_8))
        }

        private fun validateRecord(record: JSONObject) {
            require(record.getInt("schema") == 1 && record.getLong("record_revision") > 0L)
            namespace(record)
            require(digest.matches(record.getString("sha256")))
            require(digest.matches(record.getString("template_sha256")))
            require(record.get("account_runtime_settled") is Boolean)
            // An absent "blocked" is allowed and means not blocked.
            require(record.opt("blocked").let { it == null || it is Boolean })
            require(id(record.opt("expected_location")) != null && id(record.opt("expected_server")) != null)
            record.getJSONObject("expected_transport")
            record.getJSONObject("expected_settings_source")
            // The pending fields are required only while the record is blocked.
            if (record.optBoolean("blocked")) {
                require(id(record.opt("pending_location")) != null && id(record.opt("pending_server")) != null)
                // The nonce must be 1 to 128 characters.
                require(record.getString("pending_nonce").length in 1..128)
                record.getJSONObject("pending_settings_source")
                require(record.opt("pending_not_sent").let { it == null || it is Boolean })
            }
        }

        /** Собирает выбор для другого варианта и заново считает его runtime-дайджест. */
        private fun variant(
            payload: JSONObject,
            option: JSONObject,
            transport: JSONObject,
            locationId: Long,
            serverId: Long,
            nonce: String
        ): JSONObject {
            val policy = policy(payload) ?: throw IllegalStateException("Динамический конфиг недоступен")
            val request = copy(payload)
                .put("candidates", JSONArray(option.getJSONArray("candidates").toString()))
            val dynamicConfig = copy(policy)
            for (key in listOf(
                "protocol", "settings_body", "settings_source", "transport", "patches", "template_sha256"
            )) {
                dynamicConfig.put(key, option.get(key))
            }
            val selected = DynamicConfigTransport.replace(request, dynamicConfig, transport)
            // These fields are set after replace() and override what the option supplied.
            // runtime_changed is what makes journal() report this config.
            dynamicConfig.put("transport", copy(transport)).put("location_id", locationId).put("server_id", serverId)
                .put("runtime_changed", true).put("base_template_sha256", baseTemplate(policy))
                .put("runtime_variant_id", option.opt("id") ?: JSONObject.NULL)
            val settingsBody = copy(dynamicConfig.getJSONObject("settings_body")).put("location_id", locationId)
            val paidOptionId = id(dynamicConfig.opt("paid_option_id"))
            // Paid option 4 takes a single server_id. Every other value, including a missing one,
            // takes a one-element server_ids array.
            if (paidOptionId == 4L) {
                settingsBody.put("server_id", serverId)
            } else {
                settingsBody.put("server_ids", JSONArray().put(serverId))
            }
            dynamicConfig.put("settings_body", settingsBody)
            val selection = selected.getJSONObject("selection")
            val baseDigest = policy.optString("base_runtime_digest_v1")
            // Keeps the policy's base digest once it is set. Only the first switch takes it from
            // the selection, so later switches keep that first base value.
            dynamicConfig.put(
                "base_runtime_digest_v1",
                baseDigest.ifEmpty { selection.getString("runtime_digest_v1") }
            )
            // The fields are a fixed label, the nonce and the transport proof, joined by newlines.
            // Changing the label, the order or the separator changes every runtime digest.
            val bytes = "torsaria-dynamic-runtime-v1\n$nonce\n${transportProof(transport)}"
                .toByteArray(Charsets.UTF_8)
            selection.put("runtime_digest_v1", sha256(bytes))
            selected.put("dynamic_config", dynamicConfig)
            return selected
        }

        /** Запись проходит, только если ревизия совпадает с сохранённой. */
        fun write(store: PrivateStore, record: JSONObject): JSONObject = synchronized(storageGate) {
            val ledger = ledger(store)
            val entries = ledger.getJSONObject("entries")
            val namespace = namespace(record)
            // Optimistic check: the stored revision must equal the caller's. A missing entry for
            // this namespace throws instead of creating one.
            if (entries.getJSONObject(namespace).getLong("record_revision") != record.getLong("record_revision")) {
                throw IllegalStateException("Подключение изменилось")
            }
            val updated = copy(record)
                .put("record_revision", Math.addExact(record.getLong("record_revision"), 1L))
            entries.put(namespace, updated)
            persistLedger(store, ledger)
            // Puts the new revision back into the caller's record, so the next write with the same
            // object passes the check. Returns that record.
            record.put("record_revision", updated.getLong("record_revision"))
        }

        internal fun journal(payload: JSONObject?): JSONObject? {
            val dynamicConfig = payload?.optJSONObject("dynamic_config") ?: return null
            // Only changed runtimes are journaled. Missing required fields below throw rather than
            // yield a partial entry.
            if (!dynamicConfig.optBoolean("runtime_changed")) {
                return null
            }
            return JSONObject().put("id", dynamicConfig.getString("id"))
                .put("config_id", dynamicConfig.getLong("config_id"))
                .put("paid_option_id", dynamicConfig.opt("paid_option_id") ?: JSONObject.NULL)
                .put("location_id", dynamicConfig.getLong("location_id"))
                .put("server_id", dynamicConfig.getLong("server_id"))
                .put("template_sha256", dynamicConfig.getString("template_sha256"))
                .put("base_template_sha256", baseTemplate(dynamicConfig))
                .put("runtime_variant_id", runtimeVariant(dynamicConfig) ?: JSONObject.NULL)
                .put("transport_sha256", transportProof(dynamicConfig.getJSONObject("transport")))
        }
    }
}
