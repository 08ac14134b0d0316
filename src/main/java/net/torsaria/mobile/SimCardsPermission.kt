/*
 * Handles one pending READ_PHONE_STATE request for a plugin invoke. It completes at once when the
 * check is unsupported or already granted, shows the system prompt on the first ask or when a
 * rationale is allowed, and otherwise offers a dialog leading to the app settings screen. Paths
 * that go ahead end in finish, which refreshes the UI policy on a background thread and then
 * passes the invoke to complete on the UI thread. Only one invoke is held in pending at a time,
 * and destroy rejects it and dismisses any open dialog.
 */
package net.torsaria.mobile

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import app.tauri.plugin.Invoke
import org.json.JSONObject

class SimCardsPermission(
  private val activity: Activity,
  private val theme: () -> Boolean?,
  private val complete: (Invoke) -> Unit) {
  /**
   * The activity must implement AndroidUiHost.Owner, or this cast throws the first time ui is
   * read.
   */
  private val ui get() = (activity as AndroidUiHost.Owner).androidUiHost
  private var pending: Invoke? = null
  private var dialog: AlertDialog? = null
  private var destroyed = false
  private var completing = false

  fun request(invoke: Invoke) {
    if (destroyed || activity.isDestroyed || activity.isFinishing ||
      !TorsaRiaMobilePlugin.isForeground()
    ) {
      invoke.reject("Откройте приложение для доступа к SIM-картам")
      return
    }
    // A second invoke is rejected rather than queued while one is still waiting.
    if (pending != null) {
      invoke.reject("Дождитесь запроса доступа к SIM-картам")
      return
    }
    pending = invoke
    if (!SimCardsAccess.supported(activity) || SimCardsAccess.permissionGranted(activity)) {
      finish(invoke)
      return
    }
    val preferences = activity.getSharedPreferences("android-permissions", Context.MODE_PRIVATE)
    // After the first prompt, a false rationale means the system will not show the prompt again,
    // so the settings dialog below is used instead.
    val requested = preferences.getBoolean("simPhoneStateRequested", false)
    if (!requested ||
      activity.shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)
    ) {
      preferences.edit().putBoolean("simPhoneStateRequested", true).apply()
      // If the host cannot start the prompt, pending is cleared so that later requests are not
      // rejected as busy.
      if (!ui.requestPhoneState(invoke) { finish(invoke) }) pending = null
      return
    }
    // The system prompt will no longer appear, so offer the app settings screen instead.
    val current = AndroidMaterialUi.dialog(activity, theme())
      .setTitle("Доступ к SIM-картам")
      .setMessage(
        "Чтобы выбирать конфиг при смене SIM-карты для интернета, откройте " +
          "«Разрешения» → «Телефон» и разрешите доступ. Без него используется общий " +
          "выбор для мобильной сети. Номер телефона и сведения о звонках не запрашиваются",
      )
      .setPositiveButton("Открыть настройки") { _, _ ->
        if (active(invoke)) {
          val intent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:${activity.packageName}"),
          )
          if (!ui.startActivity(invoke, intent) { finish(invoke) }) pending = null
        }
      }
      .setNegativeButton("Не сейчас") { _, _ ->
        finish(invoke)
      }
      .create()
    current.setOnCancelListener {
      finish(invoke)
    }
    current.setOnDismissListener {
      // The identity check stops the dismissal of an older dialog from clearing a newer one.
      if (dialog === current) dialog = null
    }
    current.show()
    dialog = current
  }

  fun finish(invoke: Invoke) {
    // The completing flag keeps a cancel and a button press from both starting a refresh for the
    // same invoke.
    if (!active(invoke) || completing) return
    completing = true
    val context = activity.applicationContext
    Thread(
      {
        runCatching { AndroidCoreCommands(context).execute("refreshUiPolicy", JSONObject()) }
        activity.runOnUiThread {
          // Checked again because destroy or activity teardown may have happened while the thread
          // was running.
          if (active(invoke)) {
            pending = null
            completing = false
            complete(invoke)
          }
        }
      },
      "VPN-SIM-permission-refresh",
    ).start()
  }

  fun destroy() {
    destroyed = true
    pending?.reject("Запрос доступа к SIM-картам отменён")
    pending = null
    dialog?.dismiss()
    dialog = null
  }

  /**
   * Reference equality ties each callback to the invoke it was created for.
   */
  private fun active(invoke: Invoke): Boolean =
    !destroyed && pending === invoke && !activity.isDestroyed && !activity.isFinishing
}
