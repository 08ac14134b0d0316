package net.torsaria.mobile

import android.content.Context
import android.os.Build
import android.provider.Settings

/**
 * Android TV builds before Android 10 keep the always-on VPN only in the secure setting, which
 * the service cannot report there. At boot and after an update the setting is read once, so
 * TorsaRiaVpnService.alwaysOn() sees it before anything starts.
 */
object LegacyTvVpnPolicy {
    fun attach(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || !isAndroidTv(context)) return
        TorsaRiaVpnService.alwaysOnSeen = runCatching {
            Settings.Secure.getString(context.contentResolver, "always_on_vpn_app") == context.packageName
        }.getOrDefault(false)
    }
}
