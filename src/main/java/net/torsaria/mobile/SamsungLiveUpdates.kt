/*
 * Decides whether a hint about a Samsung system setting should be shown, combining live system
 * settings with two flags kept in a private SharedPreferences file. info builds the JSON snapshot,
 * recordConnection and dismiss set the stored flags, and dismiss returns a fresh snapshot.
 * recordConnection, dismiss and setting check supported first, so on other makers or SDKs below 36
 * nothing is written and the setting reads "unavailable".
 */
package net.torsaria.mobile

import android.content.Context
import android.os.Build
import android.provider.Settings
import org.json.JSONException
import org.json.JSONObject

internal object SamsungLiveUpdates {
    const val SETTING_KEY = "enable_notification_nowbar_test"

    private const val PREFERENCES = "torsaria-live-updates"

    val supported: Boolean
        get() = Build.VERSION.SDK_INT >= 36 && Build.MANUFACTURER.equals("samsung", ignoreCase = true)

    @Throws(JSONException::class)
    fun info(context: Context): JSONObject {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        return JSONObject()
            .put("supported", supported)
            .put("allApps", setting(context))
            .put("developerOptionsEnabled", if (supported) developerOptionsEnabled(context) ?: JSONObject.NULL else JSONObject.NULL)
            .put("connectedBefore", preferences.getBoolean("connectedBefore", false))
            .put("dismissed", preferences.getBoolean("hintDismissed", false))
    }

    fun recordConnection(context: Context) {
        if (!supported) return
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        if (!preferences.getBoolean("connectedBefore", false)) {
            // Written only once and asynchronously via apply; later calls only read the flag.
            preferences.edit().putBoolean("connectedBefore", true).apply()
        }
    }

    @Throws(JSONException::class)
    fun dismiss(context: Context): JSONObject {
        if (!supported) error("Подсказка доступна только на Samsung")
        val changed = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit().putBoolean("hintDismissed", true).commit()
        if (!changed) error("Не удалось скрыть подсказку")
        return info(context)
    }

    fun setting(context: Context): String {
        if (!supported) return "unavailable"
        // An exception or a null value maps to "unknown"; only the exact strings "1" and "0" give
        // a known state.
        return when (runCatching {
            Settings.Secure.getString(context.contentResolver, SETTING_KEY)
        }.getOrNull()) {
            "1" -> "enabled"
            "0" -> "disabled"
            else -> "unknown"
        }
    }

    fun developerOptionsEnabled(context: Context): Boolean? =
        when (runCatching {
            // The -1 default marks an absent setting; it and any exception map to null, meaning
            // the state could not be determined.
            Settings.Global.getInt(context.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, -1)
        }.getOrNull()) {
            1 -> true
            0 -> false
            else -> null
        }
}
