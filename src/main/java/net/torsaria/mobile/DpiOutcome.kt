/*
 * Holds one check's success flag, category, stage, HTTP status and elapsed time, and writes them
 * out as JSON.
 */
package net.torsaria.mobile

import org.json.JSONObject

class DpiOutcome(val ok: Boolean, val category: String, val stage: String, val httpStatus: Int, val elapsedMs: Long) {
    /**
     * The keys are shortened to http, ms and at, and the caller supplies the timestamp stored
     * under at.
     */
    fun json(timestamp: Long): JSONObject = JSONObject().put("ok", ok).put("category", category).put("stage", stage).put("http", httpStatus).put("ms", elapsedMs).put("at", timestamp)
}
