/*
 * Leads the user through the location permissions Android requires before an app can read the
 * Wi-Fi network name, handling one Invoke at a time. request stores the invoke as pending, asks
 * for fine location, then for background location on Android Q. It falls back to a dialog that
 * opens app settings when the system prompt cannot be shown. Granted, refused and
 * returned-from-settings paths reach finish, which refreshes UI policy on a worker thread and
 * calls complete on the UI thread.
 */
package net.torsaria.mobile

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import app.tauri.plugin.Invoke
import org.json.JSONObject

class WifiSsidPermission(
    private val activity: Activity,
    private val theme: () -> Boolean?,
    private val complete: (Invoke) -> Unit
) {
    /**
     * The single invoke in flight; active() compares by identity, so callbacks for a cleared or
     * replaced invoke do nothing.
     */
    private var pending: Invoke? = null
    private var destroyed = false
    /**
     * Stays true from the first finish until completion, so a second finish call for the same
     * invoke starts no extra refresh thread.
     */
    private var completing = false
    private var dialog: AlertDialog? = null

    /**
     * Throws ClassCastException if the activity does not implement AndroidUiHost.Owner.
     */
    private val ui get() = (activity as AndroidUiHost.Owner).androidUiHost

    private fun active(invoke: Invoke): Boolean =
        !destroyed && pending === invoke && !activity.isDestroyed && !activity.isFinishing

    fun destroy() {
        destroyed = true
        pending?.reject("Запрос доступа к Wi-Fi отменён")
        pending = null
        dialog?.dismiss()
        dialog = null
    }

    fun request(invoke: Invoke) {
        if (destroyed || activity.isDestroyed || activity.isFinishing) {
            invoke.reject("Откройте приложение для доступа к Wi-Fi")
            return
        }
        if (pending != null) {
            invoke.reject("Дождитесь запроса доступа к Wi-Fi")
            return
        }
        pending = invoke
        if (WifiSsidAccess.preciseAccess(activity)) {
            requestBackground(invoke)
            return
        }
        val preferences = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        val requested = preferences.getBoolean(KEY, false)
        // The stored flag is needed because the rationale check is also false before the first
        // prompt. With the flag set and no rationale, the system dialog would not appear again, so
        // the settings dialog is shown instead.
        if (requested && !activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
            settings(invoke)
            return
        }
        // The flag is set before the prompt, so a later request can tell a repeated refusal from a
        // first request.
        preferences.edit().putBoolean(KEY, true).apply()
        val scheduled = ui.requestLocation(
            invoke,
            arrayOf(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        ) {
            // Re-checked because the activity may be finishing, or destroy may have run, by the
            // time the result arrives.
            if (active(invoke)) {
                if (WifiSsidAccess.preciseAccess(activity)) requestBackground(invoke) else finish(invoke)
            }
        }
        // Clears the slot so a later request is not rejected as already waiting.
        if (!scheduled) pending = null
    }

    private fun requestBackground(invoke: Invoke) {
        if (!active(invoke)) return
        if (WifiSsidAccess.backgroundAccess(activity)) {
            finish(invoke)
            return
        }
        // Only API 29 asks for background location through the runtime prompt here. Every other
        // version goes to the settings dialog.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.Q) {
            settings(invoke)
            return
        }
        val preferences = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        val requested = preferences.getBoolean(KEY_BACKGROUND, false)
        if (requested && !activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            settings(invoke)
            return
        }
        preferences.edit().putBoolean(KEY_BACKGROUND, true).apply()
        val scheduled = ui.requestLocation(
            invoke,
            arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        ) {
            // Completes whether or not background access was granted.
            finish(invoke)
        }
        if (!scheduled) pending = null
    }

    private fun finish(invoke: Invoke) {
        if (!active(invoke) || completing) return
        completing = true
        val application = activity.applicationContext
        // Holds the application context so the worker thread does not keep using the activity for
        // the command.
        Thread({ refreshAndComplete(application, invoke) }, "VPN-WiFi-permission-refresh").start()
    }

    private fun refreshAndComplete(application: Context, invoke: Invoke) {
        // Refresh failures are swallowed, and the invoke still completes.
        runCatching {
            AndroidCoreCommands(application).execute("refreshUiPolicy", JSONObject())
        }
        activity.runOnUiThread {
            if (active(invoke)) {
                pending = null
                completing = false
                complete(invoke)
            }
        }
    }

    private fun settings(invoke: Invoke) {
        if (!active(invoke)) return
        val message = buildString {
            append("Android защищает название сети Wi-Fi разрешением на геолокацию. ")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                append("Для выбора конфига при закрытом приложении откройте «Разрешения» → «Местоположение», включите точное местоположение и выберите «Разрешать всегда». ")
            } else {
                append("Откройте «Разрешения» и разрешите доступ к местоположению. ")
            }
            append("Без этого VPN использует общий конфиг Wi-Fi. Координаты не запрашиваются.")
        }
        val builder = AndroidMaterialUi.dialog(activity, theme.invoke())
        builder.setTitle("Доступ к названию Wi-Fi")
        builder.setMessage(message)
        builder.setPositiveButton("Открыть настройки") { _, _ -> openAppSettings(invoke) }
        builder.setNegativeButton("Не сейчас") { _, _ -> finish(invoke) }
        val dialog = builder.create()
        // Back or outside-tap cancellation counts as declining, like «Не сейчас».
        dialog.setOnCancelListener { finish(invoke) }
        // Clears the field only if no newer dialog has replaced this one.
        dialog.setOnDismissListener { if (this.dialog === dialog) this.dialog = null }
        dialog.show()
        this.dialog = dialog
    }

    private fun openAppSettings(invoke: Invoke) {
        if (!active(invoke)) return
        val intent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:${activity.packageName}")
        )
        // finish runs on return from the settings screen. If the screen could not be started, the
        // slot is cleared instead.
        if (!ui.startActivity(invoke, intent) { finish(invoke) }) {
            pending = null
        }
    }

    private companion object {
        const val PREFERENCES = "android-permissions"
        const val KEY = "wifiLocationRequested"
        const val KEY_BACKGROUND = "wifiBackgroundLocationRequested"
    }
}
