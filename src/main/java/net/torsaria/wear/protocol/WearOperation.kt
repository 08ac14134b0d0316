/*
 * Describes an operation in progress by request id, command and start time. parse returns null
 * unless all three are present and valid, and it matches the command by its exact wire string.
 */
package net.torsaria.wear.protocol

import org.json.JSONObject

data class WearOperation(
    val requestId: String,
    val command: WearCommand,
    val startedAt: Long,
) {
    fun json(): JSONObject = JSONObject()
        .put("requestId", requestId)
        .put("command", command.wire)
        .put("startedAt", startedAt)

    companion object {
        fun parse(obj: JSONObject?): WearOperation? = with(WearLink) {
            WearOperation(
                requestId = obj?.string("requestId")?.takeIf(WearLink::validRequestId) ?: return null,
                command = WearCommand.of(obj.string("command")) ?: return null,
                startedAt = obj.long("startedAt") ?: return null,
            )
        }
    }
}
