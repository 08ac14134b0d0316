package net.torsaria.wear.protocol

import java.util.UUID
import net.torsaria.wear.protocol.WearLink.long
import net.torsaria.wear.protocol.WearLink.putOptional
import net.torsaria.wear.protocol.WearLink.string
import org.json.JSONObject

/**
 * A watch-originated request. There is deliberately no open-string command: a wire value that is
 * not in [WearCommand.wire] cannot be decoded into a request.
 */
data class WearRequest(
    /** A fresh random UUID per request. */
    val id: String,
    val issuedAt: Long,
    val command: WearCommand,
    /** The configuration id the command addresses, if any. */
    val configId: String? = null,
    /** The phase the watch expected when the command was issued, if any. */
    val expectedPhase: WearPhase? = null,
) {
    fun encode(): ByteArray =
        WearLink.encode(
            JSONObject()
                .put("id", id)
                .put("issuedAt", issuedAt)
                .put("command", command.wire)
                // Optional, omitted when null.
                .apply { putOptional("configId", configId) }
                .apply { putOptional("expectedPhase", expectedPhase?.wire) },
        )

    companion object {
        // Stamps a new random UUID and the current wall-clock time in milliseconds. Decoded
        // requests keep the sender's values through the constructor instead.
        fun create(
            command: WearCommand,
            configId: String? = null,
            expectedPhase: WearPhase? = null,
        ) = WearRequest(
            id = UUID.randomUUID().toString(),
            issuedAt = System.currentTimeMillis(),
            command = command,
            configId = configId,
            expectedPhase = expectedPhase,
        )

        // An unknown command throws, but a missing id becomes an empty string and a missing
        // issuedAt becomes 0 rather than failing. The id is not checked with validRequestId here,
        // unlike peekId.
        fun decode(bytes: ByteArray?): WearRequest {
            val json = WearLink.decode(bytes)
            val command =
                WearCommand.of(json.string("command"))
                    ?: throw WearLinkException(WearLinkException.Kind.UNSUPPORTED_SCHEMA)
            return WearRequest(
                id = json.string("id") ?: "",
                issuedAt = json.long("issuedAt") ?: 0L,
                command = command,
                configId = json.string("configId"),
                // An unknown phase is rejected, the same as an unknown command.
                expectedPhase = json.string("expectedPhase")?.let { raw ->
                    WearPhase.of(raw) ?: throw WearLinkException(WearLinkException.Kind.UNSUPPORTED_SCHEMA)
                },
            )
        }

        /**
         * The id alone, read from the raw bytes without full decoding. Null when the bytes are not
         * JSON or carry no valid request id.
         */
        fun peekId(bytes: ByteArray?): String? =
            runCatching {
                // Null bytes throw at !!, and non-JSON throws in JSONObject. runCatching turns
                // both into null. A missing id reads as an empty string, which then goes through
                // validRequestId like any other value.
                JSONObject(String(bytes!!, Charsets.UTF_8)).optString("id").takeIf(WearLink::validRequestId)
            }.getOrNull()
    }
}
