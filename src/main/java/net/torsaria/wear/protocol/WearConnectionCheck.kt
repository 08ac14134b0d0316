/*
 * Carries the result of a connection check. parse accepts a JSON object only if it has ok and
 * checkedAt, and json writes the same keys back, skipping null optional fields.
 */
package net.torsaria.wear.protocol

import org.json.JSONObject

data class WearConnectionCheck(
    val ok: Boolean,
    val latencyMs: Long?,
    val exitCountry: String?,
    val message: String?,
    val checkedAt: Long,
) {
    fun json(): JSONObject = with(WearLink) {
        JSONObject()
            .put("ok", ok)
            .put("checkedAt", checkedAt)
            .putOptional("latencyMs", latencyMs)
            .putOptional("exitCountry", exitCountry)
            .putOptional("message", message)
    }

    companion object {
        fun parse(obj: JSONObject?): WearConnectionCheck? = with(WearLink) {
            val ok = obj?.bool("ok") ?: return null
            val checkedAt = obj.long("checkedAt") ?: return null
            // Negative latencies are dropped. exitCountry must already be two uppercase letters,
            // since it is not uppercased here. message is cleaned and cut to 160 code points.
            WearConnectionCheck(
                ok = ok,
                latencyMs = obj.long("latencyMs")?.takeIf { it >= 0 },
                exitCountry = obj.string("exitCountry")?.takeIf(WearLink::validCountry),
                message = text(obj.string("message"), MAX_MESSAGE_CHARACTERS),
                checkedAt = checkedAt,
            )
        }
    }
}
