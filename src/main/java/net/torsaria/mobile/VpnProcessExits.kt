/*
 * Finds the newest recorded exit of the ":vpn" process, other than the running process, via
 * ActivityManager's historical exit reasons, and turns it into JSON or a one-line summary.
 * journalPrevious writes at most one diagnostic line per process lifetime. Across lifetimes, it
 * skips any exit whose timestamp is not newer than the one kept in the marker file. latest and
 * latestRecord expose the same newest exit to callers. Below Android 11 every entry point returns
 * null or does nothing.
 */
package net.torsaria.mobile

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.os.Process

import org.json.JSONException
import org.json.JSONObject

// Reads the exit history of the ":vpn" process (ApplicationExitInfo, Android 11+) and journals
// its most recent abnormal exit once.
object VpnProcessExits {
    private const val MARKER = "Diagnostics/vpn-process-exit.marker"

    /**
     * Volatile so the unlocked check in journalPrevious sees a value set under gate; the check is
     * repeated inside the lock.
     */
    @Volatile private var journaled = false
    private val gate = Any()

    // Newest recorded exit of the ":vpn" process, other than the current process.
    private fun newest(context: Context): ApplicationExitInfo? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
        val manager = context.getSystemService(ActivityManager::class.java) ?: return null
        val target = "${context.packageName}:vpn"
        // Package name with pid 0 and max 0 asks for every recorded exit of the package; a throw
        // here yields an empty list, so newest returns null.
        return runCatching { manager.getHistoricalProcessExitReasons(context.packageName, 0, 0) }
            .getOrNull().orEmpty()
            .filter { it.processName == target && it.pid != Process.myPid() }
            .maxByOrNull { it.timestamp }
    }

    /**
     * Any reason code not listed here is reported as "unknown".
     */
    private fun reasonName(reason: Int): String = when (reason) {
        ApplicationExitInfo.REASON_EXIT_SELF -> "exit_self"
        ApplicationExitInfo.REASON_SIGNALED -> "signaled"
        ApplicationExitInfo.REASON_LOW_MEMORY -> "low_memory"
        ApplicationExitInfo.REASON_CRASH -> "crash"
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "crash_native"
        ApplicationExitInfo.REASON_ANR -> "anr"
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "initialization_failure"
        ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "permission_change"
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "excessive_resource_usage"
        ApplicationExitInfo.REASON_USER_REQUESTED -> "user_requested"
        ApplicationExitInfo.REASON_USER_STOPPED -> "user_stopped"
        ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "dependency_died"
        ApplicationExitInfo.REASON_OTHER -> "other"
        else -> "unknown"
    }

    @Throws(JSONException::class)
    private fun describe(info: ApplicationExitInfo): JSONObject = JSONObject()
        .put("reason", reasonName(info.reason))
        .put("status", info.status)
        .put("importance", info.importance)
        .put("pss_kib", info.pss)
        .put("rss_kib", info.rss)
        .put("timestamp_ms", info.timestamp)
        .put("description", info.description?.replace('\n', ' ')?.take(160).orEmpty())

    // Runs once per process; later calls return at once.
    fun journalPrevious(context: Context) {
        if (journaled || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        synchronized(gate) {
            if (journaled) return
            // Set before the work, so an exception swallowed by runCatching still uses up this
            // process's single attempt.
            journaled = true
            runCatching {
                val info = newest(context) ?: return
                // A clean self-exit and a user-requested stop are not journaled.
                if (info.reason == ApplicationExitInfo.REASON_EXIT_SELF && info.status == 0) return
                if (info.reason == ApplicationExitInfo.REASON_USER_REQUESTED) return
                // The marker holds the timestamp of the last journaled exit.
                val store = PrivateStore(context)
                val previous = store.read(MARKER, 64)
                    ?.toString(Charsets.UTF_8)?.trim()?.toLongOrNull()
                // With 1000 stored, an exit stamped 1000 is skipped and one stamped 1500 is
                // journaled; an unreadable or non-numeric marker counts as absent.
                if (previous != null && previous >= info.timestamp) return
                // The marker is updated before the diagnostic is appended.
                store.write(MARKER, info.timestamp.toString().toByteArray(Charsets.UTF_8))
                store.appendDiagnostic("vpn process exit: ${summary(describe(info))}")
            }
        }
    }

    // The newest exit, only if its timestamp is not older than `since`.
    @Throws(JSONException::class)
    fun latest(context: Context, since: Long = 0): JSONObject? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
        val info = newest(context) ?: return null
        // The default since of 0 accepts any exit.
        return if (info.timestamp >= since) describe(info) else null
    }

    fun latestRecord(context: Context): ExitRecord? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
        return newest(context)?.let { ExitRecord(it.reason, it.timestamp) }
    }

    data class ExitRecord(val reason: Int, val timestamp: Long)

    fun summary(exit: JSONObject): String = buildString {
        append(exit.optString("reason"))
        append(" status=").append(exit.optInt("status"))
        append(" importance=").append(exit.optInt("importance"))
        /**
         * Integer division truncates: 1500 KiB prints as 1MiB and anything under 1024 KiB as 0MiB.
         */
        append(" pss=").append(exit.optLong("pss_kib") / 1024).append("MiB")
        append(" rss=").append(exit.optLong("rss_kib") / 1024).append("MiB")
        val description = exit.optString("description").takeIf { it.isNotEmpty() }
        if (description != null) append(" (").append(description).append(')')
    }
}
