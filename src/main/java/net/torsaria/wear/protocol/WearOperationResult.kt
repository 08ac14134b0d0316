package net.torsaria.wear.protocol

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
            .apply { WearLink.putOptional(this, "message", message) }

    companion object {
        /**
         * Any missing or invalid requestId, command, ok or finishedAt drops the whole record as
         * null instead of building a partial one. Only message may be absent. The requestId must
         * also pass validRequestId.
         */
        fun parse(json: JSONObject?): WearOperationResult? {
            json ?: return null
            val requestId = WearLink.string(json, "requestId")?.takeIf(WearLink::validRequestId) ?: return null
            val command = WearCommand.of(WearLink.string(json, "command")) ?: return null
            val ok = WearLink.bool(json, "ok") ?: return null
            val message = WearLink.text(WearLink.string(json, "message"), 160)
            val finishedAt = WearLink.long(json, "finishedAt") ?: return null
            return WearOperationResult(requestId, command, ok, message, finishedAt)
        }
    }
}
