package net.torsaria.mobile

import android.content.Context
import java.util.LinkedHashSet
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Only the companion's static helpers are shown. They validate a payload, restore a journaled
 * runtime variant and record recent outcomes.
 */
internal class DynamicConfigController(private val store: PrivateStore) {
    internal data class SwitchResult(
        val applied: Boolean, val rolledBack: Boolean, val cancelled: Boolean = false,
    )
    internal data class TrafficObservation(
        val revision: Long,
        val uplink: Long, val downlink: Long, val tunGeneration: Long,
        val receivedPackets: Long, val sentPackets: Long,
        val hasTunPackets: Boolean = true,
    )
    internal data class Destination(
        val location: Long,
        val server: Long,
        val address: String?,
        val families: Set<String>,
        val current: Boolean = false,
        var reachable: Boolean? = null,
    )
    internal enum class RecoveryStage(val label: String) {
        IDLE("idle"),
        HEALTH_SUSPECTED("health_suspected"),
        HEALTH_CONFIRMATION("health_confirmation"),
        ACCOUNT_READ("account_read"),
        EXPECT_LOCATION("expect_location"),
        TCP_443("tcp_443"),
        ICMP("icmp"),
        SETTINGS_SWEEP("settings_sweep"),
        HEALTH_PREPATCH("health_prepatch"),
        RESTORE("restore"),
        EXPECT_TRANSPORT("expect_transport"),
        EXPECT_SETTINGS("expect_settings"),
        LOCATIONS_READ("locations_read"),
        SERVERS_READ("servers_read"),
        PATCH_INTENT("patch_intent"),
        PATCH("patch"),
        READBACK_WAIT("readback_wait"),
        READBACK("readback"),
        READBACK_VERIFY("readback_verify"),
        TRANSPORT("transport"),
        MAPPING("mapping"),
        PERSIST("persist"),
        TRIAL("trial"),
        COMPLETE("complete"),
    }
    /**
     * Thrown when it cannot be determined whether an account change took effect.
     */
    internal class MutationUnresolved : Exception("Account mutation visibility is unresolved")
    internal class HealthRecovered : Exception()
    internal class HealthInconclusive : Exception()
    internal companion object {
        private val digest = Regex("[a-f0-9]{64}")
        private val variantIds =
            setOf("vless-2410", "vless-reality", "vless-grpc", "vless-xhttp", "hysteria2")
        private val protocols =
            setOf("vless", "vless-2410", "trojan", "trojan-2901",
            "shadowsocks-2022", "outline", "hysteria2", "wg", "amnezia-wg-2")
        /**
         * Guards outcomeSeq, outcomeInstanceId and recentOutcomes; touch them only while holding
         * this lock.
         */
        private val outcomeLock = Any()
        private var outcomeSeq = 0L
        private var outcomeInstanceId: String? = null
        private val recentOutcomes = ArrayDeque<JSONObject>()
        /**
         * Returns null when the payload has no dynamic_config. A present but malformed config
         * throws IllegalArgumentException, whether from require or the explicit throws.
         */
        internal fun policy(payload: JSONObject): JSONObject? {
            val config = payload.optJSONObject("dynamic_config") ?: return null
            // A payload may not carry network_auto alongside dynamic_config.
            if (payload.optJSONObject("network_auto") != null) throw IllegalArgumentException("Failed requirement.")
            if (config.optInt("schema") !in 1..2) throw IllegalArgumentException("Failed requirement.")
            require(digest.matches(config.getString("id")))
            require(digest.matches(config.getString("credential_ref")))
            require(digest.matches(config.getString("template_sha256")))
            val configId = id(config.opt("config_id"))
            val locationId = id(config.opt("location_id"))
            val serverId = id(config.opt("server_id"))
            if (configId == null || locationId == null || serverId == null) throw IllegalArgumentException("Failed requirement.")
            // paid_option_id may be absent, JSON null, or exactly 4.
            require(config.opt("paid_option_id") == null || config.isNull("paid_option_id") || id(config.opt("paid_option_id")) == 4L)
            require(config.getString("protocol") in protocols &&
                config.getJSONObject("settings_body").getString("protocol") == config.getString("protocol"))
            require(config.getJSONObject("settings_source").getString("protocol") == config.getString("protocol"))
            DynamicConfigTransport.integerNumbers(config.getJSONObject("transport"))
            val candidateCount = payload.getJSONArray("candidates").length()
            if (candidateCount !in 1..3) throw IllegalArgumentException("Failed requirement.")
            val patchCount = config.getJSONArray("patches").length()
            if (patchCount !in 1..256) throw IllegalArgumentException("Failed requirement.")
            val variants = if (config.has("variants")) config.getJSONArray("variants")
            else JSONArray()
            // Variants are only allowed with schema 2.
            if (variants.length() > 4 || config.optInt("schema") != 2 && variants.length() != 0) {
                throw IllegalArgumentException("Failed requirement.")
            }
            val ids = LinkedHashSet<String>()
            var bodyBytes = 0L
            for (i in 0 until variants.length()) {
                val v = variants.getJSONObject(i)
                // The id must be one of variantIds, and add() returning false rejects a duplicate
                // id.
                require(v.getString("id") in variantIds && ids.add(v.getString("id")))
                // vless-2410 and hysteria2 keep their own protocol, and every other variant id
                // maps to plain vless.
                val protocolId = if (v.getString("id") == "vless-2410") "vless-2410"
                    else if (v.getString("id") == "hysteria2") "hysteria2" else "vless"
                require(v.getString("protocol") == protocolId &&
                    v.getJSONObject("settings_body").getString("protocol") == protocolId)
                require(v.getJSONObject("settings_source").getString("protocol") == protocolId)
                // The transport protocol is spelled "hysteria" for hysteria2, and "vless" for
                // every other variant.
                require(v.getJSONObject("transport").getString("protocol") ==
                    if (protocolId == "hysteria2") "hysteria" else "vless")
                require(digest.matches(v.getString("template_sha256")))
                val variantCandidates = v.getJSONArray("candidates").length()
                require(variantCandidates in 1..3)
                val variantPatches = v.getJSONArray("patches").length()
                require(variantPatches in 1..256)
                DynamicConfigTransport.integerNumbers(v.getJSONObject("transport"))
                // Adds up the UTF-8 size of each variant's JSON text. For example, two 1.5 MiB
                // variants exceed the cap on the line below.
                bodyBytes += v.toString().toByteArray(Charsets.UTF_8).size
            }
            // The cap is 2 * 1024 * 1024 = 2,097,152 bytes.
            require(bodyBytes <= 2L * 1024 * 1024)
            require(!config.has("runtime_variant_id") || config.isNull("runtime_variant_id") ||
                config.get("runtime_variant_id") is String)
            val selected = runtimeVariant(config)
            // A selected runtime variant must be one of the ids declared above.
            require(selected == null || selected in ids)
            require(!config.has("base_template_sha256") ||
                digest.matches(config.getString("base_template_sha256")))
            return config
        }
        internal fun restore(
            context: Context,
            activation: JSONObject,
            base: JSONObject,
        ): JSONObject {
            // policy runs outside the try below, so an invalid base throws to the caller instead
            // of falling back.
            val config = policy(base) ?: return base
            // A journal written under a different credential reference is ignored.
            if (DynamicAccountClient(context).cachedCredentialReference() !=
                config.getString("credential_ref")
            ) return base
            val store = PrivateStore(context)
            try {
                val journal = read(store, config) ?: return base
                if (!sameBase(journal, activation, config)) return base
                val transport = journal.optJSONObject("runtime_transport") ?: return base
                val planned = plan(base, journal.opt("runtime_variant_id") as? String)
                return variant(base, planned, transport,
                    journal.getLong("runtime_location"), journal.getLong("runtime_server"),
                    activation.getString("sha256"))
            } catch (e: Exception) {
                // A failure to log must not escape, because the caller still receives base.
                runCatching {
                    store.appendDiagnostic("dynamic_config stage=restore result=journal_unavailable")
                }
                return base
            }
        }
        internal fun resetOutcomesForActivation() {
            synchronized(outcomeLock) {
                // A fresh id with a restarted sequence keeps outcomes from separate activations
                // apart.
                outcomeInstanceId = UUID.randomUUID().toString()
                outcomeSeq = 0L
                recentOutcomes.clear()
            }
        }
        internal fun snapshotOutcomes(): JSONArray? {
            synchronized(outcomeLock) {
                // An empty history is reported as null, not as an empty array.
                if (recentOutcomes.isEmpty()) return null
                return JSONArray().apply {
                    // Each entry is re-parsed from text, so callers get copies they can change
                    // without affecting the stored history.
                    recentOutcomes.forEach { put(JSONObject(it.toString())) }
                }
            }
        }
    }
}
