/*
 * Loads the app's connection settings from settings.json in the app data directory and turns them
 * into an immutable RuntimePreferences value. The private settings helper reads the file under a
 * size cap and parses it. read then checks the types and allowed values, while connectOnBoot and
 * settingsValue expose single keys. read turns every failure into one IllegalStateException,
 * whereas connectOnBoot swallows failures and reports false.
 */
package net.torsaria.mobile

import android.content.Context
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File

data class RuntimePreferences(
    val proxyFcm: Boolean,
    val mihomoStack: String,
    val dpiYoutube: Boolean = false,
    val dpiDiscord: Boolean = false,
    val killSwitch: Boolean = false,
    val connectionLog: Boolean = false,
    val dpiLists: List<DpiServiceDef> = emptyList(),
    val dpiStrategies: List<DpiStrategy> = emptyList(),
    val dpiEngine: String = "byedpi",
) {
    companion object {
        const val DPI_ENGINE = "android_dpi_engine"
        const val KILL_SWITCH = "kill_switch"
        const val MIHOMO_STACK = "android_mihomo_stack"

        private const val MAX_SETTINGS_BYTES = 8_388_608
        private const val CONNECT_ON_BOOT = "android_connect_on_boot"

        fun read(context: Context): RuntimePreferences = try {
            // A missing file yields defaults: FCM proxying on, stack "mips", and every other field
            // at its constructor default.
            val settings = settings(context) ?: return RuntimePreferences(true, "mips")
            // opt returns null only for absent keys, so an explicit JSON null skips this default
            // and then fails the require below.
            val proxy = settings.opt("android_proxy_fcm") ?: true
            val stack = settings.opt(MIHOMO_STACK) ?: "mips"
            val killSwitch = settings.opt(KILL_SWITCH) ?: false
            val connectionLog = settings.opt("connection_log") ?: false
            // Any mistyped value, or a stack outside the four listed names, throws here; the catch
            // turns it into the generic error.
            require(
                proxy is Boolean && stack is String && killSwitch is Boolean &&
                    connectionLog is Boolean && stack in listOf("gvisor", "system", "mixed", "mips"),
            )
            val fallbackEnabled = settings.opt("zapret_enabled") ?: false
            require(fallbackEnabled is Boolean)
            // Per-service flag; absent or null falls back to the global "zapret_enabled" value.
            val service = { key: String ->
                val value = settings.opt(key)
                if (value == null || value == JSONObject.NULL) fallbackEnabled else {
                    require(value is Boolean)
                    value
                }
            }
            RuntimePreferences(
                proxy, stack, service("zapret_youtube"), service("zapret_discord"), killSwitch, connectionLog,
                DpiStrategies.parseLists(settings.opt("zapret_lists")),
                DpiStrategies.parseCustomStrategies(settings.opt("zapret_strategies")),
                if (settings.opt(DPI_ENGINE) == "zapret") "zapret" else "byedpi",
            )
        } catch (e: Exception) {
            // The caught exception is not attached as the cause, so callers see only this message.
            throw IllegalStateException("Не удалось прочитать настройки подключения")
        }

        fun connectOnBoot(context: Context): Boolean = runCatching {
            // Comparing to true means a missing file, an absent key, a non-Boolean value or any
            // read or parse failure all give false.
            settings(context)?.opt(CONNECT_ON_BOOT) == true
        }.getOrDefault(false)

        /**
         * Unlike read, this lets file and JSON errors propagate, and it returns null when the file
         * or key is missing.
         */
        fun settingsValue(context: Context, key: String): Any? = settings(context)?.opt(key)

        private fun settings(context: Context): JSONObject? {
            val file = File(context.dataDir, "settings.json")
            if (!file.exists()) return null
            val text = file.inputStream().use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                var size = input.read(buffer)
                while (size != -1) {
                    // The check runs before each write. With 8,388,000 bytes buffered, a further
                    // 8,192-byte read would pass the 8,388,608 cap and throw, so an oversize file
                    // is rejected rather than cut short.
                    require(output.size() + size <= MAX_SETTINGS_BYTES)
                    output.write(buffer, 0, size)
                    size = input.read(buffer)
                }
                output.toString("UTF-8")
            }
            return JSONObject(text)
        }
    }
}
