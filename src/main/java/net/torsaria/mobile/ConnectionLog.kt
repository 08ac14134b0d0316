/*
 * Keeps a connection-log directory under the app's data directory: prepare() passes its path into
 * the candidate only when the payload's connection_log flag is set, and begin() deletes the
 * directory unless the generation/selection key matches the previous call's, so logs persist only
 * within one session.
 */
package net.torsaria.mobile

import android.content.Context
import org.json.JSONObject
import java.io.File

// Connection log output directory, scoped to one generation and group selection.
internal object ConnectionLog {
    private const val CANDIDATE_FIELD = "android_connection_log"

    const val SESSION_POLICY = "connection_log"

    @Volatile
    private var session: String? = null

    fun directory(context: Context): File = File(context.dataDir, "connection-log")

    fun prepare(context: Context, candidate: JSONObject, payload: JSONObject) {
        val out = directory(context)
        if (payload.optBoolean(SESSION_POLICY)) candidate.put(CANDIDATE_FIELD, out.absolutePath)
    }

    fun begin(context: Context, payload: JSONObject, group: JSONObject) {
        val key = if (payload.optBoolean(SESSION_POLICY)) "${payload.optLong("generation")}/${group.optJSONObject("selection")?.optString("key").orEmpty()}" else null
        // For example, generation 7 with selection key "a" gives "7/a": a repeated "7/a" keeps the
        // files, while a new key or a disabled flag (null key) wipes them.
        if (key == null || key != session) clear(context)
        session = key
    }

    fun clear(context: Context) {
        directory(context).deleteRecursively()
    }
}
