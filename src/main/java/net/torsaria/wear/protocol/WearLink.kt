/*
 * Holds the shared limits and helpers of the JSON link between devices. decode checks the raw
 * bytes and schema before any parse method sees them. encode stamps the schema and enforces the
 * size cap. The model classes use the validators and typed getters to reject or normalize fields.
 */
package net.torsaria.wear.protocol

import org.json.JSONObject

import java.util.UUID

object WearLink {
    const val SCHEMA = 1
    const val WATCH_CAPABILITY = "torsaria_vpn_watch"
    const val PHONE_CAPABILITY = "torsaria_vpn_phone"
    const val STATE_PATH = "/torsaria/watch/state"
    const val REQUEST_PATH = "/torsaria/watch/request"
    const val MAX_PAYLOAD_BYTES = 48 * 1024
    const val MAX_CONFIGS = 120
    const val MAX_RECENTS = 3
    const val MAX_TITLE_CHARACTERS = 64
    const val MAX_MESSAGE_CHARACTERS = 160

    private val configId = Regex("[a-f0-9]{64}")
    private val country = Regex("[A-Z]{2}")
    private val icons = setOf("globe", "bot", "cat", "bunny")
    const val REQUEST_TTL_MS = 30_000L

    /**
     * A missing schema reads as -1, so it fails like a wrong version. Empty or oversized input, or
     * text that is not a JSON object, fails as MALFORMED.
     */
    fun decode(bytes: ByteArray?): JSONObject {
        if (bytes == null || bytes.isEmpty() || bytes.size > MAX_PAYLOAD_BYTES) {
            throw WearLinkException(WearLinkException.Kind.MALFORMED)
        }
        val text = bytes.toString(Charsets.UTF_8)
        val obj = try {
            JSONObject(text)
        } catch (_: Exception) {
            throw WearLinkException(WearLinkException.Kind.MALFORMED)
        }
        if (obj.optInt("schema", -1) != SCHEMA) {
            throw WearLinkException(WearLinkException.Kind.UNSUPPORTED_SCHEMA)
        }
        return obj
    }

    fun encode(value: JSONObject): ByteArray {
        // This adds schema to the caller's own object. The 49,152-byte cap is checked only after
        // serializing.
        val bytes = value.put("schema", SCHEMA).toString().toByteArray(Charsets.UTF_8)
        if (bytes.size > MAX_PAYLOAD_BYTES) {
            throw WearLinkException(WearLinkException.Kind.OVERSIZED)
        }
        return bytes
    }

    fun validConfigId(value: String?): Boolean = value?.matches(configId) == true
    fun validCountry(value: String?): Boolean = value?.matches(country) == true
    /**
     * The length check limits ids to the 36-character hyphenated layout before UUID.fromString
     * validates them.
     */
    fun validRequestId(value: String?): Boolean = value?.length == 36 && runCatching { UUID.fromString(value) }.isSuccess
    fun icon(value: String?): String? = value?.takeIf(icons::contains)

    fun text(value: String?, limit: Int): String? {
        val clean = value.orEmpty().filterNot(Char::isISOControl).trim()
        // The cut counts code points rather than chars, so a surrogate pair is never split. A
        // limit of 64 on 70 code points keeps 64, and a blank or all-control value gives null.
        return clean.take(clean.offsetByCodePoints(0, minOf(clean.codePointCount(0, clean.length), limit)))
            .takeIf { it.isNotEmpty() }
    }

    internal fun JSONObject.putOptional(name: String, value: Any?): JSONObject = if (value == null) this else put(name, value)
    /**
     * These give null for an absent key, a JSON null or a wrong type. long truncates fractions, so
     * 12.9 becomes 12.
     */
    internal fun JSONObject.string(name: String): String? = if (has(name) && !isNull(name)) opt(name) as? String else null
    internal fun JSONObject.bool(name: String): Boolean? = if (has(name) && !isNull(name)) opt(name) as? Boolean else null
    internal fun JSONObject.long(name: String): Long? = if (has(name) && !isNull(name)) (opt(name) as? Number)?.toLong() else null
}
