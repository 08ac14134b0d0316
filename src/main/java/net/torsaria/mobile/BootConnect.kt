/*
 * Decides, at device boot and after an app update, whether to restart the VPN service in the
 * foreground, and posts an error notification when it cannot. onBoot and onPackageReplaced each
 * first clear their own earlier failure. They return early if the service is already running, an
 * always-on VPN is set, or the widget state is not authenticated. Otherwise they check VPN consent
 * and start the service with a boot or update action. Start exceptions go through startFailed,
 * which picks a message and hands it to failed. Boot and update failures use separate channels,
 * ids and request codes, so neither replaces the other.
 */
package net.torsaria.mobile

import android.app.ForegroundServiceStartNotAllowedException
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings

object BootConnect {
    private const val CHANNEL = "boot-connect"
    private const val UPDATE_CHANNEL = "update-connect"
    private const val FAILURE_ID = 7403
    private const val UPDATE_FAILURE_ID = 7405

    fun onBoot(context: Context) {
        if (!RuntimePreferences.connectOnBoot(context)) return
        // Calling manager also creates the boot channel before the old boot failure is cancelled;
        // a null manager skips the cancel.
        manager(context, updateFailure = false)?.cancel(FAILURE_ID)
        LegacyTvVpnPolicy.attach(context)
        // A running instance or an always-on VPN means nothing needs starting, so no failure is
        // posted either.
        if (TorsaRiaVpnService.instance != null || TorsaRiaVpnService.alwaysOn()) return
        val actions = WidgetState.actions(context)
        if (!actions.optBoolean("authenticated")) return

        if (!ProxyOnly.consentReady(context)) {
            failed(
                context,
                "Нет разрешения на VPN. Подключитесь один раз в приложении",
                updateFailure = false,
            )
            return
        }

        // startForegroundService can throw, for example when Android refuses a background
        // foreground-start on API 31+, and every exception becomes a boot failure notification.
        try {
            context.startForegroundService(
                Intent(context, TorsaRiaVpnService::class.java)
                    .setAction("net.torsaria.android.BOOT_START"),
            )
        } catch (e: Exception) {
            startFailed(context, e, updateFailure = false)
        }
    }

    fun onPackageReplaced(context: Context) {
        // Обновление не должно оставлять висеть прошлую системную
        // notification ошибки.
        runCatching {
            context.applicationContext.getSystemService(NotificationManager::class.java)
                ?.cancel(UPDATE_FAILURE_ID)
        }
        LegacyTvVpnPolicy.attach(context)
        if (TorsaRiaVpnService.instance != null) return
        // Below API 29 the always-on setting is also read directly through legacyAlwaysOn.
        if (TorsaRiaVpnService.alwaysOn() || legacyAlwaysOn(context)) return
        // A null plan means nothing to restore, so the method returns quietly; only the plan's
        // revision reaches the service, as the updateRevision extra.
        val plan = TorsaRiaVpnService.prepareUpdateRestore(context) ?: return
        if (!WidgetState.actions(context).optBoolean("authenticated")) return

        // Unlike the boot path, consent is checked only when the plan requires it.
        if (plan.requiresVpnConsent && !VpnConsent.granted(context)) {
            failed(
                context,
                "Нет разрешения на VPN. Подключитесь один раз в приложении",
                updateFailure = true,
            )
            return
        }

        try {
            context.startForegroundService(
                Intent(context, TorsaRiaVpnService::class.java)
                    .setAction("net.torsaria.android.UPDATE_START")
                    .putExtra("updateRevision", plan.revision),
            )
        } catch (e: Exception) {
            startFailed(context, e, updateFailure = true)
        }
    }

    fun startFailed(context: Context, error: Throwable, updateFailure: Boolean = false) {
        // The order matters: SavedVpnStartUnavailable keeps its own message, the foreground-start
        // refusal is matched only on API 31+ where that class exists, and any other error gets the
        // generic text.
        val defaultMessage = when {
            error is SavedVpnStartUnavailable -> error.message!!
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                error is ForegroundServiceStartNotAllowedException -> if (updateFailure) {
                "Android не разрешил запустить VPN после обновления"
            } else {
                "Android не разрешил запустить VPN после включения"
            }

            else -> "Не удалось подключить VPN. Подключитесь в приложении"
        }
        failed(context, defaultMessage, updateFailure)
    }

    fun failed(context: Context, message: String, updateFailure: Boolean = false) {
        val application = context.applicationContext!!
        val manager = manager(application, updateFailure) ?: return
        // Requests to tap again are swapped for a pointer to the app, the first letter is
        // capitalized and the text is cut to 512 characters.
        val body = message
            .replace("Нажмите переключатель ещё раз", "Подключите VPN в приложении")
            .replace("Нажмите ещё раз", "Подключите VPN в приложении")
            .replaceFirstChar { it.uppercase() }
            .take(512)
        // Request codes 42 and 43 keep the boot and update PendingIntents distinct, so
        // FLAG_UPDATE_CURRENT on one does not overwrite the other.
        val intent = PendingIntent.getActivity(
            application,
            if (updateFailure) 43 else 42,
            SystemActions.openIntent(application),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = Notification.Builder(
            application,
            if (updateFailure) UPDATE_CHANNEL else CHANNEL,
        )
            .setSmallIcon(R.drawable.ic_torsaria_vpn)
            .setContentTitle(
                if (updateFailure) "VPN не подключился после обновления"
                else "VPN не подключился после включения",
            )
            .setContentText(body)
            .setStyle(Notification.BigTextStyle().bigText(body))
            .setContentIntent(intent)
            .setAutoCancel(true)
            .setCategory(Notification.CATEGORY_ERROR)
            .addAction(Notification.Action.Builder(null, "Открыть приложение", intent).build())
            .build()
        // Posting errors are swallowed, so a failed notify never reaches the caller.
        runCatching {
            manager.notify(if (updateFailure) UPDATE_FAILURE_ID else FAILURE_ID, notification)
        }
    }

    fun clearFailures(context: Context) {
        val manager = runCatching {
            context.applicationContext.getSystemService(NotificationManager::class.java)
        }.getOrNull() ?: return
        // Each cancel is wrapped on its own, so one failing does not skip the other.
        runCatching { manager.cancel(FAILURE_ID) }
        runCatching { manager.cancel(UPDATE_FAILURE_ID) }
    }

    /**
     * Compares the secure setting always_on_vpn_app with the app's package name; any read error
     * counts as not always-on.
     */
    private fun legacyAlwaysOn(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            runCatching {
                Settings.Secure.getString(context.contentResolver, "always_on_vpn_app") ==
                    context.packageName
            }.getOrDefault(false)

    /**
     * Returns null if the lookup or channel creation throws; creating an existing channel again is
     * permitted, so this runs on every call.
     */
    private fun manager(context: Context, updateFailure: Boolean): NotificationManager? =
        runCatching {
            context.getSystemService(NotificationManager::class.java)?.also { manager ->
                manager.createNotificationChannel(
                    if (updateFailure) NotificationChannel(
                        UPDATE_CHANNEL,
                        "Подключение после обновления",
                        NotificationManager.IMPORTANCE_DEFAULT,
                    ).apply {
                        description = "Почему VPN не подключился после обновления приложения"
                    }
                    else NotificationChannel(
                        CHANNEL,
                        "Подключение при включении",
                        NotificationManager.IMPORTANCE_DEFAULT,
                    ).apply {
                        description = "Почему VPN не подключился после включения устройства"
                    },
                )
            }
        }.getOrNull()
}
