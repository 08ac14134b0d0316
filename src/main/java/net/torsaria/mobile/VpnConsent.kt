package net.torsaria.mobile

import android.app.AppOpsManager
import android.content.Context
import android.os.Build
import android.os.Process

// Whether the system VPN consent (the activate_vpn app op) is granted to this app.
object VpnConsent {
    // App op that records the user's VPN consent.
    private const val OP_ACTIVATE_VPN = "android:activate_vpn"

    /**
     * Any failure, including a missing AppOpsManager or an op the platform rejects, counts as not
     * granted.
     */
    fun granted(context: Context): Boolean = runCatching {
        val appOps = context.getSystemService(AppOpsManager::class.java) ?: return@runCatching false
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            appOps.unsafeCheckOpNoThrow(OP_ACTIVATE_VPN, Process.myUid(), context.packageName)
        } else {
            @Suppress("DEPRECATION")
            appOps.checkOpNoThrow(OP_ACTIVATE_VPN, Process.myUid(), context.packageName)
        }
        // Only MODE_ALLOWED counts; MODE_DEFAULT or MODE_IGNORED mean not granted.
        mode == AppOpsManager.MODE_ALLOWED
    }.getOrDefault(false)
}
