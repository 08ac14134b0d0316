/*
 * Manages the system Private DNS settings and the WRITE_SECURE_SETTINGS permission that changing
 * them needs. The permission can be granted through a root shell, and the current mode and
 * hostname can be read back as JSON. setPrivateDns saves the user's previous mode and specifier to
 * a journal file, then points Private DNS at a SmartDNS hostname. clearPrivateDns later restores
 * that journal and deletes it. Both run under one lock, so their read-journal-then-write sequences
 * in this process do not interleave.
 */
package net.torsaria.mobile

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings

import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit

import org.json.JSONObject

internal object SecureSettings {
    const val PERMISSION = "android.permission.WRITE_SECURE_SETTINGS"
    private const val MODE = "private_dns_mode"
    private const val SPECIFIER = "private_dns_specifier"
    private const val MODE_HOSTNAME = "hostname"
    private const val MODE_DEFAULT = "opportunistic"
    private const val JOURNAL = "private-dns-journal.json"
    private val journalLock = Any()
    private val SMART_DNS_NAME =
        Regex("^(?:[0-9a-hjkmnp-tv-z]{13}|[a-z0-9]{24})\\.[a-z0-9.-]+$")
    /**
     * The package name is placed inside a shell command string for su, so only dotted identifiers
     * pass; spaces, quotes and separators are rejected.
     */
    private val PACKAGE = Regex("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+")
    private const val GRANT_TIMEOUT_SECONDS = 60L

    fun granted(context: Context): Boolean {
        return context.checkSelfPermission(PERMISSION) ==
            PackageManager.PERMISSION_GRANTED
    }

    fun status(context: Context): JSONObject = JSONObject()
        .put("supported", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        .put("granted", granted(context))
        .put(
            "adbCommand",
            "adb shell pm grant ${context.packageName} $PERMISSION"
        )

    // Выдаёт WRITE_SECURE_SETTINGS через root (`su -c`): выполняет ту же команду
    // `pm grant`, что и status.adbCommand.
    fun grantWithRoot(context: Context): JSONObject {
        // Already granted: skips su entirely and returns the plain status.
        if (granted(context)) return status(context)

        val packageName = context.packageName
        if (!PACKAGE.matches(packageName)) {
            throw IllegalArgumentException("Неподдерживаемое имя приложения")
        }
        val command = "pm grant $packageName $PERMISSION"
        val process = try {
            ProcessBuilder("su", "-c", command)
                .redirectErrorStream(true)
                .start()
        } catch (e: IOException) {
            return status(context).put(
                "error",
                "На устройстве нет root-доступа (su не найден)"
            )
        }
        val output = StringBuilder()
        // Drains merged stdout/stderr on its own thread so the child cannot stall on a full pipe
        // while waitFor runs. The thread is a daemon so a stuck read does not keep the process
        // alive.
        val reader = Thread {
            runCatching {
                process.inputStream.bufferedReader().use { output.append(it.readText()) }
            }
        }.apply {
            isDaemon = true
            start()
        }
        val finished = process.waitFor(GRANT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        if (!finished) {
            process.destroy()
            return status(context).put(
                "error",
                "Нет ответа от root-доступа — разрешите его TorsaRia в менеджере root"
            )
        }
        // Bounded wait so output collected after exit is usually present; a slow reader just
        // yields an empty reason.
        reader.join(2_000)

        // Success is judged by re-checking the permission, not by the exit code.
        val result = status(context)
        if (result.getBoolean("granted")) return result

        // Exit 0 or any output means su ran but the grant did not take; the first non-empty line,
        // cut to 200 chars, becomes the reason. Non-zero exit with no output is treated as root
        // being refused.
        val detail = if (process.exitValue() == 0 || output.isNotBlank()) {
            val reason = output.lineSequence()
                .map(String::trim)
                .firstOrNull(String::isNotEmpty)
                ?.let { " (${it.take(200)})" }
                .orEmpty()
            "Android не выдал разрешение$reason"
        } else {
            "Root-доступ не выдан — разрешите его TorsaRia в менеджере root"
        }
        return result.put("error", detail)
    }

    // Read-only snapshot of the system Private DNS settings. Null below API 28,
    // where this setting did not exist, or when the settings cannot be read.
    fun privateDnsSetting(context: Context): JSONObject? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return null
        return runCatching {
            val resolver = context.contentResolver
            // A missing mode reads as opportunistic; hostname is reported only when mode is
            // hostname and the specifier is non-empty after normalizing.
            val mode = Settings.Global.getString(resolver, MODE) ?: MODE_DEFAULT
            val specifier = Settings.Global.getString(resolver, SPECIFIER)
                ?.trim()?.trimEnd('.')?.lowercase(Locale.ROOT)
                ?.takeIf { it.isNotEmpty() && mode == MODE_HOSTNAME }
            JSONObject()
                .put("mode", mode)
                .put("hostname", specifier ?: JSONObject.NULL)
        }.getOrNull()
    }

    fun clearPrivateDns(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            throw IllegalStateException("Частный DNS появился в Android 9")
        }
        if (!granted(context)) {
            throw IllegalStateException(
                "Нет доступа к системным настройкам: выдайте его в настройках приложения"
            )
        }
        // Settings are changed only if they still point at a SmartDNS name; otherwise a user's own
        // later change is left alone. The journal is deleted either way.
        synchronized(journalLock) {
            val journal = readJournal(context)
            val currentMode = read(context, MODE)
            val currentSpecifier = read(context, SPECIFIER)
            if (currentMode == MODE_HOSTNAME && smartDns(currentSpecifier)) {
                val previousMode = journal?.takeUnless { it.isNull("mode") }?.optString("mode")
                val previousSpecifier = journal?.takeUnless { it.isNull("specifier") }
                    ?.optString("specifier")
                // Restores a non-SmartDNS hostname by writing the specifier before switching mode
                // to hostname.
                if (
                    previousMode == MODE_HOSTNAME &&
                    !previousSpecifier.isNullOrBlank() &&
                    !smartDns(previousSpecifier)
                ) {
                    put(context, SPECIFIER, previousSpecifier)
                    put(context, MODE, MODE_HOSTNAME)
                } else {
                    // Otherwise restores the previous mode, with hostname or a missing journal
                    // mapping to null, and drops any SmartDNS specifier. Example: journal
                    // {mode:"off", specifier:null} writes mode "off" and specifier null.
                    put(
                        context,
                        MODE,
                        previousMode?.takeUnless { it == MODE_HOSTNAME }
                    )
                    put(
                        context,
                        SPECIFIER,
                        previousSpecifier?.takeUnless { smartDns(it) }
                    )
                }
            }
            runCatching { journalFile(context).delete() }
        }
    }

    fun setPrivateDns(context: Context, hostname: String) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            throw IllegalStateException("Частный DNS появился в Android 9")
        }
        if (!granted(context)) {
            throw IllegalStateException(
                "Нет доступа к системным настройкам: выдайте его в настройках приложения"
            )
        }
        // Normalized the same way as smartDns, so the stored specifier has no trailing dot and is
        // lowercase.
        val normalized = hostname.trim().trimEnd('.').lowercase(Locale.ROOT)
        if (!smartDns(normalized)) {
            throw IllegalArgumentException(
                "Адрес SmartDNS не прошёл проверку. Обновите страницу"
            )
        }
        synchronized(journalLock) {
            val currentMode = read(context, MODE)
            val currentSpecifier = read(context, SPECIFIER)
            val previousWasSmartDns = currentMode == MODE_HOSTNAME &&
                smartDns(currentSpecifier)
            // Адрес прежнего SmartDNS не сохраняется как предыдущая настройка.
            if (readJournal(context) == null || !previousWasSmartDns) {
                val saved = JSONObject()
                    .put("mode", if (previousWasSmartDns) JSONObject.NULL
                        else currentMode ?: JSONObject.NULL)
                    .put("specifier", if (previousWasSmartDns) JSONObject.NULL
                        else currentSpecifier ?: JSONObject.NULL)
                // Saved before any setting changes; if saving throws, the system settings stay
                // untouched.
                saveJournal(context, saved)
            }
            // Specifier first, so the mode becomes hostname only once a valid name is in place.
            put(context, SPECIFIER, normalized)
            put(context, MODE, MODE_HOSTNAME)
        }
    }

    /**
     * Null or any non-matching value is false; trailing dots and case are ignored.
     */
    private fun smartDns(value: String?): Boolean {
        if (value == null) return false
        val host = value.trim().trimEnd('.').lowercase(Locale.ROOT)
        return SMART_DNS_NAME.matches(host)
    }

    private fun journalFile(context: Context): File {
        // noBackupFilesDir не попадает в Auto Backup и device transfer.
        return File(context.noBackupFilesDir, JOURNAL)
    }

    /**
     * Null when the file is missing, unparsable, or lacks either key; callers treat all of these
     * as no journal.
     */
    private fun readJournal(context: Context): JSONObject? = runCatching {
        JSONObject(journalFile(context).readText())
            .takeIf { it.has("mode") && it.has("specifier") }
    }.getOrNull()

    private fun saveJournal(context: Context, value: JSONObject) {
        val file = journalFile(context)
        val temporary = File(file.parentFile, "$JOURNAL.tmp")
        val payload = value.toString()
        // Written to a temporary file and then renamed over the journal. The rename must succeed
        // and the content must read back identically.
        val saved = runCatching {
            temporary.writeText(payload)
            temporary.renameTo(file) && file.readText() == payload
        }.getOrDefault(false)
        if (!saved) runCatching { temporary.delete() }
        if (!saved) {
            throw IllegalStateException("Не удалось сохранить прежнюю настройку «Частный DNS»")
        }
    }

    /**
     * Settings.Global.putString reports failure by returning false, which is turned into an
     * exception here.
     */
    private fun put(context: Context, name: String, value: String?) {
        if (!Settings.Global.putString(context.contentResolver, name, value)) {
            throw IllegalStateException("Android не сохранил настройку «Частный DNS»")
        }
    }

    /**
     * Read errors become null, the same as an unset setting.
     */
    private fun read(context: Context, name: String): String? = runCatching {
        Settings.Global.getString(context.contentResolver, name)
    }.getOrNull()

}
