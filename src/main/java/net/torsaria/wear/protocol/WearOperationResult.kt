package net.torsaria.wear.protocol

import net.torsaria.wear.protocol.WearLink.bool
import net.torsaria.wear.protocol.WearLink.long
import net.torsaria.wear.protocol.WearLink.putOptional
import net.torsaria.wear.protocol.WearLink.string
import org.json.JSONObject

/**
 * The record of the last state-changing command and how it ended, so its outcome can be read again
 * on a later sync. The command is a [WearCommand] value, never an open string.
 */
data class WearOperationResult(
    val requestId: String,
    val command: WearCommand,
    val ok: Boolean,
    val message: String?,
    val finishedAt: Long,
) {
    fun json(): JSONObject =
        JSONObject()
            .put("requestId", requestId)
            .put("command", command.wire)
            .put("ok", ok)
            .put("finishedAt", finishedAt)
            .apply { putOptional("message", message) }

    companion object {
        /**
         * Any missing or invalid requestId, command, ok or finishedAt drops the whole record as
         * null instead of building a partial one. Only message may be absent. The requestId must
         * also pass validRequestId.
         */
        fun parse(json: JSONObject?): WearOperationResult? {
            json ?: return null
            val requestId = json.string("requestId")?.takeIf(WearLink::validRequestId) ?: return null
            val command = WearCommand.of(json.string("command")) ?: return null
            val ok = json.bool("ok") ?: return null
            val message = WearLink.text(json.string("message"), WearLink.MAX_MESSAGE_CHARACTERS)
            val finishedAt = json.long("finishedAt") ?: return null
            return WearOperationResult(requestId, command, ok, message, finishedAt)
        }
    }
}
