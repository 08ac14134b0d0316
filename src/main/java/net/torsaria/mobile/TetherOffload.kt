/*
 * Turns off Android tethering offload through root shell commands and later puts back the values
 * that were there before. A journal file keeps those earlier values across restarts. set reads the
 * current setting and flag with READ_BACK and journals them before writing anything. It then
 * writes the app's own values and reads them back to check the change. Restoring touches only
 * values that still match the app's own, and status reads just the journal.
 */
package net.torsaria.mobile

import android.content.Context
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import org.json.JSONException
import org.json.JSONObject

object TetherOffload {
    private const val TIMEOUT_SECONDS = 60L
    private const val NAMESPACE = "connectivity"
    private const val FLAG = "override_tether_enable_bpf_offload"
    private const val SETTING = "tether_offload_disabled"
    /**
     * These are the values the app writes; restore compares the live values with them to see
     * whether anything else has changed them since.
     */
    private const val OUR_OFFLOAD = "1"
    private const val OUR_BPF = "false"
    private const val MARKER = "tether-offload-off"
    private const val NOT_SAVED =
        "Android не сохранил настройку ускорения раздачи"
    private const val PARTIAL =
        "Ускорение раздачи изменилось не полностью — включите и выключите настройку ещё раз"
    /**
     * The backslash-escaped dollar signs reach the shell for command substitution, while SETTING,
     * NAMESPACE and FLAG are filled in here. The output is two key=value lines, parsed by values.
     */
    private const val READ_BACK = "echo \"offload=\$(settings get global $SETTING)\"; " +
        "echo \"bpf=\$(device_config get $NAMESPACE $FLAG)\""
    /**
     * Only "null" or a short signed integer passes, which limits what a journaled value can put
     * into the restore command.
     */
    private val OFFLOAD_VALUE = Regex("null|-?[0-9]{1,9}")
    private val BPF_VALUE = Regex("null|true|false")
    private val lock = Any()

    // Журнал с прежними значениями настроек и признаком того, применено ли отключение.
    private fun marker(context: Context): File =
        File(context.noBackupFilesDir, MARKER)

    // Нечитаемый или повреждённый журнал считается отсутствующим.
    private fun journal(context: Context): JSONObject? = runCatching {
        // A journal missing either key fails the match, because optString returns "" for it, so it
        // is treated as absent.
        JSONObject(marker(context).readText()).takeIf {
            it.optString("offload").matches(OFFLOAD_VALUE) &&
                it.optString("bpf").matches(BPF_VALUE)
        }
    }.getOrNull()

    private fun save(context: Context, journal: JSONObject) {
        val marker = marker(context)
        val temporary = File(marker.parentFile, "$MARKER.tmp")
        val body = journal.toString()
        // The journal is written to a temporary file, renamed, then read back, so it counts as
        // saved only if the exact text reached disk.
        val marked = runCatching {
            temporary.writeText(body)
            temporary.renameTo(marker) && marker.readText() == body
        }.getOrDefault(false)
        if (marked) return
        runCatching {
            temporary.delete()
        }
        throw IllegalStateException(
            "Не удалось сохранить прежнюю настройку ускорения раздачи"
        )
    }

    @Throws(InterruptedException::class)
    private fun root(command: String): Result<String> {
        val process = try {
            ProcessBuilder("su", "-c", command).redirectErrorStream(true).start()
        } catch (_: IOException) {
            return Result.failure(
                IllegalStateException("На устройстве нет root-доступа (su не найден)")
            )
        }
        val output = StringBuilder()
        // Output is drained on a separate thread so the process is not stalled on a full pipe
        // while waitFor is pending.
        val reader = Thread {
            runCatching {
                process.inputStream.bufferedReader().use { output.append(it.readText()) }
            }
        }.apply {
            isDaemon = true
            start()
        }
        if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            process.destroy()
            return Result.failure(
                IllegalStateException(
                    "Нет ответа от root-доступа — разрешите его Privanet в менеджере root"
                )
            )
        }
        reader.join(2_000)
        // A nonzero exit that produced output still counts as success; the read-back values decide
        // the outcome.
        if (process.exitValue() != 0 && output.isBlank()) {
            return Result.failure(
                IllegalStateException(
                    "Root-доступ не выдан — разрешите его Privanet в менеджере root"
                )
            )
        }
        return Result.success(output.toString())
    }

    private fun values(output: String): Map<String, String> =
        output.lines().mapNotNull { line ->
            val pair = line.trim().split('=', limit = 2)
            // The split is at the first "=" only, so "bpf=null" gives bpf to "null". Lines without
            // "=" are dropped.
            if (pair.size != 2) null else pair[0] to pair[1].trim()
        }.toMap()

    @Throws(InterruptedException::class, JSONException::class)
    fun set(context: Context, disabled: Boolean): JSONObject = synchronized(lock) {
        var journal = journal(context)
        if (disabled) {
            if (journal == null) {
                // Перед первым изменением запоминаются прежние значения.
                root(READ_BACK).fold({ output ->
                    val existing = values(output)
                    val offload = existing["offload"]?.takeIf { it.matches(OFFLOAD_VALUE) }
                    val bpf = existing["bpf"]?.takeIf { it.matches(BPF_VALUE) }
                    if (offload == null || bpf == null) {
                        return@synchronized status(context)
                            .put("error", "Не удалось прочитать настройку ускорения раздачи")
                    }
                    // applied starts as false so that, if the write below fails partway, status
                    // reports a partial change and the old values are already on disk.
                    journal = JSONObject().put("offload", offload)
                        .put("bpf", bpf).put("applied", false)
                        .also { save(context, it) }
                }, { return@synchronized status(context).put("error", it.message) })
            }
            root(
                "settings put global $SETTING $OUR_OFFLOAD; " +
                    "device_config put $NAMESPACE $FLAG $OUR_BPF; " + READ_BACK
            ).fold({ readBack ->
                val after = values(readBack)
                val applied = after["offload"] == OUR_OFFLOAD && after["bpf"] == OUR_BPF
                // journal is non-null here: it was either loaded or set in the branch above, and
                // every failure path has already returned.
                save(context, journal!!.put("applied", applied))
                if (applied) return@synchronized status(context)
                // The journal was just saved with applied false, so status adds PARTIAL; put
                // replaces that with this message.
                return@synchronized status(context).put("error", NOT_SAVED)
            }, { return@synchronized status(context).put("error", it.message) })
        }

        // Enabling with no journal means the app changed nothing, so there is nothing to restore.
        val previous = journal ?: return@synchronized status(context)
        val prevOffload = previous.optString("offload")
        val prevBpf = previous.optString("bpf")
        val restoreOffload = if (prevOffload == "null") {
            "settings delete global $SETTING"
        } else {
            "settings put global $SETTING $prevOffload"
        }
        val restoreBpf = if (prevBpf == "null") {
            "device_config delete $NAMESPACE $FLAG"
        } else {
            "device_config put $NAMESPACE $FLAG $prevBpf"
        }
        // Прежнее значение возвращается, только если сейчас стоит то, что поставило приложение.
        val restore =
            "[ \"\$(settings get global $SETTING)\" = $OUR_OFFLOAD ] && $restoreOffload; " +
                "[ \"\$(device_config get $NAMESPACE $FLAG)\" = $OUR_BPF ] && $restoreBpf; " +
                READ_BACK
        root(restore).fold({ output ->
            val current = values(output)
            // A value is released if it now differs from the app's, or if the previous value was
            // the same, e.g. previous "1" and current "1". The result is null when the read-back
            // line is missing, and the true comparison below treats that as not released.
            val offloadReleased = current["offload"]
                ?.let { it != OUR_OFFLOAD || prevOffload == OUR_OFFLOAD }
            val bpfReleased = current["bpf"]?.let {
                it != OUR_BPF || prevBpf == OUR_BPF
            }
            if (offloadReleased == true && bpfReleased == true) {
                runCatching {
                    marker(context).delete()
                }
                status(context)
            } else {
                // Keeping the journal with applied false lets a later call retry the restore.
                save(context, previous.put("applied", false))
                status(context).put(
                    "error", "Android не вернул прежнюю настройку ускорения раздачи"
                )
            }
        }, { status(context).put("error", it.message) })
    }

    @Throws(JSONException::class)
    fun status(context: Context): JSONObject {
        val journal = journal(context)
        // disabled is true only when the journal records a fully applied change.
        val disabled = journal != null && journal.optBoolean("applied")
        return JSONObject().put("disabled", disabled).apply {
            if (journal != null && !journal.optBoolean("applied")) {
                put("error", PARTIAL)
            }
        }
    }
}
