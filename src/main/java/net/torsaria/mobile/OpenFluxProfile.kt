package net.torsaria.mobile

import org.json.JSONObject

/**
 * A stored OpenFlux config, parsed and checked. It describes one transport at its top level or,
 * from version 3, a "transports" list; each member names its "transport", and a member with a
 * "document_url" passes through Yandex's check. A "max" transport needs a MAX token.
 */
class OpenFluxProfile(config: String) {
    /** A parsed copy of its own, so callers may add keys to it. */
    val value: JSONObject = JSONObject(config)

    private val members: List<JSONObject> = value.optJSONArray("transports")
        ?.let { list -> (0 until list.length()).map { list.getJSONObject(it) } }
        ?: listOf(value)

    init {
        require(members.isNotEmpty() && members.all { it.optString("transport").isNotEmpty() }) {
            "Некорректная конфигурация OpenFlux"
        }
    }

    val hasMax: Boolean get() = members.any { it.getString("transport") == "max" }

    /** The one member with a document_url; null when there is none or more than one. */
    val verificationMember: JSONObject?
        get() = (if (value.has("document_url")) listOf(value) else members.filter { it.has("document_url") })
            .singleOrNull()

    /** Cookies of a check are kept per transport of this profile. */
    fun cookieScope(transport: String): String {
        require(transport.toByteArray(Charsets.UTF_8).size in 1..256 && members.any { it.getString("transport") == transport }) {
            "Некорректный транспорт OpenFlux"
        }
        return transport
    }
}
